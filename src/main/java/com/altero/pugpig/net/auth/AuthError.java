/*
 * Carries an authorisation failure code, optional custom text, the underlying exception as its
 * cause, and a flag telling callers not to display it. The exception message is built once, in the
 * constructor, from the code and the text.
 */
package com.altero.pugpig.net.auth;

/**
 * An authorisation failure. Codes: -1 unknown or not logged in, -2 network failure, -3 purchase
 * cancelled, -4 subscription expired, -5 product unavailable, -6 access expired, -8 purchasing
 * disabled, -9 no internet connection.
 */
public class AuthError extends Exception {
    private final int code;
    private final String customMessage;
    private final boolean suppressDisplay;

    public AuthError(int code) {
        this(code, null, null, false);
    }

    public AuthError(int code, String customMessage, Exception originalError, boolean suppressDisplay) {
        // Example: code -4 with text "renew" gives "Authorisation error -4: renew", and a null
        // text leaves just "Authorisation error -4".
        super("Authorisation error " + code + (customMessage == null ? "" : ": " + customMessage), originalError);
        this.code = code;
        this.customMessage = customMessage;
        this.suppressDisplay = suppressDisplay;
    }

    public int code() {
        return code;
    }

    public String customMessage() {
        return customMessage;
    }

    public Exception originalError() {
        // The only cause this class sets is the constructor's Exception argument, and Throwable
        // refuses a second initCause, so the cast holds.
        return (Exception)getCause();
    }

    public boolean shouldSuppressDisplay() {
        return suppressDisplay;
    }
}
