package de.dallevan.musiksammler.util;

import android.content.Intent;

/**
 * Builds the intents that share a page of the website with another app.
 */
public final class ShareIntents {

	/**
	 * The class holds only static factories, so no instances are made.
	 */
	private ShareIntents() {
	}

	/**
	 * @param url the address to share
	 * @return an ACTION_SEND intent carrying the url as plain text
	 */
	public static Intent createShareIntent(final String url) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		// The plain text type lets any app that accepts text receive the url.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		return intent;
	}
}
