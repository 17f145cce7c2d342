package com.altero.pugpig.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class Dictionary {
	public Dictionary() {
	}
	public Object objectForKey(String key) {
		return null;
	}
	public Object objectForCaseInsensitiveStringKey(String key) {
		return null;
	}
	public void setObject(Object o, String key) {
	}
	public void setBool(boolean b, String key) {
	}
	public void setURLString(URL url, String key) {
	}
	public ArrayList allKeys() {
		return null;
	}
	public Map map() {
		return null;
	}
	public int count() {
		return 0;
	}
}
