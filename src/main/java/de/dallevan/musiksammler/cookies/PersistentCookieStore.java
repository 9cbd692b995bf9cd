package de.dallevan.musiksammler.cookies;

import android.util.Log;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.database2.CookieStorage;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * This class is used to store received cookies into a database. It is backed by CookieStorage;
 * reads open the database readable, writes run in write transactions.
 */
public final class PersistentCookieStore implements CookieStore {
	private static final String tag = PersistentCookieStore.class.getName();
	
    /** the database where the cookies are persisted to */
	private final CookieStorage db;
    
    public PersistentCookieStore() {
		db = new CookieStorage();
		// Session cookies are dropped at construction, so they do not outlive the process that
		// created the store.
		removeSessionCookies();
    }
    
    /**
     * Removes all session cookies from the database
     * @return true if there were any session cookies removed
     */
    private boolean removeSessionCookies() {
    	db.beginWriteTransaction();
    	int count = db.removeSessionCookies();
    	try {
			// setTransactionSuccessful is in the try so a failure is logged and endTransaction
			// still closes the transaction.
			db.setTransactionSuccessful();
		} catch (MusikSammlerException e) {
			Log.e(tag, "Unable to removeSessionCookies()", e);
		} finally {
			db.endTransaction();
		}
    	// The count is taken before the commit, so true can be returned even if marking success
    	// failed.
    	return count > 0;
	}

	/**
     * This method adds a new cookie to the cookie store.
     * Cookies with a max age of 0 are removed from the database; all others are
     * added to the database or updated if already present.
     * 
     */
	@Override
	public void add(URI uri, HttpCookie cookie) {
		// Looked up before opening the write transaction, using the store's own readable access.
		List<HttpCookie> cookies = get(uri);

		// A max age of 0 is how a server deletes a cookie, so the stored one is removed.
		if (cookie.getMaxAge() != 0){
			db.beginWriteTransaction();
			// HttpCookie equality compares name, domain and path, so a matching cookie is updated
			// instead of duplicated.
			if (!cookies.contains(cookie)){
				db.addCookie(uri, cookie);
			} else {
				db.updateCookie(uri, cookie);
			}
			try {
				db.setTransactionSuccessful();
			} catch (MusikSammlerException e) {
				Log.e(tag, "Unable to add(" + uri.toASCIIString() + ", " + cookie.getName() + ")", e);
			} finally {
				db.endTransaction();
			}
		} else {
			remove(uri, cookie);
		}
	}

	@Override
	public List<HttpCookie> get(URI uri) {
		db.openReadable();
		return db.getCookies(uri);
	}

	@Override
	public List<HttpCookie> getCookies() {
		db.openReadable();
		return db.getAllCookies();
	}

	@Override
	public List<URI> getURIs() {
		db.openReadable();
		return db.getUris();
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		db.beginWriteTransaction();
    	// True when at least one matching row was deleted, even if committing the transaction
    	// failed.
    	boolean removed = db.removeCookie(uri, cookie) > 0;
    	try {
			db.setTransactionSuccessful();
		} catch (MusikSammlerException e) {
			Log.e(tag, "Unable to remove(" + uri.toASCIIString() + ", " + cookie.getName() + ")", e);
		} finally {
			db.endTransaction();
		}
    	return removed;
	}

	@Override
	public boolean removeAll() {
		db.beginWriteTransaction();
    	// True only if the table held cookies; an empty store gives false.
    	boolean removed = db.removeAllCookies() > 0;
    	try {
			db.setTransactionSuccessful();
		} catch (MusikSammlerException e) {
			Log.e(tag, "Unable to removeAll()", e);
		} finally {
			db.endTransaction();
		}
    	return removed;
	}
    
}
