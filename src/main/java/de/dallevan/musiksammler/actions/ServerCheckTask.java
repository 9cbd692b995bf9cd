/*
 * Asks AppController whether the server can be reached and broadcasts only the status code: 200
 * when it can, 500 when it cannot.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.service.AppController;

import java.net.HttpURLConnection;

public class ServerCheckTask  extends ActionHandler<Void> {

	public ServerCheckTask(Context ctx) {
		super(ctx);
	}

	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);
	
		// A failed check is reported as 500 rather than as a separate code, so receivers cannot
		// tell it apart from other action failures.
		if (AppController.getInstance().checkConnectivity()) {
			status = HttpURLConnection.HTTP_OK;
		} else {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, null);
		
	}

}
