/*
 * A progress bar with a single-line text label centred on top of it. init, called by every
 * constructor, adds a ProgressView filling the layout and then the label, so the label is drawn
 * over the bar. The public setters forward to one child: text, font, caps and text colour go to
 * the label, while progress, background and track colour go to the bar.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PPProgressView extends RelativeLayout
{
	private TextView _label;
	private ProgressView _progressView;
	
	public PPProgressView(Context context)
	{
		super(context);
		init(context);
	}
	
	public PPProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public PPProgressView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context)
	{
		_progressView = new ProgressView(context);
		_progressView.setTag(5);
		_progressView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(_progressView);
		
		_label = new TextView(context);
		_label.setBackgroundColor(Color.TRANSPARENT);
		_label.setMaxLines(1);
		// Text that does not fit on one line is cut off with an ellipsis at the end.
		_label.setEllipsize(TextUtils.TruncateAt.END);
		_label.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		_label.setLayoutParams(lp);
		addView(_label);
	}
	
	public void setAllCaps(boolean allCaps)
	{
		_label.setAllCaps(allCaps);
	}
	
	/**
	 * Overridden so the colour goes to the inner bar and not to this layout.
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		_progressView.setBackgroundColor(color);
	}
	
	public void setFont(Font font)
	{
		_label.setTypeface(font.typeface);
		// The font size is applied in raw pixels, not scaled sp.
		_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
	}
	
	public void setProgress(float progress)
	{
		_progressView.setProgress(progress);
	}
	
	public void setText(String text)
	{
		_label.setText(text);
	}
	
	public void setTextColor(int color)
	{
		_label.setTextColor(color);
	}
	
	/**
	 * Takes a colour and builds a solid rectangle, wrapped in a horizontal ClipDrawable anchored
	 * left, so the bar's level reveals the fill from the left edge.
	 */
	public void setTrackImage(int color)
	{
		ShapeDrawable drawable = new ShapeDrawable(new RectShape());
		drawable.getPaint().setColor(color);
		ClipDrawable clipped = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		_progressView.setProgressDrawable(clipped);
	}
}
