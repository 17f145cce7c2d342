/*
 * Maps each URL to two files in one directory: a data file named by the lowercase hex SHA-1 of the
 * URL without its fragment, plus a short extension, and a headers file named by the same hash plus
 * "_headers". Readers return null when a file is missing or unreadable, and log read errors.
 * Writers call mkdirs first, so they still work if the directory was deleted after initWithPath.
 * The shared instance is created lazily under the class lock. Any other instance must have
 * initWithPath called before anything else, because every method resolves its files against
 * directory.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * The cache the program uses: each URL's data is a file named after a hash of the URL (keeping
 * its extension), its HTTP headers sit beside it as "Name: value" lines, and the file's
 * modification time is the date the cached copy was written.
 * {@link #sharedCache()} is the app's instance, in "URLCache" under the caches directory.
 */
public class FileURLCache extends DocumentCache {
	/**
	 * Marks header files; isEmpty skips names ending with it, so headers left without data don't
	 * count as cached content.
	 */
	private static final String HEADERS_SUFFIX = "_headers";
	/**
	 * Created on first use by sharedCache and kept for the life of the process.
	 */
	private static FileURLCache sharedCache;

	private File directory;

	/**
	 * Synchronized so that two threads calling at once can't build two instances over the same
	 * folder.
	 */
	public static synchronized FileURLCache sharedCache() {
		if (sharedCache == null)
			sharedCache = (FileURLCache)new FileURLCache().initWithPath(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "URLCache"));
		return sharedCache;
	}

	/**
	 * Returns this so it can chain after the constructor. An existing folder is fine, because the
	 * result of mkdirs is ignored.
	 */
	public Object initWithPath(String cacheDirectory) {
		directory = new File(cacheDirectory);
		directory.mkdirs();
		return this;
	}

	/**
	 * Returns true when the folder holds nothing, holds only header files, or can't be listed
	 * (list returns null). For example, a folder with just "ab12_headers" counts as empty, but one
	 * with "ab12.zip" and "ab12_headers" does not.
	 */
	public boolean isEmpty() {
		String[] names = directory.list();
		if (names != null) {
			for (String name : names) {
				if (!name.endsWith(HEADERS_SUFFIX))
					return false;
			}
		}
		return true;
	}

	private String keyForURL(URL url) {
		String s = url.toString();
		int hash = s.indexOf('#');
		if (hash >= 0)
			s = s.substring(0, hash);
		try {
			StringBuilder key = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				key.append(String.format("%02x", b));
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is rethrown unchecked rather than
			// declared.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The extension is whatever follows the last dot of the path's last segment, kept only if it
	 * is 1 to 10 ASCII letters or digits. "/issues/42/content.zip" gives "<hash>.zip";
	 * "/a/b.tar-gz" fails the test and gives "<hash>". The query isn't part of getPath, so it
	 * never supplies an extension.
	 */
	private File fileForURL(URL url) {
		String name = new File(url.getPath()).getName();
		int dot = name.lastIndexOf('.');
		String extension = (dot >= 0) ? name.substring(dot + 1) : "";
		String key = keyForURL(url);
		if (extension.matches("[A-Za-z0-9]{1,10}"))
			key += "." + extension;
		return new File(directory, key);
	}

	/**
	 * Never carries the extension, so "content.zip" is stored as "<hash>.zip" with its headers in
	 * "<hash>_headers".
	 */
	private File headersFileForURL(URL url) {
		return new File(directory, keyForURL(url) + HEADERS_SUFFIX);
	}

	/**
	 * A file: URL of the data file, or null when nothing is cached for the URL.
	 */
	public URL cacheURLForURL(URL url) {
		File file = fileForURL(url);
		try {
			return file.exists() ? file.toURI().toURL() : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Reads the whole file into memory and returns null if it is missing or the read fails.
	 */
	public byte[] dataForURL(URL url) {
		File file = fileForURL(url);
		try {
			return file.exists() ? Files.readAllBytes(file.toPath()) : null;
		} catch (IOException e) {
			Helper.Log("Cannot read cached %s: %s", url, e);
			return null;
		}
	}

	/**
	 * Returns the path even when no file exists yet; callers check for existence themselves.
	 */
	public String filePathForURL(URL url) {
		return fileForURL(url).getPath();
	}

	/**
	 * Each line is split at its first ": ", with the name before it and the value after it. Lines
	 * that lack the separator or start with it (colon at 0) are skipped. "Content-Type: text/html;
	 * charset=utf-8" gives the name "Content-Type" and the value "text/html; charset=utf-8".
	 */
	public Dictionary headerFieldsForURL(URL url) {
		File file = headersFileForURL(url);
		if (!file.exists())
			return null;
		Dictionary headers = new Dictionary();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int colon = line.indexOf(": ");
				if (colon > 0)
					headers.setObject(line.substring(colon + 2), line.substring(0, colon));
			}
		} catch (IOException e) {
			Helper.Log("Cannot read cached headers of %s: %s", url, e);
			return null;
		}
		return headers;
	}

	/**
	 * Returns the data file's modification time, which setData and storeFile set to the moment of
	 * writing and setLastModifiedDate can override.
	 */
	public Date lastModifiedDateForURL(URL url) {
		File file = fileForURL(url);
		return file.exists() ? new Date(file.lastModified()) : null;
	}

	/**
	 * Replaces any earlier data for the URL and leaves its headers file as it was.
	 */
	public boolean setData(byte[] data, URL url) {
		directory.mkdirs();
		try {
			Files.write(fileForURL(url).toPath(), data);
			return true;
		} catch (IOException e) {
			Helper.Log("Cannot cache %s: %s", url, e);
			return false;
		}
	}

	public boolean setDataFromFile(String filePath, URL url) {
		return storeFile(filePath, url, true);
	}

	public boolean copyDataFromFile(String filePath, URL url) {
		return storeFile(filePath, url, false);
	}

	/**
	 * Either strategy replaces an existing entry. Afterwards the time is set to now, because a
	 * move keeps the source file's modification time and lastModifiedDateForURL must report when
	 * the copy was cached.
	 */
	private boolean storeFile(String filePath, URL url, boolean move) {
		directory.mkdirs();
		File file = fileForURL(url);
		try {
			if (move)
				Files.move(new File(filePath).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				Files.copy(new File(filePath).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			file.setLastModified(System.currentTimeMillis());
			return true;
		} catch (IOException e) {
			Helper.Log("Cannot cache %s from %s: %s", url, filePath, e);
			return false;
		}
	}

	/**
	 * Null deletes the headers file. Otherwise the file is rewritten as one "Name: value" line per
	 * key, which headerFieldsForURL parses back. Keys must be Strings because of the cast. A write
	 * failure is only logged.
	 */
	public void setHeaderFields(Dictionary headers, URL url) {
		File file = headersFileForURL(url);
		if (headers == null) {
			file.delete();
			return;
		}
		StringBuilder text = new StringBuilder();
		for (Object key : headers.allKeys())
			text.append(key).append(": ").append(headers.objectForKey((String)key)).append('\n');
		directory.mkdirs();
		try {
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Helper.Log("Cannot cache headers of %s: %s", url, e);
		}
	}

	/**
	 * date must not be null. Nothing changes when no data file exists, because the result of
	 * setLastModified is ignored.
	 */
	public void setLastModifiedDate(Date date, URL url) {
		fileForURL(url).setLastModified(date.getTime());
	}

	/**
	 * The result reports only on the data file, so it is false when nothing was cached, even if a
	 * headers file was deleted.
	 */
	public boolean removeURL(URL url) {
		headersFileForURL(url).delete();
		return fileForURL(url).delete();
	}
}
