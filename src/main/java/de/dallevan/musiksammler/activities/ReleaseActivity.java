/*
 * Shows one release. onCreate registers a local receiver for fetch, collection, shopping-list,
 * purchase and rent results. On a fresh start it then asks MusikSammlerIntentService to fetch the
 * release, taking the id from a VIEW intent's data or from the "releaseId" extra. The receiver
 * adds a ReleaseFragment built from the fetch result's extras; for later actions it pushes the
 * returned Release into that fragment, rebuilds the options menu and toggles the progress overlay
 * by the "status" extra. The drawer toggle is created in onCreate, which must run before the
 * lifecycle callbacks that forward to it.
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
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.fragments.ReleaseFragment;
import de.dallevan.musiksammler.navigation.ReleaseNavigationDrawer;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;

import java.net.HttpURLConnection;
import java.util.List;

public final class ReleaseActivity extends MSBaseActivity {

	/**
	 * Handles the intent service's result broadcasts. Each one carries an HTTP-style "status" int,
	 * and a broadcast without it counts as 500, so it falls into the failure branches.
	 */
	private final class ReleaseReceiver extends BroadcastReceiver {
		private final String tag = ReleaseReceiver.class.getName();

		@Override
		public void onReceive(final Context context, final Intent broadcastIntent) {
			final String action = broadcastIntent.getAction();

			Log.i(this.tag, "onReceive: " + broadcastIntent);
			final int status = broadcastIntent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
			Log.i(this.tag, "status: " + status);
			Log.i(this.tag, "extras: " + broadcastIntent.getExtras());
			final FragmentManager fragmentManager = ReleaseActivity.this.getSupportFragmentManager();
			final List<Fragment> fragments = fragmentManager.getFragments();
			// Only the first fragment is considered, and only if it is a ReleaseFragment;
			// otherwise this is null and release updates are skipped, while overlay changes and
			// toasts still run.
			final ReleaseFragment fragment = fragments.isEmpty()
					|| !(fragments.get(0) instanceof ReleaseFragment) ? null : (ReleaseFragment) fragments.get(0);

			// handle load media request
			if ("de.dallevan.musiksammler.ACTION_FETCH_MEDIA".equalsIgnoreCase(action) && fragments.isEmpty()) {
				// A fetch result is used only while no fragment exists yet, so a fetch broadcast
				// arriving after the fragment was added is ignored. On 200 the whole extras bundle
				// becomes the fragment's arguments, on 500 a toast is shown and the screen closes,
				// and any other status does nothing.
				if (HttpURLConnection.HTTP_OK == status) {
					Log.i(this.tag, "beginTransaction");
					final FragmentTransaction transaction = fragmentManager.beginTransaction();
					final Fragment mediumFragment = new ReleaseFragment();
					mediumFragment.setArguments(broadcastIntent.getExtras());

					transaction.add(R.id.content_frame, mediumFragment);
					transaction.commit();

					// fix cover in collection (possibly wrong)
					final Release result = broadcastIntent.getParcelableExtra("release");
					// After a release that is in the collection is shown, a cover request for its
					// id is queued; this receiver's filter does not include that action, so its
					// result is not handled here.
					if (result != null && result.isInCollection()) {
						final Intent intent = new Intent(ReleaseActivity.this, MusikSammlerIntentService.class);
						intent.setAction("de.dallevan.musiksammler.ACTION_FIX_COVER_IN_COLLECTION");
						intent.putExtra("releaseId", result.getId());
						MusikSammlerIntentService.startWork(ReleaseActivity.this, intent);
					}

				} else if (HttpURLConnection.HTTP_INTERNAL_ERROR == status) {
					// The toast uses the application context, so it does not depend on this
					// activity, which finishes right after.
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.load_media_failed,
							Toast.LENGTH_LONG).show();
					ReleaseActivity.this.finish();
				}
			}

			// handle add/remove to collection/shoppingList or change purchase
			else if ("de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_COLLECTION".equalsIgnoreCase(action)
					|| "de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_SHOPPING_LIST".equalsIgnoreCase(action)
					|| "de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_COLLECTION".equalsIgnoreCase(action)
					|| "de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_SHOPPING_LIST".equalsIgnoreCase(action)
					|| "de.dallevan.musiksammler.ACTION_CHANGE_PURCHASE_DATA".equalsIgnoreCase(action)) {

				// successfully done -> refresh media
				if (HttpURLConnection.HTTP_OK == status) {
					// On 200 the returned release replaces the shown one and the options menu is
					// invalidated so it is rebuilt; the overlay is hidden even when there is no
					// fragment.
					if (fragment != null) {
						fragment.setRelease(broadcastIntent.<Release> getParcelableExtra("release"));
						ReleaseActivity.this.invalidateOptionsMenu();
					}
					ReleaseActivity.this.hideProgressOverlay();
				}

				// still running
				else if (102 == status) {
					// Status 102 only shows the overlay; a later broadcast for the same action
					// with another status hides it.
					ReleaseActivity.this.showProgressOverlay();
				}

				// failed
				else {
					// Any other status is a failure: four of the five actions get their own toast,
					// while a failed purchase change only hides the overlay.
					if ("de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_COLLECTION".equalsIgnoreCase(action)) {
						Toast.makeText(MusikSammler.getInstance().getApplicationContext(),
								R.string.add_to_collection_failed, Toast.LENGTH_LONG).show();
					} else if ("de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_SHOPPING_LIST".equalsIgnoreCase(action)) {
						Toast.makeText(MusikSammler.getInstance().getApplicationContext(),
								R.string.add_to_shopping_list_failed, Toast.LENGTH_LONG).show();
					}

					else if ("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_COLLECTION".equalsIgnoreCase(action)) {
						Toast.makeText(MusikSammler.getInstance().getApplicationContext(),
								R.string.remove_from_collection_failed, Toast.LENGTH_LONG).show();
					}

					else if (action.equalsIgnoreCase("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_SHOPPING_LIST")) {
						Toast.makeText(MusikSammler.getInstance().getApplicationContext(),
								R.string.remove_from_shopping_list_failed, Toast.LENGTH_LONG).show();
					}

					ReleaseActivity.this.hideProgressOverlay();
				}
			}

			// handle start rent or return rental
			else if ("de.dallevan.musiksammler.ACTION_RENT".equalsIgnoreCase(action)
					|| "de.dallevan.musiksammler.ACTION_RENT_BACK".equalsIgnoreCase(action)) {

				// handle action result; a status without a release (progress, failure, or a
				// record taken back from the lent list) keeps the shown one
				if (fragment != null && broadcastIntent.hasExtra("release")) {
					fragment.setRelease(broadcastIntent.<Release> getParcelableExtra("release"));
					ReleaseActivity.this.invalidateOptionsMenu();
				}
				// Rent results always hide the overlay, whatever the status; only 500 adds a
				// message.
				ReleaseActivity.this.hideProgressOverlay();

				// handle request errors
				if (HttpURLConnection.HTTP_INTERNAL_ERROR == status) {
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.request_failed,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/** Use the logTag of this class for logging and debugging. */
	private static final String logTag = ReleaseActivity.class.getName();

	/**
	 * Created in onCreate and null before it, so onConfigurationChanged, onOptionsItemSelected and
	 * onPostCreate rely on onCreate having run first.
	 */
	private ActionBarDrawerToggle delegate;

	/**
	 * The same instance is registered in onCreate and unregistered in onDestroy.
	 */
	private final ReleaseActivity.ReleaseReceiver receiver = new ReleaseReceiver();

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.delegate.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.screen_default);
		this.delegate = new ReleaseNavigationDrawer(this);

		// register broadcast receivers
		final IntentFilter intentFilter = new IntentFilter("de.dallevan.musiksammler.ACTION_FETCH_MEDIA");
		intentFilter.addAction("de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_COLLECTION");
		intentFilter.addAction("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_COLLECTION");
		intentFilter.addAction("de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_SHOPPING_LIST");
		intentFilter.addAction("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_SHOPPING_LIST");
		intentFilter.addAction("de.dallevan.musiksammler.ACTION_CHANGE_PURCHASE_DATA");
		intentFilter.addAction("de.dallevan.musiksammler.ACTION_RENT");
		intentFilter.addAction("de.dallevan.musiksammler.ACTION_RENT_BACK");
		// Registration comes before the recreation check, so a recreated activity also receives
		// result broadcasts.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);

		// don't take any further action if the app is being recreated
		if (savedInstanceState != null) {
			// On recreation the fragment manager restores the existing fragment, so no second
			// fetch is started.
			return;
		}

		// call "load media" -> is handled by onReceive
		// (and decide if media was called within the app or from link)
		final Intent intent = this.getIntent();
		final String releaseId;
		// Opened from a link, the whole data URI string is sent as releaseId; opened inside the
		// app, the id comes from the extra, which is null if absent.
		if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
			releaseId = intent.getDataString();
		} else {
			releaseId = intent.getStringExtra("releaseId");
		}
		Log.d(logTag, "onCreate releaseId: " + releaseId);
		final Intent serviceIntent = new Intent(this, MusikSammlerIntentService.class);
		serviceIntent.setAction("de.dallevan.musiksammler.ACTION_FETCH_MEDIA");
		serviceIntent.putExtra("releaseId", releaseId);
		MusikSammlerIntentService.startWork(this, serviceIntent);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The drawer toggle gets the first chance to consume the item; only items it does not
		// handle reach the superclass.
		return this.delegate.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle's indicator with the drawer state once the activity has been restored.
		this.delegate.syncState();
	}

	public ActionBarDrawerToggle getActionDelegate() {
		return this.delegate;
	}
}
