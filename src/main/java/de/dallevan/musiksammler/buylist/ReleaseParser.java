package de.dallevan.musiksammler.buylist;

import android.util.Log;

import d.a.a.j0;
import d.a.a.k0;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Disc;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.entities.Track;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ReleaseParser extends BaseWebClient {
    private static final String TAG = "de.dallevan.musiksammler.i.c.h";
	private static ReleaseParser instance;
	private k0 page;
    /**
     * Counts retries across all calls on this singleton and is never reset, so after 10 failures
     * in total no further retry happens.
     */
    private int retryCount = 0;

	/**
	 * Cache of at most 10 parsed releases, keyed by release id; refresh() empties it.
	 */
	private final a.b.d.e.g<String, Release> releaseCache = new a.b.d.e.g<>(10);

	private ReleaseParser() {

	}
	
	private Release.ReleaseBuilder parseTracks(Release.ReleaseBuilder builder) {
		// Only the first element with itemprop="track" is used; a page without one leaves the
		// builder without discs.
		List<d.a.a.i> trackListElements = page.l("itemprop", "track", false);
		if(trackListElements.isEmpty()) {
			return builder;
		}
		d.a.a.i trackTable = trackListElements.get(0);
		List<d.a.a.i> discs = trackTable.k("table");
        List<Disc> parsedDiscs = new ArrayList<>();
		for(int i=0; i<discs.size(); i++) {
			d.a.a.i disc = discs.get(i);
			// Assumes every disc table has a thead with at least one th; otherwise get(0) throws.
			d.a.a.i headRow = disc.k("thead").get(0);
			d.a.a.i trackNumberHeaderCell = headRow.k("th").get(0);
			// The first header cell of each disc table is its name; parseDisc drops that column
			// from the header list by this name.
			parsedDiscs.add(parseDisc(String.valueOf(trackNumberHeaderCell.F()), i, disc));
			// The same growing list is handed over after every disc, so after the last pass the
			// builder holds all discs.
			builder.withDiscs(parsedDiscs);
		}
		return builder;
	}
	
	private void clearPage() {
		page = null;
	}
	
	private Disc parseDisc(String discNameHeader, int discNumber, d.a.a.i discElement) {
		List<Track> tracks = new ArrayList<>();
		Disc disc = null;
		// A null result is added to the disc list by parseTracks without a check.
		if(discElement.isEmpty()) {
			return null;
		}
		List<d.a.a.i> bodies = discElement.k("tbody");
		if(bodies.isEmpty()) {
			return null;
		}
		// Header names are read from the thead, in column order, so each name's index matches the
		// td at the same position in each row.
		List<d.a.a.i> rows = discElement.k("thead");
		List<String> headers = new ArrayList<>();
		for(d.a.a.i th : rows.get(0).k("th")) {
			String headerValue = String.valueOf(th.F());
			// Compared without case; the matching column is left out, so the indexes of the other
			// headers shift by one.
			if(!headerValue.equalsIgnoreCase(discNameHeader)){
				headers.add(headerValue);
			}
		}
		for(d.a.a.i tr : bodies.get(0).k("tr")) {
			List<d.a.a.i> cols = tr.J();
			Track t = parseTrack(headers, cols);
			// One track per tbody row; only the first tbody is read.
			tracks.add(t);
		}
		disc = Disc.create(discNumber, tracks, discNameHeader);
		return disc;		
	}
		
	public static ReleaseParser getInstance() {
		if(instance == null) {
			instance = new ReleaseParser();
		}
		return instance;
	}

	/**
	 * @return The person or entity name to which this object (Tonträger) is loaned to.
	 */
	private String getLoanedTo() {
		String loanedTo = "";
		List<d.a.a.i> details = page.l("colspan", "4", false);
		if(!details.isEmpty()) {
			// Takes the whole text of the first colspan="4" cell and keeps only what follows the
			// loan phrase; the (?s) flag lets .* cross line breaks.
			loanedTo = String.valueOf(details.get(0).L());
			loanedTo = loanedTo.replaceAll("(?s).*Dieser Tonträger ist derzeit verliehen an: ", "");
		}
		return loanedTo;
	}
			
	private String getSelectedOption(d.a.a.i select) { 
		// Returned when the select is missing or no option carries the "selected" attribute.
		String selectedOption = "k.A.";
		if(select != null) {
			List<d.a.a.i> selectSelectOptions = select.k("option");
			for(d.a.a.i option : selectSelectOptions) {
				d.a.a.b_2 attributes = option.I();
				for(int i=0; i<attributes.size(); i++) {
					d.a.a.a_2 currentAttribute = attributes.get(i);
					if("selected".equalsIgnoreCase(currentAttribute.I())) {
						// The first option holding a "selected" attribute wins, whatever the
						// attribute's value.
						return option.H("value");
					}
				}
			}
		}
		return selectedOption;
	}
	
	/**
	 * Collect price, condition data and comments from release page.
	 * 
	 * @param builder Release builder
	 * @return {@link Release.ReleaseBuilder} with price, date, place, comment, condition, cover condition,
	 * number in collection, imported and first press fields filled.
	 */
	private Release.ReleaseBuilder parsePriceAndCondition(Release.ReleaseBuilder builder) {
		// Each form field is optional; a missing field gives null rather than an exception.
		builder.withPrice(page.N("mPrice") != null ? page.N("mPrice").H("value") : null);
		builder.withDate(page.N("mDate") != null ? page.N("mDate").H("value") : null);
		builder.withPlace(page.N("mPlace") != null ? page.N("mPlace").H("value") : null);
		builder.withComment(page.N("mComment") != null ? page.N("mComment").H("value") : null);
		d.a.a.i selectCondition = page.N("mCondition");
		builder.withSoundCarrierCondition(getSelectedOption(page.N("mCondition")));
		builder.withCoverCondition(getSelectedOption(page.N("mConditionCover")));
		builder.withNumberInCollection(page.N("mCollectionNumber") != null ? page.N("mCollectionNumber").H("value") : null);
		builder.withImported(isChecked(page.N("mImport")) ? true : false);
		builder.withFirstPress(isChecked(page.N("mFirstpress")) ? true : false);
		
		return builder;
	}
	
	/**
	 * @param builder Release builder
	 * @return {@link Release.ReleaseBuilder}
	 */
	private Release.ReleaseBuilder parseStatusIcons(Release.ReleaseBuilder builder) {
		// Counts only spans that contain an <i> tag; the count maps position to meaning, so an
		// extra icon earlier on the page shifts every case.
		int i = 0;
		List<d.a.a.i> spans = page.k("span");
		for(d.a.a.i span : spans) {
			d.a.a.i i_tag = span.z("i");
			if(i_tag != null) {
				i++;
				String className = i_tag.H("class");
				switch(i) {
				case 1: // Collection
					// The icon shows a trash can only when the release is already in that list,
					// which is how membership is read here.
					boolean inCollection = className.contains("fa-trash");
					builder.withInCollection(inCollection);
					break;
				case 2: // shopping list
					boolean onShoppingList = className.contains("fa-trash");
					builder.withOnShoppingList(onShoppingList);
					break;
				case 3: // loaned to
					boolean isLoaned = className.contains("fa-trash");
					if(isLoaned) {
						// The loan target is read only when the third icon reports a loan.
						builder.withLoanedTo(getLoanedTo());
					}					
					break;
				}
			}
		}
		
		return builder;
	}
	
	/**
	 * @param element HTML element
	 * @return True if attribute "checked" exists, false otherwise.
	 */
	private boolean isChecked(d.a.a.i element) {
		boolean result = false;
		if(element != null) {
			d.a.a.b_2 attributes = element.I();
			for(int i=0; i<attributes.size(); i++) {
				d.a.a.a_2 currentAttribute = attributes.get(i);
				if("checked".equalsIgnoreCase(currentAttribute.I())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Collect title, artist, format, characteristic tags, year and ID from bread crumb.
	 * 
	 * @param builder Release builder
	 * @return {@link Release.ReleaseBuilder} with title, artist name map, format, characteristic tag, release year, ID fields filled.
	 */
	private Release.ReleaseBuilder parseBreadcrumb(Release.ReleaseBuilder builder) {
		List<d.a.a.i> breadcrumbEntries = page.l("itemtype", "http://schema.org/BreadcrumbList", false);
        Map<String, String> artistMap = new HashMap<>();
		if(breadcrumbEntries.size() >= 1) {
			// Artist links map display name to the name extracted from the link URL; an album link
			// sets id, URL and title from the same href.
			List<d.a.a.i> offTopLinks = breadcrumbEntries.get(0).k("a");
			for(d.a.a.i link : offTopLinks) {
				String href = link.H("href");
				if(href.contains("/artist/")) {
					String artistUrl = href;
					String artistName = StringUtils.extractArtistName(artistUrl);
					artistMap.put(String.valueOf(link.F()), artistName);
				}
				else if(href.contains("/album/")) {
					builder.withAlbumId(href);
					builder.withAlbumUrl(href);
					builder.withTitle(String.valueOf(link.F()));
				}
			}
			// if only the album is given, the intpret is "various", but there is no
			// anchor element, so we have to take the name
			if(offTopLinks.size() == 2) {
				d.a.a.i breadcrumb = breadcrumbEntries.get(0);
				if(breadcrumb != null) {
					List<d.a.a.i> anchors = breadcrumb.l("itemprop", "name", false);
					if(anchors.size() > 1) {
						String artistName = anchors.get(1).F().toString();
						// Integer.MIN_VALUE is stored as the artist key to mark an artist that has
						// no link.
						artistMap.put(artistName, Integer.toString(Integer.MIN_VALUE));									
					}					
				}
			}
			List<d.a.a.i> track = breadcrumbEntries.get(0).l("class", "current", false);
			if(track.size() == 1) {
				List<d.a.a.i> h1 = track.get(0).l("itemprop", "name", false);
				// The list is never null; an empty list still makes get(0) throw.
				if(h1 != null) {
					String nameElement =h1.get(0).F().toString();
					// Drops the trailing " (ID: ...)" and splits on ", ", e.g. "CD, 1999 (ID: 5)"
					// gives format "CD" and "1999".
					nameElement = nameElement.replaceAll(" \\(ID: .*\\)", "").trim();
					String[] nameElementArr = nameElement.split("\\, ");
					builder.withFormat(nameElementArr[0]);
					if(nameElementArr.length > 1) {
						builder.withCharacteristicTag(nameElementArr[1]);
						// The same second part is stored both as characteristic tag and as release
						// year.
						builder.withReleaseYear(nameElementArr[1]);
					}
				}
			}
			builder.withArtists(artistMap);
		}
		return builder;
	}

	/**
	 * Collect data from table in upper left corner.
	 *
	 * @param builder Release builder
	 * @return {@link Release.ReleaseBuilder} with manufacturing country, running time, EAN, label name,
	 * label code, label id, record company, cat. no, genre, original release year and system info filled.
	 */
	private Release.ReleaseBuilder parseCoverTable(Release.ReleaseBuilder builder) {
		d.a.a.i div = page.N("coverMain");
		// Assumes the page has a coverMain element; otherwise div is null and this throws.
		List<d.a.a.i> children = div.k("table");
		for(d.a.a.i table : children) {
			List<d.a.a.i> tbodies = table.k("tr");
			Iterator<d.a.a.i> tbodyIterator = tbodies.iterator();
			while(tbodyIterator.hasNext()) {
				j0 tr = tbodyIterator.next();
				List<d.a.a.i> thElements = tr.k("th");
				// Rows with exactly one th are label/value pairs; all other rows are only searched
				// for the system-info link.
				if(thElements.size() == 1) {
					String key = thElements.get(0).F().toString();
					List<d.a.a.i> tdElements = tr.k("td");
					String value = tdElements.get(0).F().toString();
					if("Herstellungsland".equalsIgnoreCase(key)) {
						builder.withCompany(value);
					}
					else if("Zeit".equalsIgnoreCase(key)) {
						builder.withOriginalReleaseYear(value);
					}
					else if("EAN-Nr.".equalsIgnoreCase(key)) {
						builder.withGenre(value);					
					}
					else if("Label/Labelcode".equalsIgnoreCase(key)) {
						String [] labelTmp = value.split(" / ");
						// "k.A." and "nicht vorhanden" are stored unchanged; other values need
						// "name / code" to be split.
						if("k.A.".equalsIgnoreCase(value) || "nicht vorhanden".equalsIgnoreCase(value)) {
							builder.withRunningTime(value);
						}
						else {
							if(labelTmp.length == 2) {
								builder.withRunningTime(labelTmp[0]);
								builder.withLabel(labelTmp[1]);
								// Only when the cell has a single link is the label code taken
								// from the last segment of its href.
								if(tr.k("td").get(0).k("a").size() == 1) {
									String href = tr.k("td").get(0).k("a").get(0).H("href");
									String labelCode = StringUtils.extractTrailingSegment(href);
									Log.d(TAG, "parseCoverTable labelId: " + labelCode);
									builder.withLabelCode(labelCode);
								}
							}
						}						
					}
					else if("Plattenfirma/Katalog-Nr.".equalsIgnoreCase(key)) {
						String [] labelIdTmp = value.split(" / ");
						try {
							// All parts but the last are rejoined, e.g. "A / B / 123" gives "A /
							// B" and "123".
							if(labelIdTmp.length > 1) {
								StringBuilder labelId = new StringBuilder(labelIdTmp[0]);
								for(int i=1; i<labelIdTmp.length - 1; i++) {
									labelId.append(" / ").append(labelIdTmp[i]);
								}
								builder.withLabelId(labelId.toString());
								builder.withEan(labelIdTmp[labelIdTmp.length - 1]);								
							}
						}
						catch(ArrayIndexOutOfBoundsException e) {
							Log.e(TAG, "unable to get record company and catalog number from media.", e);
						}
					}		
					else if("Musikrichtung".equalsIgnoreCase(key)) {
						builder.withManufacturingCountry(value);						
					}
					else if("Orig. Release".equalsIgnoreCase(key)) {
						builder.withReleaseYear(value);					
					}
					else if("Systeminfo".equalsIgnoreCase(key)) {
						builder.withCatalog(value);
					}
				}
				else {
					List<d.a.a.i> anchors = tr.k("a");
					Iterator<d.a.a.i> iterator = anchors.iterator();
					while(iterator.hasNext()) {
						d.a.a.i currentAnchor = iterator.next();
						String href = currentAnchor.H("href");
						if(href.endsWith("&action=info")) {
							builder.withSystemInfo(currentAnchor.F().toString());
						}
					}
				}
			}
		}
		return builder;
	}

	/**
	 * Collect furthre information from document callout.
	 * 
	 * @param builder Release builder
	 * @return {@link Release.ReleaseBuilder} furtherInformation field filled.
	 */
	private Release.ReleaseBuilder parseCallout(Release.ReleaseBuilder builder) {
		List<d.a.a.i> elements = page.l("class", "callout", false);
		if(elements.isEmpty()) {
			return builder;
		}
		d.a.a.i calloutElement = elements.get(0);
		String furtherInformation = calloutElement.L().toString().trim();
		builder.withFurtherInformation(furtherInformation);
		return builder;
	}
	
	private void loadReleasePage(String id) throws MusikSammlerException {
		String path = "release/" + id;
		page = super.loadDocument(path);
		if(page == null) {
			throw new MusikSammlerException("Could not get source...");
		}
	}

	/**
	 * Transform HTML table row entries to {@link de.dallevan.musiksammler.entities.Track} object.
	 * 
	 * @param tableHeaderEntries Table header entry names
	 * @param values TD elements containing values
	 * @return {@link de.dallevan.musiksammler.entities.Track} object
	 */
	private Track parseTrack(List<String> tableHeaderEntries, List<d.a.a.i> values) {
		Track.Builder trackBuilder = new Track.Builder();
		String position = tableHeaderEntries.contains("Seite") ? values.get(tableHeaderEntries.indexOf("Seite")).F() + " " + values.get(tableHeaderEntries.indexOf("Track")).F() : String.valueOf(values.get(tableHeaderEntries.indexOf("Track")).F());
		trackBuilder.withPosition(position);
		trackBuilder.withTitle(String.valueOf(values.get(tableHeaderEntries.indexOf("Titel")).F()));
		trackBuilder.withDuration(String.valueOf(values.get(tableHeaderEntries.indexOf("Zeit")).F()));
		if(tableHeaderEntries.contains("Künstler/Band")) {
			List<d.a.a.i> artistCol = values.get(tableHeaderEntries.indexOf("Künstler/Band")).k("a");
			if(!artistCol.isEmpty()) {
				d.a.a.i artistLink = artistCol.get(0);
				String artistId = artistLink.H("href").replaceAll("/artist/", "").replaceAll("/", "");
				String artistNameString = artistLink.F().toString();
				String artistName = artistNameString.trim();
				trackBuilder.withArtistId(artistId);
				trackBuilder.withArtistName(artistName);
			}			
		}
		d.a.a.i specialFeatureElement = values.get(tableHeaderEntries.indexOf("Besonderheit"));
		boolean isInstrumental = !specialFeatureElement.l("title", "Instrumental", false).isEmpty();
		boolean isLive = !specialFeatureElement.l("title", "Live", false).isEmpty();
		boolean isHiddenTrack = !specialFeatureElement.l("title", "Hidden Track", false).isEmpty();
		boolean isBonusTrack = !specialFeatureElement.l("title", "Bonustrack", false).isEmpty();
		boolean isCoverSong = !specialFeatureElement.l("title", "Coversong", false).isEmpty();
		trackBuilder.withInstrumental(isInstrumental);
		trackBuilder.withLive(isLive);
		trackBuilder.withHiddenTrack(isHiddenTrack);
		trackBuilder.withBonusTrack(isBonusTrack);
		trackBuilder.withCoverSong(isCoverSong);
		
		return trackBuilder.build();
	}

	public void refresh() {
		releaseCache.c();
	}

	public Release getRelease(String releaseUrl) {
		String id = StringUtils.extractTrailingSegment(releaseUrl);
		Release result = null;
		// Cached by the trailing URL segment; the result is stored below under result.getId(), so
		// the two keys must match for a hit.
		if(releaseCache.d(id) != null) {
			return releaseCache.d(id);
		}
		else {
            try {
                // Loads into the shared page field, so parsing is not safe to run on several
                // threads at once.
                loadReleasePage(id);
                String ogUrl = getCanonicalLink(page);
                Release.ReleaseBuilder builder = new Release.ReleaseBuilder(ogUrl);
                d.a.a.i div = page.N("coverMain");
                builder = parseBreadcrumb(builder);
                List<d.a.a.i> chars = page.k("small");
                if (chars.size() == 1) {
                    String characteristics = chars.get(0).F().toString();
                    builder.withCharacteristics(characteristics);
                }
                builder = parseCoverTable(builder);
                builder = parsePriceAndCondition(builder);
                // div can be null when the page lacks coverMain, which throws here.
                List<d.a.a.i> ulElements = div.k("ul");
                for (d.a.a.i ul : ulElements) {
                    if ("imageGallery".equalsIgnoreCase(ul.H("id"))) {
                        List<d.a.a.i> imageElements = ul.k("li");
                        for (int i = 0; i < imageElements.size(); i++) {
                            String url = imageElements.get(i).H("data-src");
                            builder.addPicture(url);
                        }
                    }
                }
                builder = parseStatusIcons(builder);
                builder = parseCallout(builder);
                builder = parseTracks(builder);
                result = builder.build();
                // Releases the parsed document once the release is built; it stays held if parsing
                // throws.
                clearPage();
            } catch (MusikSammlerException e) {
                if (retryCount < 10) {
                    retryCount++;
                    // Retries by calling again with the bare id, which works because
                    // extractTrailingSegment returns the same id again.
                    result = getRelease(id);
                }
            }
		}
		if(result != null) {
			releaseCache.e(result.getId(), result);
		}
		
		return result;
	}

}
