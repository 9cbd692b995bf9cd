/*
 * Builds the navigation drawer for the release screen. The drawer holds the fixed entries from a
 * string-array resource, then links to the release's artists. populateDrawer must run before any
 * click, because it stores the album id, the artist map and the single-artist label that the click
 * listener reads later. The listener closes the drawer, maps the clicked position or row text to a
 * target activity and starts it. The barcode entry instead starts a scan through the base class
 * and opens no activity.
 */
package de.dallevan.musiksammler.navigation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.AlbumActivity;
import de.dallevan.musiksammler.activities.ArtistActivity;
import de.dallevan.musiksammler.activities.CollectionActivity;
import de.dallevan.musiksammler.activities.JukeboxActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.activities.RentalListActivity;
import de.dallevan.musiksammler.activities.SearchActivity;
import de.dallevan.musiksammler.activities.ShoppingListActivity;
import de.dallevan.musiksammler.activities.StatisticsActivity;
import de.dallevan.musiksammler.entities.Release;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class ReleaseNavigationDrawer extends DrawerBase {

    /**
     * Album id of the release last passed to populateDrawer; it is sent as the "albumId" extra
     * when position 7 is clicked.
     */
    private String albumId;
    /**
     * Artist names mapped to artist ids, taken from the release; with two or more artists the keys
     * become the drawer labels and are looked up again on click.
     */
    private Map<String, String> artistIds;
    /**
     * Localized label of the single-artist entry; a clicked row whose text equals it (ignoring
     * case) opens the map's first artist.
     */
    private String upToArtistLabel;

    public ReleaseNavigationDrawer(final ReleaseActivity activity) {
        super(activity, (DrawerLayout) activity.findViewById(R.id.drawer_layout), R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        // drawerList is declared in the base class; it has no adapter or click listener until
        // populateDrawer runs.
        drawerList = (ListView) this.activity.findViewById(R.id.left_drawer);
    }

    @Override
    public void onDrawerClosed(final View drawerView) {
        // Invalidating the options menu here and on open makes the activity rebuild its action bar
        // items for the drawer's current state.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerOpened(final View drawerView) {
        activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void populateDrawer(final Release release) {
        final Resources resources = activity.getResources();
        final String[] navMenuTitles = resources.getStringArray(R.array.media_nav_drawer);
        this.artistIds = release.getArtists();
        // initialize drawer items
        final List<String> navigationItems = new ArrayList<>(Arrays.asList(navMenuTitles));
        this.upToArtistLabel = resources.getString(R.string.option_up_to_artist);
        // Below, a map with one artist adds the generic "up to artist" entry, unless that artist's
        // id equals Integer.toString(Integer.MIN_VALUE). Two or more artists add one entry per
        // name. An empty map adds nothing.
        this.albumId = release.getAlbumId();
        // add links to artist details
        if (this.artistIds.size() == 1 && !this.artistIds.containsValue(Integer.toString(Integer.MIN_VALUE))) {
            // we have one artist only
            navigationItems.add(resources.getString(R.string.option_up_to_artist));
        } else if (this.artistIds.size() > 1) {
            // more than one artist
            for (String artist : this.artistIds.keySet()) {
                // The sampler pseudo-artist is skipped, case-insensitively, so three artists of
                // which one is "Various Artists/Sampler" add just two name entries.
                if (!"Various Artists/Sampler".equalsIgnoreCase(artist)) {
                    navigationItems.add(artist);
                }
            }
        }
        // set menu items adapter
        drawerList.setAdapter(new ArrayAdapter<>(activity, R.layout.drawer_list_item, navigationItems.toArray(new String[navigationItems.size()])));
        // set item click listener
        drawerList.setOnItemClickListener(new DrawerItemClickListener(activity, drawerLayout));
    }

    /**
     * Turns a clicked drawer row into navigation; it reads albumId, artistIds and upToArtistLabel
     * from the enclosing drawer.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        private final Activity activity;
        protected DrawerLayout drawerLayout;

        public DrawerItemClickListener(final Activity activity, final DrawerLayout drawerLayout) {
            super();
            this.activity = activity;
            this.drawerLayout = drawerLayout;
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // close the drawer
            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
            }
            Intent intent;
            final TextView textView = (TextView) view;
            final CharSequence text = textView.getText();
            // Positions 0 to 6 are the fixed entries; position 6, or any other position below 7
            // not matched by a case, falls to default and opens statistics.
            if (position < 7) {
                // standard menu entry
                switch (position) {
                    case 0:
                        intent = new Intent(activity.getApplicationContext(), SearchActivity.class);
                        break;
                    case 1:
                        // The scan returns early, so no intent is built and the row is only
                        // deactivated.
                        ReleaseNavigationDrawer.this.startBarcodeScan();
                        view.setActivated(false);
                        return;
                    case 2:
                        intent = new Intent(activity.getApplicationContext(), CollectionActivity.class);
                        break;
                    case 3:
                        intent = new Intent(activity.getApplicationContext(), ShoppingListActivity.class);
                        break;
                    case 4:
                        intent = new Intent(activity.getApplicationContext(), RentalListActivity.class);
                        break;
                    case 5:
                        intent = new Intent(activity.getApplicationContext(), JukeboxActivity.class);
                        break;
                    default:
                        intent = new Intent(activity.getApplicationContext(), StatisticsActivity.class);
                        break;
                }
            } else {
                // artist or album link
                if (position == 7) {
                    // Position 7 always opens the album screen with the stored album id, whatever
                    // label that row shows.
                    intent = new Intent(activity.getApplicationContext(), AlbumActivity.class);
                    intent.putExtra("albumId", albumId);
                } else if (upToArtistLabel.equalsIgnoreCase(String.valueOf(text))) {
                    intent = new Intent(activity.getApplicationContext(), ArtistActivity.class);
                    // A single-artist map has exactly one value, so the iterator's first value is
                    // that artist's id.
                    final String artistId = artistIds.values().iterator().next();
                    intent.putExtra("artistId", artistId);
                } else {
                    intent = new Intent(activity.getApplicationContext(), ArtistActivity.class);
                    // With several artists the row text is the map key itself, so the lookup
                    // yields that artist's id.
                    final String artistId = artistIds.get(textView.getText());
                    intent.putExtra("artistId", artistId);
                }
            }
            // reset the item state and open the selected screen
            view.setActivated(false);
            activity.startActivity(intent);
        }
    }
}
