/*
 * Syncs rentals through AppController and broadcasts the number of rentals as a Result, with
 * status 200 for a positive count, 204 for zero and 500 on failure.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Result;
import de.dallevan.musiksammler.service.AppController;

import java.net.HttpURLConnection;

public class LoadRentalListAction extends ActionHandler<Result> {

	public LoadRentalListAction(Context ctx) {
		super(ctx);
	}

	private Result result;

	@Override
	public void execute(Intent intent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// This reads the same syncCollectionWifiOnly preference as the collection sync. Background
		// calls with no Wi-Fi or Ethernet connection return before initFromIntent and leave status
		// and result unchanged.
		if (preferences.getBoolean("syncCollectionWifiOnly", false) && intent.getBooleanExtra("from_service", false)) {
			if (!super.isWifiOrEthernetConnected()) {
				return;
			}
		}

		super.initFromIntent(intent);
		int rentalCount = 0;
		try {
			rentalCount = AppController.getInstance().syncRentals();
			status = rentalCount > 0 ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NO_CONTENT;
		} catch (MusikSammlerException e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		// This runs after both the success and the failure branch. A failed sync therefore still
		// publishes a Result holding "0", next to status 500.
		result = new Result(Integer.toString(rentalCount));

	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, result);
		
	}

}
