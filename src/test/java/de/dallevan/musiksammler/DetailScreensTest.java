/*
 * Opens the search, artist, album and release screens from intents and checks what each shows:
 * fields, lists of child views, images, the text handed to the share item, and the intents started
 * by clicks and drawer items. open() starts whatever activity an intent names, so an intent
 * recorded as started by one screen can be opened as the next screen. Pages are opened either from
 * a view link under the site's base address or from an id extra. Some tests sign in first, or
 * change how the site answers, before opening a page.
 */
package de.dallevan.musiksammler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.Consumer;

import de.dallevan.musiksammler.activities.AlbumActivity;
import de.dallevan.musiksammler.activities.ArtistActivity;
import de.dallevan.musiksammler.activities.CollectionActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.activities.SearchActivity;

/** Search, artist, album and release screens, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

	/**
	 * Base address used to build the page links and to compare what the share item hands on.
	 */
	private static final String SITE = "https://www.musik-sammler.de/";

	/** Starts the activity the intent names, as Android would, and waits for the app's work. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(final Intent intent) {
		try {
			// The class comes from the intent's component, so an intent recorded from another
			// screen starts with its own extras; an unknown class becomes a test failure.
			final Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			final T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
			Host.awaitWork();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Intent link(final Class<? extends Activity> screen, final String url) {
		// Builds an ACTION_VIEW intent for the page URL, aimed at one screen, as an incoming site
		// link would be.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), screen);
	}

	static String text(final Activity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void clickDrawerItem(final Activity activity, final String title) {
		final ListView drawer = activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (title.equals(drawer.getAdapter().getItem(i))) {
				// getChildAt(i) is the view of item i only while the drawer is shown from its
				// first item; the position is passed as the id too.
				drawer.performItemClick(drawer.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError(title + " not in the drawer");
	}

	/** What the page's share item hands to other apps. */
	static String shared(final Activity activity) throws ClassNotFoundException {
		// ActivityChooserModel is hidden framework API and is reached by reflection.
		// "share_history.xml" is ShareActionProvider's default history file, so this reads the
		// intent the share item was given.
		final Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, "share_history.xml"));
		return ((Intent) ReflectionHelpers.callInstanceMethod(model, "getIntent")).getStringExtra(Intent.EXTRA_TEXT);
	}

	static void awaitImage(final View view) {
		Host.await("an image", () -> Host.showsImage(view));
	}

	static SearchView searchView(final Activity activity) {
		// The search view may be added after the screen starts, so it is awaited before it is
		// looked up and returned.
		Host.await("the search view", () -> Host.find(activity.getWindow().getDecorView(), SearchView.class) != null);
		return Host.find(activity.getWindow().getDecorView(), SearchView.class);
	}

	@Test
	public void searchListsArtistsAlbumsAndReleasesAndOpensThem() {
		final CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		// The drawer's Search item starts SearchActivity, which is then opened from the recorded
		// intent.
		clickDrawerItem(collection, "Search");
		final SearchActivity search = open(shadowOf(collection).getNextStartedActivity());
		searchView(search).setQuery("lanterns", true);
		Host.awaitWork();
		final ListView results = search.findViewById(android.R.id.list);
		// Ten results. Images are awaited for the first row and for the last one (index 9), so
		// images load across the whole list and not just the top.
		assertEquals(10, results.getCount());
		assertEquals("The Paper Lanterns", ((TextView) results.getChildAt(0).findViewById(R.id.title)).getText().toString());
		awaitImage(results.getChildAt(0).findViewById(R.id.image));
		awaitImage(results.getChildAt(9).findViewById(R.id.image));
		// Row 1 is an album and opens AlbumActivity with albumId 1001.
		results.performItemClick(results.getChildAt(1), 1, 1);
		final Intent album = shadowOf(search).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("1001", album.getStringExtra("albumId"));

		searchView(search).setQuery("nichts", true);
		Host.awaitWork();
		// A search with no result shows a toast rather than an empty list.
		assertEquals("Nothing found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scannedBarcodeWithOneResultOpensTheReleaseAtOnce() {
		final CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		// The scanned EAN is the one shown for Maschinenherz. With a single match, SearchActivity
		// starts release 50007 directly and finishes itself.
		collection.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4005939081526"));
		final SearchActivity search = open(shadowOf(collection).getNextStartedActivity());
		final Intent release = shadowOf(search).getNextStartedActivity();
		assertEquals(ReleaseActivity.class.getName(), release.getComponent().getClassName());
		assertEquals("50007", release.getStringExtra("releaseId"));
		assertTrue(search.isFinishing());
	}

	@Test
	public void artistLinkShowsTheArtistAndTheDiscography() throws Exception {
		// The test signs in before opening the page, and the owned count of 1 below is read in
		// that signed-in state.
		CollectionScreenTest.startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		final ArtistActivity artist = open(link(ArtistActivity.class, SITE + "artist/paper-lanterns/"));
		assertEquals("The Paper Lanterns", text(artist, R.id.artistName));
		assertEquals("Seattle, USA", text(artist, R.id.homeCountry));
		assertEquals("3 Alben / 6 Tonträger", text(artist, R.id.assigendArtistMedia));
		assertEquals("https://www.paperlanterns.example/", text(artist, R.id.officialHomepage));
		assertTrue(text(artist, R.id.wikiMyspace).contains("https://de.wikipedia.org/wiki/The_Paper_Lanterns"));
		assertTrue(text(artist, R.id.moreLinks).contains("https://www.discogs.example/artist/paper-lanterns"));
		assertTrue(text(artist, R.id.furtherArtistInformation).startsWith("Vierköpfige Grunge-Band"));
		final LinearLayout albums = artist.findViewById(R.id.albumLayout);
		// Child 0 is the "Alben" heading, so the album rows start at child 1.
		assertEquals("Alben", ((TextView) albums.getChildAt(0).findViewById(R.id.typeLabel)).getText().toString());
		final View lowTide = albums.getChildAt(1);
		assertEquals("1", ((TextView) lowTide.findViewById(R.id.albumOwnedEntries)).getText().toString());
		awaitImage(lowTide.findViewById(R.id.albumCover));
		final View firefly = albums.getChildAt(albums.getChildCount() - 1);
		assertEquals("Firefly", ((TextView) firefly.findViewById(R.id.albumTitle)).getText().toString().trim());
		// The last album, Firefly, has a cover that is not clickable.
		assertFalse(firefly.findViewById(R.id.albumCover).isClickable());
		// The share item hands on the page address the screen was opened with.
		assertEquals(SITE + "artist/paper-lanterns/", shared(artist));
		lowTide.performClick();
		final Intent album = shadowOf(artist).getNextStartedActivity();
		assertEquals("1001", album.getStringExtra("albumId"));
	}

	@Test
	public void artistLinksGroupMayHoldLinksWithoutTitle() {
		// The links of this artist include entries without a title, and the homepage must still be
		// read.
		final ArtistActivity artist = open(link(ArtistActivity.class, SITE + "artist/marta-sol/"));
		assertEquals("Marta Sol", text(artist, R.id.artistName));
		assertEquals("https://www.martasol.example/", text(artist, R.id.officialHomepage));
	}

	@Test
	public void albumShowsItsReleasesAndLeadsOn() throws Exception {
		CollectionScreenTest.startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		// Opens the album from an albumId extra instead of a link.
		final AlbumActivity album = open(new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
				.putExtra("albumId", "1001"));
		assertEquals("The Paper Lanterns", text(album, R.id.artistName));
		assertEquals("Low Tide", text(album, R.id.albumTitle));
		assertEquals("1991", text(album, R.id.year));
		assertEquals("Rock: Grunge", text(album, R.id.genre));
		assertEquals("3", text(album, R.id.assigendMedia));
		final LinearLayout releases = album.findViewById(R.id.mediaLayout);
		// Child 1 is a release in the collection and gets the in_collection color; child 2 is not
		// in the collection.
		final View owned = releases.getChildAt(1);
		final TextView catalog = owned.findViewById(R.id.mediaLinkCatalog);
		assertEquals("HR-24425", catalog.getText().toString());
		assertEquals(album.getColor(R.color.in_collection), catalog.getCurrentTextColor());
		assertEquals(album.getColor(R.color.not_in_collection),
				((TextView) releases.getChildAt(2).findViewById(R.id.mediaLinkCatalog)).getCurrentTextColor());
		// The flag of this release is an SVG, which is expected to end up as a PictureDrawable.
		Host.await("the svg flag", () -> ((ImageView) owned.findViewById(R.id.mediaLinkCountry)).getDrawable() instanceof android.graphics.drawable.PictureDrawable);
		awaitImage(owned.findViewById(R.id.mediaCover));
		// Tapping the cover opens a dialog.
		owned.findViewById(R.id.mediaCover).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The trailing slash is removed before comparing, so the check accepts the album address
		// with or without it.
		assertEquals(SITE + "album/1001", shared(album).replaceAll("/$", ""));
		owned.performClick();
		assertEquals("50001", shadowOf(album).getNextStartedActivity().getStringExtra("releaseId"));

		// The drawer leads to the next album, 1003, and to the artist id paper-lanterns.
		clickDrawerItem(album, "Next album");
		assertEquals("1003", shadowOf(album).getNextStartedActivity().getStringExtra("albumId"));
		clickDrawerItem(album, "Go to artist");
		assertEquals("paper-lanterns", shadowOf(album).getNextStartedActivity().getStringExtra("artistId"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void deflatedPagesAndExportAreRead() {
		((Consumer<String>) System.getProperties().get("site.standin.apply")).accept("encoding|deflate");
		// With deflate-encoded answers, both signing in and the artist page must still be read.
		CollectionScreenTest.startSignedIn(StartApp.PASSWORD, "4 entries loaded");
		assertEquals("The Paper Lanterns", text(open(link(ArtistActivity.class, SITE + "artist/paper-lanterns/")), R.id.artistName));
	}

	@Test
	public void unknownArtistShowsTheFailure() {
		open(link(ArtistActivity.class, SITE + "artist/unbekannt/"));
		// An artist page that cannot be read ends in a failure toast.
		Host.await("the failure", () -> "Could not load the artist.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void releaseShowsEveryFieldTracksAndPictures() throws Exception {
		final ReleaseActivity release = open(link(ReleaseActivity.class, SITE + "release/50003/"));
		assertEquals("Low Tide", text(release, R.id.albumTitle));
		assertEquals("2-CD", text(release, R.id.format));
		assertEquals("Remastered, Deluxe Edition", text(release, R.id.characteristics));
		assertEquals("2011", text(release, R.id.year));
		assertEquals("1991", text(release, R.id.originalReleaseYear));
		assertEquals("1:32:08", text(release, R.id.runningTime));
		assertEquals("Harbor Records", text(release, R.id.label));
		assertEquals("Universal Music", text(release, R.id.company));
		assertEquals("Europa", text(release, R.id.manufacturingCountry));
		assertEquals("Rock: Grunge", text(release, R.id.genre));
		assertEquals("0602527719134", text(release, R.id.ean));
		assertEquals("HR2-7719", text(release, R.id.catalog));
		assertEquals("Audio-CD", text(release, R.id.systeminfo));
		final LinearLayout tracks = release.findViewById(R.id.trackLayout);
		View liveCover = null;
		// Scans every track row for the title; rows without a title view, such as headings, are
		// skipped.
		for (int i = 0; i < tracks.getChildCount(); i++) {
			final TextView title = tracks.getChildAt(i).findViewById(R.id.title);
			if (title != null && "Where Did You Sleep Last Night".contentEquals(title.getText())) {
				liveCover = tracks.getChildAt(i);
			}
		}
		// This track shows the live and cover markers but not the bonus or hidden ones.
		assertTrue(liveCover.findViewById(R.id.imageLive).isShown() && liveCover.findViewById(R.id.imageCover).isShown());
		assertTrue(!liveCover.findViewById(R.id.imageBonus).isShown() && !liveCover.findViewById(R.id.imageHidden).isShown());

		awaitImage(release.findViewById(R.id.albumCover));
		// The cover opens a gallery dialog whose counter reads "1 / 2", and a tap on the image
		// moves it to "2 / 2".
		release.findViewById(R.id.albumCover).performClick();
		final Dialog gallery = ShadowDialog.getLatestDialog();
		final TextView counter = gallery.findViewById(R.id.coverLabel);
		assertEquals("1 / 2", counter.getText().toString());
		gallery.findViewById(R.id.coverView).performClick();
		assertEquals("2 / 2", counter.getText().toString());
		assertEquals(SITE + "release/50003/", shared(release));

		// The drawer leads to album 1001 and to the artist id paper-lanterns.
		clickDrawerItem(release, "Go to album");
		assertEquals("1001", shadowOf(release).getNextStartedActivity().getStringExtra("albumId"));
		clickDrawerItem(release, "Go to artist");
		assertEquals("paper-lanterns", shadowOf(release).getNextStartedActivity().getStringExtra("artistId"));
	}
}
