/*
 * Defines the app's main SQLite database: the column name constants, the four tables created in
 * onCreate, and an upgrade path that discards data. BuyList uses the constants as ContentValues
 * keys, and the two column arrays serve as projections for collection and buylist queries. One
 * shared helper instance is created lazily. On an upgrade every table is dropped, a preference
 * flag records that the post-upgrade update has not happened yet, and the tables are rebuilt
 * empty.
 */
package de.dallevan.musiksammler.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.util.AppPreferences;

public final class MusikSammlerDatabase extends SQLiteOpenHelper {

    /**
     * Each column constant must equal the column text in the CREATE TABLE statements below.
     * Queries use the constants, but the tables are built from literals.
     */
    public static final String COLLECTION_TABLE = "collection";
    public static final String COLLECTION_NR = "collection_nr";
    public static final String KEY_ID = "_id";
    public static final String RELEASE_ID = "release_id";
    public static final String SORT_ARTIST_NAME = "sort_artist_name";
    public static final String ARTIST_NAME = "artist_name";
    public static final String COVER = "cover";
    public static final String CATALOG = "catalog";
    public static final String ALBUM_TITLE = "album_title";
    public static final String ALBUM_SORT_TITLE = "album_sort_title";
    public static final String COUNTRY = "country";
    public static final String LABEL = "label";
    public static final String MAIN_FORMAT = "main_format";
    public static final String FORMAT = "format";
    public static final String RELEASE_YEAR = "release_year";
    public static final String ORIG_RELEASE_YEAR = "original_release_year";
    public static final String CHARACTERISTICS = "characteristics";
    public static final String COMMENT = "comment";
    public static final String EAN = "ean";
    public static final String BUY_DATE = "buy_date";
    public static final String BUY_PLACE = "buy_place";
    public static final String BUY_PRICE = "buy_price";
    public static final String SEARCH_DATA = "search_data";
    public static final String BORROWER = "borrower";
    public static final String IS_SAMPLER = "is_sampler";
    public static final String IS_IMPORT = "is_import";
    public static final String IS_FIRST_PRESS = "is_first_press";
    public static final String MAIN_GENRE = "main_genre";
    public static final String SUB_GENRES = "sub_genres";
    public static final String RUNTIME = "runtime";
    public static final String MEDIA_SONGS = "media_songs";
    public static final String IS_ALTERNATE_SORT_NAME = "is_alternate_sort_name";
    public static final String SORT_BUY_DATE = "sort_buy_date";

    /**
     * Shopping list table and its extra columns. BuyList fills BUY_LIST_ID with the id from the
     * delete form and ARTIST_ID with the id from the artist link.
     */
    public static final String BUYLIST_TABLE = "shoppinglist";
    public static final String BUY_LIST_ID = "buy_list_id";
    public static final String ARTIST_ID = "artist_id";

    private static final String TAG = MusikSammlerDatabase.class.getName();

    private static MusikSammlerDatabase instance;

    private MusikSammlerDatabase() {
        super(MusikSammler.getInstance().getApplicationContext(), "musik" + "sammler", null, 39); // increase database version by each schema change by one
    }

    /**
     * Projection over a subset of the collection columns. It starts with _id, which Android cursor
     * adapters require.
     */
    public static String[] getCollectionColumns() {
        return new String[] {
            KEY_ID, RELEASE_ID, ARTIST_NAME, ALBUM_TITLE, CATALOG, COUNTRY,
            CHARACTERISTICS, EAN, FORMAT, LABEL, ORIG_RELEASE_YEAR, COVER,
            SORT_ARTIST_NAME, BORROWER, COMMENT, IS_ALTERNATE_SORT_NAME,
            COLLECTION_NR
        };
    }

    public static MusikSammlerDatabase getInstance() {
        if (instance == null) {
            instance = new MusikSammlerDatabase();
        }
        return instance;
    }

    /**
     * Projection over every shoppinglist column except album_sort_title and search_data.
     */
    public static String[] getBuyListColumns() {
        return new String[] {
            KEY_ID, RELEASE_ID, ARTIST_ID, ARTIST_NAME, ALBUM_TITLE, COVER,
            CATALOG, EAN, RELEASE_YEAR, CHARACTERISTICS, FORMAT,
            SORT_ARTIST_NAME, MAIN_FORMAT, BUY_LIST_ID
        };
    }

    /**
     * Creates the collection table, a release-to-cover table, the shoppinglist table and a
     * release-to-sort-name table. LOCALIZED and UNICODE are Android collators, so sorting the
     * collection by sort_artist_name follows the device locale.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        /* COLLECTION TABLE */

        db.execSQL(
            "CREATE TABLE collection ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "release_id TEXT, " +
                "artist_name TEXT COLLATE UNICODE, " +
                "sort_artist_name TEXT COLLATE LOCALIZED, " +
                "comment TEXT COLLATE UNICODE, " +
                "catalog TEXT, " +
                "album_title TEXT COLLATE UNICODE, " +
                "album_sort_title TEXT COLLATE LOCALIZED, " +
                "cover TEXT, " +
                "characteristics TEXT COLLATE UNICODE, " +
                "ean TEXT, " +
                "country TEXT, " +
                "label TEXT, " +
                "release_year TEXT, " +
                "original_release_year TEXT, " +
                "format TEXT, " +
                "buy_price TEXT, " +
                "buy_date TEXT, " +
                "buy_place TEXT, " +
                "search_data TEXT COLLATE UNICODE, " +
                "borrower TEXT COLLATE UNICODE, " +
                "is_sampler INTEGER, " +
                "main_genre TEXT COLLATE UNICODE, " +
                "sub_genres TEXT COLLATE UNICODE, " +
                "collection_nr TEXT COLLATE UNICODE, " +
                "runtime TEXT COLLATE UNICODE, " +
                "media_songs TEXT COLLATE UNICODE, " +
                "additional_information TEXT COLLATE UNICODE, " +
                "main_format TEXT COLLATE UNICODE, " +
                "sort_buy_date TEXT COLLATE UNICODE, " +
                "is_first_press INTEGER, " +
                "is_import INTEGER, " +
                "is_alternate_sort_name INTEGER" +
            "); "
        );

        /* COVER CACHE TABLE */

        db.execSQL(
             "CREATE TABLE cover ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "release_id TEXT, " +
                "cover TEXT" +
            ");"
        );

        /* BUYLIST TABLE */

        db.execSQL(
            "CREATE TABLE shoppinglist ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "release_id TEXT, " +
                "artist_name TEXT, " +
                "sort_artist_name TEXT COLLATE UNICODE, " +
                "artist_id TEXT, " +
                "catalog TEXT, " +
                "album_title TEXT COLLATE UNICODE, " +
                "album_sort_title TEXT COLLATE UNICODE, " +
                "cover TEXT, " +
                "ean TEXT, " +
                "release_year TEXT, " +
                "characteristics TEXT COLLATE UNICODE, " +
                "search_data TEXT COLLATE UNICODE, " +
                "format TEXT, " +
                "main_format TEXT, " +
                "buy_list_id TEXT" +
            ");"
        );

        /* SORT ORDER TABLE */

        db.execSQL(
            "CREATE TABLE sortorder ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "release_id TEXT, " +
                "sort_artist_name TEXT" +
            ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, whatever the old version, drops all four tables together with their data.
        // The preference flag is cleared before onCreate rebuilds the tables.
        Log.w(TAG, "Upgrading database from version " + oldVersion +
            " to " + newVersion + ", which finally will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS collection");
        db.execSQL("DROP TABLE IF EXISTS cover");
        db.execSQL("DROP TABLE IF EXISTS shoppinglist");
        db.execSQL("DROP TABLE IF EXISTS sortorder");
        AppPreferences.setUpdatedAfterDbUpgrade(false);
        onCreate(db);
    }
}
