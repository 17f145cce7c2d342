/*
 * Rules are stored in two parallel lists: index i of rewritePatterns holds the file pattern and
 * the find pattern, and index i of rewriteReplacements holds the replacement. Both lists change
 * only together, under the class lock.
 */
package com.altero.pugpig.net;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Rewrite rules for the app's {@link FileURLCache}: when a cached file whose URL path matches a
 * rule's file pattern is served to a web view ({@link PugpigURLCacheProtocol}), each match of
 * the rule's pattern in its text is replaced.
 */
public class PPFileURLCache {
	private static final ArrayList<Pattern[]> rewritePatterns = new ArrayList<Pattern[]>();
	private static final ArrayList<String> rewriteReplacements = new ArrayList<String>();

	public static synchronized void addRewrite(String fileRegex, String find, String replace) {
		rewritePatterns.add(new Pattern[] { Pattern.compile(fileRegex), Pattern.compile(find) });
		rewriteReplacements.add(replace);
	}

	/**
	 * Rules run in the order they were added, each on the previous rule's output, and the file
	 * pattern must match the whole path. The bytes are decoded as UTF-8 only once some rule
	 * matches; with no match the same array comes back untouched. Replacements use regex syntax,
	 * so "$1" is a group. A rule ("/.*\\.html", "http:", "https:") rewrites every "http:" in
	 * "/e/1/index.html".
	 */
	static synchronized byte[] applyRewrites(String path, byte[] data) {
		String text = null;
		for (int i = 0; i < rewritePatterns.size(); ++i) {
			Pattern[] rule = rewritePatterns.get(i);
			if (!rule[0].matcher(path).matches())
				continue;
			if (text == null)
				text = new String(data, StandardCharsets.UTF_8);
			text = rule[1].matcher(text).replaceAll(rewriteReplacements.get(i));
		}
		return (text == null) ? data : text.getBytes(StandardCharsets.UTF_8);
	}
}
