/*
 * Starts ContentServer on the stubs/content folder at a port the system picks, and points the
 * endpoint setting at its feed.xml. It then opens SplashViewController and prints each change in
 * the progress text until the text stops starting with "Loading". The test expects the final text
 * "Editions available: 2" and uses Drawn to check that this text reads against what is drawn
 * behind it. DocumentNotificationManagerTest uses shownText to wait on the same text.
 */
package com.altero.pugpig.products;

import static com.altero.pugpig.net.FeedServer.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.Drawn;
import com.altero.pugpig.ui.PPProgressView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: serves stubs/content from the stub content server, points the endpoint setting at
 * it, opens the splash screen and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashStartTest {

    /** The text of the splash screen's progress view. */
    static String shownText(SplashViewController splash) {
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The progress view is taken to be the last child of the content frame, and its text to be
        // that view's second child. Both casts fail if the layout changes.
        View view = content.getChildAt(content.getChildCount() - 1);
        return ((TextView)((PPProgressView)view).getChildAt(1)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and baseURL reads it back from the running
        // server.
        HttpServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            String feed = ContentServer.baseURL(server) + "feed.xml";
            AppDelegate.settings().edit().putString(AppDelegate.OPDS_ENDPOINT, feed).commit();
            System.out.println("Content server: " + feed);
            SplashViewController splash = Robolectric.buildActivity(SplashViewController.class).setup().get();
            // The one-element array keeps the last printed text between polls, so each distinct
            // text is printed only once. The first poll compares against null and always prints.
            String[] shown = { null };
            waitFor(() -> {
                if (!shownText(splash).equals(shown[0])) {
                    System.out.println("Splash screen shows: " + (shown[0] = shownText(splash)));
                }
                // Polling stops once the text no longer begins with "Loading".
                return !shown[0].startsWith("Loading");
            });
            assertEquals("Editions available: 2", shownText(splash));

            ViewGroup content = splash.findViewById(android.R.id.content);
            Drawn.assertReadable((TextView)((PPProgressView)content.getChildAt(content.getChildCount() - 1)).getChildAt(1));
        } finally {
            // A delay of 0 stops the server at once, and the finally block stops it even when an
            // assertion fails.
            server.stop(0);
        }
    }
}
