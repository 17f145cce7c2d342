/*
 * Builds the settings screen in code as a padded vertical layout holding two switches. Each switch
 * starts from AppDelegate's current value, whether stored or the resource default, and each toggle
 * goes straight to AppDelegate.settings(), so AppDelegate's next read sees it. There is no save
 * step.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;

/**
 * The settings screen: the two automatic-download switches (Wi-Fi, mobile) that AppDelegate reads,
 * styled from the theme's Settings keys. A switch writes its setting as soon as it changes.
 */
public class SettingsViewController extends StandardViewController {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PPTheme theme = PPTheme.currentTheme();
        theme.setOrientation(this, "Settings.LockOrientation");
        // The cast assumes the application's delegate is this app's AppDelegate; any other
        // delegate throws ClassCastException here.
        AppDelegate appDelegate = (AppDelegate)Application.delegate();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 density-independent units, converted to pixels by the theme.
        int padding = (int)theme.scaleToDisplayDensity(16);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(theme.settingsBackgroundColor());
        layout.addView(switchFor(this, R.string.pugpig_settings_wifi_automatic_downloads,
                AppDelegate.ALLOW_WIFI_AUTOMATIC_DOWNLOADS, appDelegate.allowWifiAutomaticDownloads()));
        layout.addView(switchFor(this, R.string.pugpig_settings_mobile_automatic_downloads,
                AppDelegate.ALLOW_MOBILE_AUTOMATIC_DOWNLOADS, appDelegate.allowMobileAutomaticDownloads()));
        setContentView(layout);
    }

    private static Switch switchFor(Activity activity, int textID, final String key, boolean checked) {
        Switch switch_ = new Switch(activity);
        switch_.setText(textID);
        // The state is set before the listener is attached, so the initial value is not written
        // back.
        switch_.setChecked(checked);
        PPTheme.currentTheme().styleSwitch(switch_, "Settings");
        switch_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // apply() saves to disk asynchronously but updates the in-memory preferences at
                // once, so AppDelegate reads the new value immediately.
                AppDelegate.settings().edit().putBoolean(key, isChecked).apply();
            }
        });
        return switch_;
    }
}
