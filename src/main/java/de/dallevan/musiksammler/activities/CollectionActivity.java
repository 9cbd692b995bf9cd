/*
 * Hosts the CollectionFragment under an overlay action bar with the main drawer. It also reacts to
 * two launch actions: one opens the messages page in an external viewer, the other starts an
 * update check.
 */
package de.dallevan.musiksammler.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.Window;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.actions.ActionHandler;
import de.dallevan.musiksammler.fragments.CollectionFragment;
import de.dallevan.musiksammler.navigation.MainDrawer;

public class CollectionActivity extends MSBaseActivity {

	private ActionBarDrawerToggle delegate;

	/**
	 * Hands the messages page to whichever activity handles the VIEW intent, then clears the
	 * notification through ActionHandler.
	 */
	private void openMessages() {
		final Intent messagesIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.records-portal.example/?do=msg"));
		this.startActivity(messagesIntent);
		ActionHandler.cancelNotification(this);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		delegate.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the platform throws.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.screen_list_default);

		// show collection fragment
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// The fragment is only added when the manager holds none, so after recreation the restored
		// fragment stays and no duplicate is added.
		if (fragmentManager.getFragments().isEmpty()) {
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.content_frame, new CollectionFragment());
			fragmentTransaction.commit();
		}
		// Created after the content view is set, and before onPostCreate, which syncs it without a
		// null check.
		delegate = new MainDrawer(this);

		final Intent intent = this.getIntent();

		// The actions are compared ignoring case. Any other action, or none at all, just shows the
		// collection.
		if (intent != null) {
			final String action = intent.getAction();

			// messages requested?
			if ("de.dallevan.musiksammler.ACTION_OPEN_MESSAGES".equalsIgnoreCase(action)) {
				this.openMessages();
			} else if ("de.dallevan.musiksammler.ACTION_DOWNLOAD_UPDATE".equalsIgnoreCase(action)) {
				this.startUpdateCheck();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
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
