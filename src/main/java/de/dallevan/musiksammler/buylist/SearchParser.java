/*
 * Runs a site search for a text pattern and turns each result row into a release, album or artist
 * SearchResult. search loads the page into the shared page field through loadSearchPage, then
 * picks a parse method per row by its label class and drops results equal to one already
 * collected. Any load failure yields an empty list rather than an exception.
 */
package de.dallevan.musiksammler.buylist;

import android.util.Log;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.SearchResult;
import de.dallevan.musiksammler.entities.SearchResultAlbum;
import de.dallevan.musiksammler.entities.SearchResultArtist;
import de.dallevan.musiksammler.entities.SearchResultRelease;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class SearchParser extends BaseWebClient {
    private static final String TAG = SearchParser.class.getName();
	private static SearchParser instance;
	private Source page;

	private SearchParser() {
		
	}
	
	public static SearchParser getInstance() {
		if(instance == null) {
			instance = new SearchParser();
		}
		return instance;
	}
	
	private void loadSearchPage(String pattern) throws MusikSammlerException {
		try {
			// The pattern is URL-encoded as UTF-8 before being appended, so "a b" becomes
			// "search/a+b".
			page = super.loadDocument("search/" + URLEncoder.encode(pattern, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new MusikSammlerException(e);
		}
		if(page == null) {
			throw new MusikSammlerException("Could not get source...");
		}		
	}
	
	private SearchResult parseAlbumResult(Element root) {
		SearchResultAlbum.SearchResultAlbumBuilder builder = new SearchResultAlbum.SearchResultAlbumBuilder();
		
		// The first img gives the image; id and title are set only when the row has more than two
		// div elements, the id from the first link of the second div with "/album/" removed and
		// the title from the text of the third div.
		List<Element> children = root.getAllElements("img");
		if(children.size() > 0) {
			Element img = children.get(0);
			builder.setImage(img.getAttributeValue("src"));					
		}

		children = root.getAllElements("div");
		if(children.size() > 2) {
			Element textDiv = children.get(1);
			List<Element> links = textDiv.getAllElements("a");
			if(links.size() > 0) {
				Element albumLink = links.get(0);
				builder.setId(albumLink.getAttributeValue("href").replaceAll("/album/", ""));
			}
			Element descriptionNode = children.get(2);
			builder.setTitle(descriptionNode.getTextExtractor().toString());
		}
		return builder.build();
	}

	private SearchResult parseArtistResult(Element root) {
		SearchResultArtist.SearchResultArtistBuilder builder = new SearchResultArtist.SearchResultArtistBuilder();
		
		List<Element> children = root.getAllElements("img");
		if(children.size() > 0) {
			Element img = children.get(0);
			builder.setImage(img.getAttributeValue("src"));					
		}

		children = root.getAllElements("div");
		if(children.size() > 2) {
            // Unlike the album case, the id comes from the first link anywhere in the row, with
            // "/artist/" and a trailing slash removed: "/artist/x/" gives "x".
            List<Element> links = root.getAllElements("a");
			if(links.size() > 0) {
				Element artistLink = links.get(0);
				builder.setId(artistLink.getAttributeValue("href").replaceAll("/artist/", "").replaceAll("/$", ""));
			}
			Element descriptionNode = children.get(2);
			builder.setTitle(descriptionNode.getTextExtractor().toString());
		}
		return builder.build();
	}
	
	private SearchResult parseReleaseResult(Element root) {
		SearchResultRelease.SearchResultReleaseBuilder builder = new SearchResultRelease.SearchResultReleaseBuilder();

		List<Element> children = root.getAllElements("img");
		if(children.size() > 0) {
			Element img = children.get(0);
			builder.setImage(img.getAttributeValue("src"));					
		}

		children = root.getAllElements("div");
		if(children.size() > 0) {
			Iterator<Element> iterator = children.iterator();
			while(iterator.hasNext()) {
				Element cell = iterator.next();
				String clazz = cell.getAttributeValue("class") != null ? cell.getAttributeValue("class") : "";
				// Cells are recognised by their layout class strings; a cell matching none of them
				// is ignored.
				if(clazz.contains("small-7 small-offset-0 medium-9 medium-offset-0 large-5 large-offset-0")) {
					List<Element> titleElements = cell.getAllElements("a");
					if(titleElements.size() > 0) {
						Element titleElement = titleElements.get(0);
						String id = titleElement.getAttributeValue("href");
						
						// Album paths are first rewritten to media paths so one removal covers
						// both; "/release/123/" and "/album/45" give "123" and "45".
						id = id.replaceAll("/album/", "/media/").replaceAll("/media/", "").replaceAll("/release/", "").replaceAll("/$", "");
						builder.setId(id);
						String titleString = String.valueOf(cell.getTextExtractor());
						titleString = titleString.trim();
						builder.setTitle(titleString);
					}
				}
				else if(clazz.contains("small-7 small-offset-5 medium-7 medium-offset-0 large-3 large-offset-0")) {
					String rawText = cell.getTextExtractor().toString();
					// From "EAN: 123, Kat.-Nr.: AB 1" this takes "123" as EAN and "AB 1" as
					// catalog number.
					String ean = rawText.replaceAll(".*EAN\\: ", "").replaceAll("\\, Kat.*", "");
					builder.setEan(ean);
					String catalogNumber = rawText.replaceAll(".*Kat\\.\\-Nr\\.\\: ", "");
					builder.setCatalog(catalogNumber);
				}
				else if(clazz.contains("small-7 small-offset-5 medium-2 medium-offset-0 large-2 large-offset-0")) {
					String rawText = cell.getTextExtractor().toString();
					// From "Jahr: 1999 Land: DE" the year is "1999" and the country "DE".
					String year = rawText.replaceAll("Jahr\\: ", "").replaceAll(" Land.*", "");
					builder.setYear(year);
					String country = rawText.replaceAll(".*Land\\: ", "");
					builder.setCountry(country);
				}
				else if(clazz.contains("small-10 small-offset-2 medium-9 medium-offset-3 large-10 large-offset-2")) {
					List<Element> genres = cell.getAllElements("span");
					StringBuilder genreBuilder = new StringBuilder();
					for(Element genre : genres) {
						genreBuilder.append(genre.getTextExtractor().toString()).append(", ");
					}
					// Span texts are joined with ", " and the final separator is trimmed off.
					String genresString = genreBuilder.toString().replaceAll("\\, $", "");
					builder.setCharacteristics(genresString);
				}
			}
		}
		
		return builder.build();
	}
	
	public List<SearchResult> search(String pattern) {
        try {
            loadSearchPage(pattern);
        } catch (MusikSammlerException e) {
            Log.e(TAG, e.getMessage(), e);
            // page is reset so a page from an earlier search is not parsed after a failed load.
            page = null;
        }
        List<SearchResult> items = new LinkedList<SearchResult>();
        // the search page could not be loaded
        if(page == null) {
            return items;
        }

        // When no row has the first class, the second class is tried.
        List<Element> rows = page.getAllElementsByClass("row coll-row");
		if(rows == null || rows.isEmpty()) {
			rows = page.getAllElementsByClass("grid-x grid-padding-x coll-row");
		}
		if(rows != null) {
			for(Element root : rows) {
                SearchResult result = null;
                // The first matching class decides the kind, checked in the order release, album,
                // artist; rows with none are skipped. Duplicates are detected through the results'
                // own equals.
                if (root.getAllElementsByClass("success label").size() > 0) {
                    result = parseReleaseResult(root);
                } else if (root.getAllElementsByClass("secondary label").size() > 0) {
                    result = parseAlbumResult(root);
                } else if (root.getAllElementsByClass("label").size() > 0) {
                    result = parseArtistResult(root);
                }
                if (result != null && !items.contains(result)) {
                    items.add(result);
                }
			}
		}
		return items;	
	}
}
