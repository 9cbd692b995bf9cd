/*
 * Loads cover images, caching each as a JPEG file in the app's external cache directory keyed by
 * its URL, and manages login state through the cookie store shared with the other clients.
 * loadDrawable checks the file cache first, downloads on a miss, and writes the result back. login
 * posts the credentials with postForm, then fetches the start page and treats a missing login
 * element as a successful login, recording the status code and that outcome in the returned Login.
 */
package de.dallevan.musiksammler.buylist;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Login;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import de.dallevan.musiksammler.cache.FileResponseCache;

/**
 * Class for communication with media: images, login and cookies.
 */
public final class MediaWebClient extends BaseWebClient {

	private static final String logTag = MediaWebClient.class.getName();
	/**
	 * Evaluated once when the singleton is built, so later mount changes are not seen.
	 */
	private final boolean externalStorageAvailable = isExternalStorageMounted();
	private static MediaWebClient instance;
	
	private MediaWebClient() {
		super();
	}
	
	private boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// True only for the writable mounted state.
		return Environment.MEDIA_MOUNTED.equals(state) &&
				!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	
	/**
	 * Reads the cached picture for the given url, if there is one.
	 */
	private BitmapDrawable readCachedDrawable(final String url) {
        if (externalStorageAvailable) {
            final File cacheDir = MusikSammler.getInstance().getApplicationContext().getExternalCacheDir();
            if (cacheDir == null) {
            	return null;
            }
            // The file name is the URL with each '/' replaced by '_', for example a/b/c.jpg
            // becomes a_b_c.jpg.
            final File file = new File(cacheDir.getAbsolutePath() + "/" + url.replaceAll("/", "_"));
            if (file.exists()) {
            	try (FileInputStream in = new FileInputStream(file)) {
            		// BitmapDrawable decodes from the stream here, before try-with-resources
            		// closes the file.
            		return new BitmapDrawable(
            				MusikSammler.getInstance().getApplicationContext().getResources(),
            				new FlushedInputStream(in));
				} catch (IOException e) {
					Log.e(logTag, "Can't read FileInputStream " + e.getMessage(), e);
				}
            }
        }

        return null;
	}

    /**
     * Method for storing a picture from url in the external cache directory.
     */
	private void writeCachedDrawable(BitmapDrawable drawable, final String url) {
        if (drawable == null) {
			return;
		}

        if (externalStorageAvailable) {
            final File cacheDir = MusikSammler.getInstance().getApplicationContext().getExternalCacheDir();
            if (cacheDir == null) {
                return;
            }
            final File file = new File(cacheDir.getAbsolutePath() + "/" + url.replaceAll("/", "_"));
            try {
                // createNewFile returns false for an existing file, so an existing cache entry is
                // never overwritten.
                if (file.createNewFile()) {
                	FileOutputStream fOut = null;
                    try {
                    	fOut = new FileOutputStream(file);
						Bitmap bitmap = drawable.getBitmap();
						if (bitmap != null) {
							// Re-encoded as JPEG at quality 100 whatever the source format.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						}
                    } catch (IOException e) {
						Log.e(logTag, "Can't write bitmap to cache " + e.getMessage(), e);
					} finally {
						if (fOut != null) {
		                    try {
								fOut.close();
							} catch (IOException e) {
								Log.e(logTag, "Can't close FileOutputStream " + e.getMessage(), e);
							}
						}
					}
                }
            } catch (IOException e) {
				Log.e(logTag, "Can't check if file exists " + e.getMessage(), e);
			}
        }
	}
	
	public static MediaWebClient getInstance() {
		if (instance == null) {
			instance = new MediaWebClient();
		}
		return instance;
	}

	/**
	 * Loads the picture from the cache or the given URL and caches a downloaded picture.
	 * @param url The url of the image to download.
	 * @return A new drawable representing the image.
	 */
	public Drawable loadDrawable(String url) throws MusikSammlerException {
		HttpURLConnection connection = null;
		FilterInputStream inputStream = null;
        
        // Installs the file-based ResponseCache as the process default on every call;
        // setUseCaches(false) below keeps this download from consulting it.
        ResponseCache.setDefault(FileResponseCache.getInstance());
		try {
			BitmapDrawable drawable = readCachedDrawable(url);
			if (drawable == null) {
		        connection = (HttpURLConnection) new URL(url).openConnection();
		        connection.setRequestMethod("GET");
		        connection.setUseCaches(false);
		        
		        inputStream = new FlushedInputStream(connection.getInputStream());
		        // The whole image is decoded here, so the stream and connection can be closed in
		        // the finally block.
		        drawable = new BitmapDrawable(MusikSammler.getInstance().getApplicationContext().getResources(), inputStream);
		        
		        // Cache downloaded image in the external cache directory
		        writeCachedDrawable(drawable, url);
			}
            
	        return drawable;
		} catch (Exception e) {
			throw new MusikSammlerException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(logTag, "Unable to close FlushedInputStream", e);
				}		
			}
		}
	}
	
	/**
	 * A FilterInputStream whose skip() reads a single byte when the
	 * underlying stream skips nothing, until the count or the end is reached
	 */
	private static class FlushedInputStream extends FilterInputStream {

	    FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }

	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            // Some streams skip 0 bytes before the end of the data. Reading one byte forces
	            // progress: skip(5) where the source skips 3 and then 0 reads one byte and then
	            // asks for the last one.
	            if (bytesSkipped == 0L) {
	                  int bytes = read();
	                  if (bytes < 0){
	                      break;  // we reached EOF
	                  } else {
	                      bytesSkipped = 1; // we read one byte
	                  }
	            }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
	
	/**
	 * True for any stored cookie, not only a session cookie.
	 */
	public boolean hasCookies() {
		List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
		return cookies != null && cookies.size() > 0;
	}
	
	public void clearCookies() {
		cookieManager.getCookieStore().removeAll();
	}
	
	/**
	 * Fetches the start page with the shared cookies and treats the absence of any element with id
	 * exactly "login" as logged in. Any error counts as not logged in.
	 */
	private boolean isLoggedIn() {
		try {
			URL url = new URL("https://www.musik-sammler.de/");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		    
			Source document = new Source(connection);
			List<Element> elements = document.getAllElements("id", "login", true);
			return elements == null || elements.size() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Always returns the Login. If the post fails, its response code and authenticated flag stay
	 * as Login.create left them.
	 */
	public Login login(String username, String password) {
		Login loginData = Login.create(username, password);

		HttpsURLConnection connection;
		try {
			URL loginUrl = new URL("https://www.musik-sammler.de/login/");
			connection = postForm(loginUrl, loginData.toRequestParams(), null);
		} catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
			return loginData;
		}

		try {
			// Returns the status postForm already read, so no second request is made.
			loginData.setResponseCode(connection.getResponseCode());
			loginData.setAuthenticated(isLoggedIn());
		} catch (IOException e) {
			Log.e(logTag, e.getMessage(), e);
		} finally {
			// Make sure we close the connection
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return loginData;
	}
	
}
