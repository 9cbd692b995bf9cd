/*
 * Standard navigation drawer for all screens other than the album screen. The constructor fills
 * the list with the nav_drawer entries and installs a listener that maps each position to a
 * screen, skipping navigation when the current activity already is that screen. The drawer also
 * shows the action bar while it is open and hides it again on close if it was hidden before
 * opening.
 */
package de.dallevan.musiksammler.navigation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.CollectionActivity;
import de.dallevan.musiksammler.activities.JukeboxActivity;
import de.dallevan.musiksammler.activities.RentalListActivity;
import de.dallevan.musiksammler.activities.SearchActivity;
import de.dallevan.musiksammler.activities.ShoppingListActivity;
import de.dallevan.musiksammler.activities.StatisticsActivity;

public final class MainDrawer extends DrawerBase {

	/**
	 * These fields shadow DrawerBase's protected actionBar and drawerList; they are filled the
	 * same way, from getActionBar and the left_drawer id, and this class uses only its own.
	 */
	private final ActionBar actionBar;
	private final ListView drawerList;
	/**
	 * Set in onDrawerOpened and read in onDrawerClosed, so it relies on each close following an
	 * open.
	 */
	private boolean hideActionBarOnClose = false;

	/**
	 * @param activity die {@link Activity}, die den {@link DrawerLayout} aufspannen soll
	 */
	public MainDrawer(Activity activity) {
		super(activity, (DrawerLayout) activity.findViewById(R.id.drawer_layout), R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		this.actionBar = this.activity.getActionBar();
		this.drawerList = (ListView) this.activity.findViewById(R.id.left_drawer);
		
		ListAdapter mainMenuAdapter = new ArrayAdapter<String>(this.activity, R.layout.drawer_list_item, 
				this.activity.getResources().getStringArray(R.array.nav_drawer));
		this.drawerList.setAdapter(mainMenuAdapter);
		this.drawerList.setOnItemClickListener(new MainItemClickListener(this.activity, this.drawerLayout));
	}

	/**
	 * Merkt sich, ob die Actionbar ausgeblendet war, und zeigt sie an.
	 */
	@Override
	public void onDrawerOpened(View view) {
		// The guard keeps drawer events on an activity without an action bar from failing.
		if (this.actionBar == null) {
			return;
		}
		// Example: if the bar was hidden, the flag becomes true, the bar is shown while the drawer
		// is open, and it is hidden again on close; if the bar was visible, the flag is false and
		// the bar stays visible.
		hideActionBarOnClose = !this.actionBar.isShowing();
		this.actionBar.show();
	}

	/**
	 * Blendet die Actionbar wieder aus, falls sie vorher ausgeblendet war.
	 */
	@Override
	public void onDrawerClosed(View drawerView) {
		if (this.actionBar == null) {
			return;
		}
		if (hideActionBarOnClose) {
			this.actionBar.hide();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Delegates to the toggle, which handles taps on the home button by opening or closing the
		// drawer.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Listener, der die Auswahl eines Menüpunkts im Drawer
	 * in die passende Navigation umsetzt.
	 */
	private class MainItemClickListener implements AdapterView.OnItemClickListener {
		
		private final Activity activity;
		protected DrawerLayout drawer;

		public MainItemClickListener(Activity activity, DrawerLayout drawer) {
			this.activity = activity;
			this.drawer = drawer;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (this.drawer != null) {
				this.drawer.closeDrawers();
			}
			Intent intent = null;
			// Positions follow the order of nav_drawer. Position 1 starts the barcode scan, and 6
			// or any higher position goes to the statistics screen.
			switch (position) {
				case 0 :
					// When the user is already on this screen the intent stays null, so the tap
					// only closes the drawer.
					if (!(this.activity instanceof SearchActivity)) {
						intent = new Intent(this.activity.getApplicationContext(), SearchActivity.class);					
					}
					break;
				case 1 :
					startBarcodeScan();
					view.setActivated(false);
					// The scan is launched by DrawerBase, so there is no intent to start and the
					// method returns early.
					return;
				case 2 :
					if (!(this.activity instanceof CollectionActivity)) {
						intent = new Intent(this.activity.getApplicationContext(), CollectionActivity.class);					
					}
					break;
				case 3 :
					if (!(this.activity instanceof ShoppingListActivity)) {
						intent = new Intent(this.activity.getApplicationContext(), ShoppingListActivity.class);					
					}
					break;
				case 4 :
					if (!(this.activity instanceof RentalListActivity)) {
						intent = new Intent(this.activity.getApplicationContext(), RentalListActivity.class);					
					}
					break;
				case 5 :
					if (!(this.activity instanceof JukeboxActivity)) {
						intent = new Intent(this.activity.getApplicationContext(), JukeboxActivity.class);					
					}
					break;
				default :
					if (!(this.activity instanceof StatisticsActivity)) {
						intent = new Intent(this.activity.getApplicationContext(), StatisticsActivity.class);					
					}
				break;
			}
			view.setActivated(false);
			// A null intent means the chosen screen is the current one, so no activity is started.
			if (intent != null) {
				this.activity.startActivity(intent);
			}
		}
	}
}
