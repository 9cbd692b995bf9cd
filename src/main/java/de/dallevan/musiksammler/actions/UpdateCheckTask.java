/*
 * Serves two intent actions: checking for an app update, and downloading an update APK from a
 * given URL. Both store the repository's Result and a status code that publishResult broadcasts.
 * When a check runs in the background and finds an update, it also posts a notification that opens
 * CollectionActivity with the download action.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.dallevan.musiksammler.activities.CollectionActivity;
import de.dallevan.musiksammler.entities.Result;
import de.dallevan.musiksammler.util.UpdateInfo;

import org.json.JSONException;

import java.net.HttpURLConnection;

public class UpdateCheckTask extends ActionHandler<Result> {

	private static final String TAG = UpdateCheckTask.class.getName();

	public UpdateCheckTask(Context ctx) {
		super(ctx);
	}

	private Result result;

	@Override
	public void execute(Intent intent) {
		boolean fromService = intent.getBooleanExtra("from_service", false);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Background calls gated by the update Wi-Fi preference return before initFromIntent when
		// neither Wi-Fi nor Ethernet is connected. Calls not marked from_service always proceed.
		if (preferences.getBoolean("checkForUpdatesInBackgroundWifiOnly", false) && fromService) {
			if (!super.isWifiOrEthernetConnected())
				return;
		}

		super.initFromIntent(intent);

		String action = intent.getAction();
		if ("de.dallevan.musiksammler.ACTION_CHECK_FOR_UPDATE".equalsIgnoreCase(action)) {
			result = repository.checkForUpdate(getUpdateUrl());

			// A null Result means the check failed and gives 500. A reply equal, ignoring case, to
			// the up-to-date JSON gives 204. Any other reply counts as an available update and
			// gives 200.
			if (result == null) {
				status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			} else if ("[{\"uptodate\": true}]".equalsIgnoreCase(result.getValue())) {
				status = HttpURLConnection.HTTP_NO_CONTENT;
			} else {
				status = HttpURLConnection.HTTP_OK;
			}
			// The notification appears only for background checks that found an update. A check
			// run from the foreground still gets 200 but no notification.
			if (HttpURLConnection.HTTP_OK == status && fromService) {
				Intent notificationIntent = new Intent(context, CollectionActivity.class);
				notificationIntent.setAction("de.dallevan.musiksammler.ACTION_DOWNLOAD_UPDATE");
				try {
					super.showNotification(android.R.drawable.stat_sys_warning, "Update verf\u00fcgbar", new UpdateInfo(result.getValue()).getRelease(), notificationIntent);
				} catch (JSONException e) {
					Log.e(TAG, "Unable to send update notification: " + e.getMessage(), e);
				}
			}
		} else if ("de.dallevan.musiksammler.ACTION_DOWNLOAD_UPDATE".equalsIgnoreCase(action)) {
			String url = intent.getStringExtra("url");
			// The "url" extra is passed as read. A null Result from downloadApk is the only signal
			// of failure and maps to 500.
			result = repository.downloadApk(url);
			status = result != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, result);

	}

}
