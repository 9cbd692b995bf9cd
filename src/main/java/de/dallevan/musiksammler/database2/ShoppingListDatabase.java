package de.dallevan.musiksammler.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.database.MusikSammlerDatabase;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.util.AppPreferences;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Singleton access to the "shoppinglist" table. It shares the app-wide open helper, so it uses the
 * same database file as the rest of the app.
 */
public final class ShoppingListDatabase extends BaseDatabase {

	private static final String TAG = ShoppingListDatabase.class.getName();

	/**
	 * Singleton instance of this database
	 */
	private static ShoppingListDatabase instance = null;

	private ShoppingListDatabase() {
		super();

		// Only the helper is stored here; the table is unusable until openReadable or
		// beginWriteTransaction is called.
		openHelper = MusikSammlerDatabase.getInstance();
	}

	/**
	 * Singleton getter for this database
	 * @return	the singleton {@link ShoppingListDatabase} instance
	 */
	public static ShoppingListDatabase getInstance() {
		// Lazy creation without synchronization, so the first call must not race across threads.
		if (instance == null) {
			instance = new ShoppingListDatabase();
		}

		return instance;
	}

	/**
	 * Get a list of filters as strings for {@link ShoppingListDatabase#search(CharSequence)}
	 * @return	a list of filter strings
	 */
	private List<String> getShoppingListFormats() {
		// get filter values
		final boolean[] filters = AppPreferences.getShoppingListFilters();

		// add selected filter flags to sql query
		final List<String> params = new ArrayList<String>();
		// Indices follow the order AppPreferences stores the flags: 0 Vinyl, 1 CD, 2 DVD, 3 other.
		// The strings must match stored main_format values exactly. With no flags set the list is
		// empty and no format condition is applied.
		if (filters[0]) {
			params.add("Vinyl");
		}

		if (filters[1]) {
			params.add("CD");
		}

		if (filters[2]) {
			params.add("DVD");
		}

		if (filters[3]) {
			params.add("Sonstige");
		}

		return params;
	}
	/**
	 * Get an SQL sort order string
	 * @return	the sort order
	 */
	private String getSortOrder() {
		// get sort order value
		final int orderValue = AppPreferences.getShoppingListOrder();

		// set sort order
		switch (orderValue) {
			// Order 1 sorts by year ascending and order 2 by year descending. Both fall back to
			// artist, year and title as tie-breakers. Any other stored value uses the artist
			// order.
			case 1:
				return "release_year COLLATE LOCALIZED ASC, " +
							 "sort_artist_name, release_year, album_sort_title COLLATE LOCALIZED ASC";

			case 2:
				return "release_year COLLATE LOCALIZED DESC, " +
							 "sort_artist_name, release_year, album_sort_title COLLATE LOCALIZED ASC";

			default:
				return "sort_artist_name, release_year, album_sort_title COLLATE LOCALIZED ASC";
		}
	}

	/**
	 * Count entries in the shopping list
	 * @return	the count number
	 */
	public long countEntries() {
		return DatabaseUtils.queryNumEntries(database, "shoppinglist");
	}

	/**
	 * Remove data from the shopping list by <code>release_id</code>
	 * @param releaseId	the id to delete
	 * @throws MusikSammlerException
	 */
	public void removeByReleaseId(final String... releaseId) throws MusikSammlerException {
		// The where clause has one placeholder, so exactly one id must be passed.
		try {
			database.delete("shoppinglist", "release_id = ?", releaseId);
		} catch (final SQLiteException e) {
			throw new MusikSammlerException("Can't delete data fom shopping list", e);
		}
	}

	/**
	 * Remove data from the shopping list by <code>buy_list_id</code>
	 * @param buyListId	the id to delete
	 * @throws MusikSammlerException
	 */
	public void removeByBuyListId(final String... buyListId) throws MusikSammlerException {
		try {
			database.delete("shoppinglist", "buy_list_id = ?", buyListId);
		} catch (final SQLiteException e) {
			throw new MusikSammlerException("Can't delete data fom shopping list", e);
		}
	}

	/**
	 * Remove all data from the shopping list
	 * @throws MusikSammlerException
	 */
	public void clearAll() throws MusikSammlerException {
		try {
			// Removing the table's row from sqlite_sequence resets AUTOINCREMENT, so the next
			// insert starts again at 1.
			database.delete("shoppinglist", null, null);

			// reset autoincrement counter
			database.delete("sqlite_sequence", "name = ?", new String[]{"shoppinglist"});
		} catch (final SQLiteException e) {
			throw new MusikSammlerException("Can't delete data from shopping list", e);
		}
	}

	/**
	 * This method returns a list of mapped indices populated with the initials of the sorted artist names.
	 * @return	a populated sparse array
	 */
	public SparseArray<String> getArtistInitials() {
		// get all artist names from database
		final Cursor cursor = database.query("shoppinglist", new String[]{"sort_artist_name"}, null, null, null, null, "sort_artist_name, release_year COLLATE LOCALIZED ASC");
		// create new sparse array
		final SparseArray<String> initials = new SparseArray<String>();

		// check cursor for null, just to be sure..
		// loop through all db entries
		if (cursor != null) {
			// Keys are row positions in this query's sort order, starting at 0. Blank names are
			// stored as "" so positions stay contiguous.
			int counter = 0;
			while (cursor.moveToNext()) {
				final String artistName = cursor.getString(0);
				String currentInitial = "";
				// get every first letter of every artist name
				if (StringUtils.isNotBlank(artistName)) {
					if ("Various Artists/Sampler".equalsIgnoreCase(artistName)) {
						// for Various Artists use VA
						currentInitial = "VA";
					} else {
						// This check is case-sensitive: only a lowercase "st" prefix yields "St".
						if(artistName.startsWith("st")) {
							currentInitial = "St";
						} else {
							// Upper-casing uses the German locale so umlaut initials map as
							// expected, for example "ä" becomes "Ä".
							currentInitial = artistName.substring(0, 1).toUpperCase(Locale.GERMAN);
						}
					}
				}

				// store row values to sparse array
				initials.put(counter, currentInitial);
				// and increment counter
				counter++;
			}
			// don't forget to close cursor
			cursor.close();
		}

		return initials;
	}

	/**
	 * This method returns a cursor for a filtered/unfiltered select statement.
	 * @param filterText the filter string
	 * @return the cursor
	 */
	public Cursor search(final CharSequence filterText) {
		try {
			// selection arguments for the query
			final List<String> params = new ArrayList<String>();

			// fill sql query string
			final StringBuilder selection = new StringBuilder();
			// Builds the selection piece by piece, then trims it with regular expressions. Example
			// with text and Vinyl and CD selected: "search_data LIKE ? AND (main_format = ? OR
			// main_format = ? OR )" becomes "... = ?)". Text with no formats leaves "AND ()",
			// which is removed. Formats without text drop the trailing "OR ". With no parameters
			// at all, every row is returned.
			if (StringUtils.hasText(filterText)) {
				selection.append("search_data");
				selection.append(" LIKE ? AND (");

				// The filter text is bound as a parameter. Any % or _ it contains still act as
				// LIKE wildcards.
				params.add("%" + filterText + "%");
			}

			// add selected filter flags to sql query
			final List<String> filterParameters = getShoppingListFormats();
			for (final String formatValue : filterParameters) {
				selection.append("main_format");
				selection.append(" = ? OR ");
				params.add(formatValue);
			}

			if (StringUtils.hasText(filterText)) {
				// close ( started in the filter text part
				selection.append(")");
			}

			// return cursor, check all filter flags, and set sort order
			return database.query(
					"shoppinglist",
					MusikSammlerDatabase.getBuyListColumns(),
					params.isEmpty() ? null : selection.toString().replaceAll("OR \\)$", ")").replaceAll("OR $", "").replaceAll("AND \\(\\)$", ""),
					params.isEmpty() ? null : params.toArray(new String[params.size()]),
					null,
					null,
					getSortOrder());
		} catch (final SQLiteException e) {
			Log.e(TAG, "Can't get data from shopping list storage", e);
			// Callers get null instead of an exception and must check for it.
			return null;
		}
	}

	/**
	 * Insert <code>values</code> into the shoppinglist.
	 * @param values the values to insert
	 * @throws MusikSammlerException
	 */
	public long insert(final ContentValues values) throws MusikSammlerException {
		try {
			// insertOrThrow raises on constraint errors instead of returning -1, so failures
			// surface as MusikSammlerException.
			return database.insertOrThrow("shoppinglist", null, values);
		} catch (final SQLiteException e) {
			throw new MusikSammlerException("Can't inster data into shopping list", e);
		}
	}

	/**
	 * Add a release to the shopping list.
	 * @param release the release to add
	 * @throws MusikSammlerException
	 */
	public long addRelease(final Release release) throws MusikSammlerException {
		return insert(release.toBasicContentValues());
	}

	/**
	 * Add all values in a list to the shoppinglist.
	 * @param elements	the list or elements
	 * @throws MusikSammlerException
	 */
	public void insertAll(final List<ContentValues> elements) throws MusikSammlerException {
		// A null list is a no-op. Rows are inserted one by one, so on a failure the earlier rows
		// remain unless a transaction surrounds the call.
		if (elements != null) {
			for (final ContentValues element : elements) {
				insert(element);
			}
		}
	}
}
