package com.altero.pugpig.sounds;

import com.altero.pugpig.ui.Label;

public class SoundPlayerControl extends android.widget.FrameLayout {
	public SoundPlayerControl(android.content.Context c) {
		super(c);
	}
	public void setSelectedBackgroundColor(int c) {
	}
	public void setActivePageBackgroundColor(int c) {
	}
	public void setIconColor(int c) {
	}
	public void setActivePageTextColor(int c) {
	}
	public Label titleLabel() {
		return null;
	}
	public Label artistLabel() {
		return null;
	}
	public void setPlayingAnimationColor(int c) {
	}
	public void setPlaybackImages(android.graphics.Bitmap[] images) {
	}
}
