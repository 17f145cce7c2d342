package com.altero.pugpig.products;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPProgressView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * The launcher screen: a progress view styled from the theme's Splash.* keys while the feed at the
 * app's endpoint is refreshed. A pugpig:// link it is opened with goes to AppService once the
 * editions are known.
 */
public class SplashViewController extends StandardViewController {

    private PPProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PPTheme theme = PPTheme.currentTheme();
        theme.setOrientation(this, "Splash.LockOrientation");
        progressView = new PPProgressView(this);
        progressView.setTextColor(theme.colorForKey("Splash.ProgressMessage.TextColor", Color.BLACK));
        progressView.setFont(theme.fontForKey("Splash.ProgressMessage.Font"));
        progressView.setTrackImage(theme.colorForKey("Splash.ProgressBarColor", Color.GRAY));
        ((ViewGroup)findViewById(android.R.id.content)).addView(progressView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        refresh();
    }

    private void refresh() {
        final AppDelegate appDelegate = (AppDelegate)Application.delegate();
        final URL url = URLUtils.URLWithString(appDelegate.activeEndpoint());
        if (url == null) {
            progressView.setText(getString(R.string.pugpig_splash_no_endpoint));
            return;
        }
        progressView.setProgress(0.0f);
        progressView.setText(getString(R.string.pugpig_splash_loading));
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
            @Override
            public void apply(int flags, Exception error) {
                appDelegate.setOPDSUpdated(url, error);
                progressView.setProgress(1.0f);
                progressView.setText((error != null) ? getString(R.string.pugpig_splash_failed)
                        : getString(R.string.pugpig_splash_loaded, DocumentManager.sharedManager().documents().size()));
                if (getIntent().getData() != null) {
                    AppService.enqueueWork(SplashViewController.this, new Intent().setData(getIntent().getData()));
                }
            }
        });
    }
}
