/*
 * Shows a toolbar and a progress view, then refreshes the OPDS feed at AppDelegate's endpoint once
 * per creation. The response handler reports to analytics, resumes downloads, reposts download
 * notifications and shows either the document count or a failure. Only after that does it forward
 * the launching intent's data URI, so the link is handled against the refreshed document list.
 * With no usable endpoint, the screen only shows a message.
 */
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
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * The launcher screen: the theme's toolbar ("Toolbar") and a progress view styled from the theme's
 * Splash.* keys while the feed at the app's endpoint is refreshed. Once the editions are known, the
 * downloads left unfinished resume and a pugpig:// link it is opened with goes to AppService.
 */
public class SplashViewController extends StandardViewController {

    /**
     * Created in onCreate before refresh runs, because refresh and its handler update it.
     */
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
        ViewGroup content = findViewById(android.R.id.content);
        // The toolbar is pinned to the top at the toolbar_height dimension, and the progress view
        // is centred at progress_height.
        content.addView(new PPToolbar(this, null), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.toolbar_height), Gravity.TOP));
        content.addView(progressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.progress_height), Gravity.CENTER));
        // Runs on every onCreate, so a recreated activity, for example after a rotation that is
        // not locked, refreshes again.
        refresh();
    }

    private void refresh() {
        final AppDelegate appDelegate = (AppDelegate)Application.delegate();
        final URL url = URLUtils.URLWithString(appDelegate.activeEndpoint());
        if (url == null) {
            progressView.setText(getString(R.string.pugpig_splash_no_endpoint));
            return;
        }
        // Progress only ever goes from 0 to 1; no intermediate values are reported.
        progressView.setProgress(0.0f);
        progressView.setText(getString(R.string.pugpig_splash_loading));
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
            @Override
            public void apply(int flags, Exception error) {
                appDelegate.setOPDSUpdated(url, error);
                DocumentManager.sharedManager().resumeDownloads();
                DocumentNotificationManager.sharedManager().notifyAllDownloading();
                // Also set on failure, so the bar always ends full.
                progressView.setProgress(1.0f);
                progressView.setText((error != null) ? getString(R.string.pugpig_splash_failed)
                        : getString(R.string.pugpig_splash_loaded, DocumentManager.sharedManager().documents().size()));
                if (getIntent().getData() != null) {
                    // A new Intent carries only the data URI; the launch intent's action and
                    // extras are not forwarded.
                    AppService.enqueueWork(SplashViewController.this, new Intent().setData(getIntent().getData()));
                }
            }
        });
    }
}
