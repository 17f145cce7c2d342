/*
 * File operations on path strings through java.io.File, reporting failure as false instead of
 * throwing.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.File;

/** File operations by path. */
public class FileManager {
	public static String cachesDirectoryPath() {
		return Application.context().getCacheDir().getAbsolutePath();
	}

	/** Removes a file, or a folder with everything in it. */
	public static boolean removeItemAtPath(String p) {
		return p != null && remove(new File(p));
	}

	private static boolean remove(File f) {
		// listFiles gives null when the folder cannot be read, and its children are then left in
		// place.
		File[] children = f.isDirectory() ? f.listFiles() : null;
		if (children != null) {
			for (File child : children)
				remove(child);
		}
		// Children are removed first, because File.delete fails on a non-empty directory; the
		// result reports only the top item's deletion.
		return f.delete();
	}

	public static boolean createDirectoryAtPath(String p, boolean intermediates) {
		File f = new File(p);
		// An existing directory counts as success; if a plain file already sits at the path,
		// creating the directory fails.
		if (f.isDirectory())
			return true;
		return intermediates ? f.mkdirs() : f.mkdir();
	}

	public static boolean fileExistsAtPath(String p) {
		return p != null && new File(p).exists();
	}

	public static boolean moveItemAtPath(String from, String to) {
		// Only a rename through File.renameTo, so the result is false whenever the platform
		// refuses the rename.
		return new File(from).renameTo(new File(to));
	}
}
