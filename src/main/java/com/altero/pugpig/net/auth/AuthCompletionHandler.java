/*
 * Callback contract for credential requests; PPPurchasesManager wraps one to install headers
 * before passing the provider's answer on.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * Called once per credentials request: with a user id and password or HTTP headers, or with an error.
 */
public interface AuthCompletionHandler {
    public void run(String productIdentifier, String userID, String password, Dictionary httpHeaders, AuthError error);
}
