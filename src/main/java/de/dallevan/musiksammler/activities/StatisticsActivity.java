/*
 * Loads and shows statistics. On a fresh start onCreate asks MusikSammlerIntentService to run
 * LOAD_STATISTICS, and the receiver registered for that action adds a StatisticsFragment built
 * from the result's extras. Status 102 is ignored while loading, and every other status besides
 * 200 finishes the activity. The receiver is registered in onCreate before the recreation check
 * and unregistered in onDestroy.
 */
package de.dallevan.musiksammler.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.fragments.StatisticsFragment;
import de.dallevan.musiksammler.navigation.MainDrawer;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;

import java.net.HttpURLConnection;

public class StatisticsActivity extends MSBaseActivity {

	private class StatisticsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A broadcast without a status counts as 500 and so finishes the screen.
			final int status = intent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);

			// received data -> show statistics
			if (HttpURLConnection.HTTP_OK == status) {

				final FragmentTransaction transaction = StatisticsActivity.this.getSupportFragmentManager()
						.beginTransaction();
				final Fragment statisticsFragment = new StatisticsFragment();
				statisticsFragment.setArguments(intent.getExtras());
				// This uses add, so each 200 broadcast puts one more StatisticsFragment into
				// content_frame.
				transaction.add(R.id.content_frame, statisticsFragment);
				transaction.commit();
			}

			// still running -> do nothing
			else if (102 == status) {
			}

			// error -> return to home screen
			else {
				StatisticsActivity.this.finish();
			}
		}
	}

	private ActionBarDrawerToggle delegate;

	private final StatisticsReceiver receiver = new StatisticsReceiver();

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.delegate.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// show layout
		this.setContentView(R.layout.screen_default);

		// create drawer
		this.delegate = new MainDrawer(this);

		// register listener
		final IntentFilter intentFilter = new IntentFilter("de.dallevan.musiksammler.LOAD_STATISTICS");
		LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);

		// don't take any further action if the app is being recreated
		if (savedInstanceState != null) {
			// A recreated activity gets its fragment back from the fragment manager, so the load
			// is not repeated.
			return;
		}

		// call "load statistics" -> is handled by onReceive() of receiver
		final Intent serviceIntent = new Intent(this, MusikSammlerIntentService.class);
		serviceIntent.setAction("de.dallevan.musiksammler.LOAD_STATISTICS");
		MusikSammlerIntentService.startWork(this, serviceIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		// The home icon is handled like the back key; the item is then still passed to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.delegate.syncState();
	}
}
