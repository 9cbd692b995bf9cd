package de.dallevan.musiksammler.buylist;

import d.a.a.i;
import d.a.a.j0;
import d.a.a.k0;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.AlbumLink;
import de.dallevan.musiksammler.entities.Artist;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Scrapes an artist's "all" discography page, keeping up to ten artists in a cache. Parsing state
 * lives in the shared document field.
 */
public final class ArtistParser extends BaseWebClient {

    /**
     * This pattern is never used in the shown code.
     */
    private static final Pattern QUARTER_PATTERN = Pattern.compile("\\((\\d{4})\\)$");

    private static ArtistParser instance = null;

    private k0 document;

    /**
     * Shared across all calls and never reset, so retries stop for good after ten failures.
     */
    private int retryCount = 0;

    private final a.b.d.e.g<String, Artist> cache = new a.b.d.e.g<>(10);

    private ArtistParser() {
    }

    private void loadArtistPage(final String what) throws MusikSammlerException {

        document = super.loadDocument("artist/" + what + "/all");

        if (document == null) {
            throw new MusikSammlerException("Could not get source...");
        }

    }

    private Artist.ArtistBuilder addDiscography(final Artist.ArtistBuilder builder) {

        final j0 discographyTag = document.N("discographyContent");

        final List<i> headers = discographyTag.o("discography-header");
        final List<i> discographies = discographyTag.o("discography divided-list no-bullet");

        // Headers and lists are paired by index, so a header without a list throws. Count suffixes
        // such as "(12)" are stripped from titles.
        for (int i = 0; i < headers.size(); i++) {

            final String title = headers.get(i).F().toString().replaceAll("\\([0-9]*\\)", "").trim();
            final i tag = discographies.get(i);

            final List<i> albums = tag.k("li");

            for (i albumRow : albums) {

                final j0 album = albumRow;

                AlbumLink.AlbumLinkBuilder albumLinkBuilder = null;

                final List<i> links = album.k("a");

                // Within an item, the first link gives the href and cover, preferring data-src
                // over src. The second link gives the title and the year from the text inside its
                // title parentheses. Later links are ignored.
                for (int j = 0; j < links.size(); j++) {

                    final i aLink = links.get(j);

                    if (j == 0) {
                        albumLinkBuilder = new AlbumLink.AlbumLinkBuilder(aLink.H("href"));

                        final List<i> images = aLink.k("img");

                        if (images.size() > 0) {
                            String imageUrl = images.get(0).H("data-src");
							if (!StringUtils.isNotBlank(imageUrl)) {
								imageUrl = images.get(0).H("src");
							}
                            albumLinkBuilder.setCoverUrl(imageUrl);
                        }

                    } else if ((1 == j)) {
                        // If the first link was missing, albumLinkBuilder would still be null
                        // here. The second link needs a span or the call on it fails.
                        albumLinkBuilder.setTitle(String.valueOf(aLink.z("span").L()).trim());
                        albumLinkBuilder.setYear(aLink.H("title").replaceAll(".*\\(", "").replaceAll("\\)", ""));
                    }

                }

                if (albumLinkBuilder != null) {

                    albumLinkBuilder.setCategory(title);

                    final List<i> descriptionSpans = album.k("span");

                    for (final i spanTag : descriptionSpans) {

                        if ("label secondary".equalsIgnoreCase(spanTag.H("class"))) {
                            albumLinkBuilder.setMediaCount(spanTag.F().toString().replaceAll(" Tontr\u00e4ger", ""));
                        } else if ("label success".equalsIgnoreCase(spanTag.H("class"))) {
                            albumLinkBuilder.setCollectionCount(spanTag.F().toString().replaceAll("x in deiner Sammlung", ""));
                        }

                    }

                    builder.addAlbumLink(title, albumLinkBuilder.build());

                }

            }

        }

        return builder;

    }

    private void reset() {
        document = null;
    }

    private String parseBiography(final i rootElement) {

        if (rootElement == null) {
            return null;
        }

        // Reads the first bold tag of the biography element's parent, not of the element itself.
        final i boldElement = rootElement.P().z("b");

        return (boldElement != null) ? String.valueOf(boldElement.L()) : null;

    }

    private String parseName(final List<i> elementsList) {

        for (final i element : elementsList) {
            if ("name".equalsIgnoreCase(element.H("itemprop"))) {
                return String.valueOf(element.L()).trim();
            }
        }

        return "";

    }

    private String parseAlbumCount(final i rootElement) {
        return parseInfoValue(rootElement, "Alben");
    }

    private String parseMediaCount(final i rootElement) {
        return parseInfoValue(rootElement, "Tontr\u00e4ger");
    }

    private String parseLocation(final i rootElement) {

        if (rootElement == null) {
            return "";
        }

        final i location = rootElement.z("span");

        return ((location != null) && (location.H("title") != null)) ? location.H("title").trim() : "";

    }

    private String parseFacebookUrl(final i rootElement) {

        return this.findLinkHref(rootElement, "Facebook");

    }

    public static ArtistParser getInstance() {

        if (instance == null) {
            instance = new ArtistParser();
        }

        return instance;

    }

    private String findLinkHref(final i rootElement, final String name) {

        if (rootElement != null) {
            final List<i> linksTrs = rootElement.k("a");

            for (i linksTr : linksTrs) {
                // Throws a NullPointerException when a link has no title attribute.
                if (linksTr.H("title").equalsIgnoreCase(name)) {
                    return linksTr.H("href");
                }
            }
        }

        return "";

    }

    private String parseHomepageUrl(final i rootElement) {

        return this.findLinkHref(rootElement, "Offizielle Homepage");

    }

    /**
     * Only links without a title are kept; links with a title add null.
     */
    private String parseRelLink(final i element) {

        if (element.H("title") == null) {
            return element.H("href");
        }

        return null;

    }

    private String parseInfoValue(final i rootElement, final String fieldName) {

        final List<i> trs = rootElement.k("th");

        for (i tr : trs) {
            if (fieldName.equalsIgnoreCase(String.valueOf(tr.L()))) {
                // Needs a td in the same row as the matching th.
                return String.valueOf(tr.P().z("td").L()).trim();
            }
        }

        return "";

    }

    private String parseWikipediaUrl(final i rootElement) {

        return this.findLinkHref(rootElement, "Wikipedia");

    }

    public void clearCache() {
        cache.c();
    }

    public Artist getArtist(final String what) {

        final String artistId = StringUtils.extractArtistName(what);

        // Checks the cache with the extracted name, but stores under artist.getId(). Those keys
        // only match when the builder keeps artistId as the id.
        if (cache.d(artistId) != null) {
            return cache.d(artistId);
        }

        Artist artist = null;

        try {

            loadArtistPage(artistId);

            final String html = super.getHtml(document);

            final Artist.ArtistBuilder builder = new Artist.ArtistBuilder(artistId, html);

            builder.setName(parseName(document.k("h1")));

            final i infoTable = document.z("table");

            builder.setLocation(parseLocation(infoTable));
            builder.setAlbumCount(parseAlbumCount(infoTable));
            builder.setMediaCount(parseMediaCount(infoTable));

            final i biographyDiv = document.N("biography");

            builder.setBiography(parseBiography(biographyDiv));

            final i linksGroupTag = document.C("links-group");
            builder.setFacebookUrl(parseFacebookUrl(linksGroupTag));
            builder.setWikipediaUrl(parseWikipediaUrl(linksGroupTag));
            builder.setHomepageUrl(parseHomepageUrl(linksGroupTag));

            final List<i> relLinks = document.m("rel", Pattern.compile(".*noreferrer.*"));

            for (i relLink : relLinks) {
                builder.addLink(parseRelLink(relLink));
            }

            this.addDiscography(builder);

            artist = builder.build();

            reset();

        } catch (final MusikSammlerException e) {
            // retry, limited by a counter shared by all calls
            if (retryCount < 10) {
                retryCount++;
                artist = getArtist(artistId);
            }
        }

        if (artist != null) {
            cache.e(artist.getId(), artist);
        }

        return artist;

    }

}
