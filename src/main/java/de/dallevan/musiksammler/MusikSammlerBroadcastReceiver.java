/*
 * On a normal or quick boot broadcast, reschedules each background service whose preference flag
 * is switched on. Any other action is ignored.
 */
package de.dallevan.musiksammler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dallevan.musiksammler.backgroundservices.CollectionService;
import de.dallevan.musiksammler.backgroundservices.MessagesService;
import de.dallevan.musiksammler.backgroundservices.UpdateService;

public final class MusikSammlerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// The action is compared ignoring case, and either boot action triggers the rescheduling.
		if (!(Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action) || "android.intent.action.QUICKBOOT_POWERON"
				.equalsIgnoreCase(action))) {
			return;
		}
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences == null) {
			return;
		}
		// Each flag defaults to false, so a service is only rescheduled after its preference was
		// explicitly enabled. The three checks are independent of each other.
		if (sharedPreferences.getBoolean("syncCollectionInBackground", false)) {
			CollectionService.updateSchedule(context);
		}
		if (sharedPreferences.getBoolean("syncMessagesInBackground", false)) {
			MessagesService.updateSchedule(context);
		}
		if (sharedPreferences.getBoolean("checkForUpdatesInBackground", false)) {
			UpdateService.updateSchedule(context);
		}
	}

}
