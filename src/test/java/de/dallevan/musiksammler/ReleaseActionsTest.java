package de.dallevan.musiksammler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.dallevan.musiksammler.activities.PurchaseDataActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.database2.CollectionStorage;
import de.dallevan.musiksammler.service.AppController;

/** The release screen's options menu, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseActionsTest {

	/** Signed in, with the collection loaded, on the release's screen. */
	static ReleaseActivity openRelease(final String releaseId) {
		// The collection must be loaded first so the app knows locally which releases are owned,
		// which decides the menu titles.
		CollectionScreenTest.startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		// Opened straight from an intent with the release id, not through a list row.
		final ReleaseActivity release = DetailScreensTest.open(
				new Intent(RuntimeEnvironment.getApplication(), ReleaseActivity.class).putExtra("releaseId", releaseId));
		// Host.await idles the looper and runs enqueued work until the title view is present.
		Host.await("the release", () -> release.findViewById(R.id.albumTitle) != null);
		return release;
	}

	/** The title of a menu item as the user sees it when opening the menu, without forcing a rebuild. */
	static String menuTitle(final Activity activity, final int id) {
		// The options menu may not exist until the looper has run, so the title is read from the
		// menu the app built rather than one rebuilt for the check.
		Host.await("the menu", () -> shadowOf(activity).getOptionsMenu() != null);
		return shadowOf(activity).getOptionsMenu().findItem(id).getTitle().toString();
	}

	static void select(final Activity activity, final int id) {
		shadowOf(activity).clickMenuItem(id);
		// Running the work to its end is needed before assertions, since site and local storage
		// change only there.
		Host.awaitWork();
	}

	static boolean owned(final String releaseId) {
		// The trailing "|" stops a short id from matching a longer one: "owned|Test User|5000|" is
		// not contained in a line for 50001.
		return Host.siteState().contains("owned|" + StartApp.USER + "|" + releaseId + "|");
	}

	@Test
	public void addToCollectionDirectly() {
		final ReleaseActivity release = openRelease("50003");
		assertEquals("Add to collection", menuTitle(release, R.id.toggle_collection));
		select(release, R.id.toggle_collection);
		assertEquals("Remove from collection", menuTitle(release, R.id.toggle_collection));
		assertTrue(owned("50003"));
		assertTrue(AppController.getInstance().isReleaseStored("50003"));
	}

	@Test
	public void addToCollectionWithPurchaseData() {
		// commit writes the preference at once, before the release screen reads it; with it set,
		// the toggle asks for purchase data first.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("askForPurchaseData", true).commit();
		final ReleaseActivity release = openRelease("50003");
		shadowOf(release).clickMenuItem(R.id.toggle_collection);
		// The purchase screen is only recorded as started for a result, so the test builds it
		// itself from that intent.
		final Intent ask = shadowOf(release).getNextStartedActivityForResult().intent;
		final ActivityController<PurchaseDataActivity> controller = Robolectric.buildActivity(PurchaseDataActivity.class, ask).setup();
		final PurchaseDataActivity purchase = controller.get();
		((EditText) purchase.findViewById(R.id.purchasePrice)).setText("19,90");
		((EditText) purchase.findViewById(R.id.purchaseDate)).setText("03.02.2021");
		((EditText) purchase.findViewById(R.id.purchasePlace)).setText("Plattenbörse");
		((EditText) purchase.findViewById(R.id.purchaseComment)).setText("Geschenk");
		((EditText) purchase.findViewById(R.id.purchaseNumberInCollection)).setText("7");
		purchase.findViewById(R.id.purchaseImport).performClick();
		purchase.findViewById(R.id.savePurchaseDataButton).performClick();
		// Each pass runs all pending work, so the save finishes before the screen's finishing
		// state is checked.
		Host.await("the purchase screen closed", () -> { Host.awaitWork(); return purchase.isFinishing(); });
		assertTrue(Host.siteState().contains("owned|Test User|50003|19.90|03.02.2021|Plattenbörse|Geschenk|"));
		// The result is handed back to the release screen by hand; only then does its menu switch
		// to "Remove from collection".
		shadowOf(release).receiveResult(ask, Activity.RESULT_OK, shadowOf(purchase).getResultIntent());
		Host.await("the release in the collection", () -> "Remove from collection".equals(menuTitle(release, R.id.toggle_collection)));
		assertTrue(AppController.getInstance().isReleaseStored("50003"));
	}

	@Test
	public void removeFromCollection() {
		final ReleaseActivity release = openRelease("50001");
		select(release, R.id.toggle_collection);
		assertEquals("Add to collection", menuTitle(release, R.id.toggle_collection));
		assertFalse(owned("50001"));
		assertFalse(AppController.getInstance().isReleaseStored("50001"));
	}

	@Test
	public void changePurchaseData() {
		final ReleaseActivity release = openRelease("50001");
		// This item opens the purchase screen filled with the stored data, price "12.50" and the
		// place.
		shadowOf(release).clickMenuItem(R.id.show_collection_info);
		final Intent show = shadowOf(release).getNextStartedActivityForResult().intent;
		final PurchaseDataActivity purchase = Robolectric.buildActivity(PurchaseDataActivity.class, show).setup().get();
		final EditText price = purchase.findViewById(R.id.purchasePrice);
		assertEquals("12.50", price.getText().toString());
		assertEquals("Plattenladen Müller", ((TextView) purchase.findViewById(R.id.purchasePlace)).getText().toString());
		price.setText("14,00");
		purchase.findViewById(R.id.savePurchaseDataButton).performClick();
		Host.await("the purchase screen closed", () -> { Host.awaitWork(); return purchase.isFinishing(); });
		assertTrue(Host.siteState().contains("owned|Test User|50001|14.00|05.03.2020|Plattenladen Müller|"));
		assertEquals("14,00", ((de.dallevan.musiksammler.entities.Release) shadowOf(purchase).getResultIntent()
				.getParcelableExtra("release")).getPrice());
	}

	@Test
	public void addToAndRemoveFromShoppingList() {
		final ReleaseActivity release = openRelease("50001");
		assertEquals("Add to shopping list", menuTitle(release, R.id.toggle_shopping_list));
		select(release, R.id.toggle_shopping_list);
		assertEquals("Remove from shopping list", menuTitle(release, R.id.toggle_shopping_list));
		// (?s) lets ".*" span lines; the wish line has a number between the user and the release
		// id, and ends right after 50001.
		assertTrue(Host.siteState().matches("(?s).*wish\\|Test User\\|\\d+\\|50001\\n.*"));
		select(release, R.id.toggle_shopping_list);
		assertEquals("Add to shopping list", menuTitle(release, R.id.toggle_shopping_list));
		assertFalse(Host.siteState().matches("(?s).*wish\\|Test User\\|\\d+\\|50001\\n.*"));
	}

	@Test
	public void lendAndTakeBack() {
		final ReleaseActivity release = openRelease("50001");
		assertEquals("Lend record", menuTitle(release, R.id.toggle_lend_record));
		shadowOf(release).clickMenuItem(R.id.toggle_lend_record);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.awaitWork();
		assertTrue(ShadowJobWork.ENQUEUED.isEmpty());

		shadowOf(release).clickMenuItem(R.id.toggle_lend_record);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.rentName)).setText("Anna Schmidt");
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.awaitWork();
		assertTrue(Host.siteState().contains("lent|Test User|50001|Anna Schmidt"));
		assertEquals("Record returned", menuTitle(release, R.id.toggle_lend_record));
		try (Cursor lent = CollectionStorage.getInstance().searchBorrowed(null)) {
			assertEquals(2, lent.getCount());
		}

		select(release, R.id.toggle_lend_record);
		assertFalse(Host.siteState().contains("lent|Test User|50001|"));
		assertEquals("Lend record", menuTitle(release, R.id.toggle_lend_record));
		try (Cursor lent = CollectionStorage.getInstance().searchBorrowed(null)) {
			assertEquals(1, lent.getCount());
		}
	}

	@Test
	public void openingAnOwnedReleaseFixesItsCoverInTheCollection() {
		openRelease("50001");
		// Opening an owned release writes its cover address into the local collection storage.
		assertEquals("https://www.musik-sammler.de/cover/release/50001.jpg", CollectionStorage.getInstance().getCover("50001"));
	}

	@Test
	public void actionWithoutNetworkShowsItsFailureToast() {
		final ReleaseActivity release = openRelease("50001");
		// Without an active network the action fails; the failure must surface as a toast, since a
		// work item that throws would fail Host.await instead.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		shadowOf(release).clickMenuItem(R.id.toggle_shopping_list);
		Host.awaitWork();
		assertTrue(ShadowToast.showedToast("Could not add the release to the shopping list."));
	}

	@Test
	public void takingTheRecordBackInTheLentListKeepsTheReleaseScreenUsable() {
		// The release screen stays open underneath while the lent list takes back its record; its
		// menu must still work afterwards.
		final ReleaseActivity release = openRelease("50004");
		DetailScreensTest.clickDrawerItem(release, "Lent records");
		final Activity rentals = DetailScreensTest.open(shadowOf(release).getNextStartedActivity());
		shadowOf(rentals).clickMenuItem(R.id.refresh);
		Host.awaitWork();
		final ListView list = ListScreensTest.list(rentals);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("no lent records", () -> list.getCount() == 0);
		select(release, R.id.toggle_shopping_list);
		assertEquals("Remove from shopping list", menuTitle(release, R.id.toggle_shopping_list));
	}
}
