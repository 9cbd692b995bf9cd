/*
 * Cancels the periodic job and broadcasts the outcome, using the value cancelPeriodicJob returns
 * as the status code and sending no payload.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

public class DeactivateAlarmAction  extends ActionHandler<Void> {

	public DeactivateAlarmAction(Context ctx) {
		super(ctx);
	}

	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);
	
		status = cancelPeriodicJob();
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, null);
		
	}

}
