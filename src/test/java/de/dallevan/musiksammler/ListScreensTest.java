package de.dallevan.musiksammler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import de.dallevan.musiksammler.activities.CollectionActivity;
import de.dallevan.musiksammler.activities.JukeboxActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.activities.ShoppingListActivity;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;
import de.dallevan.musiksammler.service.AppController;
import de.dallevan.musiksammler.util.AppPreferences;

/** Shopping list, rental list, jukebox and statistics screens, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

	/** Signed in, then the drawer's entry. */
	static Activity fromDrawer(final String entry) {
		// The collection's four entries must be loaded before the drawer is used;
		// statisticsCountFormatsAndMoney relies on that count of 4.
		final CollectionActivity collection = CollectionScreenTest.startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		DetailScreensTest.clickDrawerItem(collection, entry);
		// Robolectric only records the activity the drawer starts, so the intent is taken from the
		// collection screen's shadow and opened by hand.
		return DetailScreensTest.open(shadowOf(collection).getNextStartedActivity());
	}

	static ListView list(final Activity activity) {
		// Every list screen here uses the platform list id, so one lookup serves the shopping
		// list, the rental list and the jukebox.
		return activity.findViewById(android.R.id.list);
	}

	/** One text a row: the given view's text in each row shown. */
	static List<String> column(final Activity activity, final int id) {
		final List<String> texts = new ArrayList<>();
		// getChildCount counts only the rows laid out, unlike getCount on the adapter, so column
		// sees just the rows actually shown.
		for (int i = 0; i < list(activity).getChildCount(); i++) {
			texts.add(((TextView) list(activity).getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	static void choose(final int item) {
		// Works on whichever dialog was shown last, so it must be called right after the filter or
		// sort button opened its dialog; the item click alone is followed by the positive button
		// to confirm the choice.
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static Activity loadedShoppingList() {
		final Activity shopping = fromDrawer("Shopping list");
		shadowOf(shopping).clickMenuItem(R.id.refresh);
		// Refresh first asks for confirmation; only the positive button starts the load.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("the shopping list", () -> "6 entries loaded".equals(ShadowToast.getTextOfLatestToast()));
		return shopping;
	}

	@Test
	public void shoppingListLoadsEveryPageAndShowsTheEntries() {
		final Activity shopping = loadedShoppingList();
		// "Low Tide" appears twice: duplicate titles are kept as separate rows, in the order the
		// site lists them.
		assertEquals(Arrays.asList("Maschinenherz", "Noites de Lisboa", "Low Tide", "Firefly", "Northern Lights", "Low Tide"),
				column(shopping, R.id.albumTitle));
		final View first = list(shopping).getChildAt(0);
		assertEquals("Kraftfeld", ((TextView) first.findViewById(R.id.artistName)).getText().toString());
		assertEquals(Arrays.asList("CD", "1995", "KW 0815-2", "4005939081527", "Remastered"), Arrays.asList(
				((TextView) first.findViewById(R.id.format)).getText().toString(),
				((TextView) first.findViewById(R.id.release)).getText().toString(),
				((TextView) first.findViewById(R.id.catalog)).getText().toString(),
				((TextView) first.findViewById(R.id.ean)).getText().toString(),
				((TextView) first.findViewById(R.id.characteristics)).getText().toString()));
		// The cover arrives later through the image loader; showsImage rejects an empty view and
		// both placeholder drawables.
		Host.await("the cover", () -> Host.showsImage(first.findViewById(R.id.albumCover)));

		// Row 0 carries release 50008 and opens ReleaseActivity; row 1 is not released yet, so it
		// only shows a toast and starts no activity, which the null check confirms.
		list(shopping).performItemClick(first, 0, 0);
		final Intent release = shadowOf(shopping).getNextStartedActivity();
		assertEquals(ReleaseActivity.class.getName(), release.getComponent().getClassName());
		assertEquals("50008", release.getStringExtra("releaseId"));
		list(shopping).performItemClick(list(shopping).getChildAt(1), 1, 1);
		assertEquals("This item has not been released yet.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(shopping).getNextStartedActivity());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anEntryNotReleasedYetKeepsTheColonsOfItsTitle() {
		((Consumer<String>) System.getProperties().get("site.standin.apply")).accept("wish|Test User|9007|0|Marta Sol: Fado: Ao Vivo");
		final Activity shopping = fromDrawer("Shopping list");
		shadowOf(shopping).clickMenuItem(R.id.refresh);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("the shopping list", () -> "7 entries loaded".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(column(shopping, R.id.albumTitle).contains("Fado: Ao Vivo"));
	}

	@Test
	public void shoppingListSearchFilterSortAndRemoval() {
		final Activity shopping = loadedShoppingList();
		final SearchView search = (SearchView) shadowOf(shopping).getOptionsMenu().findItem(R.id.search).getActionView();
		// Lower-case "firefly" still matches "Firefly", and setQuery without submit already
		// filters; clearing the query brings back all six rows.
		search.setQuery("firefly", false);
		Host.await("one row", () -> list(shopping).getCount() == 1);
		search.setQuery("", false);
		Host.await("all rows", () -> list(shopping).getCount() == 6);

		shopping.findViewById(R.id.filterButton).performClick();
		// Item 0 of the filter dialog leaves only the vinyl rows LP and 7"; the check that the
		// collection filter stays false shows the two screens keep separate filter settings.
		choose(0);
		Host.await("vinyl only", () -> column(shopping, R.id.format).equals(Arrays.asList("LP", "7\"")));
		assertTrue(AppPreferences.getShoppingListFilters()[0]);
		assertFalse(AppPreferences.getCollectionFilters()[0]);
		shopping.findViewById(R.id.sortButton).performClick();
		// Sort choice 2 is saved as order 2; both remaining vinyl rows are from 1991.
		choose(2);
		Host.await("newest first", () -> column(shopping, R.id.release).equals(Arrays.asList("1991", "1991")));
		assertEquals(2, AppPreferences.getShoppingListOrder());

		final ListView list = list(shopping);
		// The long-click listener is called directly with position 0; the confirmation removes the
		// entry, leaving one vinyl row on screen.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("the entry removed", () -> list(shopping).getCount() == 1);
		// Splitting on the line start of a wish entry gives one piece more than there are entries:
		// five remaining entries give six pieces, minus one is 5.
		assertEquals(5, Host.siteState().split("\nwish\\|Test User\\|").length - 1);

		shopping.findViewById(R.id.filterButton).performClick();
		// Choosing item 0 again turns the vinyl filter off, so the five remaining entries are
		// shown and the entry not released yet can be found by title.
		choose(0);
		Host.await("all rows", () -> list(shopping).getCount() == 5);
		final int announced = column(shopping, R.id.albumTitle).indexOf("Noites de Lisboa");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(announced), announced, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("the entry not released yet removed", () -> list(shopping).getCount() == 4);
		assertFalse(Host.siteState().contains("Noites de Lisboa"));
	}

	@Test
	public void shoppingListDialogsSurviveARecreation() {
		// Built directly without sign-in; item 1 is checked but not confirmed before the
		// recreation, so only state kept across recreation can reopen the dialog with that item
		// checked.
		final ActivityController<ShoppingListActivity> controller = Robolectric.buildActivity(ShoppingListActivity.class).setup();
		controller.get().findViewById(R.id.filterButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		controller.recreate();
		final AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(reopened.isShowing());
		assertTrue(reopened.getListView().isItemChecked(1));
	}

	@Test
	public void rentalListShowsTheLentRecordAndTakesItBack() {
		// Refresh here starts the load without a confirmation dialog; awaitWork runs it to its
		// end.
		final Activity rentals = fromDrawer("Lent records");
		shadowOf(rentals).clickMenuItem(R.id.refresh);
		Host.awaitWork();
		assertEquals(Arrays.asList("Northern Lights"), column(rentals, R.id.albumTitle));
		final ListView list = list(rentals);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lent to: Klaus Becker", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("no lent records", () -> list(rentals).getCount() == 0);
		assertFalse(Host.siteState().contains("lent|Test User|"));
	}

	@Test
	public void rentalListTakesBackTheRowAskedForWhenALoadEndsMeanwhileThenLoadsNone() {
		final Activity rentals = fromDrawer("Lent records");
		// The long click comes before the refresh's work has run, so the load ends while the
		// dialog is open; confirming must still take back the row asked for.
		shadowOf(rentals).clickMenuItem(R.id.refresh);
		final ListView list = list(rentals);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		Host.await("the rental list", () -> "1 entries loaded".equals(ShadowToast.getTextOfLatestToast()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("no lent records", () -> list(rentals).getCount() == 0);
		// A second refresh must then load nothing, which the "0 entries loaded" toast proves.
		shadowOf(rentals).clickMenuItem(R.id.refresh);
		Host.await("the empty rental list", () -> "0 entries loaded".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void jukeboxPlaysTheChosenNumberOfRecordsOfAFormat() {
		final Activity jukebox = fromDrawer("Jukebox");
		// Spinner position 1 for the count and 2 for the format are saved as "2" and "CD", as the
		// preference checks show.
		jukebox.findViewById(R.id.jukeboxButton).performClick();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.mediaCount)).setSelection(1);
		((Spinner) dialog.findViewById(R.id.mediaType)).setSelection(2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("two CDs", () -> column(jukebox, R.id.format).equals(Arrays.asList("CD", "CD")));
		assertEquals("2", AppPreferences.getJukeboxAmount());
		assertEquals("CD", AppPreferences.getJukeboxFormat());
		final SearchView search = (SearchView) shadowOf(jukebox).getOptionsMenu().findItem(R.id.search).getActionView();
		// The search also works on the jukebox's picked rows, narrowing the two CDs to the one
		// matching "northern".
		search.setQuery("northern", false);
		Host.await("one row", () -> column(jukebox, R.id.albumTitle).equals(Arrays.asList("Northern Lights")));
	}

	@Test
	public void jukeboxDialogIsReopenedOnceAfterARecreation() {
		// The check is shared with the collection screen's own dialog test in
		// CollectionScreenTest.
		CollectionScreenTest.reopenedOnceAfterARecreation(JukeboxActivity.class, R.id.jukeboxButton);
	}

	@Test
	public void jukeboxShowsTheCollectionLoadedWhileItIsShown() {
		final Activity jukebox = fromDrawer("Jukebox");
		// With the local collection deleted, a refresh shows no rows, so any row that appears
		// later can only come from the load below.
		AppController.getInstance().deleteCollection();
		shadowOf(jukebox).clickMenuItem(R.id.refresh);
		assertEquals(0, list(jukebox).getCount());
		// Enqueues the collection load as the app does; Host.await hands it to the intent service
		// while the jukebox stays shown.
		MusikSammlerIntentService.startWork(jukebox, new Intent(jukebox, MusikSammlerIntentService.class)
				.setAction("de.dallevan.musiksammler.ACTION_LOAD_COLLECTION"));
		Host.await("the loaded records", () -> list(jukebox).getCount() > 0);
	}

	@Test
	public void statisticsCountFormatsAndMoney() {
		// The loaded shopping list is needed so the statistics can count its 6 entries.
		final Activity shopping = loadedShoppingList();
		DetailScreensTest.clickDrawerItem(shopping, "Statistics");
		final Activity statistics = DetailScreensTest.open(shadowOf(shopping).getNextStartedActivity());
		assertEquals("4", DetailScreensTest.text(statistics, R.id.amountOfRecords));
		assertEquals("6", DetailScreensTest.text(statistics, R.id.amountOfRecordsOnShoppingList));
		assertEquals("1", DetailScreensTest.text(statistics, R.id.general_vinyl_absolute));
		// One vinyl record out of four is 1 / 4 × 100 = 25.00 %; vinyl 1, CD 3 and DVD 0 together
		// match the four records.
		assertEquals("25.00 %", DetailScreensTest.text(statistics, R.id.general_vinyl_relative));
		assertEquals("3", DetailScreensTest.text(statistics, R.id.general_cd_absolute));
		assertEquals("0", DetailScreensTest.text(statistics, R.id.general_dvd_absolute));
		// The amount uses a comma as decimal separator; only the start is checked, so any suffix
		// after it is ignored.
		assertTrue(DetailScreensTest.text(statistics, R.id.general_money_spent).startsWith("57,49"));
		final LinearLayout formats = statistics.findViewById(R.id.formatStatisticsLayout);
		assertEquals(3, formats.getChildCount());
		assertEquals("2-CD", ((TextView) formats.getChildAt(0).findViewById(R.id.format)).getText().toString());
	}
}
