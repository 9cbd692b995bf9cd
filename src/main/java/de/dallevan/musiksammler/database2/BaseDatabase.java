package de.dallevan.musiksammler.database2;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.dallevan.musiksammler.MusikSammlerException;

/**
 * Shared transaction and open-state handling for the app's SQLite stores. Subclasses must assign
 * openHelper before any open call. The database field stays null until the first open succeeds.
 */
public abstract class BaseDatabase {

	private static final String TAG = BaseDatabase.class.getName();

	protected SQLiteDatabase database;
	protected SQLiteOpenHelper openHelper;

	/**
	 * Ends a transaction only if one is running, so calling this twice is harmless. Requires an
	 * open database; a null database throws here.
	 */
	public void endTransaction() {
		if(database.inTransaction()) {
			database.endTransaction();
		}
	}

	/**
	 * Checks isOpen first, so this is false rather than throwing when the database was never
	 * opened or is already closed.
	 */
	public boolean isTransactionActive() {
		return isOpen() && database.inTransaction();
	}

	/**
	 * Check if this {@link BaseDatabase} and the corresponding {@link SQLiteOpenHelper} is open.
	 * @return	<code>true</code> if the {@link #database} is open and readable or writeable, <code>false</code> otherwise
	 * @see android.database.sqlite.SQLiteDatabase#isOpen()
	 */
	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	/**
	 * Opens this {@link BaseDatabase} and the corresponding {@link SQLiteOpenHelper} in read mode.<br>
	 * This call is silently ignored when this {@link BaseDatabase} is already open.
	 * @see SQLiteOpenHelper#getReadableDatabase()
	 */
	public void openReadable() {
		// If getReadableDatabase fails, the error is only logged and database keeps its previous
		// value, which may be null. Callers must check isOpen afterwards.
		if(!isOpen()) {
			try {
				database = openHelper.getReadableDatabase();
			} catch (SQLiteException e) {
				Log.d(TAG, "Unable to open database (+r), MSG: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Opens this {@link BaseDatabase} and the corresponding {@link SQLiteOpenHelper} in read and write mode and begin a database transaction.<br><br>
	 * The open will be silently ignored when the DB is already open.
	 * @see SQLiteOpenHelper#getWritableDatabase()
	 */
	public void beginWriteTransaction() {
		// Open failures are logged and thrown on, so the caller sees the cause.
		if(!isOpen()) {
			try {
				database = openHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				Log.d(TAG, "Unable to open database (+r), MSG: " + e.getMessage(), e);
				throw e;
			}
		}
		// Starts a transaction only when none is active, so repeated calls join the running
		// transaction instead of nesting.
		if(!isTransactionActive()) {
			database.beginTransaction();
		}
	}

	/**
	 * Marks the current transaction as successful. Do not do any more database work between
	 * calling this and calling endTransaction. Do as little non-database work as possible in that
	 * situation too. If any errors are encountered between this and endTransaction the transaction
	 * will still be committed.
	 * @throws MusikSammlerException
	 */
	public void setTransactionSuccessful() throws MusikSammlerException {
		// Does nothing outside a transaction. The platform's IllegalStateException is wrapped so
		// callers handle a single checked type.
		if(database.inTransaction()) {
			try {
				database.setTransactionSuccessful();
			} catch (IllegalStateException e) {
				throw new MusikSammlerException("unable to set transaction as successful", e);
			}
		}
	}
}
