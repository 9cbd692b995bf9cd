package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Result;

public class LoadCollectionAction extends ActionHandler<Result> {

	public LoadCollectionAction(Context ctx) {
		super(ctx);
	}

	private Result result;

	@Override
	public void execute(Intent intent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Honours the Wi-Fi-only collection sync setting for service-started runs, returning
		// before any status is set.
		if (preferences.getBoolean("syncCollectionWifiOnly", false) && intent.getBooleanExtra("from_service", false)) {
			if (!super.isWifiOrEthernetConnected()) {
				return;
			}
		}

		super.initFromIntent(intent);
		int collectionSize = 0;
		try {
			collectionSize = repository.syncCollection();

			status = collectionSize > 0 ? 200 : 204;
		} catch (MusikSammlerException e) {
			status = 500;
		}
		// The count is built even on failure, so a 500 broadcast carries "0".
		result = new Result(Integer.toString(collectionSize));
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, result);

	}

}
