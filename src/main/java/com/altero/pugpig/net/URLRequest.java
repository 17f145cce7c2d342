package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import java.net.URL;

public class URLRequest {
	public URLRequest(URL url) {
	}
	public void setAllHTTPHeaderFields(Dictionary d) {
	}
}
