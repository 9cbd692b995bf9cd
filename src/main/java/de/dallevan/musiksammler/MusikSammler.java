/*
 * Application subclass that runs once per process start. It sets up the shared image loader with
 * memory and disk caching, switches the resources to a language code stored under "locale" in the
 * default shared preferences, and publishes itself through a static accessor. It then schedules
 * the collection and messages background services and runs one unread-messages check straight
 * away. getLanguageCode and isNetworkAvailable are helpers reachable through getInstance(), which
 * returns null until onCreate has reached its assignment.
 */
package de.dallevan.musiksammler;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.dallevan.musiksammler.actions.ActionHandler;
import de.dallevan.musiksammler.actions.ActionType;
import de.dallevan.musiksammler.backgroundservices.CollectionService;
import de.dallevan.musiksammler.backgroundservices.MessagesService;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.Locale;

public final class MusikSammler extends Application {

	/**
	 * Set in onCreate to the running application object and null before that, so code running
	 * earlier in startup gets null from getInstance().
	 */
	private static MusikSammler instance;

	public static MusikSammler getInstance() {
		return instance;
	}

	private void initImageLoader() {
		// Initialises the process-wide ImageLoader singleton, so later display calls without their
		// own options cache each image both in memory and on disk.
		final ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this.getApplicationContext());
		final DisplayImageOptions.Builder displayImageOptionsBuilder = new DisplayImageOptions.Builder();
		displayImageOptionsBuilder.cacheInMemory(true);
		displayImageOptionsBuilder.cacheOnDisk(true);
		builder.defaultDisplayImageOptions(displayImageOptionsBuilder.build());
		ImageLoader.getInstance().init(builder.build());
	}

	/**
	 * Does nothing when the stored code is missing or blank, or when it already matches the
	 * current language ignoring case. For example, a stored "de" on a device already set to German
	 * returns before the configuration is touched.
	 */
	private void applyStoredLocale() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String storedLocale = prefs.getString("locale", null);
		if (StringUtils.isBlank(storedLocale)) {
			return;
		}
		Resources resources = this.getBaseContext().getResources();
		final Configuration currentConfiguration = resources.getConfiguration();
		// check if configuration needs to be adapted
		if (storedLocale.equalsIgnoreCase(currentConfiguration.locale.getLanguage())) {
			return;
		}
		// The stored value is used as a bare language code with no country part, and it becomes
		// both the JVM default and the resources' locale.
		final Locale locale = new Locale(storedLocale);
		Locale.setDefault(locale);
		currentConfiguration.locale = locale;
		resources.updateConfiguration(currentConfiguration, resources.getDisplayMetrics());
	}

	public String getLanguageCode() {
		final Resources resources = this.getBaseContext().getResources();
		final Configuration currentConfiguration = resources.getConfiguration();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored preference wins, and the current configuration's language is only the
		// fallback when nothing is stored.
		final String storedLanguage = prefs.getString("locale", currentConfiguration.locale.getLanguage());
		// Only two results exist: "de" in any case becomes "de", and every other language, for
		// example "fr", maps to "en".
		return "de".equalsIgnoreCase(storedLanguage) ? "de" : "en";
	}

	/**
	 * Tests if there is a network connection.
	 * 
	 * @return <code>true</code> if a network connection is available,
	 *         otherwise <code>false</code>.
	 */
	public boolean isNetworkAvailable() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may return null, and then no network is reported.
		final NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo()
				: null;
		// A connection that is still being set up already counts as available.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.initImageLoader();
		this.applyStoredLocale();

		// Published only after the image loader and locale are set up. The getInstance() calls
		// below depend on this assignment coming first, or they would pass null.
		instance = this;

		// schedule collection service
		CollectionService.updateSchedule(this);
		// schedule messages service
		MessagesService.updateSchedule(this);
		// trigger one time
		Log.d(MusikSammler.class.getName(), "Check for messages");
		// The messages check runs here, on the calling thread: a handler is created for the
		// unread-messages action and fed an intent addressed to MessagesService, marked with
		// "from_service", and then its result is published.
		final ActionHandler<?> messagesActionHandler =
				ActionType.fromAction("de.dallevan.musiksammler.ACTION_HAS_UNREAD_MESSAGES").createHandler(getInstance());
		final Intent messagesServiceIntent = new Intent(getInstance(), MessagesService.class);
		messagesServiceIntent.setAction("de.dallevan.musiksammler.ACTION_HAS_UNREAD_MESSAGES");
		messagesServiceIntent.putExtra("from_service", true);
		messagesActionHandler.execute(messagesServiceIntent);
		messagesActionHandler.publishResult();
		Log.d(MusikSammler.class.getName(), "Done check for messages");
	}

}
