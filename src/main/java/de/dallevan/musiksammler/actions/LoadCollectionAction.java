/*
 * Syncs the collection through the repository and broadcasts how many items were synced. execute
 * maps the count to a status code and wraps it in a Result, and publishResult then sends the
 * action, that status and that Result.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Result;

import java.net.HttpURLConnection;

public class LoadCollectionAction extends ActionHandler<Result> {

	public LoadCollectionAction(Context ctx) {
		super(ctx);
	}

	private Result result;

	@Override
	public void execute(Intent intent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The check is skipped unless from_service is true and the Wi-Fi-only preference is set.
		// It returns before initFromIntent, so this call leaves status and result untouched.
		if (preferences.getBoolean("syncCollectionWifiOnly", false) && intent.getBooleanExtra("from_service", false)) {
			if (!super.isWifiOrEthernetConnected()) {
				return;
			}
		}

		super.initFromIntent(intent);
		int collectionSize = 0;
		try {
			collectionSize = repository.syncCollection();

			// A count of 12 gives 200 (HTTP_OK), while a count of 0 gives 204 (HTTP_NO_CONTENT).
			status = collectionSize > 0 ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NO_CONTENT;
		} catch (MusikSammlerException e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		// The Result is built even when the sync fails, so a failure reports status 500 with the
		// value "0".
		result = new Result(Integer.toString(collectionSize));
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, result);

	}

}
