/*
 * Hosts PurchaseDataFragment, using the launching intent's extras, and waits for a local broadcast
 * about adding media or changing purchase data. On status 200 it returns any "release" extra with
 * RESULT_OK and finishes. On status 500 it shows a failure toast and finishes. Its receiver is
 * registered in onCreate and unregistered in onDestroy, alongside the base class's receivers.
 */
package de.dallevan.musiksammler.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.fragments.PurchaseDataFragment;

import java.net.HttpURLConnection;

/**
 * Class PurchaseDataActivity
 */
public final class PurchaseDataActivity extends MSBaseActivity {
	
	
	private class PurchaseDataReceiver extends BroadcastReceiver {

		/**
		 * Method overrides/implements
		 * 
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final int status = intent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);

			// The change action is compared exactly, while the add action is compared ignoring
			// case. Statuses other than 200 and 500 leave the activity open.
			if ("de.dallevan.musiksammler.ACTION_CHANGE_PURCHASE_DATA".equals(action) || "de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_COLLECTION".equalsIgnoreCase(action)) {
				if (HttpURLConnection.HTTP_OK == status) {
					Release release = intent.getParcelableExtra("release");
					if (release != null) {
						// If a 200 arrives without a release, no result is set, so the caller gets
						// the default RESULT_CANCELED.
						PurchaseDataActivity.this.setResult(RESULT_OK, new Intent().putExtra("release", release));
					}
					setProgressBarIndeterminateVisibility(false);
					finish();
					return;
				} else if (HttpURLConnection.HTTP_INTERNAL_ERROR == status) {
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.update_collection_failed, Toast.LENGTH_LONG).show();
					setProgressBarIndeterminateVisibility(false);
					finish();
					return;
				}
			}	
		}

	}

	private final PurchaseDataReceiver receiver = new PurchaseDataReceiver();

	/**
	 * Method overrides/implements
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// requestWindowFeature must run before setContentView, otherwise the platform rejects it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.screen_default);
		IntentFilter filter = new IntentFilter("de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_COLLECTION");
		filter.addAction("de.dallevan.musiksammler.ACTION_CHANGE_PURCHASE_DATA");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// On recreation, the fragment manager restores the existing fragment, so adding another
		// would show it twice. The receiver is registered before this return, so it is active
		// either way.
		if (savedInstanceState != null) {
			return;
		}
		// Create new fragment from the intent extras and add it to activity
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment = new PurchaseDataFragment();
		// The launching intent's extras are passed on unchanged as the fragment's arguments.
		fragment.setArguments(getIntent().getExtras());
		transaction.add(R.id.content_frame, fragment);
		transaction.commit();		
	}

	/**
	 * Method overrides/implements
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	/**
	 * Method overrides/implements
	 * 
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The home button acts like back, and super still runs afterwards.
		if (item.getItemId() == android.R.id.home) {
	        onBackPressed();
	    }
		return super.onMenuItemSelected(featureId, item);
	}
}
