package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

public interface AuthCompletionHandler {
	public void run(String productIdentifier, String userID, String password, Dictionary httpHeaders, AuthError error);
}
