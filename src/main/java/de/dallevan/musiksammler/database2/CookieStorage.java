package de.dallevan.musiksammler.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import de.dallevan.musiksammler.database.CookieDatabase;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The cookie storage
 */
public class CookieStorage extends BaseDatabase {

  private static final String TAG = BaseDatabase.class.getName();

  /**
   * Create a new cookie storage
   */
  public CookieStorage() {
    super();
    openHelper = CookieDatabase.getInstance();
  }

  /**
   * Get all cookies from storage for the provided URI
   *
   * @param uri the URI
   * @return a non null list
   */
  public List<HttpCookie> getCookies(final URI uri) {
    // Expiry values are kept in epoch seconds, matching cookie_expired written by addCookie.
    final long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    final List<HttpCookie> result = new ArrayList<>();
    Cursor cursor = null;
    try {
      if (uri != null) {
        cursor =
            database.query("cookies", CookieDatabase.getColumnNames(), "uri=?",
                new String[]{uri.getHost()}, null, null, null, null);
      } else {
        cursor =
            database.query("cookies", CookieDatabase.getColumnNames(), null, null, null, null, null, null);
      }
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        final HttpCookie cookie = new HttpCookie(cursor.getString(7), cursor.getString(11));
        cookie.setComment(cursor.getString(2));
        cookie.setCommentURL(cursor.getString(3));
        cookie.setDiscard(cursor.getInt(4) != 0);
        cookie.setDomain(cursor.getString(5));
        // A positive stored max-age is recomputed as the seconds still left before cookie_expired,
        // 0 once that has passed. A zero or negative value, such as -1 for a session cookie, is
        // kept as it is.
        if (cursor.getLong(6) > 0) {
          cookie.setMaxAge(Math.max(0, cursor.getLong(13) - currentTime));
        } else {
          cookie.setMaxAge(cursor.getLong(6));
        }
        cookie.setPath(cursor.getString(8));
        cookie.setPortlist(cursor.getString(9));
        cookie.setSecure(cursor.getInt(10) != 0);
        cookie.setValue(cursor.getString(11));
        // If the version is stored as null or non-numeric, this throws. The catch below then stops
        // the loop, and the partly filled list is returned.
        cookie.setVersion(Integer.parseInt(cursor.getString(12)));
        // expired cookies are left out, so they are no longer sent
        if (!cookie.hasExpired()) {
          result.add(cookie);
        }
        cursor.moveToNext();
      }
    } catch (final Exception e) {
      Log.e(TAG, "unable to get http cookies by uri: " + uri, e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Get all cookies from storage
   *
   * @return a non null list
   */
  public List<HttpCookie> getAllCookies() {
    return getCookies(null);
  }

  /**
   * Get all uris from storage
   *
   * @return a non null list
   */
  public List<URI> getUris() {
    final List<URI> result = new ArrayList<>();
    try (final Cursor cursor = database.query("cookies", CookieDatabase.getColumnNames(), null, null, null, null, null, null)) {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        result.add(new URI(cursor.getString(1)));
        cursor.moveToNext();
      }
    } catch (final Exception e) {
      Log.e(TAG, "unable to get uris", e);
    }
    return result;
  }

  /**
   * Add a http cookie to storage for the provided URI
   *
   * @param uri    the URI
   * @param cookie the cookie
   * @return the row id or a negative number on error
   */
  public long addCookie(final URI uri, final HttpCookie cookie) {
    final long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    try {
      final ContentValues initialValues = new ContentValues();
      initialValues.put("uri", uri.getHost());
      initialValues.put("cookie_comment", cookie.getComment());
      initialValues.put("cookie_comment_url", cookie.getCommentURL());
      initialValues.put("cookie_discard", cookie.getDiscard());
      initialValues.put("cookie_domain", cookie.getDomain());
      initialValues.put("cookie_maxage", cookie.getMaxAge());
      initialValues.put("cookie_name", cookie.getName());
      initialValues.put("cookie_path", cookie.getPath());
      initialValues.put("cookie_portlist", cookie.getPortlist());
      initialValues.put("cookie_secure", cookie.getSecure());
      initialValues.put("cookie_value", cookie.getValue());
      initialValues.put("cookie_version", cookie.getVersion());
      // The absolute expiry is now plus max-age, e.g. 1000 + 3600 = 4600 s. getCookies derives the
      // remaining lifetime from this value.
      initialValues.put("cookie_expired", currentTime + cookie.getMaxAge());
      return database.insertOrThrow("cookies", null, initialValues);
    } catch (final Exception e) {
      // log only the cookie name, never its value
      Log.e(TAG, "Unable to add cookie:" + uri + ", " + (cookie != null ? cookie.getName() : null), e);
      return Long.MIN_VALUE;
    }
  }

  /**
   * Remove a http cookie from storage for the provided URI
   *
   * @param uri    the URI
   * @param cookie the cookie
   * @return the number of rows affected
   */
  public int removeCookie(final URI uri, final HttpCookie cookie) {
    if (cookie == null) {
      return 0;
    }
    try {
      // A cookie is identified by host and name only, and path and domain are ignored.
      return database.delete("cookies", "uri = ? AND "
          + "cookie_name = ?", new String[]{uri.getHost(), cookie.getName()});
    } catch (final Exception e) {
      // log only the cookie name, never its value
      Log.e(TAG, "Unable to remove cookie:" + uri + ", " + cookie.getName(), e);
    }
    return 0;
  }

  /**
   * Remove all http cookies from storage
   *
   * @return the number of rows affected
   */
  public int removeAllCookies() {
    try {
      return database.delete("cookies", null, null);
    } catch (final Exception e) {
      Log.e(TAG, "Unable to remove all cookies", e);
    }
    return 0;
  }

  /**
   * Remove all session cookies
   */
  public int removeSessionCookies() {
    try {
      // -1 is the HttpCookie max-age for cookies that end with the session.
      return database.delete("cookies", "cookie_maxage = ? ", new String[]{"-1"});
    } catch (final Exception e) {
      Log.e(TAG, "Unable to remove session cookies", e);
    }
    return 0;
  }

  /**
   * Update a http cookie in storage for the provided URI
   *
   * @param uri    the URI
   * @param cookie the cookie
   * @return the number of rows affected
   */
  public int updateCookie(final URI uri, final HttpCookie cookie) {
    final long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    final ContentValues initialValues = new ContentValues();
    initialValues.put("uri", uri.getHost());
    initialValues.put("cookie_comment", cookie.getComment());
    initialValues.put("cookie_comment_url", cookie.getCommentURL());
    initialValues.put("cookie_discard", cookie.getDiscard());
    initialValues.put("cookie_domain", cookie.getDomain());
    initialValues.put("cookie_maxage", cookie.getMaxAge());
    initialValues.put("cookie_name", cookie.getName());
    initialValues.put("cookie_path", cookie.getPath());
    initialValues.put("cookie_portlist", cookie.getPortlist());
    initialValues.put("cookie_secure", cookie.getSecure());
    initialValues.put("cookie_value", cookie.getValue());
    initialValues.put("cookie_version", cookie.getVersion());
    initialValues.put("cookie_expired", currentTime + cookie.getMaxAge());
    // A cookie with no matching host and name row updates nothing and returns 0. Nothing is
    // inserted.
    return database.update("cookies", initialValues, "uri = ? AND "
        + "cookie_name = ?", new String[]{uri.getHost(), cookie.getName()});
  }
}
