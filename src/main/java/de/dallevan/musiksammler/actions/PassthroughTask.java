/*
 * Does no work of its own: it only initializes from the intent and rebroadcasts its action and
 * status with no payload.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

public class PassthroughTask extends ActionHandler<Void> {

	public PassthroughTask(Context ctx) {
		super(ctx);
	}

	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);
		
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, null);
		
	}

}
