/*
 * Sends HTTPS GET and form POST requests to one site, with browser-like headers, through a
 * process-wide CookieManager, so a session cookie set by one request goes out with every later
 * one. openReader returns a decompressed Reader over a 200 response body, and postForm sends an
 * urlencoded body and returns the open connection. readCollectionCsv first makes sure a session
 * cookie exists, then touches the start page, then posts the export form and parses the reply as
 * CSV rows. The small wrappers requestPage, postStatus and postFormStatus fire requests only for
 * their effect, and loadDocument with getCanonicalLink read parsed HTML pages.
 */
package de.dallevan.musiksammler.buylist;

import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;
import net.htmlparser.jericho.Config;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.LoggerProvider;
import net.htmlparser.jericho.Source;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.cookies.PersistentCookieStore;
import de.dallevan.musiksammler.cookies.AcceptAllCookiePolicy;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Class for communication with media
 *
 * - Check a valid sessionId exists. If not refetch it
 */
class BaseWebClient {

	private static final String logTag = BaseWebClient.class.getName();
	/**
	 * Same object as the JVM-wide default CookieHandler, so every HttpURLConnection in the process
	 * reads and writes this store, including connections opened outside these helpers.
	 */
	final CookieManager cookieManager;
	/**
	 * Form fields that readCollectionCsv posts to request the collection export: each export[...]
	 * entry set to 1 selects a column and type picks the format. It is filled once in the static
	 * block, and the field order in the body follows HashMap iteration.
	 */
	private static final Map<String, String> exportParams = new HashMap<>();

	static {
		exportParams.put("export[media_ean]", "1");
		exportParams.put("export[media_label]", "1");
		exportParams.put("export[media_catalog]", "1");
		exportParams.put("export[media_year]", "1");
		exportParams.put("export[media_oyear]", "1");
		exportParams.put("export[media_country]", "1");
		exportParams.put("export[main_genre]", "1");
		exportParams.put("export[sub_genres]", "1");
		exportParams.put("export[media_attributes]", "1");
		exportParams.put("export[media_info]", "1");
		exportParams.put("export[buy_price]", "1");
		exportParams.put("export[buy_date]", "1");
		exportParams.put("export[buy_place]", "1");
		exportParams.put("export[buy_comment]", "1");
		exportParams.put("export[collection_nr]", "1");
		exportParams.put("export[media_link]", "1");
		exportParams.put("export[cover_link]", "1");
		exportParams.put("export[runtime]", "1");
		exportParams.put("export[media_songs]]", "1");
		exportParams.put("type", "csv");
	}
	
	BaseWebClient() {
		// Reuses an installed default handler, and the cast assumes it is a CookieManager. Only
		// when none is set is a persistent, accept-all manager installed, so later instances of
		// either subclass find and share it.
		CookieManager manager = (CookieManager) CookieHandler.getDefault();
		
		if (manager == null) {
			manager = new CookieManager(new PersistentCookieStore(), new AcceptAllCookiePolicy());
			CookieHandler.setDefault(manager);
		}
		
		cookieManager = manager;
	}
	
	/**
	 * Returns a Reader over the body of a GET, or null for any status other than 200. Every
	 * exception, including a null or non-HTTPS URL failing the cast, is wrapped in
	 * MusikSammlerException. The caller owns the Reader and releases the stream by closing it.
	 */
	private Reader openReader(URL url, String referer) throws MusikSammlerException {
		HttpsURLConnection connection = null;
		
		try {
			// global setting of the HTML parser library
			Config.LoggerProvider = LoggerProvider.DISABLED;
			
			connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			connection.setRequestProperty("Accept-Language", "de-DE,de;q=0.9,en-US;q=0.8,en;q=0.7,fr;q=0.6,ru;q=0.5");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setRequestProperty("DNT", "1");
			connection.setRequestProperty("Host", "www.musik-sammler.de");
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Referer",
					referer != null ? referer : "https://www.musik-sammler.de/");
			connection.setRequestProperty("Upgrade-Insecure-Requests", "1");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.114 Safari/537.36");
			// getResponseCode sends the request, and the default CookieManager stores any cookies
			// from the response at this point.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Content-Encoding decides the wrapping: gzip goes through GZIPInputStream decoded
				// with the platform default charset, deflate goes through InflaterInputStream, and
				// anything else is read raw; those last two are decoded as UTF-8.
				if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
					return new InputStreamReader(new GZIPInputStream(connection.getInputStream()));
				} else if ("deflate".equalsIgnoreCase(connection.getContentEncoding())) {
					return new InputStreamReader(new InflaterInputStream(connection.getInputStream()), StandardCharsets.UTF_8);
				} else {
					return new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
				}
			}
			return null;
		} catch (Exception e) {
			throw new MusikSammlerException(e);
		}
	}
	
	/**
	 * Appends the map as a query string with values URL-encoded and keys as given, leaving a
	 * trailing '&'; for example {q=a b} on base/x gives base/x?q=a+b&. A null or empty map leaves
	 * the URL unchanged, and a malformed result returns null, which openReader then wraps as an
	 * exception.
	 */
	private URL buildUrl(final String actionUrl,
	                             final Map<String, String> urlParameters) {
		URL url = null;
		StringBuilder sb = new StringBuilder(actionUrl);
		try {
			if (urlParameters != null && !urlParameters.isEmpty()) {
				Set<String> fields = urlParameters.keySet();
				sb.append("?");
				for (String field : fields) {
					sb.append(field);
					sb.append("=");
					sb.append(URLEncoder.encode(urlParameters.get(field), "UTF-8"));
					sb.append("&");
				}
			}
			url = new URL(sb.toString());
		} catch (UnsupportedEncodingException e) {
			// can't happen on android
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * Looks for a cookie named PHPSESSID in any letter case; readCollectionCsv uses it to decide
	 * whether to fetch the export page first.
	 */
	private boolean hasSessionCookie() {
		List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
		
		for (HttpCookie cookie : cookies) {
			if ("PHPSESSID".equalsIgnoreCase(cookie.getName())) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Builds an application/x-www-form-urlencoded body with values encoded and keys as given. Each
	 * pair is prefixed with '&' and the first character is cut at the end, so {a=1} yields a=1,
	 * and a null or empty map yields an empty string.
	 */
	private String buildFormBody(final Map<String, String> urlParameters) {
		// form parameters to string
		final StringBuilder urlParams = new StringBuilder();
		
		try {
			if (urlParameters != null) {
				for (Map.Entry<String, String> param : urlParameters.entrySet()) {
					String field = param.getKey();
					String value = param.getValue();

					// a set import or firstPress flag is sent as 0 followed by 1
					if (("import".equalsIgnoreCase(field) || "firstPress".equalsIgnoreCase(field)) && "1".equalsIgnoreCase(value)) {
						urlParams.append("&");
						urlParams.append(field);
						urlParams.append("=");
						urlParams.append("0");
					}

					urlParams.append("&");
					urlParams.append(field);
					urlParams.append("=");
					// Values must be non-null, since URLEncoder.encode throws on null and only
					// UnsupportedEncodingException is caught.
					urlParams.append(URLEncoder.encode(value, "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// can't happen on android
		}

		return urlParams.length() > 0 ? urlParams.substring(1) : urlParams.toString();
	}
	
	/**
	 * Performs a GET only for its effect on server state and cookies; the body is discarded
	 * unread. A non-200 status returns silently, and failures are logged, never passed to the
	 * caller.
	 */
	void requestPage(final String actionUrl,
			final Map<String, String> urlParameters,
			final String referer) {
		try {
			Reader reader = openReader(buildUrl(actionUrl, urlParameters), referer);
			if (reader == null) {
				return;
			}
			try {
				reader.close();
			} catch (IOException e) {
				// ignore
			}
		} catch (MusikSammlerException e) {
			Log.e(logTag, e.getMessage(), e);
		}
	}

	/**
	 * POSTs an empty form and returns the status code. Any failure, such as a malformed URL or an
	 * I/O error, is logged and reported as 500, so callers always get an int.
	 */
	int postStatus(final String actionUrl, final String referer) {
		try {
			HttpsURLConnection connection = postForm(new URL(actionUrl),
					new HashMap<>(), referer);
			try {
				return connection.getResponseCode();
			} finally {
				// The response body is never read, so the connection is released right after the
				// status is taken.
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
		}
		
		return HttpURLConnection.HTTP_INTERNAL_ERROR;
	}
	
	/**
	 * Same as postStatus but sends the given form fields, which must have non-null values.
	 */
	int postFormStatus(final String actionUrl,
	                   final Map<String, String> urlParameters,
	                   final String referer) {
		try {
			HttpsURLConnection connection = postForm(new URL(actionUrl), urlParameters, referer);
			try {
				return connection.getResponseCode();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
		}
		
		return HttpURLConnection.HTTP_INTERNAL_ERROR;
	}
	
	/**
	 * Sends a form POST and returns the connection with the request written and the status already
	 * read; the caller reads the body if needed and must disconnect it. Any failure is wrapped in
	 * MusikSammlerException.
	 */
	HttpsURLConnection postForm(final URL actionUrl,
                               final Map<String, String> formParams,
                               final String referer) throws MusikSammlerException {
		HttpsURLConnection connection = null;
		String data = buildFormBody(formParams);
		DataOutputStream dos = null;

		try {
			Log.i(logTag, "Cookies: " + cookieManager.getCookieStore().getCookies().size());

			// Create connection
			connection = (HttpsURLConnection) actionUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			connection.setRequestProperty("Accept-Language", "de-DE,de;q=0.9,en-US;q=0.8,en;q=0.7,fr;q=0.6,ru;q=0.5");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Connection", "keep-alive");
			// Counts bytes in the default charset, while writeBytes sends one byte per char; the
			// two agree for an ASCII body such as the URL-encoded one built here.
			connection.setRequestProperty("Content-Length", Integer.toString(data.getBytes().length));
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("DNT", "1");
			connection.setRequestProperty("Host", "www.musik-sammler.de");
			connection.setRequestProperty("Origin", "https://www.musik-sammler.de/");
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Referer",
					referer != null ? referer : "https://www.musik-sammler.de/export/");
			connection.setRequestProperty("Upgrade-Insecure-Requests", "1");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.114 Safari/537.36");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			// setDoOutput must be true before getOutputStream, or the body cannot be written.
			connection.setDoOutput(true);

			// Send request
			dos = new DataOutputStream(connection.getOutputStream());
			dos.writeBytes(data);
			dos.flush();

			// Reading the status completes the exchange, so response cookies are stored before the
			// connection is returned.
			Log.d(logTag, "status code: " + connection.getResponseCode());
		} catch (Exception e) {
			throw new MusikSammlerException(e);
		} finally {
			// Closing the output stream leaves the connection open, so the response can still be
			// read afterwards.
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					// can't do anything on exception here
				}
			}
		}

		return connection;
	}
		
	/**
	 * Returns every CSV row including the header row, one String[] per row. IOExceptions become
	 * MusikSammlerException, and the finally block closes the reader and disconnects whether
	 * parsing succeeded or not.
	 */
	List<String[]> readCollectionCsv() throws MusikSammlerException {
		List<String[]> rows = null;
		CSVReader reader = null;
		HttpsURLConnection connection = null;

		try {
			Map<String, String> params = new HashMap<>();
			
			// if we have no session cookie we need to make sure that we have one
			if (!hasSessionCookie()) {
				requestPage("https://www.musik-sammler.de/export/", params, null);
			}
			
			// The start page is only opened and closed; a null result from a non-200 response is
			// ignored.
			Reader startPage = openReader(buildUrl("https://www.musik-sammler.de/", params), null);
			if (startPage != null) {
				startPage.close();
			}

			// loading the collection export by posting the export form
			connection = postForm(
					new URL("https://www.musik-sammler.de/export/download/collection/"),
					exportParams, null);
			// Decompression follows Content-Encoding, as in openReader.
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				reader = new CSVReader(new InputStreamReader(
						new GZIPInputStream(connection.getInputStream())));
			} else if ("deflate".equalsIgnoreCase(connection.getContentEncoding())) {
				reader = new CSVReader(new InputStreamReader(
						new InflaterInputStream(connection.getInputStream()), StandardCharsets.UTF_8));
			} else {
				reader = new CSVReader(new InputStreamReader(
						connection.getInputStream(), StandardCharsets.UTF_8));
			}

			// readAll loads the whole export into memory before the connection is released.
			rows = reader.readAll();
		} catch (IOException e) {
			throw new MusikSammlerException("can't read data", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(logTag, "Unable to close CSVReader", e);
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return rows;
	}

	/**
	 * Loads canonical link from the opened web page
	 *
	 * @param document html document
	 * @return canonical link or null if link is not found
	 */
	protected String getCanonicalLink(final Source document) {
		// Returns the href of the first element of any tag with rel="canonical"; the loop exits on
		// its first pass, and no match gives null.
		List<Element> linkTags = document.getAllElements("rel", "canonical", false);
		for (Element linkTag : linkTags) {
			return linkTag.getAttributeValue("href");
		}

		return null;
	}

	/**
	 * Fetches a path relative to the site root and parses it. A non-200 status raises an exception
	 * here rather than returning null.
	 */
	protected Source loadDocument(String path) throws MusikSammlerException {
		try {
			Reader reader = openReader(new URL("https://www.musik-sammler.de/" + path), null);
			if (reader == null) {
				throw new MusikSammlerException("Could not get source " + path);
			}
			Source document = new Source(reader);
			// Parses the whole document at once, so later element searches work on the finished
			// parse.
			document.fullSequentialParse();
			return document;
		} catch (IOException e) {
			throw new MusikSammlerException(e.getMessage(), e);
		}
	}

}
