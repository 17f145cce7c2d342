/*
 * Checks how AuthHelper.displayAuthError reports an AuthError under Robolectric. An error code
 * that has a message shows an alert and logs one line. A suppressed error, or a code with no
 * message, is only logged. Every test counts log lines through authLogs, and an Activity is set up
 * before each test.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {
    @Before
    public void activityOnTop() {
        // setup() takes the Activity through create, start and resume, so it is already showing
        // when a test begins.
        Robolectric.buildActivity(Activity.class).setup();
    }

    private static List<String> authLogs() {
        // Only "Reader" messages that begin with "Authorisation error" are kept, so other lines
        // under that tag never change the counts the tests assert.
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Reader")) {
            if (item.msg.startsWith("Authorisation error"))
                lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void expiredSubscriptionShowsAlert() {
        AuthHelper.displayAuthError(new AuthError(-4));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Authorisation Failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Your subscription has expired.", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Showing the dialog still logs exactly one line.
        assertEquals(1, authLogs().size());
    }

    @Test
    public void suppressedOrUnlistedErrorsAreOnlyLogged() {
        // With the four-argument constructor and true last, no dialog appears, yet the log line
        // still carries the code and, in brackets at its end, the expired-subscription message.
        AuthHelper.displayAuthError(new AuthError(-4, null, null, true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, authLogs().size());
        assertTrue(authLogs().get(0).endsWith("[Your subscription has expired.]"));
        assertTrue(authLogs().get(0).contains("-4"));

        // Code -7 gets no dialog either, and its line ends in empty brackets, so it has no
        // message. It is read as the second line, which shows that lines pile up across calls
        // within one test.
        AuthHelper.displayAuthError(new AuthError(-7));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(authLogs().get(1).endsWith("[]"));
    }
}
