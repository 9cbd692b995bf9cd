/*
 * Signs in with the stored account and checks what the collection screen does with it: the rows
 * and their fields, search, filter, sort and the section index, long-press actions that change the
 * site or a sort name, the comment setting and the menu. The helpers read only the row views that
 * are laid out, so screens are made visible before rows are inspected. Most tests start from the
 * same four entries of the test account and wait for the "4 entries loaded" toast before they act.
 * Preferences and the site's state outlast single steps, which is why toasts are reset before
 * reloads and restarts.
 */
package de.dallevan.musiksammler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dallevan.musiksammler.activities.CollectionActivity;
import de.dallevan.musiksammler.activities.PreferencesActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.database2.CollectionStorage;
import de.dallevan.musiksammler.service.AppController;
import de.dallevan.musiksammler.util.AppPreferences;

/** Sign-in and the collection screen, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CollectionScreenTest {

	/** Starts the launcher with the account stored, as after the preferences, and waits for the list. */
	static CollectionActivity startSignedIn(final String password, final String awaitedToast) {
		// Writes the account straight into the default preferences, as the preference screen
		// would, before the activity exists, so its first start signs in and loads the collection.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", StartApp.USER).putString("password", password).commit();
		// visible() attaches the window so the list lays out row views that getChildAt can return.
		final CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().visible().get();
		// Waits for a specific toast, for example "4 entries loaded" for the test account or
		// "Login failed." for a wrong password.
		Host.await(awaitedToast, () -> awaitedToast.equals(ShadowToast.getTextOfLatestToast()));
		return activity;
	}

	static ListView list(final CollectionActivity activity) {
		return activity.findViewById(android.R.id.list);
	}

	/** Artist and title of each row shown. */
	static List<String> rows(final CollectionActivity activity) {
		final ListView list = list(activity);
		final List<String> rows = new ArrayList<>();
		// Only rows that are laid out are read, not every adapter item. Each row becomes "artist -
		// title".
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(text(list.getChildAt(i), R.id.artistName) + " - " + text(list.getChildAt(i), R.id.albumTitle));
		}
		return rows;
	}

	static String text(final View row, final int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static View row(final CollectionActivity activity, final String title) {
		final ListView list = list(activity);
		// Returns the first laid-out row whose album title matches exactly. If none matches, the
		// error lists the rows that are shown.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.albumTitle).equals(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(title + " not in " + rows(activity));
	}

	static void longPress(final CollectionActivity activity, final String title) {
		final ListView list = list(activity);
		final View row = row(activity, title);
		final int position = list.getPositionForView(row);
		// Calls the list's long-click listener directly with the row's adapter position and id,
		// the same arguments a real long press passes.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
	}

	@Test
	public void signInLoadsTheCollectionAndIsKeptForTheNextStart() {
		final CollectionActivity activity = startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		assertTrue(ShadowToast.showedToast("Logged in."));
		// The four entries in artist order. Kraftfeld comes before The Paper Lanterns, and the
		// sampler comes last.
		assertEquals(Arrays.asList("Kraftfeld - Maschinenherz", "The Paper Lanterns - Low Tide",
				"The Paper Lanterns - Northern Lights", "Various Artists/Sampler - Hafenlichter Vol. 1"), rows(activity));

		Host.restartApp();
		final CollectionActivity next = Robolectric.buildActivity(CollectionActivity.class).setup().visible().get();
		Intent started;
		// Drains the queue of intents recorded as enqueued. None may be an authenticate action, so
		// the stored account is reused without signing in again.
		while ((started = ShadowJobWork.ENQUEUED.poll()) != null) {
			assertFalse(started.getAction().endsWith("AUTHENTICATE"));
		}
		assertTrue(AppController.getInstance().isAccountConfigured());
		assertEquals(4, list(next).getCount());
	}

	@Test
	public void wrongPasswordShowsFailureAndSignsOut() {
		startSignedIn("falsch", "Login failed.");
		// A failed sign-in must leave no account configured.
		assertFalse(AppController.getInstance().isAccountConfigured());
	}

	@Test
	public void downloadShowsEveryFieldAndSyncsTheBorrowers() {
		final CollectionActivity activity = startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		final View row = row(activity, "Maschinenherz");
		assertEquals("LP", text(row, R.id.format));
		assertEquals("Klangwerk", text(row, R.id.label));
		assertEquals("KW 0815", text(row, R.id.catalog));
		assertEquals("4005939081526", text(row, R.id.ean));
		assertEquals("first press", text(row, R.id.characteristics));
		// The cover and the country flag load later than the text fields, so both are awaited.
		Host.await("cover and flag", () -> Host.showsImage(row.findViewById(R.id.albumCover))
				&& Host.showsImage(row.findViewById(R.id.country)));
		// searchBorrowed(null) lists lent entries, and column 1 of the first row must hold 50004,
		// so the borrowers arrive with the download. The try-with-resources block closes the
		// cursor.
		try (Cursor lent = CollectionStorage.getInstance().searchBorrowed(null)) {
			assertTrue(lent.moveToFirst());
			assertEquals("50004", lent.getString(1));
		}
	}

	@Test
	public void searchFilterAndSortChangeTheListAndAreKept() {
		final CollectionActivity activity = startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		final SectionIndexer index = (SectionIndexer) list(activity).getAdapter();
		// The adapter is also the fast-scroll index. In artist order the sections are K, P and VA,
		// so The Paper Lanterns is filed under P.
		assertEquals(Arrays.asList("K", "P", "VA"), Arrays.asList(index.getSections()));

		final SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search).getActionView();
		// Passing false for submit checks that the list filters as the query changes: "lanterns"
		// leaves the two Paper Lanterns rows.
		search.setQuery("lanterns", false);
		Host.await("two rows", () -> list(activity).getCount() == 2);
		search.setQuery("nichts", false);
		Host.await("no rows", () -> list(activity).getCount() == 0);
		final TextView empty = activity.findViewById(android.R.id.empty);
		assertTrue(empty.isShown());
		// A query with no match shows the empty view with the filter message instead of an empty
		// list.
		assertEquals("No entries match the current filter.", empty.getText().toString());
		// Clearing the query brings back all four rows before the filter is tested.
		search.setQuery("", false);

		activity.findViewById(R.id.filterButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking filter item 0 keeps only the one LP row, and the choice is stored as filter 0
		// in AppPreferences.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("vinyl only", () -> rows(activity).equals(Arrays.asList("Kraftfeld - Maschinenherz")));
		assertTrue(AppPreferences.getCollectionFilters()[0]);

		activity.findViewById(R.id.filterButton).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking item 0 again unchecks it, so all four rows are back before sorting.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		activity.findViewById(R.id.sortButton).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Sort item 3 puts the most expensive first. Northern Lights now comes before Low Tide,
		// the reverse of the artist order.
		shadowOf(dialog).clickOnItem(3);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("most expensive first", () -> rows(activity).equals(Arrays.asList("Kraftfeld - Maschinenherz",
				"The Paper Lanterns - Northern Lights", "The Paper Lanterns - Low Tide",
				"Various Artists/Sampler - Hafenlichter Vol. 1")));
		assertEquals(3, AppPreferences.getCollectionOrder());
		// An order not by artist leaves the index with no sections.
		assertEquals(0, index.getSections().length);
		// Each of the orders 0 to 9 must be stored and keep all four rows, so the sort dialog
		// needs at least ten items.
		for (int order = 0; order < 10; order++) {
			activity.findViewById(R.id.sortButton).performClick();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(order);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			final int chosen = order;
			Host.await("order " + order, () -> AppPreferences.getCollectionOrder() == chosen);
			assertEquals(4, list(activity).getCount());
		}
	}

	@Test
	public void filterDialogIsReopenedOnceAfterARecreation() {
		reopenedOnceAfterARecreation(CollectionActivity.class, R.id.filterButton);
	}

	/** Opens the screen's dialog by its button, recreates the screen, closes the dialog: it stays closed on resume. */
	static void reopenedOnceAfterARecreation(final Class<? extends Activity> screen, final int button) {
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		controller.get().findViewById(button).performClick();
		// recreate() builds the activity again while its dialog is open, and the dialog must be
		// shown again afterwards.
		controller.recreate();
		final AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(reopened.isShowing());
		reopened.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.await("the dialog closed", () -> !reopened.isShowing());
		// After the reshown dialog is cancelled, a pause and resume must not bring it back, so it
		// is reopened only once.
		controller.pause().resume();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void longPressRemovesOneWordArtistsReleaseOnTheSite() {
		final CollectionActivity activity = startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		longPress(activity, "Maschinenherz");
		// Confirming the removal deletes the entry on the site too: the site state loses the owned
		// row for id 50007.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("the release removed", () -> list(activity).getCount() == 3);
		assertFalse(Host.siteState().contains("owned|Test User|50007|"));
	}

	@Test
	public void aCollectionEmptiedOnTheSiteLoadsAsEmpty() {
		// Uses the account with a single entry and DSGVO_CONFIRMED already set, so no
		// data-protection notice gets in the way.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", "Neuling").putString("password", "neu123").putBoolean("DSGVO_CONFIRMED", true).commit();
		final CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().visible().get();
		Host.await("the collection", () -> "1 entries loaded".equals(ShadowToast.getTextOfLatestToast()));
		longPress(activity, "Cidade Azul");
		// The entry is deleted through the delete button the long press revealed.
		row(activity, "Cidade Azul").findViewById(R.id.deleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("the release removed", () -> list(activity).getCount() == 0);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// A refresh of the now empty collection must report "0 entries loaded".
		Host.await("the empty collection", () -> "0 entries loaded".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void rowButtonsChangeAndResetTheSortName() {
		final CollectionActivity activity = startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		longPress(activity, "Northern Lights");
		final Button changeSort = row(activity, "Northern Lights").findViewById(R.id.changeSortButton);
		// The long press reveals both row buttons, the sort-name button and the delete button.
		assertTrue(changeSort.isShown() && row(activity, "Northern Lights").findViewById(R.id.deleteButton).isShown());
		changeSort.performClick();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first sort name offered moves the article out: "The Paper Lanterns" becomes
		// "Lanterns, Paper".
		assertEquals("Lanterns, Paper", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
		// With "Lanterns, Paper" this release sorts between Kraftfeld (K) and the other Paper
		// Lanterns release (P), so Northern Lights now comes before Low Tide.
		final List<String> resorted = Arrays.asList("Kraftfeld - Maschinenherz", "The Paper Lanterns - Northern Lights",
				"The Paper Lanterns - Low Tide", "Various Artists/Sampler - Hafenlichter Vol. 1");
		Host.await("the release sorted as Lanterns", () -> rows(activity).equals(resorted));
		// The toasts are reset so the awaited toast comes from this reload and not from the first
		// load.
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		Host.await("the reload", () -> "4 entries loaded".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("the sort name outlasts the reload", resorted, rows(activity));

		longPress(activity, "Northern Lights");
		final Button reset = row(activity, "Northern Lights").findViewById(R.id.changeSortButton);
		assertEquals("Reset sort name", reset.getText().toString());
		reset.performClick();
		// Resetting the sort name puts Low Tide back at index 1, ahead of Northern Lights.
		Host.await("the first order", () -> rows(activity).get(1).equals("The Paper Lanterns - Low Tide"));
	}

	@Test
	public void turningCommentsOnShowsThemInTheRowsAlreadyListed() {
		final CollectionActivity activity = startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		// The setting is written directly. The test then expects a reload to show the comment in
		// rows that were already listed.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("showComments", true).commit();
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		Host.await("the reload", () -> "4 entries loaded".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Erstes Album", text(row(activity, "Low Tide"), R.id.comment));
	}

	@Test
	public void clickOpensTheReleaseAndTheMenuRefreshesOpensPreferencesAndExits() {
		final CollectionActivity activity = startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		final ListView list = list(activity);
		final View row = row(activity, "Low Tide");
		// A click opens ReleaseActivity with the row's release id as a string extra, 50001 for Low
		// Tide.
		list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReleaseActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("50001", opened.getStringExtra("releaseId"));

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The loading toast is already shown when the menu click returns, and the loaded toast
		// comes later.
		assertEquals("Loading collection…", ShadowToast.getTextOfLatestToast());
		Host.await("the reload", () -> "4 entries loaded".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(activity).clickMenuItem(R.id.show_preferences);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.exit_app);
		// The exit item finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
