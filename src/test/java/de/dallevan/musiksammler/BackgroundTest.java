/*
 * Drives the preference screen, the background jobs and the intent service, and checks what they
 * leave behind: toasts, dialogs, scheduled jobs and alarms, notifications, started intents and
 * files. The helpers open PreferencesActivity, find preferences through the PreferenceFragment
 * placed in android.R.id.content, and simulate taps. Other helpers read JobScheduler and
 * NotificationManager state. Several tests first sign in or start the collection screen signed in,
 * because the jobs and the data-protection check work with the stored account. Remote pages are
 * changed during a test by passing a row to the Consumer kept under the system property
 * site.standin.apply.
 */
package de.dallevan.musiksammler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import de.dallevan.musiksammler.actions.ActionHandler;
import de.dallevan.musiksammler.activities.CollectionActivity;
import de.dallevan.musiksammler.activities.PreferencesActivity;
import de.dallevan.musiksammler.backgroundservices.CollectionService;
import de.dallevan.musiksammler.backgroundservices.MessagesService;
import de.dallevan.musiksammler.backgroundservices.UpdateService;
import de.dallevan.musiksammler.database2.CollectionStorage;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;

/** Preferences, background jobs, messages, updates and the data-protection notice, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class BackgroundTest {

	/**
	 * setup() runs create, start and resume, so the preference fragment is already attached when
	 * preference() looks it up.
	 */
	static PreferencesActivity preferences() {
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	/**
	 * Assumes the activity's content is a PreferenceFragment. findPreference returns null for an
	 * unknown key, and tap() would then fail on that null.
	 */
	static Preference preference(final PreferencesActivity activity, final String key) {
		return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
	}

	/** A tap on the preference, as the preference screen hands it on. */
	static void tap(final PreferencesActivity activity, final String key) {
		final Preference preference = preference(activity, key);
		final PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager()
				.findFragmentById(android.R.id.content)).getPreferenceScreen();
		// performClick(PreferenceScreen) is hidden API, so it is reached by reflection with the
		// fragment's own screen. This runs the preference's normal click handling, which includes
		// flipping a checkbox preference and calling its change listeners.
		ReflectionHelpers.callInstanceMethod(preference, "performClick", ClassParameter.from(PreferenceScreen.class, screen));
		// Waits after every tap, so work started by the click can finish before the caller asserts
		// on it.
		Host.awaitWork();
	}

	static JobScheduler jobs() {
		return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
	}

	static Notification notification() {
		// Returns whatever is posted under notification id 10, or null if nothing is. The message
		// job and the update job are both read through this one id.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(10);
	}

	static void startedIntentService(final String action) {
		// The intent carries only an action, so the service has to choose its handler from the
		// action string alone.
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusikSammlerIntentService.class).setAction(action);
		MusikSammlerIntentService.startWork(RuntimeEnvironment.getApplication(), intent);
		Host.awaitWork();
	}

	@Test
	public void preferenceDialogsClearingAndLanguage() throws Exception {
		final CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		StartApp.signIn(collection, StartApp.USER, StartApp.PASSWORD);
		// Waits for all four rows, so the clear-database step below has stored data to remove.
		Host.await("the collection", () -> CollectionScreenTest.list(collection).getCount() == 4);

		final PreferencesActivity preferences = preferences();
		final File cached = new File(preferences.getCacheDir(), "page.html");
		// In each of these two lines, the second operand of the || also accepts a directory or
		// file that already exists, so a leftover from an earlier run does not fail the test.
		assertTrue(cached.getParentFile().exists() || cached.getParentFile().mkdirs());
		assertTrue(cached.createNewFile() || cached.exists());
		// Clear cache only asks first; the positive button of the newest dialog confirms it.
		tap(preferences, "clearCache");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toasts are reset after confirming and before waiting, so the toast checked below can
		// only come from work that ran after the confirmation.
		ShadowToast.reset();
		Host.awaitWork();
		assertFalse(cached.exists());
		// The test expects a new "Logged in." toast after clearing, so the stored account is used
		// again after the cache is gone.
		assertTrue(ShadowToast.showedToast("Logged in."));

		tap(preferences, "clearDatabase");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowToast.reset();
		Host.awaitWork();
		assertTrue(ShadowToast.showedToast("Logged in."));

		tap(preferences, "about");
		// The about dialog is recognised by the aboutText view inside it.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.aboutText));
	}

	/** The collection screen's button, options menu and drawer texts after the language is chosen and the app restarted. */
	static List<String> collectionTextsAfterChoosing(final String language, final String dialogTitle) {
		((ListPreference) preference(preferences(), "locale")).setValue(language);
		// The language dialog is checked before the restart, and its title is still in the
		// previous language: choosing "de" from English shows the title "Language".
		assertEquals(dialogTitle, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The new language only shows in activities built after this restart.
		Host.restartApp();
		final CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		// Three texts are read: the sort button, the preferences menu item and the drawer entry at
		// index 3 (the fourth).
		return Arrays.asList(((Button) collection.findViewById(R.id.sortButton)).getText().toString(),
				shadowOf(collection).getOptionsMenu().findItem(R.id.show_preferences).getTitle().toString(),
				((ListView) collection.findViewById(R.id.left_drawer)).getAdapter().getItem(3).toString());
	}

	@Test
	public void choosingGermanShowsGermanTextsAfterARestart() {
		// These calls depend on their order. Choosing "en" shows the German title "Sprache" only
		// because the call before it switched the app to German.
		assertEquals(Arrays.asList("Sortieren", "Einstellungen", "Einkaufsliste"), collectionTextsAfterChoosing("de", "Language"));
		assertEquals(Arrays.asList("Sort", "Settings", "Shopping list"), collectionTextsAfterChoosing("en", "Sprache"));
	}

	@Test
	public void checkBoxesScheduleTheJobsAndTheBootRestoresThem() {
		final PreferencesActivity preferences = preferences();
		// These values are stored before the checkboxes are tapped, so the jobs are scheduled with
		// them: a one-hour interval (3600000 ms) and messages on unmetered networks only.
		PreferenceManager.getDefaultSharedPreferences(preferences).edit().putBoolean("syncMessagesWifiOnly", true)
				.putString("syncCollectionInterval", "3600000").commit();
		tap(preferences, "syncCollectionInBackground");
		tap(preferences, "syncMessagesInBackground");
		tap(preferences, "checkForUpdatesInBackground");
		// Each job id carries the setting of its own preference, which shows that the three taps
		// reached three separate jobs.
		assertEquals(3600000, jobs().getPendingJob(6666).getIntervalMillis());
		assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobs().getPendingJob(6662).getNetworkType());
		assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs().getPendingJob(6663).getNetworkType());

		// With every job cancelled, the boot broadcast by itself has to schedule all three again
		// from the stored checkbox values.
		jobs().cancelAll();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.awaitWork();
		assertEquals(3, jobs().getAllPendingJobs().size());

		// A second tap turns update checking off, and that must cancel job 6663.
		tap(preferences, "checkForUpdatesInBackground");
		assertNull(jobs().getPendingJob(6663));
	}

	@Test
	public void jobsSyncTheCollectionAndNotifyOfMessagesAndUpdates() throws Exception {
		final CollectionActivity collection = CollectionScreenTest.startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		((Consumer<String>) System.getProperties().get("site.standin.apply")).accept("owned|Test User|50010|||||||||no|no");
		Host.runJob(CollectionService.class);
		assertEquals(5, CollectionStorage.getInstance().countEntries());

		Host.restartApp();
		// After the restart, the notification under id 10 is expected to announce new messages.
		assertEquals("New messages", notification().extras.getString(Notification.EXTRA_TITLE));
		// The notification opens the collection screen with ACTION_OPEN_MESSAGES, and that screen
		// in turn starts a view of the site's messages page.
		final Intent open = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals("de.dallevan.musiksammler.ACTION_OPEN_MESSAGES", open.getAction());
		final CollectionActivity opened = Robolectric.buildActivity(CollectionActivity.class, open).setup().get();
		assertEquals("https://www.records-portal.example/?do=msg", shadowOf(opened).getNextStartedActivity().getDataString());

		// The messages page is fetched and read to the end before the job runs. After that fetch
		// the test expects nothing under id 10 once the messages job has run.
		try (InputStream read = new URL("https://www.musik-sammler.de/?do=msg").openStream()) {
			read.readAllBytes();
		}
		Host.runJob(MessagesService.class);
		assertNull(notification());

		// The update job posts under the same id 10, replacing whatever was shown there before.
		Host.runJob(UpdateService.class);
		assertEquals("Update verfügbar", notification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void jobsKeepRunningUntilFinishedAndAskNoRetryAfterSuccess() {
		CollectionScreenTest.startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		for (final Class<? extends JobService> job : Arrays.asList(CollectionService.class, MessagesService.class, UpdateService.class)) {
			final JobService service = Robolectric.buildService(job).create().get();
			// For a JobService, true from onStartJob means the work goes on after the call
			// returns. The job must later call jobFinished without asking to be rescheduled, which
			// the next two checks require for each of the three jobs.
			assertTrue(job.getSimpleName(), service.onStartJob(null));
			Host.await(job.getSimpleName(), () -> shadowOf(service).getIsJobFinished());
			assertFalse(job.getSimpleName(), shadowOf(service).getIsRescheduleNeeded());
		}
	}

	@Test
	public void alarmActionsRunTheirHandlers() {
		startedIntentService("de.dallevan.musiksammler.ACTION_ACTIVATE_ALARM");
		startedIntentService("de.dallevan.musiksammler.ACTION_ACTIVATE_MESSAGE_ALARM");
		// Each of the first two actions sets exactly one AlarmManager alarm, two in total.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
		// The update action goes through JobScheduler as job 6666, and the deactivate action below
		// cancels that job.
		startedIntentService("de.dallevan.musiksammler.ACTION_ACTIVATE_UPDATE_ALARM");
		assertNotNull(jobs().getPendingJob(6666));
		startedIntentService("de.dallevan.musiksammler.ACTION_DEACTIVATE_UPDATE_ALARM");
		assertNull(jobs().getPendingJob(6666));
	}

	@Test
	public void versionEntryOffersTheUpdateAndInstallsIt() {
		final PreferencesActivity preferences = preferences();
		// Sets English so the dialog message and the toast can be compared with English texts.
		PreferenceManager.getDefaultSharedPreferences(preferences).edit().putString("locale", "en").commit();
		tap(preferences, "versionNumber");
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("08.07.2021 - 3.1.0", shadowOf(dialog).getTitle().toString());
		assertEquals("New version: faster shopping list and collection fixes.", shadowOf(dialog).getMessage().toString());
		// The positive button starts the download; the installer is started once that work is
		// finished.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.awaitWork();
		final Intent install = shadowOf(preferences).getNextStartedActivity();
		// The installer gets a content URI from the app's provider that points at
		// download/MusikSammler.apk. The file itself must exist, not be empty, and sit under the
		// external files directory.
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals("content://de.dallevan.musiksammler.provider/download/MusikSammler.apk", install.getDataString());
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "download/MusikSammler.apk").length() > 0);

		// With the beta channel on, the same tap finds no newer version and only shows a toast.
		PreferenceManager.getDefaultSharedPreferences(preferences).edit().putBoolean("useBetaChannel", true).commit();
		tap(preferences, "versionNumber");
		assertEquals("The app is up to date.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadFromAnUnreachableServerReportsTheFailure() {
		final PreferencesActivity preferences = preferences();
		// Builds the download intent directly, skipping the version dialog. The host is under the
		// reserved .example domain, so the service must end with the failure toast.
		final Intent download = ActionHandler.createDownloadUpdateIntent(preferences, "https://updates.example:8443/MusikSammler-3.1.0.apk");
		MusikSammlerIntentService.startWork(preferences, download);
		Host.await("the failure toast", () -> "Downloading the update failed.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void dataProtectionNoticeUntilThePolicyIsConfirmed() {
		// Signs in as an account that has not confirmed the data-protection policy. The next
		// collection screen must then show the notice once its work is done.
		StartApp.signIn(Robolectric.buildActivity(CollectionActivity.class).setup().get(), "Neuling", "neu123");
		final CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		Host.awaitWork();
		final AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Data protection", shadowOf(notice).getTitle().toString());
		// Confirming the notice opens the site's front page.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.awaitWork();
		assertEquals("https://www.records-portal.example/", shadowOf(collection).getNextStartedActivity().getDataString());

		((Consumer<String>) System.getProperties().get("site.standin.apply")).accept("user|Neuling|neu123|yes");
		// Clears the dialogs recorded so far, so the null check below only sees dialogs from this
		// new launch.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(CollectionActivity.class).setup();
		Host.awaitWork();
		// Once the site reports the policy as confirmed, the launch stores DSGVO_CONFIRMED and
		// shows no notice.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(collection).getBoolean("DSGVO_CONFIRMED", false));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
