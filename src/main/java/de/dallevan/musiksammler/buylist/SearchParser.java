package de.dallevan.musiksammler.buylist;

import android.util.Log;

import d.a.a.k0;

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
    private static final String TAG = "de.dallevan.musiksammler.i.c.j";
	private static SearchParser instance;
	private k0 page;

	private SearchParser() {
		
	}
	
	public static SearchParser getInstance() {
		if(instance == null) {
			instance = new SearchParser();
		}
		return instance;
	}
	
	private void loadSearchPage(String pattern) throws MusikSammlerException {
		String path;
		try {
			// The pattern is URL-encoded as UTF-8, e.g. "a b" becomes "a+b".
			path =  "search/" + URLEncoder.encode(pattern, "UTF-8");
			page = super.loadDocument(path);
		} catch (UnsupportedEncodingException e) {
			throw new MusikSammlerException(e);
		}
		// The page is kept from an earlier search when loading throws, so search() can parse stale
		// results.
		if(page == null) {
			throw new MusikSammlerException("Could not get source...");
		}		
	}
	
	private SearchResult parseAlbumResult(d.a.a.i root) {
		SearchResultAlbum.Builder builder = new SearchResultAlbum.Builder();
		
		List<d.a.a.i> children = root.k("img");
		if(children.size() > 0) {
			d.a.a.i img = children.get(0);
			builder.withImageUrl(img.H("src"));					
		}

		children = root.k("div");
		if(children.size() > 0) {
			// Needs at least three div children; the check above only guarantees one.
			d.a.a.i textDiv = children.get(1);
			List<d.a.a.i> links = textDiv.k("a");
			if(links.size() > 0) {
				d.a.a.i albumLink = links.get(0);
				builder.withAlbumId(albumLink.H("href").replaceAll("/album/", ""));
			}
			d.a.a.i descriptionNode = children.get(2);
			builder.withDescription(descriptionNode.F().toString());
		}
		return builder.build();
	}

	private SearchResult parseArtistResult(d.a.a.i root) {
		SearchResultArtist.Builder builder = new SearchResultArtist.Builder();
		
		List<d.a.a.i> children = root.k("img");
		if(children.size() > 0) {
			d.a.a.i img = children.get(0);
			builder.withImageUrl(img.H("src"));					
		}

		children = root.k("div");
		if(children.size() > 0) {
            // The link is searched in the whole row, not just in a text div.
            List<d.a.a.i> links = root.k("a");
			if(links.size() > 0) {
				d.a.a.i artistLink = links.get(0);
				builder.withArtistId(artistLink.H("href").replaceAll("/artist/", "").replaceAll("/$", ""));
			}
			d.a.a.i descriptionNode = children.get(2);
			builder.withDescription(descriptionNode.F().toString());
		}
		return builder.build();
	}
	
	private SearchResult parseReleaseResult(d.a.a.i root) {
		SearchResultRelease.Builder builder = new SearchResultRelease.Builder();

		List<d.a.a.i> children = root.k("img");
		if(children.size() > 0) {
			d.a.a.i img = children.get(0);
			builder.withImageUrl(img.H("src"));					
		}

		children = root.k("div");
		if(children.size() > 0) {
			Iterator<d.a.a.i> iterator = children.iterator();
			while(iterator.hasNext()) {
				d.a.a.i cell = iterator.next();
				// Cells are told apart only by their layout class strings; changed grid classes
				// leave fields unset.
				String clazz = cell.H("class") != null ? cell.H("class") : "";
				if(clazz.contains("small-7 small-offset-0 medium-9 medium-offset-0 large-5 large-offset-0")) {
					List<d.a.a.i> titleElements = cell.k("a");
					if(titleElements.size() > 0) {
						d.a.a.i titleElement = titleElements.get(0);
						String id = titleElement.H("href");
						
						// Album links become media paths first, so both "/album/x" and
						// "/release/x" end as the bare id.
						id = id.replaceAll("album", "media").replaceAll("/media/", "").replaceAll("/release/", "").replaceAll("/$", "");
						builder.withReleaseId(id);
						String titleString = String.valueOf(cell.F());
						titleString = titleString.trim();
						builder.withTitle(titleString);
					}
				}
				else if(clazz.contains("small-7 small-offset-5 medium-7 medium-offset-0 large-3 large-offset-0")) {
					String rawText = cell.F().toString();
					// Keeps the text between "EAN: " and ", Kat"; without these markers the whole
					// text stays.
					String ean = rawText.replaceAll(".*EAN\\: ", "").replaceAll("\\, Kat.*", "");
					builder.withEan(ean);
					String catalogNumber = rawText.replaceAll(".*Kat\\.\\-Nr\\.\\: ", "");
					builder.withCatalogNumber(catalogNumber);
				}
				else if(clazz.contains("small-7 small-offset-5 medium-2 medium-offset-0 large-2 large-offset-0")) {
					String rawText = cell.F().toString();
					// Expects "Jahr: 1999 Land: DE" and gives year "1999" and country "DE".
					String year = rawText.replaceAll("Jahr\\: ", "").replaceAll(" Land.*", "");
					builder.withYear(year);
					String country = rawText.replaceAll(".*Land\\: ", "");
					builder.withCountry(country);
				}
				else if(clazz.contains("small-10 small-offset-2 medium-9 medium-offset-3 large-10 large-offset-2")) {
					List<d.a.a.i> genres = cell.k("span");
					StringBuilder genreBuilder = new StringBuilder();
					for(d.a.a.i genre : genres) {
						genreBuilder.append(genre.F().toString()).append(", ");
					}
					// Strips the separator after the last genre.
					String genresString = genreBuilder.toString().replaceAll("\\, $", "");
					builder.withGenres(genresString);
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
        }
        List<SearchResult> items = new LinkedList<SearchResult>();
        // the search page could not be loaded
        if(page == null) {
            return items;
        }

        // Two row class layouts are tried, the second only when the first finds nothing.
        List<d.a.a.i> rows = page.o("row coll-row");
		if(rows == null || rows.isEmpty()) {
			rows = page.o("grid-x grid-padding-x coll-row");
		}
		if(rows != null) {
			for(d.a.a.i root : rows) {
                SearchResult result = null;
                // The label colour decides the type: success for a release, secondary for an
                // album, any other label for an artist; the order matters because "label" matches
                // all three.
                if (root.o("success label").size() > 0) {
                    result = parseReleaseResult(root);
                } else if (root.o("secondary label").size() > 0) {
                    result = parseAlbumResult(root);
                } else if (root.o("label").size() > 0) {
                    result = parseArtistResult(root);
                }
                // Relies on SearchResult equality to drop duplicates; list lookup makes this
                // quadratic in the result count.
                if (result != null && !items.contains(result)) {
                    items.add(result);
                }
			}
		}
		return items;	
	}
}
