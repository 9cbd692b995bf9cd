/*
 * Builds a Release from a release page: getRelease loads the page into the shared page field, then
 * runs the parse steps in a fixed order, each filling part of one ReleaseBuilder, and finally
 * clears the field. Every private parse method reads page, so they work only between
 * loadReleasePage and clearPage. Built releases are kept in a ten-entry LRU cache until refresh
 * empties it, and a failed load is retried by calling getRelease again, bounded by a counter
 * shared across calls.
 */
package de.dallevan.musiksammler.buylist;

import android.support.v4.util.LruCache;
import android.util.Log;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Attributes;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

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
    private static final String TAG = ReleaseParser.class.getName();
	private static ReleaseParser instance;
	/**
	 * Page currently being parsed; set by loadReleasePage, read by every parse step and set back
	 * to null by clearPage after a successful build.
	 */
	private Source page;
    /**
     * Counts retries across all calls on this singleton and is reset by a successful load, so
     * after 10 failures in a row no further retry happens.
     */
    private int retryCount = 0;

	/**
	 * Holds at most 10 releases, evicting the least recently used; entries are stored under
	 * Release.getId() and looked up by the trailing segment of the release URL.
	 */
	private final LruCache<String, Release> releaseCache = new LruCache<>(10);

	private ReleaseParser() {

	}
	
	/**
	 * Takes the first element with itemprop="track" and treats each table inside it as one disc,
	 * numbered by its zero-based position; the text of the table's first header cell becomes that
	 * disc's name. Pages with no track element leave the builder's discs untouched.
	 */
	private Release.ReleaseBuilder parseTracks(Release.ReleaseBuilder builder) {
		List<Element> trackListElements = page.getAllElements("itemprop", "track", false);
		if(trackListElements.isEmpty()) {
			return builder;
		}
		Element trackTable = trackListElements.get(0);
		List<Element> discs = trackTable.getAllElements("table");
        List<Disc> parsedDiscs = new ArrayList<>();
		for(int i=0; i<discs.size(); i++) {
			Element disc = discs.get(i);
			Element headRow = disc.getAllElements("thead").get(0);
			Element trackNumberHeaderCell = headRow.getAllElements("th").get(0);
			parsedDiscs.add(parseDisc(String.valueOf(trackNumberHeaderCell.getTextExtractor()), i, disc));
			// The growing list is handed to the builder after each disc, so after the loop it
			// holds every parsed disc; a disc that parseDisc returned as null is in the list as
			// null.
			builder.withDiscs(parsedDiscs);
		}
		return builder;
	}
	
	private void clearPage() {
		page = null;
	}
	
	/**
	 * Returns null when the disc table is empty or has no tbody. Otherwise it collects the header
	 * names of the first thead, leaving out any whose text equals discNameHeader
	 * case-insensitively, and turns each row of the first tbody into a Track by passing the row's
	 * child elements with those names to parseTrack.
	 */
	private Disc parseDisc(String discNameHeader, int discNumber, Element discElement) {
		List<Track> tracks = new ArrayList<>();
		if(discElement.isEmpty()) {
			return null;
		}
		List<Element> bodies = discElement.getAllElements("tbody");
		if(bodies.isEmpty()) {
			return null;
		}
		List<Element> rows = discElement.getAllElements("thead");
		List<String> headers = new ArrayList<>();
		for(Element th : rows.get(0).getAllElements("th")) {
			String headerValue = String.valueOf(th.getTextExtractor());
			if(!headerValue.equalsIgnoreCase(discNameHeader)){
				headers.add(headerValue);
			}
		}
		for(Element tr : bodies.get(0).getAllElements("tr")) {
			List<Element> cols = tr.getChildElements();
			Track t = parseTrack(headers, cols);
			tracks.add(t);
		}
		return Disc.create(discNumber, tracks, discNameHeader);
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
		List<Element> details = page.getAllElements("colspan", "4", false);
		if(!details.isEmpty()) {
			loanedTo = String.valueOf(details.get(0).getContent());
			// The (?s) flag lets .* cross line breaks, so everything up to and including the
			// notice text is dropped and only what follows remains, e.g. "text\nDieser Tonträger
			// ist derzeit verliehen an: Y" gives "Y"; with no colspan="4" element the result stays
			// empty.
			loanedTo = loanedTo.replaceAll("(?s).*Dieser Tonträger ist derzeit verliehen an: ", "");
		}
		return loanedTo;
	}
			
	/**
	 * Returns the value attribute of the first option carrying a selected attribute, whatever that
	 * attribute's value; "k.A." is returned when the select is null or no option is selected.
	 */
	private String getSelectedOption(Element select) { 
		String selectedOption = "k.A.";
		if(select != null) {
			List<Element> options = select.getAllElements("option");
			for(Element option : options) {
				Attributes attributes = option.getAttributes();
				for(int i=0; i<attributes.size(); i++) {
					Attribute currentAttribute = attributes.get(i);
					if("selected".equalsIgnoreCase(currentAttribute.getName())) {
						return option.getAttributeValue("value");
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
		// Each of these text fields is null when the page has no element with that id; the two
		// conditions fall back to "k.A." through getSelectedOption and the two flags to false
		// through isChecked.
		builder.withPrice(page.getElementById("mPrice") != null ? page.getElementById("mPrice").getAttributeValue("value") : null);
		builder.withDate(page.getElementById("mDate") != null ? page.getElementById("mDate").getAttributeValue("value") : null);
		builder.withPlace(page.getElementById("mPlace") != null ? page.getElementById("mPlace").getAttributeValue("value") : null);
		builder.withComment(page.getElementById("mComment") != null ? page.getElementById("mComment").getAttributeValue("value") : null);
		builder.withSoundCarrierCondition(getSelectedOption(page.getElementById("mCondition")));
		builder.withCoverCondition(getSelectedOption(page.getElementById("mConditionCover")));
		builder.withNumberInCollection(page.getElementById("mCollectionNumber") != null ? page.getElementById("mCollectionNumber").getAttributeValue("value") : null);
		builder.withImported(isChecked(page.getElementById("mImport")));
		builder.withFirstPress(isChecked(page.getElementById("mFirstpress")));
		
		return builder;
	}
	
	/**
	 * @param builder Release builder
	 * @return {@link Release.ReleaseBuilder}
	 */
	private Release.ReleaseBuilder parseStatusIcons(Release.ReleaseBuilder builder) {
		// Counts spans that contain an i element, in document order; only the first three such
		// spans are used, as collection, shopping list and loan state, and each state is true when
		// the icon's class contains fa-trash. Later spans are ignored.
		int i = 0;
		List<Element> spans = page.getAllElements("span");
		for(Element span : spans) {
			Element icon = span.getFirstElement("i");
			if(icon != null) {
				i++;
				String className = icon.getAttributeValue("class");
				switch(i) {
				case 1: // Collection
					boolean inCollection = className.contains("fa-trash");
					builder.withInCollection(inCollection);
					break;
				case 2: // shopping list
					boolean onShoppingList = className.contains("fa-trash");
					builder.withOnShoppingList(onShoppingList);
					break;
				case 3: // loaned to
					boolean isLoaned = className.contains("fa-trash");
					// The borrower name is only read when the third icon shows the loan, so
					// withRentName is not called otherwise.
					if(isLoaned) {
						builder.withRentName(getLoanedTo());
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
	private boolean isChecked(Element element) {
		// Only the presence of an attribute named checked counts, matched case-insensitively; its
		// value is not examined, and a null element gives false.
		boolean result = false;
		if(element != null) {
			Attributes attributes = element.getAttributes();
			for(int i=0; i<attributes.size(); i++) {
				Attribute currentAttribute = attributes.get(i);
				if("checked".equalsIgnoreCase(currentAttribute.getName())) {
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
		// Only the first BreadcrumbList element is used; with none, the builder gets no artists,
		// title, album or format from this step.
		List<Element> breadcrumbEntries = page.getAllElements("itemtype", "http://schema.org/BreadcrumbList", false);
        Map<String, String> artistMap = new HashMap<>();
		if(breadcrumbEntries.size() >= 1) {
			List<Element> offTopLinks = breadcrumbEntries.get(0).getAllElements("a");
			for(Element link : offTopLinks) {
				String href = link.getAttributeValue("href");
				// Artist links map their visible text to the name extracted from the href; album
				// links set both album id and album URL to the raw href and the title to the link
				// text. A later link with the same text replaces an earlier map entry.
				if(href.contains("/artist/")) {
					String artistName = StringUtils.extractArtistName(href);
					artistMap.put(String.valueOf(link.getTextExtractor()), artistName);
				}
				else if(href.contains("/album/")) {
					builder.withAlbumId(href);
					builder.withAlbumUrl(href);
					builder.withTitle(String.valueOf(link.getTextExtractor()));
				}
			}
			// if only the album is given, the intpret is "various", but there is no
			// anchor element, so we have to take the name
			if(offTopLinks.size() == 2) {
				Element breadcrumb = breadcrumbEntries.get(0);
				if(breadcrumb != null) {
					List<Element> anchors = breadcrumb.getAllElements("itemprop", "name", false);
					if(anchors.size() > 1) {
						String artistName = anchors.get(1).getTextExtractor().toString();
						// Integer.MIN_VALUE as text is stored as the artist identifier, since this
						// name has no link to take one from.
						artistMap.put(artistName, Integer.toString(Integer.MIN_VALUE));									
					}					
				}
			}
			List<Element> track = breadcrumbEntries.get(0).getAllElements("class", "current", false);
			if(track.size() == 1) {
				List<Element> h1 = track.get(0).getAllElements("itemprop", "name", false);
				if(h1 != null) {
					String nameElement =h1.get(0).getTextExtractor().toString();
					// The greedy pattern drops everything from " (ID: " up to the last closing
					// parenthesis, then the rest is split on ", ": "CD, 2001 (ID: 123)" gives
					// format "CD" with characteristics and release year both "2001". Without a
					// comma only the format is set.
					nameElement = nameElement.replaceAll(" \\(ID: .*\\)", "").trim();
					String[] nameElementArr = nameElement.split("\\, ");
					builder.withFormat(nameElementArr[0]);
					if(nameElementArr.length > 1) {
						builder.withCharacteristics(nameElementArr[1]);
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
		// Every tr of every table under coverMain is visited. A row with exactly one th is read as
		// a key/value pair from the th text and the first td text; keys are matched
		// case-insensitively and unknown keys are ignored.
		Element div = page.getElementById("coverMain");
		List<Element> children = div.getAllElements("table");
		for(Element table : children) {
			List<Element> tbodies = table.getAllElements("tr");
			Iterator<Element> tbodyIterator = tbodies.iterator();
			while(tbodyIterator.hasNext()) {
				Segment tr = tbodyIterator.next();
				List<Element> thElements = tr.getAllElements("th");
				if(thElements.size() == 1) {
					String key = thElements.get(0).getTextExtractor().toString();
					List<Element> tdElements = tr.getAllElements("td");
					String value = tdElements.get(0).getTextExtractor().toString();
					if("Herstellungsland".equalsIgnoreCase(key)) {
						builder.withManufacturingCountry(value);
					}
					else if("Zeit".equalsIgnoreCase(key)) {
						builder.withRunningTime(value);
					}
					else if("EAN-Nr.".equalsIgnoreCase(key)) {
						builder.withEan(value);					
					}
					else if("Label/Labelcode".equalsIgnoreCase(key)) {
						// "k.A." and "nicht vorhanden" are stored as the label unchanged;
						// otherwise only a value splitting into exactly two parts is used, e.g.
						// "Some Label / LC 1234" gives label "Some Label" and label code "LC
						// 1234".
						String [] labelTmp = value.split(" / ");
						if("k.A.".equalsIgnoreCase(value) || "nicht vorhanden".equalsIgnoreCase(value)) {
							builder.withLabel(value);
						}
						else {
							if(labelTmp.length == 2) {
								builder.withLabel(labelTmp[0]);
								builder.withLabelCode(labelTmp[1]);
								// Only when the cell has a single link is the label id taken
								// from the last segment of its href.
								if(tr.getAllElements("td").get(0).getAllElements("a").size() == 1) {
									String href = tr.getAllElements("td").get(0).getAllElements("a").get(0).getAttributeValue("href");
									String labelId = StringUtils.extractTrailingSegment(href);
									Log.d(TAG, "parseCoverTable labelId: " + labelId);
									builder.withLabelId(labelId);
								}
							}
						}						
					}
					else if("Plattenfirma/Katalog-Nr.".equalsIgnoreCase(key)) {
						// All parts but the last are joined back with " / " as the company and the
						// last part is the catalog number: "A / B / 123" gives company "A / B" and
						// catalog "123". A value without " / " sets neither.
						String [] labelIdTmp = value.split(" / ");
						try {
							if(labelIdTmp.length > 1) {
								StringBuilder labelId = new StringBuilder(labelIdTmp[0]);
								for(int i=1; i<labelIdTmp.length - 1; i++) {
									labelId.append(" / ").append(labelIdTmp[i]);
								}
								builder.withCompany(labelId.toString());
								builder.withCatalog(labelIdTmp[labelIdTmp.length - 1]);								
							}
						}
						catch(ArrayIndexOutOfBoundsException e) {
							Log.e(TAG, "unable to get record company and catalog number from media.", e);
						}
					}		
					else if("Musikrichtung".equalsIgnoreCase(key)) {
						builder.withGenre(value);						
					}
					else if("Orig. Release".equalsIgnoreCase(key)) {
						builder.withOriginalReleaseYear(value);					
					}
					else if("Systeminfo".equalsIgnoreCase(key)) {
						builder.withSystemInfo(value);
					}
				}
				else {
					// Rows without exactly one th are scanned for links whose href ends with
					// "&action=info", and the link text becomes the system info; rows are visited
					// in order, so a later row overwrites a value set by an earlier one, including
					// one from the Systeminfo key.
					List<Element> anchors = tr.getAllElements("a");
					Iterator<Element> iterator = anchors.iterator();
					while(iterator.hasNext()) {
						Element currentAnchor = iterator.next();
						String href = currentAnchor.getAttributeValue("href");
						if(href.endsWith("&action=info")) {
							builder.withSystemInfo(currentAnchor.getTextExtractor().toString());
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
		// The third argument false makes the class value match case-insensitively; only the first
		// match is used, and its inner source text, trimmed, becomes the further information, so
		// tags inside the callout are kept.
		List<Element> elements = page.getAllElements("class", "callout", false);
		if(elements.isEmpty()) {
			return builder;
		}
		Element calloutElement = elements.get(0);
		String furtherInformation = calloutElement.getContent().toString().trim();
		builder.withFurtherInformation(furtherInformation);
		return builder;
	}
	
	/**
	 * The path is "release/" plus the id; a null document is turned into MusikSammlerException,
	 * which getRelease catches to retry.
	 */
	private void loadReleasePage(String id) throws MusikSammlerException {
		page = super.loadDocument("release/" + id);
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
	private Track parseTrack(List<String> tableHeaderEntries, List<Element> values) {
		Track.Builder trackBuilder = new Track.Builder();
		// With a "Seite" column the position joins side and track text with a space, e.g. "A" and
		// "3" give "A 3"; otherwise it is the track text alone. Each cell is found at the index of
		// its header name in tableHeaderEntries.
		String position = tableHeaderEntries.contains("Seite") ? values.get(tableHeaderEntries.indexOf("Seite")).getTextExtractor() + " " + values.get(tableHeaderEntries.indexOf("Track")).getTextExtractor() : String.valueOf(values.get(tableHeaderEntries.indexOf("Track")).getTextExtractor());
		trackBuilder.setNumber(position);
		trackBuilder.setTitle(String.valueOf(values.get(tableHeaderEntries.indexOf("Titel")).getTextExtractor()));
		trackBuilder.setTime(String.valueOf(values.get(tableHeaderEntries.indexOf("Zeit")).getTextExtractor()));
		if(tableHeaderEntries.contains("Künstler/Band")) {
			List<Element> artistCol = values.get(tableHeaderEntries.indexOf("Künstler/Band")).getAllElements("a");
			if(!artistCol.isEmpty()) {
				Element artistLink = artistCol.get(0);
				// Removes "/artist/" and then every remaining slash, so "/artist/some-band/" gives
				// artist id "some-band".
				String artistId = artistLink.getAttributeValue("href").replaceAll("/artist/", "").replaceAll("/", "");
				String artistName = artistLink.getTextExtractor().toString().trim();
				trackBuilder.setArtistId(artistId);
				trackBuilder.setArtist(artistName);
			}			
		}
		Element specialFeatureElement = values.get(tableHeaderEntries.indexOf("Besonderheit"));
		// Each flag is true when the Besonderheit cell contains an element whose title attribute
		// equals that label, compared case-insensitively.
		boolean isInstrumental = !specialFeatureElement.getAllElements("title", "Instrumental", false).isEmpty();
		boolean isLive = !specialFeatureElement.getAllElements("title", "Live", false).isEmpty();
		boolean isHiddenTrack = !specialFeatureElement.getAllElements("title", "Hidden Track", false).isEmpty();
		boolean isBonusTrack = !specialFeatureElement.getAllElements("title", "Bonustrack", false).isEmpty();
		boolean isCoverSong = !specialFeatureElement.getAllElements("title", "Coversong", false).isEmpty();
		trackBuilder.setInstrumental(isInstrumental);
		trackBuilder.setLive(isLive);
		trackBuilder.setHiddenTrack(isHiddenTrack);
		trackBuilder.setBonusTrack(isBonusTrack);
		trackBuilder.setCover(isCoverSong);
		
		return trackBuilder.build();
	}

	public void refresh() {
		releaseCache.evictAll();
	}

	public Release getRelease(String releaseUrl) {
		String id = StringUtils.extractTrailingSegment(releaseUrl);
		Release result = null;
		if(releaseCache.get(id) != null) {
			return releaseCache.get(id);
		}
		else {
            try {
                loadReleasePage(id);
                String ogUrl = getCanonicalLink(page);
                Release.ReleaseBuilder builder = new Release.ReleaseBuilder(ogUrl);
                Element div = page.getElementById("coverMain");
                builder = parseBreadcrumb(builder);
                // When the page has exactly one small element, its text replaces the
                // characteristics parseBreadcrumb set a step earlier.
                List<Element> chars = page.getAllElements("small");
                if (chars.size() == 1) {
                    String characteristics = chars.get(0).getTextExtractor().toString();
                    builder.withCharacteristics(characteristics);
                }
                builder = parseCoverTable(builder);
                builder = parsePriceAndCondition(builder);
                List<Element> ulElements = div.getAllElements("ul");
                for (Element ul : ulElements) {
                    // Pictures come from the data-src attribute of each li in a ul with id
                    // imageGallery inside coverMain, added in page order.
                    if ("imageGallery".equalsIgnoreCase(ul.getAttributeValue("id"))) {
                        List<Element> imageElements = ul.getAllElements("li");
                        for (int i = 0; i < imageElements.size(); i++) {
                            String url = imageElements.get(i).getAttributeValue("data-src");
                            builder.addPicture(url);
                        }
                    }
                }
                builder = parseStatusIcons(builder);
                builder = parseCallout(builder);
                builder = parseTracks(builder);
                result = builder.build();
                // Only this success path clears page; any exception other than
                // MusikSammlerException propagates out of getRelease and leaves the page set and
                // the counter unchanged.
                retryCount = 0;
                clearPage();
            } catch (MusikSammlerException e) {
                // A failed load retries by recursion with the extracted id; once the counter has
                // reached 10 the failure is swallowed and null is returned, and null is never
                // cached.
                if (retryCount < 10) {
                    retryCount++;
                    result = getRelease(id);
                }
            }
		}
		if(result != null) {
			releaseCache.put(result.getId(), result);
		}
		
		return result;
	}

}
