/*
 * Settings screen that shows PreferencesFragment and reacts to preference clicks and changes. A
 * click can open one of four dialogs, reschedule a background service or start an update check.
 * Changing the username or password starts a new login through MusikSammlerIntentService, changing
 * an interval reschedules its service, and changing the locale clears caches. The dialog that is
 * showing is tracked through dialog and dialogType so it can be reopened after recreation. After a
 * login started here, loginPending makes the back action reload the collection.
 */
package de.dallevan.musiksammler.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.backgroundservices.CollectionService;
import de.dallevan.musiksammler.backgroundservices.MessagesService;
import de.dallevan.musiksammler.backgroundservices.UpdateService;
import de.dallevan.musiksammler.entities.Login;
import de.dallevan.musiksammler.fragments.PreferencesFragment;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;
import de.dallevan.musiksammler.service.AppController;
import de.dallevan.musiksammler.util.StringUtils;

import java.io.File;

/**
 * Class PreferencesActivity
 * 
 */
public final class PreferencesActivity extends MSBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Holds the most recently shown dialog, which onSaveInstanceState checks to see whether it is
	 * still showing.
	 */
	private AlertDialog dialog;

	/**
	 * Set once a login has been queued and never cleared in this class. onBackPressed reads it.
	 */
	private boolean loginPending = false;
	
	/**
	 * The codes are 1 for clear cache, 2 for clear database, 3 for about and 4 for locale, with 0
	 * meaning none. They are saved under "showDialog" and used to reopen the dialog in onCreate.
	 */
	private int dialogType = 0;


	@SuppressLint("InflateParams")
	private AlertDialog showAboutDialog() {
		this.dialogType = 3;
		View view = getLayoutInflater().inflate(R.layout.dialog_about , null);
		TextView textView = (TextView) view.findViewById(R.id.aboutText);
		// LinkMovementMethod makes the links in the about text clickable.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dialog_title_about).setView(view).setNeutralButton(android.R.string.ok, null).create();
		dialog.show();
		return dialog;
	}

	/**
	 * Method showClearCacheDialog
	 * 
	 * @return
	 */
	private AlertDialog showClearCacheDialog() {
		this.dialogType = 1;
		AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_title_clearCache).setMessage(R.string.dialog_msg_clearCache).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only direct children of the internal and external cache directories are deleted.
				// File.delete does not remove a directory that is not empty, so such folders stay.
				File cacheDir = getCacheDir();
				if (cacheDir != null && cacheDir.canWrite()) {
					File[] children = cacheDir.listFiles();
					for (File f : children) {
						f.delete();
					}
				}
				cacheDir = getExternalCacheDir();
				if (cacheDir != null && cacheDir.canWrite()) {
					File[] children = cacheDir.listFiles();
					for (File f : children) {
						f.delete();
					}
				}
				
				// After the caches are cleared, a new login is started with the stored
				// credentials.
				loginWithStoredCredentials();
			}
		}).setNegativeButton(android.R.string.no, null).create();
		dialog.show();
		return dialog;
	}

	/**
	 * Method showClearDatabaseDialog
	 * 
	 * @return
	 */
	private AlertDialog showClearDatabaseDialog() {
		this.dialogType = 2;
		// The "Yes" button only starts a new login with the stored credentials.
		AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_title_clearCookies).setMessage(R.string.dialog_msg_clearCookies).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				loginWithStoredCredentials();
			}
		}).setNegativeButton(android.R.string.no, null).create();
		dialog.show();
		return dialog;
	}
	
	private AlertDialog showLocaleDialog() {
		this.dialogType = 4;
		AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dialog_title_locale).setMessage(R.string.dialog_msg_change_locale).setNeutralButton(android.R.string.ok, null).create();
		dialog.show();
		return dialog;
	}

	private void loginWithStoredCredentials() {
		login(PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()));
	}

	/**
	 * Method login
	 * 
	 * @param prefs
	 */
	private void login(SharedPreferences prefs) {
		String user = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		// Both username and password must be non-blank. Otherwise nothing happens and loginPending
		// stays as it was.
		if (!(StringUtils.isBlank(user) || StringUtils.isBlank(password))) {
			// The app logs out first, then queues ACTION_AUTHENTICATE with a Login extra. The base
			// class's AuthenticateReceiver is registered for that action.
			AppController.getInstance().logout();
			Intent intent = new Intent(this, MusikSammlerIntentService.class);
			intent.setAction("de.dallevan.musiksammler.ACTION_AUTHENTICATE");
			intent.putExtra("login", Login.create(user, password));
			Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.progress_dialog_login, Toast.LENGTH_SHORT).show();
			setProgressBarIndeterminateVisibility(true);
			MusikSammlerIntentService.startWork(this, intent);
	        loginPending = true;
		}
	}
	
	@Override
	public void onBackPressed() {
		// If a login was started here and an account is configured, leaving the screen deletes the
		// local collection and queues a reload. The activity finishes in every case.
		if (loginPending && AppController.getInstance().isAccountConfigured()) {
			AppController.getInstance().deleteCollection();
			Intent intent = new Intent(this, MusikSammlerIntentService.class);
			intent.setAction("de.dallevan.musiksammler.ACTION_LOAD_COLLECTION");
			Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.progress_dialog_collection, Toast.LENGTH_SHORT).show();
			MusikSammlerIntentService.startWork(this, intent);		
		}
		finish();

	}

	/**
	 * Method overrides/implements
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// check locale and adapt locale to only 'de' or 'en'
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance());
		// A missing locale is seeded as "de" when the system language is "de" and as "en"
		// otherwise. For example, "fr" becomes "en".
		final String language = pref.getString("locale", null);
		if (StringUtils.isBlank(language)) {
			final Configuration conf = getBaseContext().getResources().getConfiguration();
			if (conf != null) {
				final String newLang = "de".equalsIgnoreCase(conf.locale.getLanguage()) ? "de" : "en";
				pref.edit().putString("locale", newLang).apply();
			}
		}
		// The fragment is replaced on every create, including after recreation.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
		// This reopens the dialog that was showing when state was saved. A value of 0 or a missing
		// entry opens nothing, and unknown codes are ignored.
		if (savedInstanceState != null && savedInstanceState.getInt("showDialog") != 0) {
			switch (savedInstanceState.getInt("showDialog")) {
			case 1:
				dialog = showClearCacheDialog();
				break;
			case 2:
				dialog = showClearDatabaseDialog();
				break;
			case 3:
				dialog = showAboutDialog();
				break;
			case 4:
				dialog = showLocaleDialog();
				break;
			}
		}
	}

	/**
	 * Method overrides/implements
	 * 
	 * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// Keys are compared ignoring case. Returning true marks every click as handled, even for
		// keys that match nothing.
		if ("clearCache".equalsIgnoreCase(key)) {
			dialog = showClearCacheDialog();
		} else if ("clearDatabase".equalsIgnoreCase(key)) {
			dialog = showClearDatabaseDialog();
		} else if ("about".equalsIgnoreCase(key)) {
			dialog = showAboutDialog();
		} else if (preference instanceof CheckBoxPreference) {
			if ("syncCollectionInBackground".equalsIgnoreCase(key)) {
				CollectionService.updateSchedule(this);
			} else if ("syncMessagesInBackground".equalsIgnoreCase(key)) {
				MessagesService.updateSchedule(this);
			} else if ("checkForUpdatesInBackground".equalsIgnoreCase(key)) {
				UpdateService.updateSchedule(this);
			}
		} else if ("versionNumber".equalsIgnoreCase(key)) {
			// The update check comes from the base class, and its reply is handled by the base
			// class's update receiver.
			startUpdateCheck();		
		}
		return true;
	}

	/**
	 * Method overrides/implements
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// The type is saved only while the dialog is still showing. The dialog is then dismissed
		// so its window does not outlive this activity instance.
		if ((dialog != null) && (dialog.isShowing())) {
			outState.putInt("showDialog", dialogType);
			dialog.dismiss();
		}

	}

	/**
	 * Method overrides/implements
	 * 
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences
	 *      , java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each key is checked separately. Editing the username and then the password starts two
		// logins, provided both values are non-blank each time.
		if ("username".equalsIgnoreCase(key) || "password".equalsIgnoreCase(key)) {
			login(sharedPreferences);
		}
		if ("syncCollectionInterval".equalsIgnoreCase(key)) {
			CollectionService.updateSchedule(this);
		}
		if ("syncMessagesInterval".equalsIgnoreCase(key)) {
			MessagesService.updateSchedule(this);
		}
		if ("locale".equalsIgnoreCase(key)) {
			// The new locale takes effect through the base class's applyLocale on the next create
			// or resume.
			AppController.getInstance().clearCaches();			
			dialog = showLocaleDialog();
		}
	}
}
