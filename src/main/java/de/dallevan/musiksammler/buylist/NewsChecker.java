/*
 * Reports whether the fetched start page shows a notification counter; a missing page raises
 * MusikSammlerException rather than returning false.
 */
package de.dallevan.musiksammler.buylist;

import android.util.Log;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;

import de.dallevan.musiksammler.MusikSammlerException;

import java.util.List;

public class NewsChecker extends BaseWebClient {
    private static final String TAG = NewsChecker.class.getName();
	private static NewsChecker instance;

	private NewsChecker() {}
	
	public static NewsChecker getInstance() {
		if(instance == null) {
			instance = new NewsChecker();
		}
		
		return instance;
	}
	
	public boolean hasNewsMessages() throws MusikSammlerException {
		Log.d(TAG, "hasNewsMessages()");
        Segment startPage = super.loadDocument("");
		if(startPage == null) {
			throw new MusikSammlerException("Unable to get Startpage");
		}
		// Only the first notifyIcon element is examined, because the loop breaks after one pass;
		// the result is true when that element holds at least one numberAlert element and false
		// when there is none.
		List<Element> spans = startPage.getAllElementsByClass("notifyIcon");
		boolean result = false;
		if(spans != null) {
            for (Element span : spans) {
                result = span.getAllElementsByClass("numberAlert").size() > 0;
                break;
            }
		}		
		return result;
	}
}
