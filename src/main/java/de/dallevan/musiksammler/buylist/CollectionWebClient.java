/*
 * Keeps one lazily created client that adds, updates and removes releases in the user's collection
 * and rental list, using the inherited request helpers and the shared cookies. buildFormParams
 * turns purchase details into form fields; adding posts them when present and otherwise sends a
 * plain GET. loadCollection returns the exported CSV rows without the header, retrying after
 * failures.
 */
package de.dallevan.musiksammler.buylist;

import android.util.Log;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for communication with media: collection and rental list
 */
public final class CollectionWebClient extends BaseWebClient {
	
	private static final String logTag = CollectionWebClient.class.getName();
	private static CollectionWebClient instance;
	/**
	 * Counts failed loadCollection attempts on the singleton; it is never reset in the shown code,
	 * so the limit of ten applies to all calls combined.
	 */
	private int retryCount = 0;
	
	private CollectionWebClient() {
		super();
	}
	
	/**
	 * Creates the instance on the first call and returns the same one after that.
	 */
	public static CollectionWebClient getInstance() {
		if (instance == null) {
			instance = new CollectionWebClient();
		}
		return instance;
	}

	private Map<String, String> buildFormParams(Release release) {
		// purchase data as form fields, empty without optional details
		Map<String, String> urlParameters = new HashMap<>();
		if (release.hasOptionalDetails()) {
			// Every dot becomes a comma, for example 12.99 becomes 12,99.
			urlParameters.put("price", release.getPrice().replaceAll("\\.", ","));
			String date = release.getDate();
			if (StringUtils.isMeaningful(date)) {
				// A d.m.y date is reordered to y-m-d, for example 24.12.2019 becomes 2019-12-24.
				// Fewer than three dot-separated parts leave purchaseDate empty.
				String[] dateArr = date.split("\\.", 3);
				if (dateArr.length == 3) {
					urlParameters.put("purchaseDate",
							dateArr[2] + "-" + dateArr[1] + "-" + dateArr[0]);
				}
			}
			if (!urlParameters.containsKey("purchaseDate")) {
				urlParameters.put("purchaseDate", "");
			}
			urlParameters.put("seller", release.getPlace());
			urlParameters.put("comment", release.getComment());
			urlParameters.put("conditionMedia", release.getSoundCarrierCondition());
			urlParameters.put("conditionCover", release.getCoverCondition());
			urlParameters.put("collectionNumber", release.getNumberInCollection());
			// A 1 here is sent by buildFormBody as 0 followed by 1.
			urlParameters.put("import", release.isImported() ? "1" : "0");
			urlParameters.put("firstPress", release.isFirstPress() ? "1" : "0");
			urlParameters.put("formSubmit", "");
		}		
		return urlParameters;
	}
	
	@SuppressWarnings("UnusedReturnValue")
	public Release addToCollection(Release release) {
		final Map<String, String> urlParameters = buildFormParams(release);
		
		// Without details the map is empty, so the GET goes to the add URL with no query string.
		if (release.hasOptionalDetails()) {
			postFormStatus(release.getUrl() + "add-to-collection/",
					urlParameters, release.getUrl());		
		} else {
			requestPage(release.getUrl() + "add-to-collection/",
					urlParameters, release.getUrl());
		}
		
		// Set whatever the server answered; request failures are only logged by the helpers.
		release.setInCollection(true);
		
		return release;
	}
	
	@SuppressWarnings("UnusedReturnValue")
	public Release updatePurchaseData(final Release release) {
		final Map<String, String> urlParameters = buildFormParams(release);
		// Without details the form map is empty, so the POST carries an empty body.
		postFormStatus(release.getUrl() + "update-purchase-data/",
				urlParameters, null);
		return release;
	}
	
	public List<String[]> loadCollection() throws MusikSammlerException {
		List<String[]> result = null;
		
		try {
			result = super.readCollectionCsv();
			if (result != null && result.size() > 0) {
				// Drops the header row of the export.
				result.remove(0);
			}
		} catch (MusikSammlerException e) {
			Log.e(logTag, "unable to get collection", e);
			
			// Retries by recursion, catching the exception of each nested attempt, until
			// retryCount reaches 10; after that the exception is rethrown.
			if (retryCount < 10) {
				retryCount++;
				result = loadCollection();
			} else {
				throw e;
			}
		}
		
		return result;
	}
	
	public Release removeFromCollection(Release release) {
		requestPage(release.getUrl() + "remove-from-collection/",
				new HashMap<>(), release.getUrl());
		return release;
	}

	public String removeFromRentals(String releaseId) {
		// releaseId is inserted into the path unencoded.
		postStatus("https://www.musik-sammler.de/rentallist/remove/" + releaseId + "/", null);
		return releaseId;
	}
	
	public void addToRentals(String releaseId, String rentName) {
		final Map<String, String> urlParameters = new HashMap<>();
		urlParameters.put("rentName", rentName);
		postFormStatus("https://www.musik-sammler.de/rentallist/add/" + releaseId + "/", urlParameters, null);
	}
	
}
