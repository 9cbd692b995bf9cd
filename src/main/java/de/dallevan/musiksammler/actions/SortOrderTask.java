/*
 * Handles two intent actions that edit a release's artist sort name: one sets a custom name and
 * the other resets it. The outcome is broadcast as a status with no payload.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;

import java.net.HttpURLConnection;

class SortOrderTask extends ActionHandler<Void> {
	
	SortOrderTask(Context ctx) {
		super(ctx);
	}

	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);
	
		// This local variable shadows the inherited action field inside execute only.
		// publishResult still broadcasts the field.
		String action = i.getAction();
		String releaseId = i.getStringExtra("releaseId");
		
		// The action names are compared case-insensitively. Any other action matches neither
		// branch and leaves status as it was.
		if("de.dallevan.musiksammler.ACTION_CHANGE_SORT_ORDER".equalsIgnoreCase(action)) {
			String name = i.getStringExtra("sort_artist_name");
			try {
				repository.setSortName(releaseId, name);
				status = HttpURLConnection.HTTP_OK;
			} catch (MusikSammlerException e) {
				status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			}
		}
		else if("de.dallevan.musiksammler.ACTION_DELETE_SORT_ORDER".equalsIgnoreCase(action)) {
			// The reset branch reads the "artist" extra, while the change branch reads
			// "sort_artist_name".
			String name = i.getStringExtra("artist");
			repository.resetSortName(releaseId, name);
			status = HttpURLConnection.HTTP_OK;
		}
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, null);
		
	}

}
