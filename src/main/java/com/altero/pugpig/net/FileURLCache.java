package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.Date;

public class FileURLCache extends DocumentCache {
	public Object initWithPath(String cacheDirectory) { return this; }
	public boolean isEmpty() { return true; }
	public URL cacheURLForURL(URL url) { return null; }
	public byte[] dataForURL(URL url) { return null; }
	public String filePathForURL(URL url) { return null; }
	public Dictionary headerFieldsForURL(URL url) { return null; }
	public Date lastModifiedDateForURL(URL url) { return null; }
	public boolean setData(byte[] data, URL url) { return false; }
	public boolean setDataFromFile(String filePath, URL url) { return false; }
	public boolean copyDataFromFile(String filePath, URL url) { return false; }
	public void setHeaderFields(Dictionary headers, URL url) { }
	public void setLastModifiedDate(Date date, URL url) { }
	public boolean removeURL(URL url) { return false; }
}
