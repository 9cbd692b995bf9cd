/*
 * Hosts a ShoppingListFragment. onCreate requests the action-bar overlay feature before setting
 * the list layout, creates the main drawer toggle and adds the fragment only when the fragment
 * manager holds none, so a recreated activity keeps the restored one. The toggle then receives
 * configuration changes, options-menu items and its state sync.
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
import de.dallevan.musiksammler.fragments.ShoppingListFragment;
import de.dallevan.musiksammler.navigation.MainDrawer;

public class ShoppingListActivity extends MSBaseActivity {

	private ActionBarDrawerToggle delegate;

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.delegate.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, otherwise the framework throws.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		this.setContentView(R.layout.screen_list_default);
		this.delegate = new MainDrawer(this);
		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		if (fragmentManager.getFragments() == null || fragmentManager.getFragments().isEmpty()) {
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.content_frame, new ShoppingListFragment());
			transaction.commit();
		}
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
