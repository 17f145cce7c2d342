/*
 * Checks that PPStateDrawable picks its tint, alpha and icon from the drawable state and the
 * selected flag, by comparing the current child's colour filter with an SRC_ATOP tint.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;

import com.altero.pugpig.products.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPStateDrawableTest {

	private static PorterDuffColorFilter tint(int color) {
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	@Test
	public void tintsTheIconPerState() {
		// The disabled colour's alpha, 0x80, becomes the drawable's alpha and its RGB becomes the
		// tint, so with no state set the icon is blue at half alpha.
		PPStateDrawable drawable = new PPStateDrawable(new ColorDrawable(Color.BLACK), Color.RED, 0x800000FF, Color.GREEN);
		assertEquals(tint(Color.BLUE), drawable.getCurrent().getColorFilter());
		assertEquals(0x80, drawable.getAlpha());

		drawable.setState(new int[] { android.R.attr.state_enabled });
		assertEquals(tint(Color.RED), drawable.getCurrent().getColorFilter());
		// Once enabled, the red tint applies at full alpha.
		assertEquals(0xFF, drawable.getAlpha());

		drawable.setState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled });
		assertEquals(tint(Color.GREEN), drawable.getCurrent().getColorFilter());
	}

	@Test
	public void selectedShowsTheSelectedIcon() {
		// This form takes two icon resources, and the assertions show that state drawable 1 is the
		// normal icon and 0 is the selected one.
		PPStateDrawable drawable = new PPStateDrawable(R.drawable.play, Color.RED, R.drawable.pause);
		drawable.setState(new int[] { android.R.attr.state_enabled });
		assertSame(drawable.getStateDrawable(1), drawable.getCurrent());

		drawable.setSelected(true);
		assertSame(drawable.getStateDrawable(0), drawable.getCurrent());
		assertNotSame(drawable.getStateDrawable(1), drawable.getCurrent());

		// Disabled and not selected shows the normal icon
		drawable.setSelected(false);
		// An empty state array means disabled.
		drawable.setState(new int[] {});
		assertSame(drawable.getStateDrawable(1), drawable.getCurrent());
	}
}
