/*
 * A StateListDrawable that tints its image according to state, using a SRC_ATOP colour filter plus
 * an alpha taken from the normal, pressed or disabled colour. The constructors seed defaults and
 * then call init, which stores the colours and registers the same normal drawable for the enabled,
 * pressed and default states. An optional separate drawable is registered for the selected state.
 * onStateChange picks the colour: pressed wins, otherwise enabled gives the normal colour,
 * otherwise the disabled colour applies. setSelected forces the selected state into the set, so
 * the selected image shows whatever the host view reports.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

public class PPStateDrawable extends StateListDrawable {
	
	/**
	 * The last colour applied; onStateChange updates alpha and filter only when the newly picked
	 * colour differs from it.
	 */
	private int chosenColor;
	private int normalColor;
	private int pressedColor;
	private int disabledColor;
	private boolean isSelected;

	public PPStateDrawable(int drawableResourceId, int theColor)
	{
		super();
		
		chosenColor = 0x00010101;
		normalColor = Color.BLACK;
		pressedColor = Color.BLACK;
		disabledColor = Color.GRAY;
		isSelected = false;
		
		Context context = Application.context();
		init(DeprecatedUtils.getDrawable(context, drawableResourceId), theColor, PPColorUtils.disabledColorForColor(theColor), PPColorUtils.highlightColorForColor(theColor), null);
	}

	// This one takes two drawable resource ids; the second is used for the selected state.
	// If the selected id is 0, the normal one will be used
	public PPStateDrawable(int drawableResourceId, int theColor, int selectedResourceId)
	{
		super();
		
		chosenColor = 0x00010101;
		normalColor = Color.BLACK;
		pressedColor = Color.BLACK;
		disabledColor = Color.GRAY;
		isSelected = false;
		
		Context context = Application.context();
		init(DeprecatedUtils.getDrawable(context, drawableResourceId), theColor, PPColorUtils.disabledColorForColor(theColor), PPColorUtils.highlightColorForColor(theColor), selectedResourceId == 0 ? null : DeprecatedUtils.getDrawable(context, selectedResourceId));
	}

	/**
	 * Uses the given disabled and highlight colours directly; the defaults assigned before init
	 * are overwritten by init's setColors call.
	 */
	public PPStateDrawable(Drawable normalDrawable, int theColor, int disabledColor, int highlightColor)
	{
		super();
		
		chosenColor = 0x00010101;
		normalColor = Color.BLACK;
		pressedColor = Color.BLACK;
		this.disabledColor = Color.GRAY;
		isSelected = false;
		
		init(normalDrawable, theColor, disabledColor, highlightColor, null);
	}

	// selectedDrawable can be null
	private void init(Drawable normalDrawable, int normalColor, int disabledColor, int highlightColor, Drawable selectedDrawable)
	{
		setColors(normalColor, disabledColor, highlightColor);
		
		// StateListDrawable uses the first entry whose states are all present, so selected is
		// checked first and the empty set comes last as the fallback.
		addState(new int[] {android.R.attr.state_selected}, selectedDrawable != null ? selectedDrawable : normalDrawable);
		addState(new int[] {android.R.attr.state_enabled}, normalDrawable);
		addState(new int[] {android.R.attr.state_pressed}, normalDrawable);
		addState(new int[] {}, normalDrawable);
	}

	/**
	 * The third argument is stored as the pressed colour and comes from the highlight colour in
	 * callers. The current state is reapplied at once, so the new colours show without waiting for
	 * a state change.
	 */
	private void setColors(int theNormalColor, int theDisabledColor, int thePressedColor)
	{
		normalColor = theNormalColor;
		disabledColor = theDisabledColor;
		pressedColor = thePressedColor;
		
		onStateChange(super.getState());
	}

	/**
	 * Returns the input array unchanged if it already holds the state, otherwise a copy with the
	 * state appended: {enabled} plus selected gives {enabled, selected}.
	 */
	private static int[] stateSetWithState(int[] stateSet, int state)
	{
		ArrayList result = new ArrayList();
		
		for (int stateValue : stateSet) {
			if (stateValue == state) {
				return stateSet;
			} else {
				result.add(stateValue);
			}
		}
		
		result.add(state);
			
		int[] retVal = new int[result.size()];
		
		for (int x = 0; x < retVal.length; ++x) {
			retVal[x] = (Integer)result.get(x);
		}
		
		return retVal;
	}

	@Override
	public boolean isStateful() {
		return(true);
	}

	@Override
	protected boolean onStateChange(int[] stateSet)
	{
		// The colour starts as disabled. For {enabled, pressed} the loop picks normal, then
		// pressed, and stops; for {pressed} it picks pressed; for an empty set it stays disabled.
		int color = disabledColor;
		if (isSelected) {
			stateSet = stateSetWithState(stateSet, android.R.attr.state_selected);
		}
		for (int state : stateSet) {
			if (state == android.R.attr.state_pressed) {
				color = pressedColor;
				break;
			} else if (state == android.R.attr.state_enabled)
				color = normalColor;
		}

		if (color != chosenColor) {
			// Alpha comes from the chosen colour, while the filter uses the same colour forced
			// opaque, so the tint is full strength and transparency is applied only once, through
			// the alpha.
			super.setAlpha(Color.alpha(color));
			chosenColor = color;
			int filterColor = PPColorUtils.colorWithAlpha(chosenColor, 0xff);
			super.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
		}
		
		// Passing the possibly augmented set lets the selected entry win when isSelected is true.
		return super.onStateChange(stateSet);
	}
	
	public void setColor(int color)
	{
		setColors(color, PPColorUtils.disabledColorForColor(color), PPColorUtils.highlightColorForColor(color));
	}

	/**
	 * Only a real change reapplies the state and asks for a redraw.
	 */
	public void setSelected(boolean selected)
	{
		if (selected != isSelected) {
			isSelected = selected;
			onStateChange(getState());
			invalidateSelf();
		}
	}

}
