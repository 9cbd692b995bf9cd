/*
 * Checks for new news messages and posts or clears a notification to match. When the notification
 * is tapped, it opens CollectionActivity with the open-messages action. The outcome is broadcast
 * as 200 (notified), 204 (nothing new, notification cancelled) or 500 (the check threw), with no
 * payload.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.CollectionActivity;
import de.dallevan.musiksammler.service.AppController;

import java.net.HttpURLConnection;

public class MessageNotifyTask extends ActionHandler<Void> {

	public MessageNotifyTask(Context ctx) {
		super(ctx);
	}

	@Override
	public void execute(Intent intent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// This is gated by its own syncMessagesWifiOnly preference, and only for calls marked
		// from_service. Such a call returns before initFromIntent when neither Wi-Fi nor Ethernet
		// is connected.
		if (preferences.getBoolean("syncMessagesWifiOnly", false) && intent.getBooleanExtra("from_service", false)) {
			if (!super.isWifiOrEthernetConnected())
				return;
		}

		super.initFromIntent(intent);
		try {
			if (AppController.getInstance().hasNewsMessages()) {
				Intent notificationIntent = new Intent(context, CollectionActivity.class);
				// The action string lets CollectionActivity tell this launch apart from a normal
				// start.
				notificationIntent.setAction("de.dallevan.musiksammler.ACTION_OPEN_MESSAGES");

				super.showNotification(android.R.drawable.sym_action_chat,
						context.getText(R.string.notification_title),
						context.getText(R.string.notification),
						notificationIntent);
				status = HttpURLConnection.HTTP_OK;
			} else {
				// A notification left over from an earlier run is removed as soon as no new
				// messages remain.
				ActionHandler.cancelNotification(context);
				status = HttpURLConnection.HTTP_NO_CONTENT;
			}
		} catch (MusikSammlerException e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, null);

	}

}
