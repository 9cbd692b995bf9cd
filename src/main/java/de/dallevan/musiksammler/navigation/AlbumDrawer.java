/*
 * Builds the navigation drawer for the album screen. populate copies the album's artists and
 * neighbouring album ids, then appends entries for next album, previous album and artist
 * navigation after the standard nav_drawer entries. It also installs a listener that maps
 * positions below 7 to fixed screens and identifies later entries by comparing their text with the
 * stored labels. populate must therefore run before any click, since the labels and ids the
 * listener reads are set only there.
 */
package de.dallevan.musiksammler.navigation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.AlbumActivity;
import de.dallevan.musiksammler.activities.ArtistActivity;
import de.dallevan.musiksammler.activities.CollectionActivity;
import de.dallevan.musiksammler.activities.JukeboxActivity;
import de.dallevan.musiksammler.activities.RentalListActivity;
import de.dallevan.musiksammler.activities.SearchActivity;
import de.dallevan.musiksammler.activities.ShoppingListActivity;
import de.dallevan.musiksammler.activities.StatisticsActivity;
import de.dallevan.musiksammler.entities.Album;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class AlbumDrawer extends DrawerBase {

	/**
	 * Maps artist name to artist id, taken from the album. It is used both to build the artist
	 * entries and to resolve clicks on them.
	 */
	private Map<String, String> artistIds;
	private String nextAlbumId;
	private String prevAlbumId;
	private String nextAlbumLabel;
	private String prevAlbumLabel;
	private String upToArtistLabel;

	/**
	 * @param activity die {@link Activity}, die den {@link DrawerLayout} aufspannen soll
	 */
	public AlbumDrawer(AlbumActivity activity) {
		super(activity, (DrawerLayout) activity.findViewById(R.id.drawer_layout), R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		this.drawerList = (ListView) this.activity.findViewById(R.id.left_drawer);
	}

	public void populate(Album album) {
		Resources res = this.activity.getResources();
		String[] allNames = res.getStringArray(R.array.nav_drawer);
		this.nextAlbumLabel = res.getString(R.string.option_next_album);
		this.prevAlbumLabel = res.getString(R.string.option_prev_album);
		this.artistIds = album.getArtists();
		this.nextAlbumId = album.getNextAlbumId();
		this.prevAlbumId = album.getPreviousAlbumId();		
		
        // The array is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and add on it would throw UnsupportedOperationException.
        List<String> namesList = new ArrayList<>(Arrays.asList(allNames));
		if (this.nextAlbumId != null) {
			namesList.add(this.nextAlbumLabel);
		}
		if (this.prevAlbumId != null) {
			namesList.add(this.prevAlbumLabel);
		}
		this.upToArtistLabel = res.getString(R.string.option_up_to_artist);
		// With several artists, each artist gets its own entry except the sampler pseudo-artist.
		// With exactly one artist, a single generic "up to artist" entry is added. With none, no
		// artist entry appears.
		if (this.artistIds.size() > 1) {
			for(String artistName : this.artistIds.keySet()) {
				if (!"Various Artists/Sampler".equalsIgnoreCase(artistName)) {
					// Nur explizite Aufsteiger anbieten
					namesList.add(artistName);
				}
			}
		} else if (this.artistIds.keySet().size() == 1) {
			namesList.add(res.getString(R.string.option_up_to_artist));
		}
		
		ListAdapter mainMenuAdapter = new ArrayAdapter<>(this.activity, R.layout.drawer_list_item, namesList.toArray(new String[0]));
		this.drawerList.setAdapter(mainMenuAdapter);
		this.drawerList.setOnItemClickListener(new AlbumItemClickListener(this.activity, this.drawerLayout));
	}

	/**
	 * Listener, der die Auswahl eines Menüpunkts im Drawer
	 * in die passende Navigation umsetzt.
	 */
	private class AlbumItemClickListener implements AdapterView.OnItemClickListener {
		
		private final Activity activity;
		protected DrawerLayout drawer;

		public AlbumItemClickListener(Activity activity, DrawerLayout drawer) {
			this.activity = activity;
			this.drawer = drawer;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (this.drawer != null) {
				this.drawer.closeDrawers();
			}
			CharSequence title = ((TextView) view).getText();
			Intent intent;
			// Position 7 assumes nav_drawer has seven entries, so anything from there on is an
			// appended entry. The checks run in order (next label, previous label, up-to-artist
			// label, then any artist name) and compare case-insensitively, so an artist named like
			// one of the labels is handled as that label.
			if (position >= 7) {
				// Erweiterte Menüpunkte
				if (nextAlbumLabel.equalsIgnoreCase(String.valueOf(title))) {
					intent = new Intent(this.activity.getApplicationContext(), AlbumActivity.class);
		            intent.putExtra("albumId", nextAlbumId);
				} else if (prevAlbumLabel.equalsIgnoreCase(String.valueOf(title))) {
	            	intent = new Intent(this.activity.getApplicationContext(), AlbumActivity.class);
	            	intent.putExtra("albumId", prevAlbumId);
				} else if (upToArtistLabel.equalsIgnoreCase(String.valueOf(title))) {
	            	intent = new Intent(this.activity.getApplicationContext(), ArtistActivity.class);
	                // Only reached when the album has exactly one artist, so the first map value
	                // is that artist's id.
	                intent.putExtra("artistId", artistIds.values().iterator().next());
				} else {
	            	intent = new Intent(this.activity.getApplicationContext(), ArtistActivity.class);
	            	// The entry's text is the artist name as added in populate, and it is used as
	            	// the key into artistIds.
	            	intent.putExtra("artistId", artistIds.get(title));
				}
			} else {
				switch (position) {
					case 0 : intent = new Intent(this.activity.getApplicationContext(), SearchActivity.class); break;
					case 1 :
						// The barcode scan is started through DrawerBase and there is no intent to
						// launch, so the method returns here.
						startBarcodeScan();
						view.setActivated(false);
						return;
					case 2 : intent = new Intent(this.activity.getApplicationContext(), CollectionActivity.class); break;
					case 3 : intent = new Intent(this.activity.getApplicationContext(), ShoppingListActivity.class); break;
					case 4 : intent = new Intent(this.activity.getApplicationContext(), RentalListActivity.class); break;
					case 5 : intent = new Intent(this.activity.getApplicationContext(), JukeboxActivity.class); break;
					// Covers position 6, the last standard entry.
					default : intent = new Intent(this.activity.getApplicationContext(), StatisticsActivity.class); break;
				}
			}
			// Clears the activated highlight so the entry does not stay marked after navigating
			// away.
			view.setActivated(false);
			this.activity.startActivity(intent);
		}
	}
}
