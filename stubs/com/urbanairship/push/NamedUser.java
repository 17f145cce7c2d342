package com.urbanairship.push;


public class NamedUser {
	public void setId(String id) {
	}
}
