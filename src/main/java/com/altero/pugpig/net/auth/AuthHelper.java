/*
 * Turns an AuthError into a localized message and title, shows an alert unless the error asks to
 * be suppressed, and logs it. The message depends on the error code. Before showing the alert,
 * DocumentManager is asked through reflection whether to show it. The log line is written in every
 * case, even when nothing is shown.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuthHelper {

    public static void displayAuthError(AuthError error) {

        // Codes without a branch, such as -3 from a cancelled Amazon purchase, leave errString
        // null, so no alert is shown but the error is still logged.
        String errString = null;
        String titleString = null;

        // Only some error codes produce a user-facing message.
        if (error.code() == -2) {
            errString = StringUtils.getLocalizedString("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
        }
        else if (error.code() == -4) {
            errString = StringUtils.getLocalizedString("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
        }
        else if (error.code() == -5) {
            errString = StringUtils.getLocalizedString("pugpig_autherror_productunavailable", "This item is not yet available for purchase.");
        }
        else if (error.code() == -6) {
            errString = StringUtils.getLocalizedString("pugpig_autherror_productaccessexpired", "You do not have access to this item.");
        }
        else if (error.code() == -8) {
            errString = StringUtils.getLocalizedString("pugpig_autherror_purchasingdisabled", "In-App purchasing has been disabled.");
        }
        else if (error.code() == -9) {
            errString = StringUtils.getLocalizedString("pugpig_error_no_internet_connection", "Please connect to a Wi-Fi or mobile data network.");
        }
        else if (error.code() == -1) {
            // For -1 the detail comes from the custom message first, then from the original
            // exception's localized message, else the generic text is used.
            String customMessage = error.customMessage();
            if (customMessage == null) {
                Exception originalException = error.originalError();
                if (originalException != null) {
                    customMessage = originalException.getLocalizedMessage();
                }
            }
            if (customMessage == null) {
                errString = StringUtils.getLocalizedString("pugpig_autherror_unknown", "There was a problem with the authorisation service.");
            }
            else {
                // The localized template must keep a single %s for the detail.
                errString = String.format(StringUtils.getLocalizedString("pugpig_autherror_unknown_detailed", "There was a problem with the authorisation service: %s"), customMessage);
            }
        }

        // Suppression is set by the caller, as AmazonSubscriptionAuthorisation does when the
        // parent subscription is not owned.
        if (!error.shouldSuppressDisplay()) {

            if (errString != null) {

                // The title is set only on this path, so the log shows a title only when an alert
                // could have been shown.
                titleString = StringUtils.getLocalizedString("pugpig_title_authorisation_failed", "Authorisation Failed");

                boolean showError = true;

                // Ask the DocumentManager via reflection whether to show the error; if that fails,
                // the alert is shown anyway
                try {
                    DocumentManager documentManager = DocumentManager.sharedManager();
                    Class<?> c = documentManager.getClass();
                    // getDeclaredMethod finds only a method declared on the runtime class with
                    // exactly these parameter types, and setAccessible allows it to be private.
                    Method m = c.getDeclaredMethod("shouldDisplayError", new Class[]{Exception.class, String.class, String.class});
                    m.setAccessible(true);

                    // The AuthError itself is passed as the Exception argument, with the title and
                    // message.
                    showError = (Boolean)m.invoke(documentManager, error, titleString, errString);
                } catch (NoSuchMethodException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }

                if (showError) {

                    AlertView alertView = new AlertView(titleString,
                                                        errString,
                                                        null,
                                                        StringUtils.getLocalizedString("pugpig_button_ok", "OK"));

                    alertView.show();

                }
            }
        }

        // With a suppressed -4 error the brackets hold "Your subscription has expired."; when
        // shown, they hold "Authorisation Failed, Your subscription has expired.".
        Helper.Log("Authorisation error: %s, [%s%s%s]",
                   error.getLocalizedMessage(),
                   titleString == null ? "" : titleString,
                   titleString == null ? "" : ", ",
                   errString == null ? "" : errString);
    }
}
