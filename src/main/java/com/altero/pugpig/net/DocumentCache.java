/*
 * Provides the shared logic for caches that map URLs to stored data, headers and copy dates, and
 * leaves the storage itself to subclasses through abstract methods. isURLStale reads the stored
 * HTTP headers to decide whether a copy is fresh. requestHeadersForURL turns those headers into
 * conditional request headers, and downloadURL sends such a request and stores a 2xx body with its
 * headers. The two unzipURL methods unpack a cached zip either into the cache, keyed by URLs built
 * from the zip's URL, or into a folder on disk. Downloads and unpacking stage data in one static
 * working folder, which createWorkingFolder must set up first and which is emptied the first time
 * it runs.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DateUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * All pugpig caches should be a subclass of {@link DocumentCache}. {@link DocumentCache} is an
 * abstract class.
 */
abstract public class DocumentCache {

	abstract public Object initWithPath(String cacheDirectory);
	
	/**
	 * Is the cache completely empty of any saved documents? Subclass {@link DocumentCache} must
	 * implement this method.
	 */
	abstract public boolean isEmpty();

	/**
	 * Maps a remote URL to the URL of its cached copy; how the mapping is built is up to the
	 * subclass.
	 */
	abstract public URL cacheURLForURL(URL url);
	
	abstract public byte[] dataForURL(URL url);
	abstract public String filePathForURL(URL url);
	/**
	 * A null return makes isURLStale report the URL as stale and gives requestHeadersForURL no
	 * conditional headers to send.
	 */
	abstract public Dictionary headerFieldsForURL(URL url);
	/**
	 * isURLStale treats this as the moment the cached copy was written, and adds the seconds since
	 * then to the server's Age value.
	 */
	abstract public Date lastModifiedDateForURL(URL url);
	/**
	 * unzipURL stores entries smaller than 4 MiB through this method, straight from memory.
	 */
	abstract public boolean setData(byte[] data, URL url);
	/**
	 * downloadURL stores a 2xx body through this method, and unzipURL stores large entries through
	 * it; unzipURL deletes its temp file afterwards.
	 */
	abstract public boolean setDataFromFile(String filePath, URL url);
	abstract public boolean copyDataFromFile(String filePath, URL url);
	abstract public void setHeaderFields(Dictionary headers, URL url);

	// When the cached copy of a file was modified, not the server's modification date.
	abstract public void setLastModifiedDate(Date date, URL url);
	
	/**
	 * isURLStale calls this when headers are stored but the data file is missing, which drops the
	 * orphaned headers.
	 */
	abstract public boolean removeURL(URL url);
	
	/**
	 * Static, so every cache instance shares one working folder; it stays null until
	 * createWorkingFolder first runs.
	 */
	static File cacheWorkingFolder;
	
	public DocumentCache() {}
	
	/**
	 * Runs its body only once per process, while the folder is still null. That first run deletes
	 * whatever an earlier run left in the folder, so temp files created later are never wiped by
	 * it.
	 */
	protected void createWorkingFolder() {
		if (cacheWorkingFolder == null) {
		    String cachesDirectoryPath = FileManager.cachesDirectoryPath();
			String workingFolderPath = StringUtils.stringByAppendingPathComponent(cachesDirectoryPath, "KGWorkingCache");
			FileManager.removeItemAtPath(workingFolderPath); // Remove any stale files
			FileManager.createDirectoryAtPath(workingFolderPath, true);
			cacheWorkingFolder = new File(workingFolderPath);
		}
	}
	
	//=============================================================================================
	// Check if stale
	
	Dictionary requestHeadersForURL(URL url) {
		// Builds the conditional headers for a refetch: a stored ETag becomes If-None-Match and a
		// stored Last-Modified becomes If-Modified-Since. With nothing stored, the result is an
		// empty Dictionary rather than null.
		Dictionary cachedHeaders = headerFieldsForURL(url);
		
		Dictionary headers = new Dictionary();
		if (cachedHeaders != null) {
			String etag = (String)cachedHeaders.objectForCaseInsensitiveStringKey("Etag");
			if (etag != null && etag.length() != 0)
				headers.setObject(etag, "If-None-Match");
			String lastModified = (String)cachedHeaders.objectForCaseInsensitiveStringKey("Last-Modified");
			if (lastModified != null && lastModified.length() != 0)
				headers.setObject(lastModified, "If-Modified-Since");
		}
		
		return headers;
	}
	
	/**
	 * Computes the copy's age in seconds and compares it with the freshness limit from max-age or
	 * Expires. Example: max-age=60, Age 10 and a copy written 30 s ago give an age of 10+30=40; a
	 * Date header 35 s old gives max(40,35)=40, and 40 is not above 60, so the copy is fresh.
	 */
	public boolean isURLStale(URL url) {
		Dictionary headers = headerFieldsForURL(url);
		if (headers == null)
			return true;
		
		String filePath = filePathForURL(url);
		if (!FileManager.fileExistsAtPath(filePath)) {
			removeURL(url);
			return true;
		}
		
		int serverMaxAge = -1;
        
        // Cache-Control
		String cacheControl = (String)headers.objectForCaseInsensitiveStringKey("Cache-Control");
		if (cacheControl != null) {
			cacheControl = cacheControl.toLowerCase();

			// The value is lower-cased first, so that directives such as "No-Cache" or
			// "MAX-AGE=60" match.
			ArrayList<String> tokens = StringUtils.componentsSeparatedByString(cacheControl, ",");
			for (int i = 0; i < tokens.size(); ++i) {
				String token = StringUtils.stringByTrimmingWhitespaceCharacters(tokens.get(i));
				
				if ("no-cache".equals(token)  ||  "no-store".equals(token))
					return true;
				
				if (token.startsWith("max-age="))
					serverMaxAge = StringUtils.stringIntegerValue(token.substring(8));
			}
		}

		// Age and Date
		int intervalFirstDownload = -1;
		String age = (String)headers.objectForCaseInsensitiveStringKey("Age");
		if (age != null) {
			int ageValue = StringUtils.stringIntegerValue(age);
			// When Age is missing or not positive, the age stays -1 unless the Date header
			// supplies one.
			if (ageValue > 0) {
				intervalFirstDownload = ageValue;
				Date lastModifiedDate = lastModifiedDateForURL(url);
				// Dividing (copyTime - now) by -1000 gives the positive number of seconds since
				// the copy was written.
				float dateDelta = (float)(lastModifiedDate.getTime() - new Date().getTime()) / -1000.0f;
				if (dateDelta > 0)
						intervalFirstDownload += (int)dateDelta;
			}
		}
		
		Date baseDate = null;
		String dateString = (String)headers.objectForCaseInsensitiveStringKey("Date");
		if (dateString != null) {
			baseDate = DateUtils.dateWithHTTPDTFString(dateString);
			if (baseDate != null) {
				// Ignore negative deltas to cope with time warps (clock set back)
				intervalFirstDownload = Math.max(intervalFirstDownload, (int)Math.max(0.0f, (float)(baseDate.getTime() - new Date().getTime()) / -1000.0f));
			}
		}

		
		// Expires date
		if (baseDate != null  &&  serverMaxAge < 0) {
			String expiresStr = (String)headers.objectForCaseInsensitiveStringKey("Expires");
			if (expiresStr != null) {
				Date expires = DateUtils.dateWithHTTPDTFString(expiresStr);
				if (expires != null)
					serverMaxAge = (int)((float)(expires.getTime() - baseDate.getTime()) / 1000.0f);
			}
		}
			
		// If the age is unknown, treat the URL as stale; otherwise it is stale once its age
		// exceeds max-age (-1 when neither max-age nor Expires gives one).
		return (intervalFirstDownload < 0  ||  intervalFirstDownload > serverMaxAge);
	}

	//=============================================================================================
	// Download URL

	public void downloadURL(URL url, final RunnableWith<Boolean> completion) {
		// The request carries the conditional headers, so the server can answer 304 when nothing
		// has changed.
		URLRequest request = new URLRequest(url);
		request.setAllHTTPHeaderFields(requestHeadersForURL(url));
		DocumentManager.sharedManager().willSendRequest(request);

		// Download to a temporary disk file
		createWorkingFolder();
		try {
			// The body streams into a unique temp file inside the working folder, which is why
			// createWorkingFolder has to run first.
			File tempFile = File.createTempFile("KGURL.", ".tmp", cacheWorkingFolder);
			final String finalTempPath = tempFile.getCanonicalPath();
			BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(tempFile), 4096);

			AsynchronousDownloader downloader = new AsynchronousDownloader();
			downloader.initWithRequest(request, outStream, new AsynchronousDownloadCompletionHandler() {
	            public void run(URLResponse response, byte[] data, Exception error) {
	    	        if (error != null) {
	    	        	Helper.Log("Internal %s: %s", url.toString(), error);
	    	        } else {
	    	        	URLResponse httpResponse = null;
	    	        	Dictionary headers = null;
	    	        	int httpStatus = 200;
	    	        	if (URLResponse.class.isAssignableFrom(response.getClass())) {
	    	        		httpResponse = response;
	    	        		headers = httpResponse.allHeaderFields();
	    	        		httpStatus = httpResponse.statusCode();
	    	        	}
	    		        // Only a 2xx response whose file was stored gets its headers saved. A 304
	    		        // gives 304/100 = 3, so the cached data and headers stay as they were.
	    		        if ((httpStatus / 100) == 2  &&  setDataFromFile(finalTempPath, url)) {
	    		        	setHeaderFields(headers, url);
	    		        }
	    	        }
	    	        // Reports true whenever the download raised no error, whatever the status code
	    	        // or the result of storing.
	    	        completion.run(error == null);
	            }
			});
		} catch (IOException e) {
        	Helper.Log("Internal %s: %s", url.toString(), e);
			// Failing to create or open the temp file reports false right away, on the calling
			// thread.
			completion.run(false);
		}
	}
	
	//=============================================================================================
	// Unpack Zip URL into cache

	public boolean unzipURL(URL zippedArticleUrl, final Document finalDocument) {
		String sourceZipPath = "";
		String entryPath = "";
		boolean result = true;

		createWorkingFolder();
		sourceZipPath = filePathForURL(zippedArticleUrl);
		// Closing the zip file, however the loop ends, closes its entry streams too
		try (ZipFile zipFile = new ZipFile(sourceZipPath)) {
			// Loop through each entry (not necessarily in logical order)
		    Enumeration<?> zipEnum = zipFile.entries();
		    // An archive with no entries yields false, and listeners still get a notification with
		    // completed set to false.
		    result = zipEnum.hasMoreElements();
		    while (result  &&  zipEnum.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry)zipEnum.nextElement();
				InputStream inStream = zipFile.getInputStream(zipEntry);
				if (inStream == null) {
					result = false;
					break;
				}
				// Backslashes become slashes so that entry names made on Windows still form valid
				// URL paths. Names ending in "/" are directories and are skipped.
				entryPath = zipEntry.getName().replace("\\", "/");
				if (!entryPath.endsWith("/")) {
					// File; small entries are unpacked in memory
					int entrySize = (int)zipEntry.getSize();
					// Example: a 3 MiB entry is copied into memory, and a 5 MiB entry goes to a
					// temp file in the working folder.
					boolean copyToFile =
						cacheWorkingFolder == null  ||
						entrySize >= 4 * 1024 * 1024;
					String destPath = "";
					OutputStream outStream;
					if (!copyToFile) {
						outStream = new ByteArrayOutputStream(entrySize);
					} else {
						File tempFile = File.createTempFile("KGunzipping.", ".tmp", cacheWorkingFolder);
						destPath = tempFile.getCanonicalPath();
						outStream = new FileOutputStream(tempFile);
					}
					byte buffer[] = new byte[4096];
					for (;;) {
						int bytesRead = inStream.read(buffer, 0, buffer.length);
						if (bytesRead <= 0)
							break;
						outStream.write(buffer, 0, bytesRead);
					}
					
					// Stored headers for an entry are cleared only when this cache is not a
					// FileURLCache.
					boolean addHeaders = !(this instanceof FileURLCache);
					if (addHeaders)
						StringUtils.stringPathExtension(entryPath);
					
					// The entry is stored under a URL built from its path and the zip's URL.
					URL entryUrl = URLUtils.URLWithString(entryPath, zippedArticleUrl);
					
					boolean success;
					if (!copyToFile) {
						success = setData(((ByteArrayOutputStream)outStream).toByteArray(), entryUrl);
					} else {
						outStream.close();
						success = setDataFromFile(destPath, entryUrl);
						FileManager.removeItemAtPath(destPath);
					}
					if (success) {
						// Clear stored headers for the unpacked entry
						if (addHeaders)
							setHeaderFields(null, entryUrl);
						// Each stored entry triggers its own page update on the main thread;
						// entries that fail to store trigger none.
						Dispatch.performSelectorOnMainThread(finalDocument, "sendPageUpdateNotificationForURL", entryUrl);
					}
				}
				inStream.close();
		    } // while (result  &&  zipEnum.hasMoreElements())
		} catch (IOException | OutOfMemoryError | ArrayIndexOutOfBoundsException e) {
			Log.log("Exception unzipping %s: %s", entryPath, e);
        	result = false;
		}

		// Notify (async) on the main queue, whether or not unpacking succeeded
		final Dictionary info = new Dictionary();
		// The notification carries the overall outcome and the zip's URL. It is posted even when
		// unpacking failed part of the way through.
		info.setBool(result, "completed");
		info.setURLString(zippedArticleUrl, "url");
		Dispatch.mainQueue().post(new Runnable() {
			public void run() {
				NotificationCenter.postNotification(Document.UnpackCompletedNotification, finalDocument, info);
			}
		});
		return result;
	}

	/**
	 * Extracts each file entry under outputDirPath rather than into the cache. The first failure
	 * stops the loop, and entries already moved stay in place.
	 */
	public boolean unzipURL(URL zippedArticleUrl, String outputDirPath) {
		String sourceZipPath = "";
		String entryPath = "";
		String targetPath = "";
		boolean result = true;

		createWorkingFolder();
		sourceZipPath = filePathForURL(zippedArticleUrl);
		// Closing the zip file, however the loop ends, closes its entry streams too
		try (ZipFile zipFile = new ZipFile(sourceZipPath)) {
			// Loop through each entry (not necessarily in logical order)
		    Enumeration<?> zipEnum = zipFile.entries();
		    result = zipEnum.hasMoreElements();
		    while (result  &&  zipEnum.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry)zipEnum.nextElement();
				InputStream inStream = zipFile.getInputStream(zipEntry);
				if (inStream == null) {
					result = false;
					break;
				}
				entryPath = zipEntry.getName().replace("\\", "/");
				if (!entryPath.endsWith("/")) {
					String targetUnzippedPath = StringUtils.stringByAppendingPathComponent(outputDirPath, entryPath);
					// Compares canonical paths, so an entry such as "../x" that resolves outside
					// the output folder stops the whole unzip.
					if (!isPathInsideFolder(outputDirPath, targetUnzippedPath)) {
						Log.log("Zip entry outside output folder: %s", entryPath);
						inStream.close();
						result = false;
						break;
					}

					// Unzip to a temporary file in the working folder first
					String workingFolderPath = cacheWorkingFolder.getCanonicalPath();
					// A random UUID name keeps this temp file from clashing with other staged
					// files. The file is then moved into place only after its parent folder
					// exists.
					targetPath = StringUtils.stringByAppendingPathComponent(workingFolderPath, UUID.randomUUID().toString());
					try (OutputStream outStream = new FileOutputStream(targetPath)) {
						// File
						byte buffer[] = new byte[4096];
						for (;;) {
							int bytesRead = inStream.read(buffer, 0, buffer.length);
							if (bytesRead <= 0)
								break;
							outStream.write(buffer, 0, bytesRead);
						}
					}
					
					// Create the parent folder if necessary
					String targetParentPath = StringUtils.stringByDeletingLastPathComponent(targetUnzippedPath);
					// A failure to create the folder or to move the file ends the loop with a
					// false result.
					result = FileManager.createDirectoryAtPath(targetParentPath, true);
					if (result)
						result = FileManager.moveItemAtPath(targetPath, targetUnzippedPath);	
				}
				inStream.close();
		    } // while (result  &&  zipEnum.hasMoreElements())
		} catch (IOException | OutOfMemoryError | ArrayIndexOutOfBoundsException e) {
			Log.log("Exception unzipping %s: %s", entryPath, e);
        	result = false;
		}

		if (!result)
			Log.log("Unzip failed: %s", zippedArticleUrl);
		return result;
	}

	private static boolean isPathInsideFolder(String folderPath, String path) throws IOException {
		String base = new File(folderPath).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// Adding the separator prevents "/out/dir2" from counting as inside "/out/dir". The
		// folder's own path also returns false, because it lacks the trailing separator.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
}
