/*
 * Routes the app's screens to the remote web clients and parsers, and keeps the local collection
 * and shopping-list databases in step with them. Most write methods follow one pattern: clear the
 * parser caches, begin a write transaction, perform the remote change, apply the same change
 * locally, mark the transaction successful, and end it in finally. If the remote call throws
 * MusikSammlerException, the local change is never marked successful. The sync methods replace the
 * local tables with freshly fetched rows. Other methods download an update package, probe the site
 * and evaluate update information. The singleton itself holds no state beyond its static instance.
 */
package de.dallevan.musiksammler.service;

import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.buylist.AlbumParser;
import de.dallevan.musiksammler.buylist.ArtistParser;
import de.dallevan.musiksammler.buylist.BuyList;
import de.dallevan.musiksammler.buylist.CollectionWebClient;
import de.dallevan.musiksammler.buylist.MediaWebClient;
import de.dallevan.musiksammler.buylist.NewsChecker;
import de.dallevan.musiksammler.buylist.PictureFetcher;
import de.dallevan.musiksammler.buylist.ReleaseParser;
import de.dallevan.musiksammler.buylist.RentalListParser;
import de.dallevan.musiksammler.buylist.SearchParser;
import de.dallevan.musiksammler.database2.CollectionStorage;
import de.dallevan.musiksammler.database2.ShoppingListDatabase;
import de.dallevan.musiksammler.entities.Album;
import de.dallevan.musiksammler.entities.Artist;
import de.dallevan.musiksammler.entities.Login;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.entities.RentalEntry;
import de.dallevan.musiksammler.entities.Result;
import de.dallevan.musiksammler.entities.SearchResult;
import de.dallevan.musiksammler.entities.Statistics;
import de.dallevan.musiksammler.util.DateChecker;
import de.dallevan.musiksammler.util.UpdateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class AppController {

    private static final String TAG = AppController.class.getName();
    private static AppController instance;

    private AppController() {
        // singleton
    }

    /**
     * HttpURLConnection reports the status line under the null key. A line such as "HTTP/1.1 302
     * Found" contains " 302 " and counts as a redirect. Only 301 and 302 are recognised, and a map
     * without a status line yields false.
     */
    private boolean isRedirect(final Map<String, List<String>> headerFields) {
        final List<String> statusLine = headerFields.get(null);
        if (statusLine == null) {
            return false;
        }
        for (final String status : statusLine) {
            if (status.contains(" 301 ") || status.contains(" 302 ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the single instance on the first call and returns the same object afterwards.
     */
    public static AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    private List<String[]> loadCollectionRows() throws MusikSammlerException {
        return CollectionWebClient.getInstance().loadCollection();
    }

    private List<ContentValues> loadShoppingListPage(final String pageId) {
        return BuyList.getInstance().loadRows(pageId);
    }

    private String[] getShoppingListPages() throws MusikSammlerException {
        return BuyList.getInstance().getPageNumbers();
    }

    /**
     * The account counts as configured while the web client holds cookies; logout clears them, so
     * this returns false afterwards.
     */
    public boolean isAccountConfigured() {
        return MediaWebClient.getInstance().hasCookies();
    }

    public Login login(final String username, final String password) {
        return MediaWebClient.getInstance().login(username, password);
    }

    /**
     * The remote removal runs inside the local transaction. If BuyList throws, removeByBuyListId
     * is not reached and setTransactionSuccessful is skipped before endTransaction runs.
     */
    public void removeFromShoppingListById(final String buyListId) throws MusikSammlerException {
        final ShoppingListDatabase shoppingListDatabase = ShoppingListDatabase.getInstance();
        try {
            clearCaches();
            shoppingListDatabase.beginWriteTransaction();
            BuyList.getInstance().removeById(buyListId);
            shoppingListDatabase.removeByBuyListId(new String[]{buyListId});
            shoppingListDatabase.setTransactionSuccessful();
        } finally {
            shoppingListDatabase.endTransaction();
        }
    }

    public void removeRelease(final Release release) throws MusikSammlerException {
        final CollectionStorage collectionStorage = CollectionStorage.getInstance();
        try {
            clearCaches();
            collectionStorage.beginWriteTransaction();
            CollectionWebClient.getInstance().removeFromCollection(release);
            collectionStorage.deleteByReleaseIds(new String[]{release.getId()});
            collectionStorage.setTransactionSuccessful();
        } finally {
            collectionStorage.endTransaction();
        }
    }

    public void removeFromShoppingList(final Release release) throws MusikSammlerException {
        final ShoppingListDatabase shoppingListDatabase = ShoppingListDatabase.getInstance();
        try {
            clearCaches();
            shoppingListDatabase.beginWriteTransaction();
            // The value returned by the remote removal is what identifies the local rows to
            // delete.
            shoppingListDatabase.removeByReleaseId(BuyList.getInstance().removeFromBuyList(release));
            shoppingListDatabase.setTransactionSuccessful();
        } finally {
            shoppingListDatabase.endTransaction();
        }
    }

    public Release lendRelease(final Release release, final String borrower) throws MusikSammlerException {
        final CollectionStorage collectionStorage = CollectionStorage.getInstance();
        try {
            CollectionWebClient.getInstance().addToRentals(release.getId(), borrower);
            // the local copy is only updated after the remote call succeeded
            collectionStorage.beginWriteTransaction();
            collectionStorage.setBorrower(release.getId(), borrower);
            collectionStorage.setTransactionSuccessful();
            // The passed release is updated in place and returned, so the caller's object shows
            // the new borrower.
            release.setRentName(borrower);
        } finally {
            collectionStorage.endTransaction();
        }

        return release;
    }

    public Release takeBackRelease(final Release release) throws MusikSammlerException {
        // The same object is returned with its rent name cleared, matching the state stored
        // locally.
        takeBackReleaseById(release.getId());
        release.setRentName(null);
        return release;
    }

    public void takeBackReleaseById(final String id) throws MusikSammlerException {
        final CollectionStorage collectionStorage = CollectionStorage.getInstance();
        try {
            collectionStorage.beginWriteTransaction();
            CollectionWebClient.getInstance().removeFromRentals(id);
            collectionStorage.clearBorrower(id);
            collectionStorage.setTransactionSuccessful();
        } finally {
            collectionStorage.endTransaction();
        }
    }

    /**
     * The rental list is fetched before the transaction opens. Every borrower is then cleared and
     * set again from that list, so a release missing from the remote list ends up without a
     * borrower. Returns the number of fetched entries; for example, three rentals return 3.
     */
    public int syncRentals() throws MusikSammlerException {
        final List<RentalEntry> rentals = RentalListParser.getInstance().getRentals();
        final CollectionStorage collectionStorage = CollectionStorage.getInstance();
        try {
            collectionStorage.beginWriteTransaction();
            collectionStorage.clearAllBorrowers();
            for (final RentalEntry rental : rentals) {
                collectionStorage.setBorrower(rental.getReleaseId(), rental.getBorrower());
            }
            collectionStorage.setTransactionSuccessful();
        } catch (final MusikSammlerException e) {
            // The error is logged and rethrown, so the caller still sees the failure after the
            // transaction is ended.
            Log.e(TAG, e.getMessage(), e);
            throw e;
        } finally {
            collectionStorage.endTransaction();
        }
        return rentals.size();
    }

    /**
     * Same pattern as the removals: the remote add must succeed before the local insert is marked
     * successful. The same release object is returned.
     */
    public Release addRelease(final Release release) throws MusikSammlerException {
        final CollectionStorage collectionStorage = CollectionStorage.getInstance();
        try {
            clearCaches();
            collectionStorage.beginWriteTransaction();
            CollectionWebClient.getInstance().addToCollection(release);
            collectionStorage.insertRelease(release);
            collectionStorage.setTransactionSuccessful();
        } finally {
            collectionStorage.endTransaction();
        }
        return release;
    }

    public Release addToShoppingList(final Release release) throws MusikSammlerException {
        final ShoppingListDatabase shoppingListDatabase = ShoppingListDatabase.getInstance();
        try {
            clearCaches();
            shoppingListDatabase.beginWriteTransaction();
            BuyList.getInstance().addToBuyList(release);
            shoppingListDatabase.addRelease(release);
            shoppingListDatabase.setTransactionSuccessful();
        } finally {
            shoppingListDatabase.endTransaction();
        }
        return release;
    }

    /**
     * Sends the release's purchase data to the server, then writes the same release to local
     * storage in one transaction.
     */
    public void updatePurchaseData(final Release release) throws MusikSammlerException {
        final CollectionStorage collectionStorage = CollectionStorage.getInstance();
        try {
            clearCaches();
            collectionStorage.beginWriteTransaction();
            CollectionWebClient.getInstance().updatePurchaseData(release);
            collectionStorage.updateRelease(release);
            collectionStorage.setTransactionSuccessful();
        } finally {
            collectionStorage.endTransaction();
        }
    }

    /**
     * Changes local storage only: there is no remote call and no cache clearing.
     */
    public void setSortName(final String releaseId, final String sortName) throws MusikSammlerException {
        CollectionStorage.getInstance().setSortName(releaseId, sortName);
    }

    /**
     * Drops cached release, album and artist data, so the next getRelease, getAlbum or getArtist
     * call fetches fresh data after a change.
     */
    public void clearCaches() {
        ReleaseParser.getInstance().refresh();
        AlbumParser.getInstance().clearCache();
        ArtistParser.getInstance().clearCache();
    }

    /**
     * Wipes the local collection only. A storage error is logged and not rethrown, so the caller
     * gets no signal of failure.
     */
    public void deleteCollection() {
        final CollectionStorage collectionStorage = CollectionStorage.getInstance();
        try {
            collectionStorage.beginWriteTransaction();
            collectionStorage.deleteAll();
            collectionStorage.setTransactionSuccessful();
        } catch (MusikSammlerException e) {
            Log.e(TAG, "deleteCollection: " + e.getMessage(), e);
        } finally {
            collectionStorage.endTransaction();
        }
    }

    public void logout() {
        MediaWebClient.getInstance().clearCookies();
    }

    /**
     * Local-only update of the sort name from the given artist name; nothing is sent to the
     * server.
     */
    public void resetSortName(String releaseId, String artistName) {
        CollectionStorage.getInstance().updateSortName(releaseId, artistName);
    }

    public List<SearchResult> searchReleases(final String query) {
        return SearchParser.getInstance().search(query);
    }

    /**
     * Downloads the file at url into "download/MusikSammler.apk" under the app's external files
     * directory and returns a URI for it, or null after any IOException.
     */
    public Result downloadApk(final String url) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");

            connection.setRequestProperty("user-agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");

            // follow redirects manually
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            // getHeaderFields sends the request. Each 301 or 302 response is replaced by a new
            // connection to its Location header, until a response is no redirect.
            while (isRedirect(headerFields)) {
                final URL urlRedirect = new URL(headerFields.get("Location").get(0));
                connection = (HttpURLConnection) urlRedirect.openConnection();
                headerFields = connection.getHeaderFields();
            }
            File storeDir = new File(MusikSammler.getInstance().getExternalFilesDir(null), "download");
            // The mkdirs result is not checked; if the directory already exists the call simply
            // does nothing.
            storeDir.mkdirs();
            File file = new File(storeDir, "MusikSammler.apk");
            // FileOutputStream truncates an existing file, so each download replaces the previous
            // package.
            fileOutputStream = new FileOutputStream(file);
            inputStream = connection.getInputStream();
            // Copies the body in 1 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return Result.fromFileUri(Uri.fromFile(file));
            } else {
                return Result.fromUri(FileProvider.getUriForFile(MusikSammler.getInstance(),
                        MusikSammler.getInstance().getApplicationContext().getPackageName() + ".provider",
                        file));
            }
        } catch (IOException e) {
            Log.e(TAG, "Download failed: " + e.getMessage() + ", url: " + url, e);
        } finally {
            // Each stream is closed in its own try, so a failing close on one stream does not stop
            // the other from closing. The connection is disconnected last.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // ignore
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only when an IOException was caught above.
        return null;
    }

    public Drawable loadCoverImage(final String urlString) throws MusikSammlerException {
        return MediaWebClient.getInstance().loadDrawable(urlString);
    }

    /**
     * Looks up the first picture URL for the release and stores it both as the cover URL and as a
     * saved cover. Failures are logged, and 0 is returned on every path.
     */
    public int updateCover(final String releaseId) {
        final CollectionStorage collectionStorage = CollectionStorage.getInstance();
        try {
            final String coverUrl = PictureFetcher.getFirstPictureUrl(releaseId);
            collectionStorage.beginWriteTransaction();
            collectionStorage.setCover(releaseId, coverUrl);
            collectionStorage.saveCover(releaseId, coverUrl);
            collectionStorage.setTransactionSuccessful();
        } catch (MusikSammlerException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            collectionStorage.endTransaction();
        }
        return 0;
    }

    public Album getAlbum(final String id) {
        return AlbumParser.getInstance().getAlbum(id);
    }

    public Artist getArtist(final String id) {
        return ArtistParser.getInstance().getArtist(id);
    }

    /**
     * Synchronized so that two collection syncs cannot interleave their delete and import. The
     * rows are fetched before the transaction opens, so a failed download leaves local data
     * untouched. syncRentals runs after the import has ended its transaction, so its exception
     * propagates although the collection has already been replaced. Returns the count that
     * importRows reports.
     */
    public synchronized int syncCollection() throws MusikSammlerException {
        final CollectionStorage collectionStorage = CollectionStorage.getInstance();
        final int size;
        try {
            final List<String[]> rows = loadCollectionRows();
            collectionStorage.beginWriteTransaction();
            collectionStorage.deleteAll();
            size = collectionStorage.importRows(rows);
            collectionStorage.setTransactionSuccessful();
        } finally {
            collectionStorage.endTransaction();
        }
        syncRentals();
        return size;
    }

    public Release getRelease(final String releaseId) {
        return ReleaseParser.getInstance().getRelease(releaseId);
    }

    /**
     * Fetches every page before touching the table. For example, pages with 20 and 5 rows give 25
     * values, which are inserted and also returned. Synchronized like syncCollection, so two syncs
     * cannot interleave their clear and insert.
     */
    public synchronized List<ContentValues> syncShoppingList() throws MusikSammlerException {
        final List<ContentValues> releases = new ArrayList<>();
        final ShoppingListDatabase shoppingListDatabase = ShoppingListDatabase.getInstance();
        try {
            for (String pageId : getShoppingListPages()) {
                releases.addAll(loadShoppingListPage(pageId));
            }
            shoppingListDatabase.beginWriteTransaction();
            shoppingListDatabase.clearAll();
            shoppingListDatabase.insertAll(releases);
            shoppingListDatabase.setTransactionSuccessful();
        } finally {
            shoppingListDatabase.endTransaction();
        }
        return releases;
    }

    /**
     * Opens both databases for reading and combines their counts; spent money comes from the
     * collection's total price.
     */
    public Statistics getStatistics() {
        final CollectionStorage collectionStorage = CollectionStorage.getInstance();
        collectionStorage.openReadable();
        final long entryCount = collectionStorage.countEntries();
        final Statistics statistics = new Statistics(entryCount);
        statistics.setMainFormats(collectionStorage.countByMainFormat());
        statistics.setFormats(collectionStorage.countByFormat());
        statistics.setSpentMoney(collectionStorage.getTotalPrice());
        final ShoppingListDatabase shoppingListDatabase = ShoppingListDatabase.getInstance();
        shoppingListDatabase.openReadable();
        statistics.setShoppingListCount(shoppingListDatabase.countEntries());
        return statistics;
    }

    /**
     * With an account configured, this requests the site's home page and returns false only if the
     * answer is 302. Any other code returns true, including -1 left after an exception. Without an
     * account it returns true without any network access.
     */
    public boolean checkConnectivity() {
        final int statusCode;
        if (isAccountConfigured()) {
            // check account config
            int code = -1;
            try {
                URL url = new URL("https://www.musik-sammler.de/");
                final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // Redirects are disabled so that a 302 answer reaches getResponseCode instead of
                // being followed.
                connection.setInstanceFollowRedirects(false);
                connection.connect();
                code = connection.getResponseCode();
                connection.disconnect();
                // store confirmation that user has accepted basic conditions
                if (code == HttpURLConnection.HTTP_OK) {
                    PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance())
                            .edit().putBoolean("DSGVO_CONFIRMED", true).apply();
                }
            } catch (final Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            statusCode = code;
        } else {
            // check connectivity only
            statusCode = HttpURLConnection.HTTP_OK;
        }
        return statusCode != HttpURLConnection.HTTP_MOVED_TEMP;
    }

    public boolean hasNewsMessages() throws MusikSammlerException {
        return NewsChecker.getInstance().hasNewsMessages();
    }

    /**
     * Returns null if the update information cannot be fetched or parsed. The fetched info is
     * returned only when its version code is greater than the constant below and the update is
     * either forced or its release date has passed. Every other case returns the up-to-date
     * marker; for example, a version code equal to the constant counts as up to date.
     */
    public Result checkForUpdate(String urlPath) {
        UpdateInfo updateInfo = null;
        try {
            updateInfo = new UpdateInfo(PictureFetcher.fetchJsonArray(urlPath));
        } catch (Exception e) {
            Log.e(TAG, "failed to read update information", e);
        }
        if (updateInfo == null) {
            return null;
        } else if (2021070723 < updateInfo.getVersionCode()) {
            // new version
            // force update or update date in the past
            if (updateInfo.getForceUpdate() || DateChecker.getInstance().isDateInPast(updateInfo.getRelease())) {
                return new Result(updateInfo.toString());
            } else {
                return new Result("[{\"uptodate\": true}]");
            }
        } else {
            return new Result("[{\"uptodate\": true}]");
        }
    }

    /**
     * Opens the collection database for reading and reports whether the release id is stored
     * locally.
     */
    public boolean isReleaseStored(String id) {
        final CollectionStorage collectionStorage = CollectionStorage.getInstance();
        collectionStorage.openReadable();
        return collectionStorage.containsRelease(id);
    }
}
