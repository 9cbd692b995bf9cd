/*
 * Scrapes the user's shopping list from the site's HTML pages, turns each listed release into a
 * ContentValues row for the buylist table, and posts add and remove requests back to the site.
 * Callers first ask getPageNumbers for the page labels and then call loadRows once per label.
 * loadRows goes through fetchRows, which loads one page and hands each row element to the parse
 * helpers; buildContentValues then merges their results. The document field holds whichever page
 * was loaded last, and the single shared instance shares it and the retry counter with every
 * caller.
 */
package de.dallevan.musiksammler.buylist;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.database.MusikSammlerDatabase;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.util.AppPreferences;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class BuyList extends BaseWebClient {

    private final static String TAG = BuyList.class.getName();

    /**
     * Last page parsed. The constructor, fetchRows and getPageNumbers each replace it, so its
     * content depends on which of them ran last.
     */
    private Source document;
    /**
     * Number of fetches that failed in a row. loadRows raises it on each failure and sets it back
     * to zero after a success.
     */
    private int retryCount;

    private static BuyList instance;

    private BuyList() {
        super();
        // A failed first load is only logged, which leaves document null until a later load
        // replaces it.
        try {
            document = super.loadDocument(getBuyListPath());
        }
        catch (MusikSammlerException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Creates the shared instance on the first call, which also loads the first list page, and
     * returns that same object on every later call.
     */
    public static BuyList getInstance() {
        if (instance == null) {
            instance = new BuyList();
        }
        return instance;
    }

    private String getBuyListPath() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance());
        String username = sharedPrefs.getString("username", "");
        // Whitespace is removed and the name is lowercased to form the path. For example, a stored
        // username "Vinyl Fan" gives "buylist/vinylfan", and an unset username gives "buylist/".
        return "buylist/" + (username != null ? username.replaceAll("\\s", "").toLowerCase() : "");
    }

    private List<ContentValues> fetchRows(String page) throws MusikSammlerException {
        // Page labels come from getPageNumbers, so label "2" loads "buylist/<user>/page-2/".
        document = super.loadDocument(getBuyListPath() + "/page-" + page + "/");

        List<Element> collRows = document.getAllElementsByClass("coll-row");
        List<ContentValues> rows = new ArrayList<ContentValues>();

        // A missing row list becomes an exception, so that loadRows can retry the page.
        if (collRows == null) {
            throw new MusikSammlerException("Could not get rows with class 'coll-row grid-padding-x grid-x'...");
        }

        for (Element row : collRows) {
            Log.d(TAG, String.valueOf(row));
            // Each helper reads the row on its own. Fields it cannot find stay at the empty
            // defaults of ReleaseRow and ReleaseCodes, and a missing cover becomes an empty
            // string.
            ReleaseRow releaseRow = parseRow(row);
            final String coverUrl = parseCoverUrl(row);
            ReleaseCodes codes = parseCodes(row);
            rows.add(buildContentValues(
                releaseRow.artistId, releaseRow.releaseId, releaseRow.artistName, releaseRow.releaseTitle, coverUrl, codes.catalog,
                releaseRow.year, releaseRow.characteristics, codes.ean, releaseRow.format, parseDeleteId(row))
            );
        }

        return rows;
    }

    /**
     * Reads artist, title, ids, format, year and characteristics from the row's second cell. A row
     * with fewer than two cells keeps every field empty.
     */
    private ReleaseRow parseRow(Element row) {
        final ReleaseRow parsed = new ReleaseRow();
        List<Element> cells = row.getAllElementsByClass("cell");
        if (cells.size() > 1) {
            final Segment cell = cells.get(1);
            final List<Element> links = cell.getAllElements("a");
            if (!links.isEmpty()) {
                for (Element link : links) {
                    String linkHref = link.getAttributeValue("href");
                    // The id is what follows the release URL prefix, with any trailing slash
                    // dropped, so a link ending in "release/12345/" gives "12345". Artist links
                    // are handled the same way.
                    if (linkHref.startsWith("https://www.musik-sammler.de/release/")) {
                        parsed.releaseTitle = link.getTextExtractor().toString();
                        parsed.releaseId = linkHref
                            .replaceAll("https://www.musik-sammler.de/release/", "")
                            .replaceAll("/$", "");
                    }
                    else if (linkHref.startsWith("https://www.musik-sammler.de/artist/")) {
                        parsed.artistName = link.getTextExtractor().toString();
                        parsed.artistId = linkHref
                            .replaceAll("https://www.musik-sammler.de/artist/", "")
                            .replaceAll("/$", "");
                    }
                }

                // The decoded text still contains the markup, which is why the patterns below
                // match the <br> and <em> tags.
                final String otherText = CharacterReference.decodeCollapseWhiteSpace(cell);

                // Take a text like "... <br> CD (Veröffentlichung: 1999) ...". The greedy prefix
                // removal keeps "CD (Veröffentlichung: 1999) ...", and cutting at " (" leaves
                // "CD". If a marker is missing, that part of the text stays in.
                parsed.format = otherText
                    .replaceAll("^.* <br> ", "")
                    .replaceAll(" \\(.*", "");

                // In the same example this removes everything up to "Veröffentlichung: " and
                // everything from the next ")" on, which leaves "1999".
                parsed.year = otherText
                    .replaceAll("^.*Veröffentlichung\\: ", "")
                    .replaceAll("\\).*", "");

                // Characteristics are read only when an <em> tag occurs after the first character.
                // The greedy pattern keeps the text between the last <em> and the first </em>
                // after it.
                if (otherText.indexOf("<em>") > 0) {
                    parsed.characteristics = CharacterReference.decodeCollapseWhiteSpace(cell)
                        .replaceAll("^.*<em>", "")
                        .replaceAll("</em>.*", "");
                }
            }
            else {
                // entries without links get a generated id
                parsed.releaseId = "ext-" + System.currentTimeMillis();
                List<Element> els = cell.getAllElementsByClass("text-normal");
                if (els != null && !els.isEmpty()) {
                    // The split happens at the first colon only, so "Artist: Title: Live" gives
                    // artist "Artist" and title "Title: Live". Without a colon the title stays
                    // empty.
                    String[] parts = els.get(0).getTextExtractor().toString().split("\\:", 2);
                    parsed.artistName = parts[0];
                    final StringBuilder title = new StringBuilder();
                    for (String p : Arrays.copyOfRange(parts, 1, parts.length)) {
                        title.append(p);
                    }
                    parsed.releaseTitle = title.toString().trim();
                }
            }
        }
        return parsed;
    }

    /**
     * Takes the id that removeById needs from the first form's action, so "<base>/delete/987/"
     * becomes "987". A row without a form gives null, which is then stored as BUY_LIST_ID.
     */
    private String parseDeleteId(Element row) {
        List<Element> forms = row.getAllElements("form");
        if (forms != null && !forms.isEmpty()) {
            return forms.get(0)
                .getAttributeValue("action")
                .replaceAll(buildBaseUrl() + "/delete/", "")
                .replaceAll("/$", "");
        }
        return null;
    }

    /**
     * Absolute URL of the user's list. removeById and parseDeleteId both use it as the prefix of
     * delete URLs.
     */
    private String buildBaseUrl() {
        return "https://www.musik-sammler.de/" + getBuyListPath();
    }

    private ReleaseCodes parseCodes(Element row) {
        final ReleaseCodes codes = new ReleaseCodes();
        List<Element> cells = row.getAllElementsByClass("cell");
        // Codes come from the third cell. With fewer cells, both codes stay empty.
        if (cells.size() > 2) {
            final String html = CharacterReference.decodeCollapseWhiteSpace(cells.get(2));
            // The EAN is the text after the "EAN/UPC:</strong> " label up to the next <br>. The
            // catalog number runs from its own label to the closing div, with the spaces before
            // that div dropped.
            codes.ean = html
                .replaceAll(".*EAN/UPC:</strong> ", "")
                .replaceAll("<br>.*", "");
            codes.catalog = html
                .replaceAll(".*Kat\\.\\-Nr:</strong> ", "")
                .replaceAll(" *</div>.*", "");
        }
        return codes;
    }

    private String parseCoverUrl(Element row) {
        List<Element> coverElExpand = row.getAllElementsByClass("text-center");
        if (!coverElExpand.isEmpty()) {
            List<Element> coverEl = coverElExpand.get(0).getAllElements("img");
            if (!coverEl.isEmpty()) {
                String src = coverEl.get(0).getAttributeValue("src");
                if(src != null) {
                    // Three src forms are resolved. An absolute URL is used as is, a root-relative
                    // "/img/a.jpg" is appended to the site host, and a relative "cover/a.jpg" gets
                    // the host plus a slash. Any other form yields an empty string.
                    if (src.startsWith("http") ) {
                        return coverEl.get(0).getAttributeValue("src");
                    } else if (src.startsWith("/")) {
                        return "https://www.musik-sammler.de" + coverEl.get(0).getAttributeValue("src");
                    } else if (src.startsWith("cover")) {
                        return "https://www.musik-sammler.de/" + coverEl.get(0).getAttributeValue("src");
                    }
                }
            }
        }
        return "";
    }

    /**
     * Maps the parsed values onto the buylist columns. The method is synchronized on the instance.
     */
    private synchronized ContentValues buildContentValues(String artistId, String releaseId,
                                                          String artistName, String albumTitle,
                                                          String cover, String catalog,
                                                          String releaseYear, String characteristics,
                                                          String ean, String format, String buyListId) {
        final ContentValues values = new ContentValues();
        values.put(MusikSammlerDatabase.RELEASE_ID,      releaseId);

        // fall back to a placeholder if the artist name is missing
        String safeArtistName = (artistName != null ? artistName :"Unbekannt");
        values.put(MusikSammlerDatabase.ARTIST_NAME,     safeArtistName);
        // The sort key is the lowercased name with leading articles removed by these patterns in
        // this order. For example, "The Band" sorts as "band" and "Das Boot" sorts as "boot".
        values.put(MusikSammlerDatabase.SORT_ARTIST_NAME, safeArtistName.toLowerCase(Locale.US)
            .replaceAll("^the ", "")
            .replaceAll("^der ", "")
            .replaceAll("^die ", "")
            .replaceAll("^das ", "")
            .replaceAll("^a ", ""));
        values.put(MusikSammlerDatabase.ARTIST_ID,       artistId);
        values.put(MusikSammlerDatabase.CATALOG,         catalog);
        values.put(MusikSammlerDatabase.ALBUM_TITLE,     albumTitle);
        values.put(MusikSammlerDatabase.COVER,           cover);
        values.put(MusikSammlerDatabase.EAN,             ean);
        values.put(MusikSammlerDatabase.RELEASE_YEAR,    releaseYear);
        values.put(MusikSammlerDatabase.CHARACTERISTICS, StringUtils.trimOrEmpty(characteristics));
        // The search text joins the fields with spaces into one string and lowercases only the
        // format. It uses the artist name as passed in, not the placeholder.
        values.put(
            MusikSammlerDatabase.SEARCH_DATA,     buildSearchData(
                artistName,
                albumTitle,
                catalog,
                releaseYear,
                StringUtils.trimOrEmpty(characteristics),
                ean, format
            )
        );
        values.put(MusikSammlerDatabase.FORMAT,          format);
        // MAIN_FORMAT stores the category that AppPreferences derives from the format text.
        values.put(MusikSammlerDatabase.MAIN_FORMAT,     AppPreferences.getFormatCategory(format));
        values.put(MusikSammlerDatabase.BUY_LIST_ID,     buyListId);
        return values;
    }

    public String removeFromBuyList(Release release) {
        // Posts to the removal endpoint under the release URL and returns the release id. The
        // outcome of postStatus is not used here.
        postStatus(release.getUrl() + "remove-from-buylist/", null);
        return release.getId();
    }

    public Release addToBuyList(Release release) {
        postStatus(release.getUrl() + "add-to-buylist/", null);
        // The release is flagged after the post, and the same object is returned.
        release.setOnShoppingList(true);
        return release;
    }

    /**
     * Returns null once fetching fails and no retries are left. The retry counter is reset by a
     * successful fetch, so the 10 retries are shared by all pages until one loads.
     */
    public List<ContentValues> loadRows(String pageIndex) {
        List<ContentValues> rows = null;
        try {
            rows = fetchRows(pageIndex);
            retryCount = 0;
        }
        catch (MusikSammlerException e) {
            // retry, at most 10 times in a row
            if (retryCount < 10) {
                retryCount++;
                // Retries recurse, so a single call can nest up to ten further loadRows calls for
                // the same page. Once the counter has reached 10, a failing call returns null at
                // once without retrying.
                rows = loadRows(pageIndex);
            }
        }
        return rows;
    }

    public String[] getPageNumbers() throws MusikSammlerException {
        document = super.loadDocument(getBuyListPath());
        // Reloads the first page, then counts the options of the jump selector. Three options give
        // {"1","2","3"}, and a page without the selector gives {"0"}.
        final Segment select = document.getElementById("select_jump1");
        List<String> pages = new ArrayList<String>();
        if (select != null) {
            List<Element> options = select.getAllElements("option");
            for (int i=1; i <= options.size(); i++) {
                pages.add(Integer.toString(i));
            }
            return pages.toArray(new String[]{});
        }
        return new String[]{"0"};
    }

    public String removeById(String buyListId) {
        // Deletes by the id that parseDeleteId extracted, posting to "<base>/delete/<id>/", and
        // returns that id.
        postStatus(buildBaseUrl() + "/delete/" + buyListId + "/", null);
        return buyListId;
    }

    private String buildSearchData(String artistName, String albumTitle, String cat, String year,
                                  String characteristics, String ean, String format) {

        return artistName + " " + albumTitle + " " + cat + " " + year + " " +
            characteristics + " " + ean + " " + format.toLowerCase(Locale.US);
    }

    /**
     * Fields parsed from the second cell. They start as empty strings, so any field the parser
     * does not reach stays empty rather than null.
     */
    private class ReleaseRow {
        private String artistName = "";
        private String releaseTitle = "";
        private String releaseId = "";
        private String artistId = "";
        private String format = "";
        private String year = "";
        private String characteristics = "";
    }

    /**
     * EAN and catalog number from the third cell. Both stay empty unless parseCodes finds that
     * cell.
     */
    private class ReleaseCodes {
        private String ean = "";
        private String catalog = "";
    }
}
