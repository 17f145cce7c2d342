package com.altero.pugpig.net.auth;


public class AuthError extends Exception {
	public AuthError(int code) {
	}
	public AuthError(int code, String customMessage, Exception originalError, boolean suppressDisplay) {
	}
	public int code() {
		return 0;
	}
	public String customMessage() {
		return null;
	}
	public Exception originalError() {
		return null;
	}
	public boolean shouldSuppressDisplay() {
		return false;
	}
}
