/*
 * Uses the test object as both action target and call log: actions are registered by method name
 * against an event bitmask, and changed and ping append to calls, so assertions can check the
 * order, the count and the sender.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.Button;

import com.altero.pugpig.products.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PPSegmentedControlTest {
	final ArrayList<Object> calls = new ArrayList<Object>();

	/**
	 * Invoked by name with the sender, so calls records which object sent the event.
	 */
	void changed(Object sender) {
		calls.add(sender);
	}

	void ping() {
		calls.add("ping");
	}

	@Test
	public void tapSelectsItemAndSendsValueChangedOnce() {
		PPSegmentedControl control = new PPSegmentedControl(RuntimeEnvironment.getApplication());
		// Mask 2 is the event a tap is checked to send here.
		control.addActionForControlEvents(this, "changed", 2);
		// Colours may come before the items
		control.setSelectedColor(Color.RED);
		control.setItems(new ArrayList<Object>(Arrays.asList(R.drawable.home, R.drawable.search, R.drawable.settings)));
		assertEquals(3, control.getChildCount());
		Button third = (Button)control.getChildAt(2);
		// Child 0 starts out selected, so it carries the selected colour as an SRC_ATOP filter
		// even though the colour was set before the buttons existed.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), ((Button)control.getChildAt(0)).getBackground().getColorFilter());

		third.performClick();
		assertEquals(2, (int)control.selectedItem());
		assertEquals(1, calls.size());
		assertSame(control, calls.get(0));

		// Tapping the item that is already selected sends nothing more.
		third.performClick();
		assertEquals(1, calls.size());

		// The selected item, the first one too, takes no taps; the old one takes them again
		Button first = (Button)control.getChildAt(0);
		first.performClick();
		assertFalse(first.isClickable());
		assertTrue(third.isClickable());
	}

	@Test
	public void actionsMatchTheirEventsAndStopWhenRemoved() {
		PPSegmentedControl control = new PPSegmentedControl(RuntimeEnvironment.getApplication());
		// With the mask 2 | 4, ping runs for either event.
		control.addActionForControlEvents(this, "ping", 2 | 4);
		control.addActionForControlEvents(this, "changed", 1);
		control.sendActionsForControlEvents(2);
		// sendActionsForControlEvent passes the given object as sender in place of the control.
		control.sendActionsForControlEvent(1, "other sender");
		assertEquals(Arrays.asList("ping", "other sender"), calls);

		// Removing ping for event 2 alone leaves it registered for event 4, which still fires
		// below.
		control.removeActionForControlEvents(this, "ping", 2);
		control.sendActionsForControlEvents(2);
		control.sendActionsForControlEvents(4);
		assertEquals(Arrays.asList("ping", "other sender", "ping"), calls);

		// Registering a method the target lacks succeeds, and the failure comes only when the
		// event is sent.
		control.addActionForControlEvents(this, "missing", 8);
		try {
			control.sendActionsForControlEvents(8);
			fail();
		} catch( IllegalArgumentException e ) {
			// an action the target lacks is an error, as an unknown selector is
		}
	}
}
