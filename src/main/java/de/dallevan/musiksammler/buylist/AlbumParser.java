package de.dallevan.musiksammler.buylist;

import android.util.Log;

import d.a.a.i;
import d.a.a.j0;
import d.a.a.k0;
import d.a.a.l0;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Album;
import de.dallevan.musiksammler.entities.ReleaseLink;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scrapes an album page into an Album, keeping up to ten parsed albums in a cache keyed by
 * trailing id. Parsing state lives in the shared document field, so one instance must not parse
 * two pages at once.
 */
public final class AlbumParser extends BaseWebClient {

    private static final String TAG = "de.dallevan.musiksammler.i.c.a";

    /**
     * Both patterns run against the inner HTML of a strong tag's parent, so they match the literal
     * markup around the value, including the br tag.
     */
    private static final Pattern EAN_PATTERN = Pattern.compile("<strong>EAN</strong>: (\\d+)<br>", Pattern.MULTILINE);
    private static final Pattern CATALOG_PATTERN = Pattern.compile("<strong>Kat.-Nr.</strong>: (.*)<br>", Pattern.MULTILINE);

    /**
     * Takes only four digits at the very end of a link title, so a title like "Live (1999)" yields
     * no year because of the closing parenthesis.
     */
    private static final Pattern YEAR_PATTERN = Pattern.compile("\\d{4}$");

    private static AlbumParser instance = null;

    private k0 document;

    /**
     * Capacity ten; lookups and inserts use the album id with any prefix stripped.
     */
    private final a.b.d.e.g<String, Album> cache = new a.b.d.e.g<>(10);

    private static final Pattern TRACKS_PATTERN = Pattern.compile("(\\d+) Tracks<br>", Pattern.MULTILINE);

    /**
     * Never reset, so after ten failed loads in total across all calls, later failures return null
     * at once.
     */
    private int retryCount;

    private AlbumParser() {
    }

    private boolean hasSuccessLabel(final i root) {

        final List<i> spans = root.k("span");

        for (final i span : spans) {
            if (span.H("class").contains("success")) {
                return true;
            }
        }

        return false;

    }

    /**
     * Stores the fetched page in the document field, which every add step reads afterwards.
     */
    private void loadAlbumPage(final String id) throws MusikSammlerException {
        Log.d(TAG, "parseAlbum(" + id + ")");

        document = super.loadDocument("album/" + id);

        if (document == null) {
            throw new MusikSammlerException("Could not get source...");
        }

    }

    /**
     * Maps link text to artist name. Various-artists links get the text of Integer.MIN_VALUE as
     * their name; links of any other kind are dropped. Two links with the same text keep only the
     * last name.
     */
    private Album.AlbumBuilder addArtists(final Album.AlbumBuilder builder) {

        final Map<String, String> artists = new HashMap<>();

        final List<i> byArtists = document.l("itemprop", "byArtist", true);

        for (i byArtist : byArtists) {

            final List<i> links = byArtist.k("a");

            for (i artistLink : links) {

                final String href = artistLink.H("href");
                final String artistName = StringUtils.extractArtistName(href);

                if (href.contains("/artist/")) {
                    artists.put(artistLink.F().toString(), artistName);
                } else if (href.equalsIgnoreCase("/?do=browse&char=VA")) {
                    artists.put(artistLink.F().toString(), Integer.toString(Integer.MIN_VALUE));
                }

            }

        }

        builder.setArtists(artists);

        return builder;

    }

    private Album.AlbumBuilder addMediaCount(final Album.AlbumBuilder builder) {

        final List<l0> headlines = document.s("class", Pattern.compile("\\bcell|\\bmedium-\\d*|\\blarge-\\d*|\\bsmall-\\d*"));
        if (headlines.isEmpty()) {
            return builder;
        }

        for (final l0 headline : headlines) {

            final List<i> h2s = headline.H().k("h2");

            for (final i h2 : h2s) {

                final String count = String.valueOf(h2.F());
                if (count.matches("\\d+ Tontr\u00e4ger")) {
                    builder.setAssignedMedias(count.replaceAll(" Tontr\u00e4ger", ""));
                }

            }

        }

        return builder;

    }

    /**
     * Pairs headers and release lists by index, so both must appear in the same order. A header
     * without a matching list makes get(i) throw IndexOutOfBoundsException.
     */
    private Album.AlbumBuilder addDiscography(final Album.AlbumBuilder builder) {

		final List<i> headers = document.o("discography-header");
		// The pattern needs "discography" followed by a character other than a hyphen, which keeps
		// discography-header elements out of the list.
		final List<l0> releaseLists = document.s("class", Pattern.compile(".*(discography)([^-].*)"));

         for (int i = 0; i < headers.size(); i++) {

            final String title = headers.get(i).F().toString();

            final i list = releaseLists.get(i).H();

            // Lists that are not ul elements add no release links, but their header still uses up
            // its index.
            if ("ul".equalsIgnoreCase(list.O())) {

                final List<i> listItems = list.k("li");

                for (i listItem : listItems) {
                    builder.addReleaseLink(title, parseReleaseLink(listItem));
                }
            }
        }

        return builder;
    }

    /**
     * Only the first "callout secondary" box is read. Its left div gives the previous album and
     * its right div the next one.
     */
    private Album.AlbumBuilder addLinks(final Album.AlbumBuilder builder) {

        final List<i> calloutList = document.l("class", "callout secondary", false);

		if (calloutList.isEmpty()) {
			return builder;
		}

        final List<i> divs = calloutList.get(0).k("div");

        for (final i div : divs) {


            if ("left".equalsIgnoreCase(div.H("class"))) {
                final List<i> albumLinks = div.k("a");

                if (!albumLinks.isEmpty()) {
                    builder.setPreviousAlbum(albumLinks.get(0).H("href"));
                }
            }

            if ("right".equalsIgnoreCase(div.H("class"))) {
                final List<i> albumLinks = div.k("a");

                if (!albumLinks.isEmpty()) {
                    builder.setNextAlbum(albumLinks.get(0).H("href"));
                }

            }

        }

        return builder;

    }

    /**
     * Several span titles or og:image tags leave the last one set. For the year, "Foo (1999)"
     * loses everything up to the last "(" and every ")", leaving "1999".
     */
    private Album.AlbumBuilder addDetails(final Album.AlbumBuilder builder) {

        final j0 headerDiv = document.z("h1");

        final List<i> subtitles = headerDiv.k("span");

		for (final i subtitle : subtitles) {
			builder.setTitle(subtitle.F().toString());
		}

        final List<i> titleSmalls = headerDiv.k("small");

        if (titleSmalls != null) {
            if (!titleSmalls.isEmpty()) {
                builder.setYear(titleSmalls.get(0).F().toString().replaceAll("^.*\\(", "").replaceAll("\\)", ""));
            }
        }

        final List<i> images = document.l("property", "og:image", false);

		for (final i image : images) {

			builder.setCover(image.H("content"));

		}

        final List<i> tables = document.k("table");

        if (!tables.isEmpty()) {

			final List<i> rows = tables.get(0).k("tr");

			for (final i genericRow : rows) {

				final j0 row = genericRow;

				final List<i> ths = row.k("th");
				final List<i> tds = row.k("td");
				// A row with a th but no td throws IndexOutOfBoundsException on tds.get(0).
				if (!ths.isEmpty()) {

					if ("Typ:".equalsIgnoreCase(ths.get(0).F().toString())) {
						builder.setFormat(tds.get(0).F().toString());
					} else if ("Genre(s):".equalsIgnoreCase(ths.get(0).F().toString())) {
						builder.setGenre(tds.get(0).F().toString());
					}


				}

			}

		}

        return builder;

    }

    /**
     * Needs an a element in the release item; the link's href is the release key.
     */
    private ReleaseLink parseReleaseLink(final i release) {

        final i link = release.z("a");

        final ReleaseLink.ReleaseLinkBuilder builder = new ReleaseLink.ReleaseLinkBuilder(link.H("href"));

        builder.setCoverUrl(parseCoverUrl(release));
        builder.setYear(parseYear(release));
        builder.setSubtitle(parseSubtitle(release));
        builder.setFlagUrl(parseFlagUrl(release));
        builder.setFlagTitle(parseFlagTitle(release));
        builder.setLabelName(parseLabelName(release));
        builder.setLabels(parseLabels(release));
        builder.setSuccessLabel(hasSuccessLabel(release));
        builder.setTrackCount(parseTrackCount(release));
        builder.setEan(parseEan(release));
        builder.setNote(parseNote(release));
        builder.setCatalogNumber(parseCatalogNumber(release));

        return builder.build();

    }

    private void reset() {
        document = null;
    }

    private String parseNote(final i element) {

        final i note = element.z("em");

        // Returns the em tag's inner HTML, not its plain text.
        return note != null ? String.valueOf(note.L()) : null;

    }

    private String parseCatalogNumber(final i element) {

        final List<i> strongs = element.k("strong");

        for (i strong : strongs) {
            if ("Kat.-Nr.".equalsIgnoreCase(String.valueOf(strong.L()))) {

                final String catalogNumber = String.valueOf(strong.P().L());
                final Matcher matcher = CATALOG_PATTERN.matcher(catalogNumber);

                if (matcher.find()) {
                    return matcher.group(1);
                }


            }
        }

        return "";

    }



    /**
     * Each label is followed by ", ", trailing separator included; no labels gives "".
     */
    private String parseLabels(final i root) {

        final List<i> spans = root.k("span");
        final StringBuilder sb = new StringBuilder();

        for (final i span : spans) {

            if ("label tender-label".equalsIgnoreCase(span.H("class"))) {
                sb.append(span.F().toString());
                sb.append(", ");
            }

        }

        return sb.toString();

    }

    private String parseFlagTitle(final i root) {

        final i flag = root.B("class", Pattern.compile("flag-icon .*"));

        return flag != null ? flag.H("title") : null;

    }

    private String parseCoverUrl(final i root) {
        final i image = root.z("img");
        return image != null ? image.H("src") : null;
    }

    private String parseEan(final i element) {

        final List<i> strongs = element.k("strong");

        for (i strong : strongs) {
            if ("EAN".equalsIgnoreCase(String.valueOf(strong.L()))) {

                final String catalogNumber = String.valueOf(strong.P().L());
                final Matcher matcher = EAN_PATTERN.matcher(catalogNumber);

                if (matcher.find()) {
                    return matcher.group(1);
                }

            }
        }

        return "";
    }

    private String parseFlagUrl(final i root) {

        final List<?> flags = root.m("class", Pattern.compile("flag-icon .*"));

        // A class of "flag-icon flag-icon-de" becomes ".../flags/4x3/de.svg".
        return !flags.isEmpty() ? "https://www.musik-sammler.de/flags/4x3/" + ((i) flags.get(0)).H("class").replaceAll("flag-icon flag-icon-", "") + ".svg" : null;
    }

    /**
     *
     * Parses the subtitle
     *
     * @param root the element to extract the data from
     * @return the subtitle or <code>null</code>
     */
    private String parseSubtitle(final i root) {

        final List<i> references = root.k("a");

        // Only items with at least two links have a subtitle, taken from the last link.
        if (references.size() >= 2) {
            return String.valueOf(references.get(references.size() - 1).F());
        }

        return null;

    }

    /**
     * Lazy singleton without synchronization.
     */
    public static AlbumParser getInstance() {

        if (instance == null) {
            instance = new AlbumParser();
        }

        return instance;

    }

    private String parseLabelName(final i element) {

        final List<i> divs = element.k("div");

        for (final i div : divs) {

            if (div.H("class") == null) {

                final i strong = div.z("strong");

                if (strong != null) {
                    // Takes the first div that has no class attribute and whose strong tag reads
                    // "Plattenfirma:". The label name is the rest of its HTML.
                    if (String.valueOf(strong.L()).matches("Plattenfirma:")) {
                        return String.valueOf(div.L()).replace("<strong>Plattenfirma:</strong> ", "").trim();
                    }
                }


            }

        }

        return null;

    }

    /**
     * Looks for the strong tag labelled EAN because the track count sits in the same parent
     * markup. Returns "0" when nothing is found.
     */
    private String parseTrackCount(final i element) {

        final List<i> strongs = element.k("strong");

        for (i strong : strongs) {
            if ("EAN".equalsIgnoreCase(String.valueOf(strong.L()))) {

                final String trackNumber = String.valueOf(strong.P().L());
                final Matcher matcher = TRACKS_PATTERN.matcher(trackNumber);

                if (matcher.find()) {
                    return matcher.group(1);
                }

            }
        }

        return "0";

    }

    private String parseYear(final i release) {

        final i link = release.z("a");

        final String year = link.H("title");
        final Matcher matcher = YEAR_PATTERN.matcher(year);

        return matcher.find() ? matcher.group(matcher.groupCount()) : null;

    }

    public void clearCache() {
        cache.c();
    }

    /**
     * Cache hits return without loading. On MusikSammlerException the method calls itself while
     * the shared counter is below ten, and a null result is not cached.
     */
    public Album getAlbum(final String id) {

        final String _id = StringUtils.extractTrailingId(id);

        if (cache.d(_id) != null) {
            return cache.d(_id);
        }

        Album album = null;

        try {
            loadAlbumPage(_id);

            // Reads the page HTML before the add steps so it can seed the builder.
            final String html = super.getHtml(document);

            final Album.AlbumBuilder builder = new Album.AlbumBuilder(html);

            addArtists(builder);
            addDetails(builder);
            addMediaCount(builder);
            addLinks(builder);
            addDiscography(builder);

            album = builder.build();

            // Only reached on success; after a failure the document field is overwritten by the
            // next load.
            reset();

        } catch (final MusikSammlerException e) {
            // retry, limited by a counter shared by all calls
            if (retryCount < 10) {
                retryCount++;
                album = getAlbum(_id);
            }

        }

        if (album != null) {
            cache.e(_id, album);
        }

        return album;

    }

}
