/*
 * Turns an artist page, loaded from "artist/" plus the id plus "/all", into an Artist. getArtist
 * first checks a ten-entry LRU cache, then loads the page into the shared document field. It reads
 * name, info table, biography and links with small helpers, and addDiscography turns each
 * discography list entry into an AlbumLink. The single instance from getInstance holds document,
 * cache and retry count for all callers, and document is cleared after each successful build. Most
 * helpers return "" or null when their part of the page is absent.
 */
package de.dallevan.musiksammler.buylist;

import android.support.v4.util.LruCache;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.AlbumLink;
import de.dallevan.musiksammler.entities.Artist;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.List;
import java.util.regex.Pattern;

public final class ArtistParser extends BaseWebClient {

    /**
     * This pattern is never used.
     */
    private static final Pattern YEAR_PATTERN = Pattern.compile("\\((\\d{4})\\)$");

    private static ArtistParser instance = null;

    /**
     * Page being parsed; loadArtistPage sets it, and getArtist and addDiscography read it, so a
     * load must come first.
     */
    private Source document;

    /**
     * Shared across all calls and reset by a successful load, so retries stop after ten failures in
     * a row.
     */
    private int retryCount = 0;

    /**
     * Holds up to ten artists. Lookups use the id taken from the request, while entries are stored
     * under artist.getId().
     */
    private final LruCache<String, Artist> cache = new LruCache<>(10);

    private ArtistParser() {
    }

    /**
     * Turns a null result from loadDocument into MusikSammlerException so that getArtist can
     * retry.
     */
    private void loadArtistPage(final String artistId) throws MusikSammlerException {

        document = super.loadDocument("artist/" + artistId + "/all");

        if (document == null) {
            throw new MusikSammlerException("Could not get source...");
        }

    }

    /**
     * Expects an element with id discographyContent. Pairs each discography-header with the list
     * at the same index, so it needs at least as many lists as headers. Counts in the header are
     * dropped for the section title, e.g. "Singles (4)" becomes "Singles", and that title also
     * becomes each entry's format.
     */
    private Artist.ArtistBuilder addDiscography(final Artist.ArtistBuilder builder) {

        final Segment discographyTag = document.getElementById("discographyContent");

        final List<Element> headers = discographyTag.getAllElementsByClass("discography-header");
        final List<Element> discographies = discographyTag.getAllElementsByClass("discography divided-list no-bullet");

        for (int i = 0; i < headers.size(); i++) {

            final String title = headers.get(i).getTextExtractor().toString().replaceAll("\\([0-9]*\\)", "").trim();
            final Element tag = discographies.get(i);

            final List<Element> albums = tag.getAllElements("li");

            for (Element album : albums) {

                AlbumLink.AlbumLinkBuilder albumLinkBuilder = null;

                final List<Element> links = album.getAllElements("a");

                // The first link gives the href and the cover, using data-src when it is not blank
                // and src otherwise. The second link gives the title from its first span and the
                // year from its title attribute, e.g. "Name (2001)" becomes "2001". Further links
                // are ignored.
                for (int j = 0; j < links.size(); j++) {

                    final Element aLink = links.get(j);

                    if (j == 0) {
                        albumLinkBuilder = new AlbumLink.AlbumLinkBuilder(aLink.getAttributeValue("href"));

                        final List<Element> images = aLink.getAllElements("img");

                        if (images.size() > 0) {
                            String imageUrl = images.get(0).getAttributeValue("data-src");
							if (!StringUtils.isNotBlank(imageUrl)) {
								imageUrl = images.get(0).getAttributeValue("src");
							}
                            albumLinkBuilder.setCover(imageUrl);
                        }

                    } else if (j == 1) {
                        albumLinkBuilder.setTitle(String.valueOf(aLink.getFirstElement("span").getContent()).trim());
                        albumLinkBuilder.setYear(aLink.getAttributeValue("title").replaceAll(".*\\(", "").replaceAll("\\)", ""));
                    }

                }

                // Entries without any link are skipped.
                if (albumLinkBuilder != null) {

                    albumLinkBuilder.setFormat(title);

                    final List<Element> descriptionSpans = album.getAllElements("span");

                    for (final Element spanTag : descriptionSpans) {

                        if ("label secondary".equalsIgnoreCase(spanTag.getAttributeValue("class"))) {
                            albumLinkBuilder.setEntries(spanTag.getTextExtractor().toString().replaceAll(" Tontr\u00e4ger", ""));
                        } else if ("label success".equalsIgnoreCase(spanTag.getAttributeValue("class"))) {
                            albumLinkBuilder.setEntriesOwned(spanTag.getTextExtractor().toString().replaceAll("x in deiner Sammlung", ""));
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

    /**
     * Reads the first b element in the parent of the biography element, not inside it; returns
     * null when either is missing.
     */
    private String parseBiography(final Element rootElement) {

        if (rootElement == null) {
            return null;
        }

        final Element boldElement = rootElement.getParentElement().getFirstElement("b");

        return (boldElement != null) ? String.valueOf(boldElement.getContent()) : null;

    }

    /**
     * Returns the trimmed content of the first h1 with itemprop "name", or "" when there is none.
     */
    private String parseName(final List<Element> elementsList) {

        for (final Element element : elementsList) {
            if ("name".equalsIgnoreCase(element.getAttributeValue("itemprop"))) {
                return String.valueOf(element.getContent()).trim();
            }
        }

        return "";

    }

    private String parseAlbumCount(final Element rootElement) {
        return parseInfoValue(rootElement, "Alben");
    }

    private String parseMediaCount(final Element rootElement) {
        return parseInfoValue(rootElement, "Tontr\u00e4ger");
    }

    /**
     * Returns the trimmed title of the first span in the info table, or "" when the table, the
     * span or its title is missing.
     */
    private String parseLocation(final Element rootElement) {

        if (rootElement == null) {
            return "";
        }

        final Element location = rootElement.getFirstElement("span");

        return ((location != null) && (location.getAttributeValue("title") != null)) ? location.getAttributeValue("title").trim() : "";

    }

    private String parseFacebookUrl(final Element rootElement) {

        return this.findLinkHref(rootElement, "Facebook");

    }

    public static ArtistParser getInstance() {

        if (instance == null) {
            instance = new ArtistParser();
        }

        return instance;

    }

    /**
     * Returns the href of the first link whose title equals the name, ignoring case, or "" when
     * the root is null or nothing matches; the Facebook, Wikipedia and homepage lookups all go
     * through here.
     */
    private String findLinkHref(final Element rootElement, final String name) {

        if (rootElement != null) {
            final List<Element> links = rootElement.getAllElements("a");

            for (Element link : links) {
                if (name.equalsIgnoreCase(link.getAttributeValue("title"))) {
                    return link.getAttributeValue("href");
                }
            }
        }

        return "";

    }

    private String parseHomepageUrl(final Element rootElement) {

        return this.findLinkHref(rootElement, "Offizielle Homepage");

    }

    /**
     * Only links without a title give their href; titled links give null, which getArtist still
     * passes to addRelatedLink.
     */
    private String parseRelLink(final Element element) {

        if (element.getAttributeValue("title") == null) {
            return element.getAttributeValue("href");
        }

        return null;

    }

    /**
     * Finds a th whose content equals the field name, ignoring case, and returns the trimmed
     * content of the first td in its parent row, e.g. th "Alben" with td " 12 " gives "12".
     * Returns "" when the table or the label is missing.
     */
    private String parseInfoValue(final Element rootElement, final String fieldName) {

        if (rootElement == null) {
            return "";
        }

        final List<Element> ths = rootElement.getAllElements("th");

        for (Element th : ths) {
            if (fieldName.equalsIgnoreCase(String.valueOf(th.getContent()))) {
                return String.valueOf(th.getParentElement().getFirstElement("td").getContent()).trim();
            }
        }

        return "";

    }

    private String parseWikipediaUrl(final Element rootElement) {

        return this.findLinkHref(rootElement, "Wikipedia");

    }

    /**
     * Empties the artist cache so that later calls reload the pages.
     */
    public void clearCache() {
        cache.evictAll();
    }

    /**
     * The id comes from StringUtils.extractArtistName on the argument. On failure the method calls
     * itself with that id while the shared counter is below ten. A success resets the counter and
     * caches the result, and null is returned when all tries fail.
     */
    public Artist getArtist(final String what) {

        final String artistId = StringUtils.extractArtistName(what);

        if (cache.get(artistId) != null) {
            return cache.get(artistId);
        }

        Artist artist = null;

        try {

            loadArtistPage(artistId);

            final String canonicalLink = super.getCanonicalLink(document);

            final Artist.ArtistBuilder builder = new Artist.ArtistBuilder(artistId, canonicalLink);

            builder.setName(parseName(document.getAllElements("h1")));

            final Element infoTable = document.getFirstElement("table");

            builder.setCountry(parseLocation(infoTable));
            builder.setAssignedAlbums(parseAlbumCount(infoTable));
            builder.setAssignedMedias(parseMediaCount(infoTable));

            final Element biographyDiv = document.getElementById("biography");

            builder.setArtistInfo(parseBiography(biographyDiv));

            final Element linksGroupTag = document.getFirstElementByClass("links-group");
            builder.setFacebookLink(parseFacebookUrl(linksGroupTag));
            builder.addWikipediaLink(parseWikipediaUrl(linksGroupTag));
            builder.setOfficialHomepageLink(parseHomepageUrl(linksGroupTag));

            // Every element whose rel contains noreferrer is passed through parseRelLink.
            final List<Element> relLinks = document.getAllElements("rel", Pattern.compile(".*noreferrer.*"));

            for (Element relLink : relLinks) {
                builder.addRelatedLink(parseRelLink(relLink));
            }

            this.addDiscography(builder);

            artist = builder.build();
            retryCount = 0;

            reset();

        } catch (final MusikSammlerException e) {
            // retry, limited by a counter shared by all calls
            if (retryCount < 10) {
                retryCount++;
                artist = getArtist(artistId);
            }
        }

        if (artist != null) {
            cache.put(artist.getId(), artist);
        }

        return artist;

    }

}
