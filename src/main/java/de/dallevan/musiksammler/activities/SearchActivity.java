/*
 * Runs searches and shows their results. A query from the launching intent's "query" extra or from
 * the action-bar SearchView goes to startSearch, which shows the progress bar, removes the current
 * fragments and hands the query to MusikSammlerIntentService. The receiver handles the
 * ACTION_SEARCH broadcast by replacing the content with a SearchResultsFragment built from the
 * broadcast extras. When nothing was found or the request failed, it shows a toast and hides the
 * progress bar instead. The receiver lives from onCreate to onDestroy.
 */
package de.dallevan.musiksammler.activities;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.fragments.SearchResultsFragment;
import de.dallevan.musiksammler.navigation.MainDrawer;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;

import java.net.HttpURLConnection;

public final class SearchActivity extends MSBaseActivity {

	private final class SearchReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent broadcastIntent) {
			final String action = broadcastIntent.getAction();
			// A broadcast without a status counts as 500, i.e. a failed search.
			final int status = broadcastIntent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);

			// handle search request
			if ("de.dallevan.musiksammler.ACTION_SEARCH".equalsIgnoreCase(action)) {
				// On 200 the progress bar is left as it is; only 204 and 500 hide it here, and any
				// other status is ignored.
				if (HttpURLConnection.HTTP_OK == status) {
					final FragmentTransaction transaction = SearchActivity.this.getSupportFragmentManager()
							.beginTransaction();
					final Fragment resultsFragment = new SearchResultsFragment();
					resultsFragment.setArguments(broadcastIntent.getExtras());

					transaction.replace(R.id.content_frame, resultsFragment);
					transaction.addToBackStack(null);
					// Allowing state loss keeps this from throwing when the broadcast arrives
					// after the activity has saved its state, which a plain commit would do.
					transaction.commitAllowingStateLoss();

				} else if (HttpURLConnection.HTTP_NO_CONTENT == status) {
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.nothing_found,
							Toast.LENGTH_SHORT).show();
					SearchActivity.this.hideProgress();
				} else if (HttpURLConnection.HTTP_INTERNAL_ERROR == status) {
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.search_failed,
							Toast.LENGTH_SHORT).show();
					SearchActivity.this.hideProgress();
				}
			}
		}
	}

	private ActionBarDrawerToggle delegate;
	private final SearchActivity.SearchReceiver receiver = new SearchReceiver();

	private void startSearch(final String query) {
		// show progress and clear search results
		this.showProgress();
		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Every current fragment is removed, so earlier results disappear while the new search
		// runs.
		for (final Fragment fragment : fragmentManager.getFragments()) {
			transaction.remove(fragment);
		}
		transaction.addToBackStack(null);
		transaction.commit();

		// start search request intent service
		final Intent intent = new Intent(this, MusikSammlerIntentService.class);
		intent.setAction("de.dallevan.musiksammler.ACTION_SEARCH");
		intent.putExtra("query", query);
		MusikSammlerIntentService.startWork(this, intent);
	}

	public void hideProgress() {
		// INVISIBLE rather than GONE keeps the bar's space in the layout.
		this.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
	}

	public void showProgress() {
		this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Back always closes the screen instead of popping the back stack entries added by
		// searches.
		this.finish();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.delegate.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// home as up button
		final ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		this.setContentView(R.layout.screen_search);

		// register listener
		final IntentFilter intentFilter = new IntentFilter("de.dallevan.musiksammler.ACTION_SEARCH");
		LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);

		// create navigation drawer
		this.delegate = new MainDrawer(this);

		// start search
		final Intent intent = this.getIntent();
		// Without extras no search starts, and the screen waits for a query from the SearchView.
		if (intent != null && intent.getExtras() != null) {
			this.startSearch(intent.getExtras().getString("query"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.search_options_menu, menu);

		final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		// The search field is expanded right away, so the user can type without tapping the icon
		// first.
		menu.findItem(R.id.search).expandActionView();
		searchView.setSubmitButtonEnabled(true);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(final String newText) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(final String query) {
				SearchActivity.this.startSearch(query);
				// Returning false leaves the SearchView's own submit handling in place after the
				// search has been started.
				return false;
			}
		});

		return true;
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		// The home icon acts like back and finishes the screen; the item is still passed on to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		}
		return super.onMenuItemSelected(featureId, item);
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
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
