package de.dallevan.musiksammler.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.database.DatabaseException;
import de.dallevan.musiksammler.database.MusikSammlerDatabase;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.util.AppPreferences;
import de.dallevan.musiksammler.util.CountryCodes;
import de.dallevan.musiksammler.util.StringUtils;

import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Database access for the release table.
 */
public final class CollectionStorage extends BaseDatabase {

  private static final String TAG = CollectionStorage.class.getName();
  private static CollectionStorage instance;
  private final DecimalFormat collectionNrFormat = new DecimalFormat("0000000");

  private CollectionStorage() {
    super();
    openHelper = MusikSammlerDatabase.getInstance();
  }

  /**
   * Creates the arguments for the sql-queries.
   *
   * @param searchTerm a search term. May be null.
   * @return an array, never null
   */
  private String[] buildSearchArgs(final CharSequence searchTerm) {
    final List<String> args = new ArrayList<>();
    if (StringUtils.hasText(searchTerm)) {
      // The pattern gets '%' on both sides, so the term matches anywhere in search_data. This
      // argument must come first because buildSearchSelection puts the LIKE placeholder before the
      // format placeholders.
      args.add('%' + searchTerm.toString() + '%');
    }
    // One argument per enabled format, in the same order as the "main_format = ?" placeholders
    // that buildSearchSelection writes.
    args.addAll(getFormatFilters());
    return args.toArray(new String[] {});
  }

  /**
   * Creates the where clause for the sql-queries.
   *
   * @param searchTerm a search term. May be null.
   * @return an sql-conform where clause, never null
   */
  private String buildSearchSelection(final CharSequence searchTerm) {
    final StringBuilder searchSelection = new StringBuilder();
    if (StringUtils.hasText(searchTerm)) {
      // The opening parenthesis keeps the ORs grouped, so the term is ANDed with the whole format
      // group and not just the first format.
      searchSelection.append("search_data").append(" LIKE ? AND (");
    }
    final List<String> formatFilters = getFormatFilters();
    for (int i = 0; i < formatFilters.size(); i++) {
      // Each format adds a trailing " OR ". The cleanup below strips the dangling one.
      searchSelection.append("main_format").append(" = ? OR ");
    }
    if (StringUtils.hasText(searchTerm)) {
      searchSelection.append(")");
    }
    // The cleanup cases are: with a term and formats, "... = ? OR )" becomes "... = ?)". With
    // formats only, the final "OR " is dropped. With a term and no formats, the empty "AND ()" is
    // removed, leaving "search_data LIKE ? ". With neither, the result is empty.
    return searchSelection.toString().replaceAll("OR \\)$", ")").replaceAll("OR $", "")
        .replaceAll("AND \\(\\)$", "");
  }

  /**
   * Maps one 23-column CSV row to collection columns. A sortName that is not blank comes from the
   * sortorder table and overrides the sort name derived from the artist.
   */
  private ContentValues toContentValues(final String[] columns, final String sortName)
      throws DatabaseException {
    // Every index used below is fixed, up to 22. A wrong length is thrown as DatabaseException,
    // and importRows counts that row as skipped.
    if (columns.length != 23) {
      throw new DatabaseException("Length should be 23. actual length is: " + columns.length);
    }

    final ContentValues values = new ContentValues();
    // If the id cannot be extracted, the row is still stored, only without release_id.
    try {
      values.put("release_id", StringUtils.extractTrailingId(columns[19]));
    } catch (final ArrayIndexOutOfBoundsException e) {
      Log.e(TAG, e.getMessage() + " @row: " + Arrays.toString(columns));
    }

    values.put("artist_name", columns[0]);
    final String artistName = columns[0];
    // A blank stored sort name means the artist name is normalized instead. This same flag later
    // sets is_alternate_sort_name.
    final boolean useArtistName = StringUtils.isBlank(sortName);
    if (useArtistName) {
      values.put("sort_artist_name", normalizeSortName(artistName));
    } else {
      values.put("sort_artist_name", sortName);
    }
    final String albumTitle = columns[2];
    values.put("album_sort_title", Normalizer.normalize(albumTitle,
        Normalizer.Form.NFD));
    // A trailing article after a comma is moved to the front, e.g. "Wall, The" becomes "The Wall".
    values.put("album_title", albumTitle.replaceAll("(.*), (The|Der|"
        + "Die|Das|A)$", "$2 $1"));
    values.put("format", columns[3]);

    values.put("catalog", StringUtils.stripHtml(columns[6]));
    values.put("ean", columns[4]);
    final String countryCode = columns[9];
    // The "k.A." marker means there is no country, and it is stored as NULL instead of an image
    // URL.
    if (!countryCode.equalsIgnoreCase("k.A.")) {
      values.put("country",
          "https://www.musik-sammler.de/gfx/countrys/" + countryCode.toLowerCase(Locale.ENGLISH)
              + ".png");
    } else {
      values.putNull("country");
    }
    values.put("label", StringUtils.stripHtml(columns[5]));
    values.put("release_year", columns[7]);
    values.put("original_release_year", columns[8]);
    values.put("cover", columns[20]);
    values.put("characteristics", CountryCodes.toEnglish(columns[12]));
    values.put("comment", columns[17]);
    values.put("buy_price", columns[14]);
    values.put("buy_date", columns[15]);
    values.put("buy_place", columns[16]);
    values.put("search_data", buildSearchData(columns));
    values.putNull("borrower");
    // Sampler rows get 1, and every sort order places them after regular artists.
    values.put("is_sampler",
        artistName.equalsIgnoreCase("Various Artists/Sampler") ? 1 : 0);
    values.put("main_genre", columns[10]);
    values.put("sub_genres", columns[11]);
    // Numeric collection numbers are zero-padded to 7 digits, e.g. "42" becomes "0000042", so the
    // text sort in getSortOrder case 1 follows numeric order.
    values.put("collection_nr", StringUtils.isNumeric(columns[18])
        ? collectionNrFormat.format(Integer.valueOf(columns[18])) : columns[18]);
    values.put("runtime", columns[21]);
    values.put("media_songs", columns[22]);
    values.put("additional_information", columns[13]);
    values.put("main_format", AppPreferences.getFormatCategory(columns[3]));
    // dd.MM.yyyy is rewritten to yyyy-MM-dd, e.g. "05.03.2019" becomes "2019-03-05", so sorting
    // the text sorts by date. Any other format is kept as it is.
    values.put("sort_buy_date", columns[15].replaceAll(
        "([0-9]{2})\\.([0-9]{2})\\.([0-9]{4})", "$3-$2-$1"));
    values.put("is_first_press", columns[12].contains("Erstauflage") ? 1 : 0);
    values.put("is_import", columns[12].contains("Import") ? 1 : 0);
    values.put("is_alternate_sort_name", useArtistName ? 0 : 1);

    return values;
  }

  /**
   * This is the single text column searched with LIKE. Only the buy place is lowercased here.
   */
  private String buildSearchData(final String[] columns) {
    return columns[0] + ' ' + columns[2] + ' ' + StringUtils.stripHtml(columns[6]) + ' '
        + columns[4] + ' ' + StringUtils.stripHtml(columns[5]) + ' '
        + columns[16].toLowerCase(Locale.US);
  }

  /**
   * Maps release_id to a user-chosen sort name. The query is distinct, and if ids repeat, the last
   * row read wins.
   */
  private Map<String, String> loadSortNames() {
    final Cursor c = database.query(true, "sortorder", new String[] {
            "release_id", "sort_artist_name" }, null, null,
        null, null, null, null);
    final Map<String, String> result = new HashMap<>();
    while (c.moveToNext()) {
      result.put(c.getString(0), c.getString(1));
    }
    c.close();
    return result;
  }

  /**
   * Retrieve the format filters as set from user filter setting
   *
   * @return a not null list
   */
  private List<String> getFormatFilters() {
    // Indexes 0 to 3 are read, so the preference array must have at least four entries.
    final boolean[] filters = AppPreferences.getCollectionFilters();
    final List<String> result = new ArrayList<>();
    if (filters[0]) {
      result.add("Vinyl");
    }
    if (filters[1]) {
      result.add("CD");
    }
    if (filters[2]) {
      result.add("DVD");
    }
    if (filters[3]) {
      result.add("Sonstige");
    }
    return result;
  }

  /**
   * Get the instance. If this is the first call then it initializes the object and creates a new
   * instance
   *
   * @return the instance
   */
  public static CollectionStorage getInstance() {
    // The lazy init is not synchronized, so the first call must not race from several threads.
    if (instance == null) {
      instance = new CollectionStorage();
    }
    return instance;
  }

  /**
   * get the order by clause.
   *
   * @return an sql conform order by clause
   */
  private String getSortOrder() {
    final String sortOrder;

    // Order 0, and any value not listed, uses the default artist order. getIndexLetters builds
    // letters only for that order.
    switch (AppPreferences.getCollectionOrder()) {
    case 1:
      sortOrder = "collection_nr COLLATE LOCALIZED ASC";
      break;

    case 2:
      // The price is cast to REAL so it sorts by value and not as text.
      sortOrder = "CAST(buy_price AS REAL) COLLATE LOCALIZED ASC ,is_sampler, sort_artist_name, "
          + "original_release_year, release_year, album_sort_title COLLATE LOCALIZED ASC";
      break;

    case 3:
      sortOrder = "CAST(buy_price AS REAL) COLLATE LOCALIZED DESC, is_sampler, sort_artist_name, "
          + "original_release_year, release_year, album_sort_title COLLATE LOCALIZED ASC";
      break;

    case 4:
      sortOrder = "sort_buy_date COLLATE LOCALIZED ASC, is_sampler, sort_artist_name, "
          + "original_release_year, release_year, album_sort_title COLLATE LOCALIZED ASC";
      break;

    case 5:
      sortOrder = "sort_buy_date COLLATE LOCALIZED DESC, is_sampler, sort_artist_name, "
          + "original_release_year, release_year, album_sort_title COLLATE LOCALIZED ASC";
      break;

    case 6:
      sortOrder = "original_release_year COLLATE LOCALIZED ASC, is_sampler, sort_artist_name, "
          + "original_release_year, release_year, album_sort_title COLLATE LOCALIZED ASC";
      break;

    case 7:
      sortOrder = "original_release_year COLLATE LOCALIZED DESC, is_sampler, sort_artist_name, "
          + "original_release_year, release_year, album_sort_title COLLATE LOCALIZED ASC";
      break;

    case 8:
      // Vinyl, CD and DVD get a fixed rank. Other formats share rank 4 and are then ordered by
      // name in descending order.
      sortOrder = "CASE " + "WHEN main_format = 'Vinyl' THEN 1 "
          + "WHEN main_format = 'CD' THEN 2 " + "WHEN "
          + "main_format = 'DVD' THEN 3 " + "ELSE 4 END, "
          + "main_format COLLATE LOCALIZED DESC, "
          + "is_sampler, sort_artist_name, "
          + "original_release_year, release_year, album_sort_title COLLATE LOCALIZED ASC";
      break;

    case 9:
      sortOrder = "CASE " + "WHEN main_format = 'CD' THEN 1 "
          + "WHEN main_format = 'Vinyl' THEN 2 " + "WHEN "
          + "main_format = 'DVD' THEN 3 " + "ELSE 4 END, "
          + "main_format COLLATE LOCALIZED DESC, "
          + "is_sampler, sort_artist_name, "
          + "original_release_year, release_year, album_sort_title COLLATE LOCALIZED ASC";
      break;

    default:
      sortOrder =
          "is_sampler, sort_artist_name, "
              + "original_release_year, release_year, album_sort_title COLLATE LOCALIZED ASC";
    }
    return sortOrder;
  }

  /**
   * import new rows from collection csv file
   *
   * @param rows a list of rows, where each row is an array of columns
   * @return the number of rows that were inserted, rows with an unexpected length are skipped
   * @throws MusikSammlerException if a row can't be inserted into the collection.
   */
  public int importRows(final List<String[]> rows) throws MusikSammlerException {
    if (rows == null) {
      return 0;
    }
    // This counts down from the full row count, with one taken off for each row that is rejected.
    int result = rows.size();
    while (!rows.isEmpty()) {
      // The list is consumed: the caller's list is empty afterwards.
      final String[] columns = rows.remove(0);
      try {
        // Sort names are reloaded from the database for every row, not cached once. A row too
        // short to hold the link column is skipped like any other row of the wrong length.
        final ContentValues values = toContentValues(columns, loadSortNames()
            .get(StringUtils.extractTrailingId(columns[19])));
        // A MusikSammlerException from the insert is not caught, so it ends the import while the
        // remaining rows stay in the list.
        insertCollectionEntry(values);
      } catch (final DatabaseException | ArrayIndexOutOfBoundsException e) {
        result--;
        Log.e(TAG, Arrays.toString(columns), e);
      }
    }
    return result;
  }

  /**
   * Insert a cover for a collection entry
   *
   * @param releaseId the release id
   * @param imagePath the image path
   * @return the insert id or 0 if an error occurred
   */
  public long insertCover(final String releaseId, final String imagePath) {
    try {
      final ContentValues initialValues = new ContentValues();
      initialValues.put("release_id", releaseId);
      initialValues.put("cover", imagePath);
      return database.insertOrThrow("cover", null, initialValues);
    } catch (final SQLiteException e) {
      Log.d(TAG, "Can't insert data into cover table", e);
    }
    return 0;
  }

  /**
   * Insert a new collection entry into the database
   *
   * @param values the content values representing the release information
   * @return the insert id
   * @throws MusikSammlerException if the insert fails
   */
  public long insertCollectionEntry(final ContentValues values) throws MusikSammlerException {
    try {
      // look for a cover
      final String cover = getCover(values.getAsString("release_id"));
      if (StringUtils.isNotBlank(cover)) {
        values.put("cover", cover);
      }

      return database.insertOrThrow("collection", null, values);
    } catch (final SQLiteException e) {
      throw new MusikSammlerException("Can't insert data into collection", e);
    }
  }

  /**
   * Insert a new release into the database
   *
   * @param release the release
   * @return the insert id or -1 if the release is null
   * @throws MusikSammlerException if the insert fails
   */
  public long insertRelease(final Release release) throws MusikSammlerException {
    if (release == null) {
      return -1;
    }
    return insertCollectionEntry(release.toContentValues());
  }

  /**
   * Check wether the database contains an entry with the provided releaseId
   *
   * @param releaseId the release Id
   * @return true if any entry can be found
   */
  public boolean containsRelease(final String releaseId) {
    final Cursor cursor =
        database.query("collection", new String[] { BaseColumns._ID },
            "release_id = ?", new String[] { releaseId }, null, null, null);
    boolean result = false;
    if (cursor != null) {
      result = cursor.moveToNext();
      cursor.close();
    }
    return result;
  }

  /**
   * Set the borrower for a release with provided Id.
   *
   * @param releaseId the release Id
   * @param borrower the borrower
   * @return the number of rows affected
   */
  public int setBorrower(final String releaseId, final String borrower) {
    final ContentValues values = new ContentValues();
    values.put("borrower", borrower);

    return database.update("collection", values,
        "release_id = ?", new String[] { releaseId });
  }

  /**
   * Clear the borrower from a release with provided Id
   *
   * @param releaseId the release Id
   * @return the number of rows affected
   */
  public int clearBorrower(final String releaseId) {
    final ContentValues values = new ContentValues();
    values.putNull("borrower");

    return database.update("collection", values,
        "release_id = ?", new String[] { releaseId });
  }

  /**
   * Save a cover for the release with the provided Id. If no entry for the Id was found, then a new
   * entry will be inserted, otherwise the entry will be updated
   *
   * @param releaseId the release Id
   * @param imagePath the image path
   * @return if insert: the row Id of the newly inserted row, 0 if an error occurred<br/> if
   * update: the number of rows updated
   */
  public long saveCover(final String releaseId, final String imagePath) {
    // An update comes first. Only when no row matched is a new cover row inserted, so repeated
    // saves don't duplicate rows.
    long result = updateCover(releaseId, imagePath);
    if (result <= 0) {
      result = insertCover(releaseId, imagePath);
    }
    return result;
  }

  /**
   * Update an existing cover for the release with the provided Id
   *
   * @param releaseId the release Id
   * @param imagePath the image path
   * @return the number of rows affected
   */
  public int updateCover(final String releaseId, final String imagePath) {
    final ContentValues args = new ContentValues();
    args.put("cover", imagePath);
    return database.update("cover", args,
        "release_id = ?", new String[] { releaseId });
  }

  /**
   * Update an existing release
   *
   * @param release the release
   * @return the number of rows affected
   */
  public int updateRelease(final Release release) {
    return database.update("collection", release.toContentValues(),
        "release_id= ?", new String[] { release.getId() });
  }

  /**
   * Normalize a sort name string
   *
   * @param sortName the sort name to normalize
   * @return the normalized sort name string
   */
  public String normalizeSortName(final String sortName) {
    // replace cyrillic letters by their latin look-alikes
    final String normalized = sortName.replace('\u0410', 'A').replace('\u0412', 'B')
        .replace('\u0421', 'C').replace('\u0415', 'E').replace('\u041d', 'H').replace('\u041a', 'K')
        .replace('\u041c', 'M').replace('\u041e', 'O').replace('\u0420', 'P').replace('\u0422', 'T')
        .replace('\u0423', 'Y').replace('\u0425', 'X').toLowerCase();
    // remove articles
    final String result = normalized.replaceAll("^the |^der |^die |^das |^a ", "");
    // Normalizing to NFD splits accented letters into a base letter plus a mark, so they sort next
    // to their plain form.
    return Normalizer.normalize(result, Normalizer.Form.NFD);
  }

  /**
   * Insert a new sort name for the release
   *
   * @param releaseId the release Id
   * @param alternateSortName the sort name to save
   * @return the number of rows affected
   * @throws MusikSammlerException if the insert fails
   */
  public int setSortName(final String releaseId, final String alternateSortName)
      throws MusikSammlerException {
    final ContentValues values = new ContentValues();
    values.put("release_id", releaseId);
    values.put("sort_artist_name", normalizeSortName(alternateSortName));

    try {
      // If a sortorder row for this release already exists and the table enforces that, the insert
      // throws, and the collection is then left unchanged.
      database.insertOrThrow("sortorder", null, values);
      // release_id is only the WHERE key for the update, so it is removed from the set values.
      values.remove("release_id");
      values.put("is_alternate_sort_name", 1);

      return database.update("collection", values,
          "release_id = ?", new String[] { releaseId });
    } catch (final SQLException e) {
      throw new MusikSammlerException(e);
    }
  }

  /**
   * Clear the borrower field from all entities in the collection table.
   *
   * @return the number of rows affected
   */
  public int clearAllBorrowers() {
    final ContentValues contentValues = new ContentValues();
    contentValues.putNull("borrower");

    return database.update("collection", contentValues, null, null);
  }

  /**
   * Get the total number of release entries
   *
   * @return the numbers of releases in the database
   */
  public long countEntries() {
    return DatabaseUtils.queryNumEntries(database, "collection");
  }

  /**
   * Delete all stored data and reset the entity ids.
   *
   * @throws MusikSammlerException if any error occurs
   */
  public void deleteAll() throws MusikSammlerException {
    try {
      database.delete("collection", null, null);
      // reset the ids
      database.delete("sqlite_sequence", "name = ?",
          new String[] { "collection" });
    } catch (final SQLiteException e) {
      throw new MusikSammlerException("Can't delete data from collection", e);
    }
  }

  /**
   * Delete the entries with the provided Ids
   *
   * @param ids the ids to delete
   * @throws MusikSammlerException if any error occurs
   */
  public void deleteByReleaseIds(final String... ids) throws MusikSammlerException {
    try {
      // There is only one placeholder, so exactly one id must be passed. Any other count makes
      // SQLite reject the bind.
      database.delete("collection", "release_id"
          + " = ?", ids);
    } catch (final SQLiteException e) {
      throw new MusikSammlerException("Can't delete data from collection", e);
    }
  }

  /**
   * Update the sort name a release with the provided Id.
   */
  public int updateSortName(final String releaseId, final String alternateSortName) {
    final ContentValues values = new ContentValues();
    values.put("sort_artist_name", normalizeSortName(alternateSortName));
    values.put("is_alternate_sort_name", 0);
    database.update("collection", values, "release_id"
        + " = ?", new String[] { releaseId });
    return database.delete("sortorder",
        "release_id = ?", new String[] { releaseId });
  }

  /**
   * Set the image path or some kind of mark for an entity with the provided Id
   *
   * @param releaseId the release id
   * @param marker    the marker
   * @return the number of entities affected
   */
  public int setCover(final String releaseId, final String marker) {
    final ContentValues values = new ContentValues();
    values.put("cover", marker);
    return database.update("collection", values,
        "release_id = ?", new String[] { releaseId });
  }

  /**
   * Retrieve all index letters
   *
   * @return A not null sparse array with key = index of entity in cursor and value = the first
   * letter of an artist or an empty string
   */
  public SparseArray<String> getIndexLetters() {
    final SparseArray<String> result = new SparseArray<>();
    // Letters only line up with rows in the default artist order, so any other order gets an empty
    // map.
    if (AppPreferences.getCollectionOrder() != 0) {
      return result;
    }
    final String[] args = buildSearchArgs(null);
    // This uses the same format filter and order as search(null), so each key equals the row
    // position in that cursor.
    final Cursor cursor =
        database.query("collection",
            new String[] { "sort_artist_name" },
            args.length == 0 ? null : buildSearchSelection(null), args.length == 0 ? null : args,
            null, null, "is_sampler, sort_artist_name, "
                + "original_release_year, release_year, album_sort_title COLLATE LOCALIZED ASC");
    if (cursor != null) {
      int noOfIndex = 0;
      while (cursor.moveToNext()) {
        final String artist = cursor.getString(0);
        String indexLetter = "";
        if (StringUtils.isNotBlank(artist)) {
          if ("Various Artists/Sampler".equalsIgnoreCase(artist)) {
            indexLetter = "VA";
          } else if (artist.startsWith("st")) {
            indexLetter = "St";
          } else {
            indexLetter = artist.substring(0, 1).toUpperCase(Locale.GERMAN);
          }
        }
        result.put(noOfIndex, indexLetter);
        noOfIndex++;
      }
      cursor.close();
    }

    return result;
  }

  /**
   * Search for the sum of all buy prices
   *
   * @return the formated currency string
   */
  public String getTotalPrice() {
    final Cursor cursor =
        database.rawQuery("SELECT SUM(buy_price) FROM collection", null);
    double totalPrice = 0;
    // SUM over no rows is NULL, and getDouble then yields 0.
    if (cursor.moveToNext()) {
      totalPrice = cursor.getDouble(0);
    }
    cursor.close();
    final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.GERMANY);
    return format.format(totalPrice);
  }

  /**
   * Search for number of entries in each format
   *
   * @return a map of format to number of entries
   */
  public Map<String, String> countByFormat() {
    final Cursor cursor =
        database.rawQuery("SELECT COUNT(format) AS entries, "
            + "format FROM collection"
            + " GROUP BY format ORDER BY "
            + "format", null);
    final Map<String, String> result = new HashMap<>();
    while (cursor.moveToNext()) {
      if (StringUtils.isNotBlank(cursor.getString(1)) && StringUtils.isNotBlank(cursor.getString(0))) {
        result.put(cursor.getString(1), cursor.getString(0));
      }
    }
    cursor.close();

    return result;
  }

  /**
   * Search for number of entries in each main format
   *
   * @return a map of main format to number of entries
   */
  public Map<String, String> countByMainFormat() {
    final Cursor cursor =
        database.rawQuery("SELECT COUNT(main_format) AS entries, "
            + "main_format FROM "
            + "collection GROUP BY "
            + "main_format ORDER BY "
            + "main_format", null);
    final Map<String, String> result = new HashMap<>();
    while (cursor.moveToNext()) {
      if (StringUtils.isNotBlank(cursor.getString(1)) && StringUtils.isNotBlank(cursor.getString(0))) {
        result.put(cursor.getString(1), cursor.getString(0));
      }
    }
    cursor.close();

    return result;
  }

  /**
   * Search the collection for the provided term
   *
   * @param searchTerm the term to search for
   * @return the cursor if successful or null if an error occured
   */
  public Cursor search(final CharSequence searchTerm) {
    try {
      final String[] searchTermArgs = buildSearchArgs(searchTerm);

      return database.query("collection",
          MusikSammlerDatabase.getCollectionColumns(),
          searchTermArgs.length == 0 ? null : buildSearchSelection(searchTerm),
          searchTermArgs.length == 0 ? null : searchTermArgs, null, null, getSortOrder());
    } catch (final SQLiteException e) {
      Log.e(TAG, "Can't get data from collection storage", e);
    }
    return null;
  }

  /**
   * Get the cover path for an entry with the provided Id
   *
   * @param releaseId the release id
   * @return the cover path or null if no entry was found
   */
  public String getCover(final String releaseId) {
    String result = null;
    // The cursor is ordered by _ID and the loop keeps the last row, so the most recently inserted
    // cover wins.
    try (final Cursor cursor =
                 database.query("cover",
                         new String[]{"cover"}, "release_id"
                                 + " = ?", new String[]{releaseId}, null, null, BaseColumns._ID)) {
      if (cursor != null) {
        while (cursor.moveToNext()) {
          result = cursor.getString(0);
        }
      }
    } catch (final SQLiteException e) {
      Log.e(TAG, "Can't get data from cover storage", e);
    }
    return result;
  }

  /**
   * Get results for a random entry selection
   *
   * @param searchTerm an optional search term. May be null for using no search term filter
   * @return the cursor for the results
   */
  public Cursor getRandomEntries(final CharSequence searchTerm) {
    final List<String> searchTermArgs = new ArrayList<>();
    final StringBuilder selection = new StringBuilder();
    // filter by format
    final String format = AppPreferences.getJukeboxFormat();
    if (StringUtils.isNotBlank(format)) {
      searchTermArgs.add(format);
      selection.append("main_format").append(" = ?");
    }
    // filter by sampler
    if (!AppPreferences.isJukeboxInclSampler()) {
      // Each clause is prefixed with AND only once the selection is already non-empty. The sampler
      // clause has no argument, so the args list stays aligned.
      if (selection.length() > 0) {
        selection.append(" AND ");
      }
      selection.append("is_sampler").append(" = 0");
    }
    // search by search term
    if (StringUtils.hasText(searchTerm)) {
      searchTermArgs.add('%' + searchTerm.toString() + '%');
      if (selection.length() > 0) {
        selection.append(" AND ");
      }
      selection.append("search_data").append(" LIKE ?");
    }
    try {
      return database.query("collection",
          MusikSammlerDatabase.getCollectionColumns(), selection.toString(),
          searchTermArgs.toArray(new String[] {}), null, null, "RANDOM()",
          AppPreferences.getJukeboxAmount());
    } catch (final SQLiteException e) {
      Log.e(TAG, "Can't get data from collection storage", e);
    }
    return null;
  }

  /**
   * Search the borrowed entries of the collection for the provided term
   *
   * @param searchTerm the term to search for
   * @return the cursor if successful or null if an error occured
   */
  public Cursor searchBorrowed(final CharSequence searchTerm) {
    try {
      return database.query(
          "collection",
          MusikSammlerDatabase.getCollectionColumns(),
          "borrower IS NOT NULL "
              + (searchTerm != null ? "AND search_data LIKE ?"
                  : ""),
          searchTerm != null ? new String[] { '%' + searchTerm.toString() + '%' } : null, null,
          null, "is_sampler, sort_artist_name"
              + ", original_release_year, "
              + "release_year, album_sort_title"
              + " COLLATE LOCALIZED ASC");
    } catch (final SQLiteException e) {
      Log.e(TAG, "Can't get data from collection storage", e);
    }
    return null;
  }
}
