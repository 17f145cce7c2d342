package com.altero.pugpig.net.auth;


public interface Authorisation {
	public enum ChangeType {
		error, ;
	}
}
