/*
 * Checks app rules against data set through site(), using the app's own classes under Robolectric.
 * The rules are: which update the controller offers for an update line, which export rows
 * CollectionStorage imports, and that images fetched through FileResponseCache keep status and
 * type. It also checks how PersistentCookieStore keeps and ends cookies, how a release fills its
 * characteristics, how formats and artist links are read, and that album and artist link groups
 * come back from a Parcel. Only the update test changes the site data.
 */
package de.dallevan.musiksammler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Parcel;

import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import de.dallevan.musiksammler.actions.ActionHandler;
import de.dallevan.musiksammler.cache.FileResponseCache;
import de.dallevan.musiksammler.cookies.PersistentCookieStore;
import de.dallevan.musiksammler.database2.CollectionStorage;
import de.dallevan.musiksammler.entities.Album;
import de.dallevan.musiksammler.entities.AlbumLink;
import de.dallevan.musiksammler.entities.Artist;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.entities.ReleaseLink;
import de.dallevan.musiksammler.service.AppController;
import de.dallevan.musiksammler.util.AppPreferences;
import de.dallevan.musiksammler.util.StringUtils;

/** Rules the jobs rest on: which update is offered, which export rows are taken, how cached images are served. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Passes one data line to the Consumer stored under the system property this method reads; the
	 * cast is unchecked because system properties hold plain Objects, and a missing property makes
	 * the call throw a NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private static void site(final String line) {
		((Consumer<String>) System.getProperties().get("site.standin.apply")).accept(line);
	}

	@Test
	public void aNewerVersionIsOfferedOnlyOnceReleasedOrWhenForced() {
		// Fields after "update" are the channel, version code, version name, release date, force
		// flag, then the German and English notes. Here the release date lies ahead and the force
		// flag is off, so the check must answer up to date.
		site("update|stable|2021070900|3.2.0|01.01.2099|no|Bald.|Soon.");
		assertEquals("[{\"uptodate\": true}]", AppController.getInstance().checkForUpdate(ActionHandler.getUpdateUrl()).getValue());
		// The same version with the force flag on must be offered although its date has not come
		// yet, so the answer names 3.2.0.
		site("update|stable|2021070900|3.2.0|01.01.2099|yes|Bald.|Soon.");
		assertTrue(AppController.getInstance().checkForUpdate(ActionHandler.getUpdateUrl()).getValue().contains("3.2.0"));
		// A release field that is not a date, without force, does not count as released either.
		site("update|stable|2021070900|3.2.0|kein Datum|no|Bald.|Soon.");
		assertEquals("[{\"uptodate\": true}]", AppController.getInstance().checkForUpdate(ActionHandler.getUpdateUrl()).getValue());
	}

	@Test
	public void importTakesOnlyRowsOfTheExportsTwentyThreeColumns() throws Exception {
		// A full row with the export's 23 fields in column order; its Link field carries release
		// id 60001, which containsRelease looks for below.
		final String[] row = {"Kraftfeld", "", "Strom", "LP", "4005939081526", "Klangwerk", "KW 1", "1982", "1982", "DE",
				"Electronic", "Electronic: Synth-Pop", "Erstauflage", "", "9.90", "01.02.2020", "Laden", "", "4",
				"https://www.musik-sammler.de/release/60001/", "https://www.musik-sammler.de/cover/release/60001_75.jpg",
				"38:00", "4"};
		// The same row cut to 22 and to 5 fields; only the first of the three has the export's
		// width, so importRows must count exactly one.
		final List<String[]> rows = new ArrayList<>(Arrays.asList(row, Arrays.copyOf(row, 22), Arrays.copyOf(row, 5)));
		final CollectionStorage storage = CollectionStorage.getInstance();
		storage.openReadable();
		// importRows runs inside a write transaction that is marked successful only after the
		// count matched; endTransaction in finally closes it on any outcome.
		storage.beginWriteTransaction();
		try {
			assertEquals(1, storage.importRows(rows));
			storage.setTransactionSuccessful();
		} finally {
			storage.endTransaction();
		}
		// One entry, not three: the short rows left nothing behind.
		assertEquals(1, storage.countEntries());
		assertTrue(storage.containsRelease("60001"));
	}

	@Test
	public void cachedImagesAreServedAsImages() throws Exception {
		// Installs the app's file cache as the JVM-wide ResponseCache, so every URL connection
		// opened below consults it.
		ResponseCache.setDefault(FileResponseCache.getInstance());
		// Fetched twice, so both a first fetch and a repeated one, which the cache may answer,
		// must report status 200, image/png and a non-empty body.
		for (int i = 0; i < 2; i++) {
			final HttpURLConnection flag = (HttpURLConnection) new URL("http://cdn.records-app.example/gfx/countrys/de.png").openConnection();
			assertEquals(200, flag.getResponseCode());
			assertEquals("image/png", flag.getContentType());
			try (InputStream body = flag.getInputStream()) {
				assertTrue(body.readAllBytes().length > 0);
			}
		}
	}

	@Test
	public void storedCookiesKeepTheirFlagsAndEndWhenTheServerSays() throws Exception {
		final URI site = new URI("https://www.musik-sammler.de/");
		final PersistentCookieStore store = new PersistentCookieStore();
		final HttpCookie session = new HttpCookie("PHPSESSID", "abc");
		// A one-second lifetime that the sleep below outlasts; the secure flag must come back from
		// get unchanged.
		session.setMaxAge(1);
		session.setSecure(true);
		store.add(site, session);
		assertTrue(store.get(site).get(0).getSecure());
		// 1100 ms lets the one-second max age lapse, so get must leave the expired cookie out.
		Thread.sleep(1100);
		assertEquals(0, store.get(site).size());
		// Re-added with an hour to live, then added again with max age 0, which for HttpCookie
		// means discard: the store must drop the entry rather than keep the earlier one.
		session.setMaxAge(3600);
		store.add(site, session);
		session.setMaxAge(0);
		store.add(site, session);
		assertEquals(0, store.get(site).size());
	}

	@Test
	public void releasesWithoutYearDateOrCharacteristicsAreStored() {
		// A release with artists, title, genre and format only: no year, date or characteristics.
		final Release.ReleaseBuilder builder = new Release.ReleaseBuilder("https://www.musik-sammler.de/release/60001/")
				.withArtists(Collections.singletonMap("Kraftfeld", "kraftfeld")).withTitle("Strom").withGenre("Electronic")
				.withFormat("LP");
		// Missing characteristics are stored as an empty string, not null.
		assertEquals("", builder.build().toContentValues().getAsString("characteristics"));
		// With the import flag set, "Import" leads the given characteristics, joined by ", ".
		assertEquals("Import, Klappcover", builder.withCharacteristics("Klappcover").withImported(true).build()
				.toContentValues().getAsString("characteristics"));
	}

	@Test
	public void formatsAndArtistLinksAreReadAsTheSiteWritesThem() {
		// Blu-ray is filed under the DVD format category.
		assertEquals("DVD", AppPreferences.getFormatCategory("Blu-ray"));
		// The slug is the path segment after /artist/, here kraftfeld; the /all/ tail is dropped.
		assertEquals("kraftfeld", StringUtils.extractArtistName("https://www.musik-sammler.de/artist/kraftfeld/all/"));
	}

	@Test
	public void albumAndArtistLinkGroupsSurviveAParcel() {
		final Album album = new Album.AlbumBuilder("https://www.musik-sammler.de/album/1001/")
				.addReleaseLink("LP", new ReleaseLink.ReleaseLinkBuilder("https://www.musik-sammler.de/release/50001/").build()).build();
		final Artist artist = new Artist.ArtistBuilder("kraftfeld", null)
				.addAlbumLink("Alben", new AlbumLink.AlbumLinkBuilder("https://www.musik-sammler.de/album/1001/").build()).build();
		// Both objects go into one parcel, album first; after rewinding to position 0 they must be
		// read back in that same order, or each constructor would read the other's data.
		final Parcel parcel = Parcel.obtain();
		album.writeToParcel(parcel, 0);
		artist.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final LinkedList<ReleaseLink> releases = new Album(parcel).getReleaseLinks().get("LP");
		final LinkedList<AlbumLink> albums = new Artist(parcel).getAlbumLinks().get("Alben");
		parcel.recycle();
		// The ids come from the link URLs: release 50001 and album 1001.
		assertEquals("50001", releases.getFirst().getReleaseId());
		assertEquals("1001", albums.getFirst().getAlbumId());
	}
}
