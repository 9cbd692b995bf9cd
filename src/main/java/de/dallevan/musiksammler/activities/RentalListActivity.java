/*
 * Hosts a RentalListFragment. onCreate requests window features, sets the list layout and adds the
 * fragment only when the fragment manager holds none, so a recreated activity keeps its restored
 * fragment. It then creates the main drawer toggle, which later receives configuration changes,
 * menu items and its state sync.
 */
package de.dallevan.musiksammler.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.Window;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.fragments.RentalListFragment;
import de.dallevan.musiksammler.navigation.MainDrawer;

public class RentalListActivity extends MSBaseActivity {

	private ActionBarDrawerToggle delegate;

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.delegate.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the framework throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		this.setContentView(R.layout.screen_list_default);
		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		// Both a null and an empty fragment list count as a fresh start.
		if (fragmentManager.getFragments() == null || fragmentManager.getFragments().isEmpty()) {
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.content_frame, new RentalListFragment());
			transaction.commit();
		}
		this.delegate = new MainDrawer(this);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return this.delegate.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.delegate.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
