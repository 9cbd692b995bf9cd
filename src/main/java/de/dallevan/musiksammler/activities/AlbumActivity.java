/*
 * Screen for a single album. onCreate registers a local receiver for the fetch-album action, takes
 * the album id from either a VIEW intent's data string or the "albumId" extra, and queues a fetch
 * with MusikSammlerIntentService. The receiver acts on the status in the reply: 200 adds an
 * AlbumFragment built from the reply's extras, 102 shows the indeterminate progress indicator, and
 * anything else shows a toast and closes the screen. The AlbumDrawer toggle is kept in step
 * through the configuration, post-create and options-menu callbacks.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.fragments.AlbumFragment;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;
import de.dallevan.musiksammler.navigation.AlbumDrawer;

import java.net.HttpURLConnection;

public final class AlbumActivity extends MSBaseActivity {

	/**
	 * Inner, non-static class, so it can reach the activity's fragment manager and finish the
	 * activity.
	 */
	private class AlbumFetchReceiver extends BroadcastReceiver {

		private final String tag = AlbumFetchReceiver.class.getName();

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			Log.i(tag, "onReceive: " + intent);
			// A reply without "status" counts as 500 and is handled as a failure.
			final int downloadState = intent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
			if (!"de.dallevan.musiksammler.ACTION_FETCH_ALBUM".equalsIgnoreCase(action)) {
				return;
			}
			switch (downloadState) {
			case HttpURLConnection.HTTP_OK:
				final FragmentManager fragmentManager = getSupportFragmentManager();
				// The fragment is only added when the manager holds none, so a repeated success
				// broadcast or a fragment restored after recreation does not get a second
				// AlbumFragment stacked on it.
				if (fragmentManager.getFragments().isEmpty()) {
					final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					final Fragment fragment = new AlbumFragment();
					// The reply's extras become the fragment's arguments, so the fragment sees
					// exactly what the service put into that broadcast.
					fragment.setArguments(intent.getExtras());
					fragmentTransaction.add(R.id.content_frame, fragment);
					fragmentTransaction.commit();
				}
				break;
			case 102:
				setProgressBarIndeterminateVisibility(true);
				break;
			// Every status other than 200 or 102, including the 500 used for a missing status,
			// ends the activity after the toast.
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
			default:
				// The toast uses the application context because the activity is finished on the
				// next line.
				Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.load_album_failed, Toast.LENGTH_LONG).show();
				AlbumActivity.this.finish();
				break;
			}

		}
	}

	private ActionBarDrawerToggle delegate;

	private final AlbumFetchReceiver fetchReceiver = new AlbumFetchReceiver();

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		delegate.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_default);

		// Must be created before onPostCreate and onConfigurationChanged, which use it without a
		// null check.
		delegate = new AlbumDrawer(this);

		final IntentFilter intentFilter = new IntentFilter("de.dallevan.musiksammler.ACTION_FETCH_ALBUM");
		// Registered before the restored-state return, so a recreated activity still receives
		// replies. onDestroy removes it again.
		LocalBroadcastManager.getInstance(this).registerReceiver(fetchReceiver, intentFilter);

		// After recreation no new fetch is requested, and the fragment manager restores the
		// fragment that was added before.
		if (savedInstanceState != null) {
			return;
		}

		final Intent callingIntent = this.getIntent();
		final boolean viewRequestedFromBrowser = Intent.ACTION_VIEW.equalsIgnoreCase(callingIntent.getAction());
		// For a VIEW intent the whole data URI string is sent unparsed as the id. Otherwise the
		// "albumId" extra is used, which is null if the caller left it out.
		final String albumId =
				viewRequestedFromBrowser ? callingIntent.getDataString() : callingIntent
						.getStringExtra("albumId");
		// fetch album from web
		final Intent intent = new Intent(this, MusikSammlerIntentService.class);
		intent.setAction("de.dallevan.musiksammler.ACTION_FETCH_ALBUM");
		intent.putExtra("albumId", albumId);
		MusikSammlerIntentService.startWork(this, intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(fetchReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The drawer toggle gets the first chance at the item, and the base class only handles it
		// when the toggle declines.
		return delegate.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after the restore makes the drawer indicator match the drawer's current open or
		// closed state.
		delegate.syncState();
	}

    /**
     * Returns the drawer toggle, which is null until onCreate has run.
     */
    public ActionBarDrawerToggle getDelegate() {
        return delegate;
    }
}
