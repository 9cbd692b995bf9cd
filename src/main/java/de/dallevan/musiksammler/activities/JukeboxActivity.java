/*
 * Hosts a JukeboxFragment under an overlay action bar, with the main drawer toggle wired into the
 * configuration, post-create and options-menu callbacks.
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
import de.dallevan.musiksammler.fragments.JukeboxFragment;
import de.dallevan.musiksammler.navigation.MainDrawer;

public class JukeboxActivity extends MSBaseActivity {

	private ActionBarDrawerToggle delegate;
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		delegate.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.screen_list_default);

		final FragmentManager fragmentManager = getSupportFragmentManager();
		// A null list and an empty list both mean no fragment yet, so recreation keeps the
		// restored fragment and adds no second one.
		if (fragmentManager.getFragments() == null || fragmentManager.getFragments().isEmpty()) {
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.content_frame, new JukeboxFragment());
			fragmentTransaction.commit();
		}

		// Created in onCreate because onPostCreate and onConfigurationChanged use it without a
		// null check.
		delegate = new MainDrawer(this);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The drawer toggle handles the item first, and the base class only handles it when the
		// toggle declines.
		return delegate.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		delegate.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
