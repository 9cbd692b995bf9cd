/*
 * Looks up a release by the "releaseId" extra, removes it from the collection, and broadcasts only
 * the status: 200 on success, 500 if the lookup or removal throws.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Release;

import java.net.HttpURLConnection;

public class RemoveMediaFromCollectionByIdAction extends ActionHandler<Void> {

	public RemoveMediaFromCollectionByIdAction(Context ctx) {
		super(ctx);
	}

	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);
		
		String releaseId = i.getStringExtra("releaseId");
		try {
			// The lookup and the removal share one try block. A MusikSammlerException from either
			// step ends in status 500 and skips any remaining step.
			Release release = repository.getRelease(releaseId);
			repository.removeRelease(release);
			status = HttpURLConnection.HTTP_OK;
		} catch (MusikSammlerException e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, null);
		
	}

}
