/*
 * Checks that PPProgressView fills its track to the given fraction and places its label on top,
 * centred over the bar.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPProgressViewTest {

	@Test
	public void showsItsLabelOverTheTrackFilledToTheProgress() {
		PPProgressView view = new PPProgressView(Application.context());
		view.setTrackImage(Color.RED);
		view.setProgress(0.25f);
		view.setText("Downloading");

		// Child 0 is the bar and child 1 is the label, and later children are drawn on top.
		ProgressView bar = (ProgressView)view.getChildAt(0);
		// ClipDrawable levels run from 0 to 10000, so a progress of 0.25 becomes 2500.
		assertEquals(2500, ((ClipDrawable)bar.getProgressDrawable()).getLevel());

		// The label is the top child, centred over the bar.
		TextView label = (TextView)view.getChildAt(1);
		assertEquals("Downloading", label.getText().toString());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)label.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.CENTER_IN_PARENT));
	}
}
