package com.altero.pugpig.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WishlistManagerTest
{
	@Test
	public void theWishlistIsKeptAcrossRestarts() throws Exception
	{
		WishlistManager.sharedManager().clearWishlist();
		WishlistManager.sharedManager().addProduct(new WishlistManager.Product("Scarf", "£20"));
		WishlistManager.sharedManager().addProduct(new WishlistManager.Product("Hat", null));

		// A restart: the process' manager is gone, the app's SharedPreferences stay
		Field shared = WishlistManager.class.getDeclaredField("sharedManager");
		shared.setAccessible(true);
		shared.set(null, null);

		ArrayList<WishlistManager.Product> products = WishlistManager.sharedManager().wishlist();
		assertEquals(2, products.size());
		assertEquals("Scarf", products.get(0).name);
		assertEquals("£20", products.get(0).price);
		assertEquals("Hat", products.get(1).name);
		assertNull(products.get(1).price);
	}

	@Test
	public void listenersHearEveryChangeUntilRemoved()
	{
		WishlistManager manager = WishlistManager.sharedManager();
		manager.clearWishlist();
		final int[] heard = { 0 };
		Runnable token = manager.addOnChangeListener(new Runnable() {
			public void run() {
				heard[0]++;
			}
		});
		WishlistManager.Product scarf = new WishlistManager.Product("Scarf", "£20");
		manager.addProduct(scarf);
		manager.removeProduct(new WishlistManager.Product("Hat", null));   // not on the list: no change
		manager.removeProduct(scarf);
		manager.clearWishlist();
		assertEquals(3, heard[0]);

		manager.removeOnChangeListener(token);
		manager.addProduct(scarf);
		assertEquals(3, heard[0]);
		assertEquals(1, manager.wishlist().size());
	}
}
