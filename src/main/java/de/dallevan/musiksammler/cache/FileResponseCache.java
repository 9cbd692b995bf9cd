/*
 * Keeps downloaded JPEG and PNG bodies as files in the app's cache directory and serves them back
 * to URL connections in place of the network. Each URL path becomes a flat file name by turning
 * slashes into dashes, so /covers/a/1.jpg becomes -covers-a-1.jpg. put hands the connection an
 * output stream to that file, and get answers a later request for the same path with the stored
 * bytes. The single instance is created lazily by getInstance, whose constructor also sets the
 * static cache directory.
 */
package de.dallevan.musiksammler.cache;

import de.dallevan.musiksammler.MusikSammler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FileResponseCache extends ResponseCache {

	private static FileResponseCache instance;

	private static File cacheDir;
	
	private FileResponseCache() {
		cacheDir = MusikSammler.getInstance().getApplicationContext().getCacheDir();
	}
	
	private static String toFileName(String uriPath) {
		return uriPath.replace("/", "-");
	}
	
	public static FileResponseCache getInstance() {
		if (instance == null) {
			instance = new FileResponseCache();
		}
		return instance;
	}
	
	@Override
	public CacheResponse get(URI uri, String method, final Map<String, List<String>> requestHeaders) {

		final File file = new File(cacheDir, toFileName(uri.getPath()));
		
		// Only the body is stored, so the served headers are a status line and the type the name gives.
		if (file.exists() && (file.getName().endsWith("jpg") || file.getName().endsWith("png"))) {
			return new CacheResponse() {
				@Override
				public Map<String, List<String>> getHeaders() {
					Map<String, List<String>> headers = new HashMap<>();
					// HttpURLConnection reads the status line from the entry with a null key.
					headers.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
					headers.put("Content-Type", Collections.singletonList(file.getName().endsWith("png") ? "image/png" : "image/jpeg"));
					return headers;
				}

				@Override
				public InputStream getBody() throws FileNotFoundException {
					return new FileInputStream(file);
				}
			};
		} else
		return null;
	}

	@Override
	public CacheRequest put(URI uri, URLConnection connection) {
		final File file = new File(cacheDir, toFileName(connection.getURL().getPath()));
		// Any other path gets null, which tells the connection not to cache this response.
		if (file.getName().endsWith("jpg") || file.getName().endsWith("png")) {
			return new CacheRequest() {

				@Override
				public void abort() {
					file.delete();
				}

				@Override
				public OutputStream getBody() throws FileNotFoundException {
					return new FileOutputStream(file);
				}

			};
		} else {
			return null;
		}
	}

}
