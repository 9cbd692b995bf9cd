package de.dallevan.musiksammler.buylist;

import android.util.Log;

import d.a.a.j0;

import de.dallevan.musiksammler.MusikSammlerException;

import java.util.List;

public class NewsChecker extends BaseWebClient {
    private static final String TAG = "de.dallevan.musiksammler.i.c.g";
	private static NewsChecker instance;

	private NewsChecker() {}
	
	/**
	 * Lazy singleton without synchronization; two threads calling at once can each create an
	 * instance.
	 */
	public static NewsChecker getInstance() {
		if(instance == null) {
			instance = new NewsChecker();
		}
		
		return instance;
	}
	
	public boolean hasNewsMessages() throws MusikSammlerException {
		Log.d(TAG, "hasNewsMessages()");
        j0 startPage = super.loadDocument("");
		if(startPage == null) {
			throw new MusikSammlerException("Unable to get Startpage");
		}
		List<d.a.a.i> spans = startPage.o("notifyIcon");
		boolean result = false;
		if(spans != null) {
            for (d.a.a.i span : spans) {
                // Only the first notifyIcon span is examined; the break ends the loop after one
                // pass.
                result = span.o("numberAlert").size() > 0;
                break;
            }
		}		
		return result;
	}
}
