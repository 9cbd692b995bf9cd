/*
 * Screen for a single artist. onCreate registers a local receiver for the fetch-artist action,
 * takes a raw id from either a VIEW intent's data string or the "artistId" extra, and runs it
 * through StringUtils.extractArtistName. It then queues a fetch with MusikSammlerIntentService.
 * The receiver acts on the reply's status: 200 adds an ArtistFragment built from the reply's
 * extras, 102 shows the indeterminate progress indicator, and anything else shows a toast and
 * closes the screen. A MainDrawer toggle is wired into the configuration, post-create and options
 * callbacks.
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
import android.view.MenuItem;
import android.widget.Toast;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.fragments.ArtistFragment;
import de.dallevan.musiksammler.navigation.MainDrawer;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;
import de.dallevan.musiksammler.util.StringUtils;

import java.net.HttpURLConnection;

public final class ArtistActivity extends MSBaseActivity {

	private final class ArtistFetchReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// A reply without "status" counts as 500 and is handled as a failure.
			final int downloadState = intent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
			if (!"de.dallevan.musiksammler.ACTION_FETCH_ARTIST".equalsIgnoreCase(action)) {
				return;
			}
			switch (downloadState) {
			case HttpURLConnection.HTTP_OK:
				final FragmentManager fragmentManager = getSupportFragmentManager();
				// A null list and an empty list are both treated as "no fragment yet", so the
				// ArtistFragment is added at most once even if success is broadcast again.
				if (fragmentManager.getFragments() == null || fragmentManager.getFragments().isEmpty()) {
					final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					final Fragment fragment = new ArtistFragment();
					// The fragment receives the reply's extras as its arguments, so it sees
					// exactly what the service sent.
					fragment.setArguments(intent.getExtras());
					fragmentTransaction.add(R.id.content_frame, fragment);
					fragmentTransaction.commit();
				}
				break;
			case 102:
				setProgressBarIndeterminateVisibility(true);
				break;
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
			// Every status other than 200 or 102 shows the failure toast and finishes the
			// activity. The application context keeps the toast alive past the finish.
			default:
				Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.load_artist_failed, Toast.LENGTH_LONG).show();
				ArtistActivity.this.finish();
				break;
			}
		}
	}

	private ActionBarDrawerToggle delegate;

	private final ArtistFetchReceiver fetchReceiver = new ArtistFetchReceiver();

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		delegate.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_default);

		// Must exist before onPostCreate and onConfigurationChanged, which call it without a null
		// check.
		delegate = new MainDrawer(this);

		final IntentFilter intentFilter = new IntentFilter("de.dallevan.musiksammler.ACTION_FETCH_ARTIST");
		// Registered before the restored-state return, so a recreated activity still receives
		// replies.
		LocalBroadcastManager.getInstance(this).registerReceiver(fetchReceiver, intentFilter);

		// On recreation no new fetch is queued, and the restored fragment is shown instead.
		if (savedInstanceState != null) {
			return;
		}

		final Intent callingIntent = this.getIntent();
		final boolean viewRequestedFromBrowser = Intent.ACTION_VIEW.equalsIgnoreCase(callingIntent.getAction());
		final String uncleanArtistId =
				viewRequestedFromBrowser ? callingIntent.getDataString() : callingIntent
						.getStringExtra("artistId");
		// Both sources pass through extractArtistName before being sent, so the service receives
		// the cleaned value under "artistId".
		final String artistId = StringUtils.extractArtistName(uncleanArtistId);
		final Intent intent = new Intent(this, MusikSammlerIntentService.class);
		intent.setAction("de.dallevan.musiksammler.ACTION_FETCH_ARTIST");
		intent.putExtra("artistId", artistId);
		MusikSammlerIntentService.startWork(this, intent); // enqueue work
	}

	@Override
	protected void onDestroy() {
		// Balances the registration in onCreate, so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(fetchReceiver);
		super.onDestroy();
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
		// Brings the drawer indicator in line with the drawer's state after the restore.
		delegate.syncState();
	}

}
