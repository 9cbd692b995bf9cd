/*
 * Keeps stored HTTP cookies in one SQLite table through a single shared SQLiteOpenHelper. The KEY_
 * constants name the table's columns, and getColumnNames lists all fourteen of them for queries.
 * onCreate builds the table, and each upgrade drops and recreates it, so stored cookies do not
 * survive an upgrade.
 */
package de.dallevan.musiksammler.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.dallevan.musiksammler.MusikSammler;

public final class CookieDatabase extends SQLiteOpenHelper {

    public static final String KEY_ID = "_id";
    public static final String KEY_COMMENT = "cookie_comment";
    public static final String KEY_COMMENT_URL = "cookie_comment_url";
    public static final String KEY_DISCARD = "cookie_discard";
    public static final String KEY_DOMAIN = "cookie_domain";
    public static final String KEY_MAXAGE = "cookie_maxage";
    public static final String KEY_NAME = "cookie_name";
    public static final String KEY_PATH = "cookie_path";
    public static final String KEY_PORTLIST = "cookie_portlist";
    public static final String KEY_SECURE = "cookie_secure";
    public static final String KEY_VALUE = "cookie_value";
    public static final String KEY_VERSION = "cookie_version";
    public static final String KEY_EXPIRED = "cookie_expired";
    public static final String KEY_URI = "uri";

    private static final String TAG = CookieDatabase.class.getName();

    private static CookieDatabase instance;

    private CookieDatabase() {
        // Opens the database file "cookiemusiksammler" at version 3. Raising this number makes an
        // installed copy run onUpgrade.
        super(MusikSammler.getInstance().getApplicationContext(), "cookie" + "musiksammler", null, 3);
    }

    /**
     * Returns a new array on each call, in the same order as the columns in the CREATE TABLE
     * statement.
     */
    public static String[] getColumnNames() {
        return new String[] {
            KEY_ID, KEY_URI, KEY_COMMENT, KEY_COMMENT_URL,
            KEY_DISCARD, KEY_DOMAIN, KEY_MAXAGE, KEY_NAME,
            KEY_PATH, KEY_PORTLIST, KEY_SECURE, KEY_VALUE,
            KEY_VERSION, KEY_EXPIRED
        };
    }

    public static CookieDatabase getInstance() {
        if (instance == null) {
            instance = new CookieDatabase();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite gives the BOOLEAN declaration numeric affinity and INT8 integer affinity, so
        // flags and times are stored as numbers.
        db.execSQL(
            "CREATE TABLE cookies ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "uri TEXT, " +
                "cookie_comment TEXT, " +
                "cookie_comment_url TEXT, " +
                "cookie_discard BOOLEAN, " +
                "cookie_domain TEXT, " +
                "cookie_maxage INT8, " +
                "cookie_name TEXT, " +
                "cookie_path TEXT, " +
                "cookie_portlist TEXT, " +
                "cookie_secure BOOLEAN, " +
                "cookie_value TEXT, " +
                "cookie_version INTEGER, " +
                "cookie_expired INT8" +
            ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS cookies");
        onCreate(db);
    }
}
