package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.service.AppController;
import de.dallevan.musiksammler.util.StringUtils;

/**
 * Refreshes one release's cover. The broadcast carries only the status, never a payload.
 */
public class FixCoverInCollectionAction extends ActionHandler<Void> {

	public FixCoverInCollectionAction(Context ctx) {
		super(ctx);
	}

	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);
	
		String releaseId = i.getStringExtra("releaseId");
		// A blank or missing releaseId skips the cover update, leaving status as set by
		// initFromIntent.
		if(StringUtils.isNotBlank(releaseId)) {
			status = AppController.getInstance().updateCover(releaseId);
		}
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, null);
		
	}

}
