/*
 * A frame holding two stacked labels for a track's title and artist, which callers fill in through
 * the accessors. The colour and image setters only record the theme's values on the control and do
 * not trigger a redraw.
 */
package com.altero.pugpig.sounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.altero.pugpig.ui.Label;

/**
 * The sound player's control: the title and artist of the playing track, and the colours and
 * playback animation images that the theme gives it.
 */
public class SoundPlayerControl extends FrameLayout {

	private final Label titleLabel;
	private final Label artistLabel;
	private int selectedBackgroundColor;
	private int activePageBackgroundColor;
	private int iconColor;
	private int activePageTextColor;
	private int playingAnimationColor;
	private Bitmap[] playbackImages;

	public SoundPlayerControl(Context c) {
		super(c);
		LinearLayout labels = new LinearLayout(c);
		labels.setOrientation(LinearLayout.VERTICAL);
		// The title is added first, so it sits above the artist in the vertical layout.
		titleLabel = new Label(c);
		artistLabel = new Label(c);
		labels.addView(titleLabel);
		labels.addView(artistLabel);
		addView(labels);
	}

	public void setSelectedBackgroundColor(int c) {
		selectedBackgroundColor = c;
	}

	public void setActivePageBackgroundColor(int c) {
		activePageBackgroundColor = c;
	}

	public void setIconColor(int c) {
		iconColor = c;
	}

	public void setActivePageTextColor(int c) {
		activePageTextColor = c;
	}

	public Label titleLabel() {
		return titleLabel;
	}

	public Label artistLabel() {
		return artistLabel;
	}

	public void setPlayingAnimationColor(int c) {
		playingAnimationColor = c;
	}

	/**
	 * The array is stored as passed, not copied, so the caller's later changes to it show here.
	 */
	public void setPlaybackImages(Bitmap[] images) {
		playbackImages = images;
	}
}
