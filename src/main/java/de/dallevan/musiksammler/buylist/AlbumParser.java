/*
 * Turns an album page from the site into an Album. getAlbum first checks a ten-entry LRU cache. On
 * a miss it loads the page through the inherited loadDocument into the shared document field,
 * seeds an AlbumBuilder with the canonical link and runs the add steps, which all read that field.
 * Each release entry in the discography becomes a ReleaseLink built by parseReleaseLink from the
 * small parse helpers. The single instance holds document, cache and retry count, so the add steps
 * must run only after a load, and the field is cleared once an album is built.
 */
package de.dallevan.musiksammler.buylist;

import android.support.v4.util.LruCache;
import android.util.Log;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Album;
import de.dallevan.musiksammler.entities.ReleaseLink;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlbumParser extends BaseWebClient {

    private static final String TAG = AlbumParser.class.getName();

    /**
     * Capture group 1 is the digits between the bold EAN label and the next break tag, e.g.
     * "<strong>EAN</strong>: 0123456789012<br>" yields "0123456789012".
     */
    private static final Pattern EAN_PATTERN = Pattern.compile("<strong>EAN</strong>: (\\d+)<br>", Pattern.MULTILINE);
    /**
     * The greedy group takes everything after the label up to the last break tag on that line,
     * e.g. "<strong>Kat.-Nr.</strong>: ABC 123<br>" yields "ABC 123".
     */
    private static final Pattern CATALOG_PATTERN = Pattern.compile("<strong>Kat.-Nr.</strong>: (.*)<br>", Pattern.MULTILINE);

    /**
     * Matches four digits at the very end of a string; the pattern has no group, so a match is
     * read from group 0.
     */
    private static final Pattern YEAR_PATTERN = Pattern.compile("\\d{4}$");

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static AlbumParser instance = null;

    /**
     * Page being parsed; loadAlbumPage sets it, every add step reads it, and reset clears it after
     * a successful build.
     */
    private Source document;

    /**
     * Holds at most ten albums keyed by the trailing id, evicting the least recently used entry
     * first.
     */
    private final LruCache<String, Album> cache = new LruCache<>(10);

    /**
     * Group 1 is the number before " Tracks<br>", e.g. "12 Tracks<br>" yields "12".
     */
    private static final Pattern TRACKS_PATTERN = Pattern.compile("(\\d+) Tracks<br>", Pattern.MULTILINE);

    /**
     * Reset by a successful load, so after ten failed loads in a row, later failures return null
     * at once until a load succeeds.
     */
    private int retryCount;

    private AlbumParser() {
    }

    /**
     * Returns true as soon as any span under the root has a class containing "success";
     * parseReleaseLink uses this as the in-collection flag.
     */
    private boolean hasSuccessLabel(final Element root) {

        final List<Element> spans = root.getAllElements("span");

        for (final Element span : spans) {
            if (span.getAttributeValue("class").contains("success")) {
                return true;
            }
        }

        return false;

    }

    /**
     * Fetches "album/" plus the id into document and turns a null result into
     * MusikSammlerException so that getAlbum can retry.
     */
    private void loadAlbumPage(final String id) throws MusikSammlerException {
        Log.d(TAG, "parseAlbum(" + id + ")");

        document = super.loadDocument("album/" + id);

        if (document == null) {
            throw new MusikSammlerException("Could not get source...");
        }

    }

    /**
     * Only links under elements with itemprop byArtist are read. A link whose href contains
     * "/artist/" maps its visible text to the result of StringUtils.extractArtistName on the href.
     * The "/?do=browse&char=VA" link maps its text to the string form of Integer.MIN_VALUE as a
     * marker. Other links are ignored, and a repeated link text keeps the last value.
     */
    private Album.AlbumBuilder addArtists(final Album.AlbumBuilder builder) {

        final Map<String, String> artists = new HashMap<>();

        final List<Element> byArtists = document.getAllElements("itemprop", "byArtist", true);

        for (Element byArtist : byArtists) {

            final List<Element> links = byArtist.getAllElements("a");

            for (Element artistLink : links) {

                final String href = artistLink.getAttributeValue("href");
                final String artistName = StringUtils.extractArtistName(href);

                if (href.contains("/artist/")) {
                    artists.put(artistLink.getTextExtractor().toString(), artistName);
                } else if (href.equalsIgnoreCase("/?do=browse&char=VA")) {
                    artists.put(artistLink.getTextExtractor().toString(), Integer.toString(Integer.MIN_VALUE));
                }

            }

        }

        builder.setArtists(artists);

        return builder;

    }

    private Album.AlbumBuilder addMediaCount(final Album.AlbumBuilder builder) {

        final List<StartTag> headlines = document.getAllStartTags("class", Pattern.compile("\\bcell|\\bmedium-\\d*|\\blarge-\\d*|\\bsmall-\\d*"));
        if (headlines.isEmpty()) {
            return builder;
        }

        for (final StartTag headline : headlines) {

            final List<Element> h2s = headline.getElement().getAllElements("h2");

            for (final Element h2 : h2s) {

                final String count = String.valueOf(h2.getTextExtractor());
                if (count.matches("\\d+ Tontr\u00e4ger")) {
                    builder.setAssignedMedias(count.replaceAll(" Tontr\u00e4ger", ""));
                }

            }

        }

        return builder;

    }

    /**
     * Pairs each discography-header element with the release list at the same index, so the page
     * must have at least as many list tags as headers; otherwise releaseLists.get throws
     * IndexOutOfBoundsException. Every li of a ul list becomes a ReleaseLink filed under the
     * header text.
     */
    private Album.AlbumBuilder addDiscography(final Album.AlbumBuilder builder) {

		final List<Element> headers = document.getAllElementsByClass("discography-header");
		// Matches class values that have "discography" followed by a character other than a
		// hyphen, which keeps the discography-header tags out of this list.
		final List<StartTag> releaseLists = document.getAllStartTags("class", Pattern.compile(".*(discography)([^-].*)"));

         for (int i = 0; i < headers.size(); i++) {

            final String title = headers.get(i).getTextExtractor().toString();

            final Element list = releaseLists.get(i).getElement();

            // A tag at this index that is not a ul is skipped, so its header adds no releases.
            if ("ul".equalsIgnoreCase(list.getName())) {

                final List<Element> listItems = list.getAllElements("li");

                for (Element listItem : listItems) {
                    builder.addReleaseLink(title, parseReleaseLink(listItem));
                }
            }
        }

        return builder;
    }

    /**
     * Uses the first element whose class is "callout secondary". Inside it, the first link of a
     * div classed "left" becomes the previous album and the first link of a div classed "right"
     * becomes the next album. Without the callout, nothing is set.
     */
    private Album.AlbumBuilder addLinks(final Album.AlbumBuilder builder) {

        final List<Element> calloutList = document.getAllElements("class", "callout secondary", false);

		if (calloutList.isEmpty()) {
			return builder;
		}

        final List<Element> divs = calloutList.get(0).getAllElements("div");

        for (final Element div : divs) {


            if ("left".equalsIgnoreCase(div.getAttributeValue("class"))) {
                final List<Element> albumLinks = div.getAllElements("a");

                if (!albumLinks.isEmpty()) {
                    builder.setPreviousAlbum(albumLinks.get(0).getAttributeValue("href"));
                }
            }

            if ("right".equalsIgnoreCase(div.getAttributeValue("class"))) {
                final List<Element> albumLinks = div.getAllElements("a");

                if (!albumLinks.isEmpty()) {
                    builder.setNextAlbum(albumLinks.get(0).getAttributeValue("href"));
                }

            }

        }

        return builder;

    }

    /**
     * Fills title, year, cover, format and genre, and expects the page to have an h1 because the
     * first one is used directly. Each span inside the h1 sets the title, so the last span wins.
     */
    private Album.AlbumBuilder addDetails(final Album.AlbumBuilder builder) {

        final Segment headerDiv = document.getFirstElement("h1");

        final List<Element> subtitles = headerDiv.getAllElements("span");

		for (final Element subtitle : subtitles) {
			builder.setTitle(subtitle.getTextExtractor().toString());
		}

        final List<Element> titleSmalls = headerDiv.getAllElements("small");

        if (titleSmalls != null) {
            if (!titleSmalls.isEmpty()) {
                // Strips everything through the last "(" and then every ")", e.g. "Live (1999)"
                // becomes "1999".
                builder.setYear(titleSmalls.get(0).getTextExtractor().toString().replaceAll("^.*\\(", "").replaceAll("\\)", ""));
            }
        }

        // With several og:image tags, the last content value becomes the cover.
        final List<Element> images = document.getAllElements("property", "og:image", false);

		for (final Element image : images) {

			builder.setCover(image.getAttributeValue("content"));

		}

        // Only the first table is read. In rows whose first th is "Typ:" or "Genre(s):", compared
        // without case, the text of the row's first td is taken.
        final List<Element> tables = document.getAllElements("table");

        if (!tables.isEmpty()) {

			final List<Element> rows = tables.get(0).getAllElements("tr");

			for (final Element row : rows) {

				final List<Element> ths = row.getAllElements("th");
				final List<Element> tds = row.getAllElements("td");
				if (!ths.isEmpty()) {

					if ("Typ:".equalsIgnoreCase(ths.get(0).getTextExtractor().toString())) {
						builder.setFormat(tds.get(0).getTextExtractor().toString());
					} else if ("Genre(s):".equalsIgnoreCase(ths.get(0).getTextExtractor().toString())) {
						builder.setGenre(tds.get(0).getTextExtractor().toString());
					}


				}

			}

		}

        return builder;

    }

    /**
     * Builds one ReleaseLink from an li. The first link's href seeds the builder, and each setter
     * takes the result of one helper run on the same element. The helpers return null, "" or "0"
     * when the markup lacks their part.
     */
    private ReleaseLink parseReleaseLink(final Element release) {

        final Element link = release.getFirstElement("a");

        final ReleaseLink.ReleaseLinkBuilder builder = new ReleaseLink.ReleaseLinkBuilder(link.getAttributeValue("href"));

        builder.setCover(parseCoverUrl(release));
        builder.setYear(parseYear(release));
        builder.setAlias(parseSubtitle(release));
        builder.setFlag(parseFlagUrl(release));
        builder.setCountry(parseFlagTitle(release));
        builder.setCompany(parseLabelName(release));
        builder.setCharacteristics(parseLabels(release));
        builder.setInCollection(hasSuccessLabel(release));
        builder.setTracks(parseTrackCount(release));
        builder.setEan(parseEan(release));
        builder.setFormat(parseNote(release));
        builder.setCatalog(parseCatalogNumber(release));

        return builder.build();

    }

    /**
     * Drops the parsed page once an album has been built.
     */
    private void reset() {
        document = null;
    }

    /**
     * Returns the raw content of the first em element, which parseReleaseLink stores as the
     * format, or null when there is no em.
     */
    private String parseNote(final Element element) {

        final Element note = element.getFirstElement("em");

        return note != null ? String.valueOf(note.getContent()) : null;

    }

    /**
     * Finds a strong whose content is "Kat.-Nr." and runs CATALOG_PATTERN on its parent's content;
     * returns "" when there is no label or no match.
     */
    private String parseCatalogNumber(final Element element) {

        final List<Element> strongs = element.getAllElements("strong");

        for (Element strong : strongs) {
            if ("Kat.-Nr.".equalsIgnoreCase(String.valueOf(strong.getContent()))) {

                final String catalogNumber = String.valueOf(strong.getParentElement().getContent());
                final Matcher matcher = CATALOG_PATTERN.matcher(catalogNumber);

                if (matcher.find()) {
                    return matcher.group(1);
                }


            }
        }

        return "";

    }



    /**
     * Joins the text of spans whose class is exactly "label tender-label" (any case), each
     * followed by ", ", so "A" and "B" give "A, B, "; with no such span the result is "".
     */
    private String parseLabels(final Element root) {

        final List<Element> spans = root.getAllElements("span");
        final StringBuilder sb = new StringBuilder();

        for (final Element span : spans) {

            if ("label tender-label".equalsIgnoreCase(span.getAttributeValue("class"))) {
                sb.append(span.getTextExtractor().toString());
                sb.append(", ");
            }

        }

        return sb.toString();

    }

    /**
     * Returns the title attribute of the first element whose class is "flag-icon " followed by
     * more text; parseReleaseLink stores it as the country.
     */
    private String parseFlagTitle(final Element root) {

        final Element flag = root.getFirstElement("class", Pattern.compile("flag-icon .*"));

        return flag != null ? flag.getAttributeValue("title") : null;

    }

    private String parseCoverUrl(final Element root) {
        final Element image = root.getFirstElement("img");
        return image != null ? image.getAttributeValue("src") : null;
    }

    /**
     * Uses the same lookup as parseCatalogNumber, but for the "EAN" label, and keeps digits only;
     * returns "" when nothing is found.
     */
    private String parseEan(final Element element) {

        final List<Element> strongs = element.getAllElements("strong");

        for (Element strong : strongs) {
            if ("EAN".equalsIgnoreCase(String.valueOf(strong.getContent()))) {

                final String catalogNumber = String.valueOf(strong.getParentElement().getContent());
                final Matcher matcher = EAN_PATTERN.matcher(catalogNumber);

                if (matcher.find()) {
                    return matcher.group(1);
                }

            }
        }

        return "";
    }

    /**
     * Removes "flag-icon flag-icon-" from the first flag's class and appends the rest plus ".svg"
     * to the fixed flag path, so class "flag-icon flag-icon-de" gives a path ending in "de.svg";
     * returns null when there is no flag.
     */
    private String parseFlagUrl(final Element root) {

        final List<Element> flags = root.getAllElements("class", Pattern.compile("flag-icon .*"));

        return !flags.isEmpty() ? "https://www.musik-sammler.de/flags/4x3/" + flags.get(0).getAttributeValue("class").replaceAll("flag-icon flag-icon-", "") + ".svg" : null;
    }

    /**
     *
     * Parses the subtitle
     *
     * @param root the element to extract the data from
     * @return the subtitle or <code>null</code>
     */
    private String parseSubtitle(final Element root) {

        // Needs two or more links and returns the text of the last one.
        final List<Element> references = root.getAllElements("a");

        if (references.size() >= 2) {
            return String.valueOf(references.get(references.size() - 1).getTextExtractor());
        }

        return null;

    }

    /**
     * The first call creates the instance and later calls return it, so all callers share its
     * document, cache and retry count.
     */
    public static AlbumParser getInstance() {

        if (instance == null) {
            instance = new AlbumParser();
        }

        return instance;

    }

    /**
     * Looks for a div without a class attribute whose first strong matches "Plattenfirma:".
     * Returns the div content with that label removed and trimmed, e.g.
     * "<strong>Plattenfirma:</strong> Some Label" gives "Some Label", or null when there is none.
     */
    private String parseLabelName(final Element element) {

        final List<Element> divs = element.getAllElements("div");

        for (final Element div : divs) {

            if (div.getAttributeValue("class") == null) {

                final Element strong = div.getFirstElement("strong");

                if (strong != null) {
                    if (String.valueOf(strong.getContent()).matches("Plattenfirma:")) {
                        return String.valueOf(div.getContent()).replace("<strong>Plattenfirma:</strong> ", "").trim();
                    }
                }


            }

        }

        return null;

    }

    /**
     * Searches the parent of the strong labelled "EAN" for TRACKS_PATTERN, so a count is found
     * only when it sits in the same block as the EAN; returns "0" otherwise.
     */
    private String parseTrackCount(final Element element) {

        final List<Element> strongs = element.getAllElements("strong");

        for (Element strong : strongs) {
            if ("EAN".equalsIgnoreCase(String.valueOf(strong.getContent()))) {

                final String trackNumber = String.valueOf(strong.getParentElement().getContent());
                final Matcher matcher = TRACKS_PATTERN.matcher(trackNumber);

                if (matcher.find()) {
                    return matcher.group(1);
                }

            }
        }

        return "0";

    }

    /**
     * Reads the title of the first link and returns its trailing four digits, e.g. "Album 1999"
     * gives "1999", while a title not ending in four digits gives null. groupCount is 0 here, so
     * the whole match in group 0 is returned.
     */
    private String parseYear(final Element release) {

        final Element link = release.getFirstElement("a");

        final String year = link.getAttributeValue("title");
        final Matcher matcher = YEAR_PATTERN.matcher(year);

        return matcher.find() ? matcher.group(matcher.groupCount()) : null;

    }

    /**
     * Empties the album cache so the next getAlbum for any id loads the page again.
     */
    public void clearCache() {
        cache.evictAll();
    }

    /**
     * Returns a cached album when one is present; otherwise it loads and parses the page. On
     * MusikSammlerException it calls itself with the trailing id while the shared counter is below
     * ten, and only a success resets that counter. Returns null when every attempt fails.
     */
    public Album getAlbum(final String id) {

        final String albumId = StringUtils.extractTrailingId(id);

        if (cache.get(albumId) != null) {
            return cache.get(albumId);
        }

        Album album = null;

        try {
            loadAlbumPage(albumId);

            // Reads the canonical link before the add steps so it can seed the builder.
            final String canonicalLink = super.getCanonicalLink(document);

            final Album.AlbumBuilder builder = new Album.AlbumBuilder(canonicalLink);

            addArtists(builder);
            addDetails(builder);
            addMediaCount(builder);
            addLinks(builder);
            addDiscography(builder);

            album = builder.build();
            retryCount = 0;

            reset();

        } catch (final MusikSammlerException e) {
            // retry, limited by a counter shared by all calls
            if (retryCount < 10) {
                retryCount++;
                album = getAlbum(albumId);
            }

        }

        // Only successful results are cached, so a failed id is loaded again on the next call.
        if (album != null) {
            cache.put(albumId, album);
        }

        return album;

    }

}
