/*
 * Base activity for the app's screens: it listens for local broadcasts that report authentication,
 * update checks and downloads, and the data protection check, and reacts to each one. Background
 * work goes through MusikSammlerIntentService. Each reply broadcast carries a "status" extra, and
 * that value decides whether the activity shows a toast, a dialog, an install screen or the
 * progress overlay. The three receivers are registered in onCreate and unregistered in onDestroy.
 * The stored "locale" preference is applied on create and again on every resume. If the update
 * dialog is showing when state is saved, its Result is stored and the dialog is reopened on
 * recreation.
 */
package de.dallevan.musiksammler.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.entities.Result;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;
import de.dallevan.musiksammler.service.AppController;
import de.dallevan.musiksammler.actions.ActionHandler;
import de.dallevan.musiksammler.util.StringUtils;
import de.dallevan.musiksammler.util.UpdateInfo;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;

/**
 * Subclasses depend on this class's lifecycle methods, so an override of onCreate, onDestroy or
 * onSaveInstanceState must call super or the receivers and the saved update dialog are lost.
 */
public class MSBaseActivity extends FragmentActivity {
	/** field LOG_TAG **/
	private static final String LOG_TAG = MSBaseActivity.class.getName();

	/** field progressBar **/
	private ProgressBar progressBar;

	/** field authenticateReceiver **/
	protected final AuthenticateReceiver authenticateReceiver = new AuthenticateReceiver();

	/** field downloadUpdateReceiver **/
	protected final DownloadUpdateBroadcastReceiver downloadUpdateReceiver = new DownloadUpdateBroadcastReceiver();

	/** field dataProtectionReceiver **/
	protected final DataProtectionBroadcastReceiver dataProtectionReceiver = new DataProtectionBroadcastReceiver();

	/**
	 * Method overrides/implements
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Only request code 0 is handled. A cancelled result, a null intent or a missing
		// SCAN_RESULT extra ends here without any effect.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					final String contents = intent.getStringExtra("SCAN_RESULT");
					final String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
					if (contents != null) {
						// The scanned contents become the "query" extra and the format becomes the
						// "format" extra. The format may be null, because only the contents are
						// checked.
						Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
						searchIntent.putExtra("query", contents);
						searchIntent.putExtra("format", format);
						startActivity(searchIntent);
					}
				}
			}
		}
	}

	/**
	 * Applies the locale from the shared properties to the system's configuration.
	 */
	private void applyLocale() {
		final String locale = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", null);
		// A missing or blank stored locale leaves the system configuration untouched.
		if (StringUtils.isBlank(locale)) {
			return;
		}
		final Resources res = getBaseContext().getResources();
		final Configuration conf = res.getConfiguration();
		// Only the language code is compared, ignoring case. For example, a stored "EN" against a
		// current language of "en" returns here, so updateConfiguration does not run again on
		// every resume.
		if (locale.equalsIgnoreCase(conf.locale.getLanguage())) {
			return;
		}
		// The Locale is built from the language alone. It is also set as the JVM default so that
		// formatting matches, and updateConfiguration then changes the base context's shared
		// resources.
		final Locale myLocale = new Locale(locale);
		Locale.setDefault(myLocale);
		conf.locale = myLocale;
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	/**
	 * Method overrides/implements
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All receivers use LocalBroadcastManager, so only broadcasts from inside this process
		// reach them. They are registered before the saved update dialog is restored.
		LocalBroadcastManager.getInstance(this).registerReceiver(authenticateReceiver, new IntentFilter("de.dallevan.musiksammler.ACTION_AUTHENTICATE"));
		IntentFilter updateFilter = new IntentFilter("de.dallevan.musiksammler.ACTION_DOWNLOAD_UPDATE");
		// One receiver serves both the download action and the check action, and its onReceive
		// tells them apart by the action.
		updateFilter.addAction("de.dallevan.musiksammler.ACTION_CHECK_FOR_UPDATE");
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadUpdateReceiver, updateFilter);

		// The filter variable is reused for the data protection receiver.
		updateFilter = new IntentFilter("de.dallevan.musiksammler.ACTION_CHECK_CONFIRMED_DATAPROTECTION_POLICY");
		updateFilter.addAction("de.dallevan.musiksammler.ACTION_CHECK_CONFIRMED_DATAPROTECTION_POLICY");
		LocalBroadcastManager.getInstance(this).registerReceiver(dataProtectionReceiver, updateFilter);

		applyLocale();
		// The key includes the concrete class name, so each subclass reads only the entry that its
		// own onSaveInstanceState wrote.
		if ((savedInstanceState != null) && (savedInstanceState.getParcelable("updateInfoDialog_" + getClass().getName()) != null)) {
			try {
				Parcelable savedResult = savedInstanceState.getParcelable("updateInfoDialog_" + getClass().getName());
				if (savedResult != null) {
					// The cast relies on onSaveInstanceState storing a Result under this key. If
					// the value can't be parsed, the JSONException is logged and no dialog is
					// shown.
					downloadUpdateReceiver.showUpdateDialog((Result) savedResult);
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}

	}

	/**
	 * Method overrides/implements
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These calls mirror the three registrations in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadUpdateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(authenticateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dataProtectionReceiver);
	}

	/**
	 * Method overrides/implements
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The policy check runs on every resume for as long as the confirmation flag stays false.
		// The locale is reapplied because it may have changed while this activity was paused.
		checkDataProtection();
		applyLocale();
	}

	/**
	 * Method overrides/implements
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		try {
			// Entries already placed in outState are dropped before super adds its own. The state
			// that survives is therefore the framework's plus the update dialog key written below.
			outState.clear();
		} catch (Exception e) {
			Log.e(LOG_TAG, "outState.clear(): " + e.getMessage(), e);
		}
		super.onSaveInstanceState(outState);
		// dismissDialog returns true only when the update dialog was showing. Only then is its
		// Result saved, so a dialog that was already closed is not reopened after recreation.
		if (downloadUpdateReceiver.dismissDialog()) {
			outState.putParcelable("updateInfoDialog_" + getClass().getName(), downloadUpdateReceiver.result);
		}
		// The policy dialog is closed but not saved. On the next resume, checkDataProtection
		// starts the check again, and its broadcast can show the dialog again.
		dataProtectionReceiver.dismissDialog();
	}

	/**
	 * Shows the progress bar on top of the content of this activity.
	 */
	public void showProgressOverlay() {
		// The same lazily created bar is added straight to the decor view, which lies above the
		// activity's layout.
		final ProgressBar bar = getProgressBar();
		final FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
		decorView.addView(bar);
		final ViewTreeObserver observer = bar.getViewTreeObserver();
		// The content view's position is only known after layout. This listener places the bar 10
		// pixels above the top of the content and then removes itself, so it runs once per call.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private void removeLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
				// remove the listener on the old observer
				observer.removeOnGlobalLayoutListener(listener);
			}

			@Override
			public void onGlobalLayout() {
				final View realContent = decorView.findViewById(android.R.id.content);
				bar.setY(realContent.getY() - 10f);
				// We have to be clean and remove the obsolete listener after the first call
				removeLayoutListener(bar.getViewTreeObserver(), this);
			}
		});
	}

	protected void startUpdateCheck() {
		// Starts the update check as queued work, then cancels the notification.
		MusikSammlerIntentService.startWork(this, ActionHandler.createCheckUpdateIntent(this));
		ActionHandler.cancelNotification(this);
	}

	/**
	 * Method getProgressBar
	 * 
	 * @return
	 */
	public ProgressBar getProgressBar() {
		// The bar is created once and reused, so hideProgressOverlay removes exactly the view that
		// showProgressOverlay added. It is an indeterminate horizontal bar that fills the width
		// and is 24 pixels high.
		if (progressBar == null) {
			progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 24));
			progressBar.setIndeterminate(true);
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_horizontal_holo_no_background_light, null));
		}
		return progressBar;
	}

	/**
	 * Starts the data protection check unless the policy was already confirmed.
	 */
	protected void checkDataProtection() {
		// The flag is read from the application's default preferences. A missing key counts as not
		// confirmed, so a fresh install starts the check.
		final boolean dataProtectionPolicyConfirmed = PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()).getBoolean("DSGVO_CONFIRMED", false);
		if (!dataProtectionPolicyConfirmed) {
			MusikSammlerIntentService.startWork(this, ActionHandler.createConfirmPolicyIntent(this));
			ActionHandler.cancelNotification(this);
		}
	}

	public void hideProgressOverlay() {
		final ProgressBar bar = getProgressBar();
		final FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
		// Removing the bar when it is not attached leaves the decor view unchanged.
		decorView.removeView(bar);
	}

	/**
	 * Class DownloadUpdateBroadcastReceiver
	 */
	protected final class DownloadUpdateBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Method startDownload
		 * 
		 * @param updateInfo
		 * @param dialog
		 * @param which
		 */
		private void startDownload(UpdateInfo updateInfo, final DialogInterface dialog, final int which) {
			// Queues a download job that carries only the file name from the update info.
			MusikSammlerIntentService.startWork(MSBaseActivity.this, ActionHandler.createDownloadUpdateIntent(MSBaseActivity.this, updateInfo.getFileName()));
		}

		/** field result */
		private Result result;
		/** field dialog */
		private AlertDialog dialog;

		/**
		 * Only the enclosing activity can create this receiver, and it holds the single instance
		 * in downloadUpdateReceiver.
		 */
		private DownloadUpdateBroadcastReceiver() {}

		/**
		 * Method dismissDialog
		 * 
		 * @return
		 */
		public boolean dismissDialog() {
			// The return value tells onSaveInstanceState whether the result needs saving.
			if ((dialog != null) && (dialog.isShowing())) {
				dialog.dismiss();
				return true;
			}
			return false;
		}

		public void showUpdateDialog(final Result result) throws JSONException {
			// The result is stored before it is parsed. If UpdateInfo throws, the field is still
			// set, but no dialog is created or shown.
			this.result = result;
			final UpdateInfo updateInfo = new UpdateInfo(result.getValue());
			// get the data from the stored preference
			final String locale = PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()).getString("locale", "de");

			// The title reads "release - versionName" and the message is the update info for the
			// stored locale. "No" only closes the dialog, and "Yes" queues the download.
			dialog = new AlertDialog.Builder(MSBaseActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(updateInfo.getRelease() + " - " + updateInfo.getVersionName()).setMessage(updateInfo.getInfo(locale)).setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, (final DialogInterface dialogInterface, final int which) -> {
						startDownload(updateInfo, dialogInterface, which);
					}).create();
			dialog.show();
		}

		/**
		 * Method overrides/implements
		 * 
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context
		 *      , android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// A broadcast without a status counts as 500, which is the failure case.
			final int status = intent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
			Result result = intent.getParcelableExtra("result");

			// Actions are compared ignoring case.
			if ("de.dallevan.musiksammler.ACTION_CHECK_FOR_UPDATE".equalsIgnoreCase(action)) {
				if (HttpURLConnection.HTTP_OK == status) {
					try {
						showUpdateDialog(result);

					} catch (JSONException e) {
						Log.e("UpdateBroadcastReceiver", "Result is not a JSONObject: " + e.getMessage(), e);
						Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.download_update_failed, Toast.LENGTH_SHORT).show();
					}

				} else if (HttpURLConnection.HTTP_NO_CONTENT == status) {
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.no_update_required, Toast.LENGTH_SHORT).show();
				} else if (HttpURLConnection.HTTP_INTERNAL_ERROR == status) {
					// A check broadcast with any status other than 200, 204 or 500 produces
					// nothing.
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.download_update_failed, Toast.LENGTH_SHORT).show();
				}
			} else if ("de.dallevan.musiksammler.ACTION_DOWNLOAD_UPDATE".equalsIgnoreCase(action)) {
				// The install screen opens only for status 200 with a result whose value is not
				// null. That value is parsed as the URI of the downloaded package.
				if ((HttpURLConnection.HTTP_OK == status) && (result != null) && (result.getValue() != null)) {
					// Below Android N, the APK is opened with ACTION_VIEW. From N on,
					// ACTION_INSTALL_PACKAGE is used with a read-URI grant so the installer can
					// open the URI. Both intents add NEW_TASK.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						Intent viewIntent = new Intent(Intent.ACTION_VIEW);
						viewIntent.setDataAndType(Uri.parse(result.getValue()), "application/vnd.android.package-archive");
						viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(viewIntent);
					} else {
						Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
						installIntent.setDataAndType(Uri.parse(result.getValue()), "application/vnd.android.package-archive");
						installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(installIntent);
					}
				} else if (HttpURLConnection.HTTP_NO_CONTENT == status) {
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.no_update_required, Toast.LENGTH_SHORT).show();
				} else if (HttpURLConnection.HTTP_INTERNAL_ERROR == status) {
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.download_update_failed, Toast.LENGTH_SHORT).show();

				} else if (102 == status) {
					// Status 102 only shows a toast. Download broadcasts with any other unlisted
					// status are ignored.
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.download_update_in_progress, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Class DataProtectionBroadcastReceiver
	 */
	protected class DataProtectionBroadcastReceiver extends BroadcastReceiver {

		/** field dialog */
		private AlertDialog dialog;

		/**
		 * Method showDialog
		 */
		public void showDialog() {
			// Each call builds a new dialog and replaces the stored reference. "Yes" opens a web
			// page, and "No" only closes the dialog.
			dialog = new AlertDialog.Builder(MSBaseActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_title_data_protection).setMessage(R.string.dialog_msg_data_protection).setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
						onConfirmPolicy(dialog, which);
					}).create();
			dialog.show();
		}

		/**
		 * Method dismissDialog
		 * 
		 * @return
		 */
		public boolean dismissDialog() {
			// The dialog is dismissed only while it is showing, and true reports that this
			// happened.
			if ((dialog != null) && (dialog.isShowing())) {
				dialog.dismiss();
				return true;
			}
			return false;
		}

		/**
		 * Opens the data protection page in the browser.
		 * 
		 * @param dialog
		 * @param which
		 */
		private void onConfirmPolicy(final DialogInterface dialog, @SuppressWarnings("unused") final int which) {
			// Confirming opens a web page and cancels the notification, but nothing in this class
			// sets DSGVO_CONFIRMED. The check therefore keeps repeating on resume while that
			// preference stays false.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.records-portal.example/"));
			MSBaseActivity.this.startActivity(browserIntent);
			ActionHandler.cancelNotification(MSBaseActivity.this);
		}

		/**
		 * Method overrides/implements
		 * 
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context
		 *      , android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final int status = intent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);

			if ("de.dallevan.musiksammler.ACTION_CHECK_CONFIRMED_DATAPROTECTION_POLICY".equalsIgnoreCase(action)) {
				// Only status 500 opens the dialog, and 500 is also the value when "status" is
				// missing. Every other status is ignored.
				if (HttpURLConnection.HTTP_INTERNAL_ERROR == status) {
					showDialog();
				}
			}
		}
	}

	/**
	 * Class AuthenticateReceiver
	 */
	private final class AuthenticateReceiver extends BroadcastReceiver {

		/**
		 * Method overrides/implements
		 * 
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context
		 *      , android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final int status = intent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
			if ("de.dallevan.musiksammler.ACTION_AUTHENTICATE".equalsIgnoreCase(action)) {
				// Status 102 means the login is still running, so only the overlay is shown. Any
				// other status ends the attempt and hides the overlay on both the success path and
				// the failure path.
				if (102 == status) {
					showProgressOverlay();
				} else {
					if (HttpURLConnection.HTTP_OK == status) {
						Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.login_successful, Toast.LENGTH_LONG).show();
					} else {
						// Any final status other than 200, including the default of 500, logs out
						// before the failure toast.
						AppController.getInstance().logout();
						Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();

					}
					hideProgressOverlay();
				}
			}
		}
	}

}
