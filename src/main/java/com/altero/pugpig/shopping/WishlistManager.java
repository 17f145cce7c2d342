/*
 * Keeps the wishlist in memory and mirrors it as a JSON array string under "products" in the
 * "wishlist" preferences file. The list is loaded once, when the shared instance is created. Every
 * change rewrites the whole array and then calls each listener on the caller's thread.
 */
package com.altero.pugpig.shopping;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The saved products, kept across restarts in the app's SharedPreferences. Listeners hear every
 * change.
 */
public class WishlistManager
{
	/** A saved product: what the wishlist view and the e-mail show. */
	public static class Product
	{
		public final String name;
		public final String price;

		public Product(String name, String price)
		{
			this.name = name;
			this.price = price;
		}
	}

	private static final String PREFERENCES = "wishlist";
	private static final String KEY = "products";
	private static WishlistManager sharedManager;

	private final ArrayList<Product> wishlist = new ArrayList<Product>();
	private final ArrayList<Runnable> listeners = new ArrayList<Runnable>();

	public static synchronized WishlistManager sharedManager()
	{
		if (sharedManager == null)
			sharedManager = new WishlistManager();
		return sharedManager;
	}

	private WishlistManager()
	{
		try {
			// Example: [{"name":"Mug","price":"£5"}] loads one product, and an entry without a
			// price loads with a null price.
			JSONArray array = new JSONArray(preferences().getString(KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				wishlist.add(new Product(o.getString("name"), o.optString("price", null)));
			}
		} catch (JSONException e) {
			// One malformed entry discards the whole list, so the manager starts empty rather than
			// half-loaded; the stored string stays until the next change overwrites it.
			wishlist.clear();
		}
	}

	public ArrayList<Product> wishlist()
	{
		// Returns a copy, so callers such as WishlistView can hold it while the list changes.
		return new ArrayList<Product>(wishlist);
	}

	public void addProduct(Product product)
	{
		wishlist.add(product);
		changed();
	}

	public void removeProduct(Product product)
	{
		// remove uses equals, which Product does not override, so only the same instance is
		// removed and an equal-looking copy changes nothing.
		if (wishlist.remove(product))
			changed();
	}

	public void clearWishlist()
	{
		wishlist.clear();
		changed();
	}

	/** Returns the token that removeOnChangeListener takes. */
	public synchronized Runnable addOnChangeListener(Runnable r)
	{
		listeners.add(r);
		return r;
	}

	public synchronized void removeOnChangeListener(Runnable r)
	{
		listeners.remove(r);
	}

	private void changed()
	{
		JSONArray array = new JSONArray();
		try {
			// Putting a null price removes that key, so it is simply absent and loads back as null
			// through optString.
			for (Product p : wishlist)
				array.put(new JSONObject().put("name", p.name).put("price", p.price));
		} catch (JSONException e) {
			// Only strings are put, so this path is not expected; if it is reached, it surfaces as
			// an unchecked exception.
			throw new IllegalStateException(e);
		}
		preferences().edit().putString(KEY, array.toString()).apply();
		ArrayList<Runnable> copy;
		synchronized (this) {
			// Listeners are copied under the lock and run outside it, so a listener may add or
			// remove listeners without a ConcurrentModificationException.
			copy = new ArrayList<Runnable>(listeners);
		}
		for (Runnable r : copy)
			r.run();
	}

	private static SharedPreferences preferences()
	{
		return Application.context().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
