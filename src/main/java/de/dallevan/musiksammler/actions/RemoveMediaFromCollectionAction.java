/*
 * Removes the release passed as the "release" parcelable from the collection and broadcasts that
 * release object back, with status 200, or with status 500 if removal fails.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Release;

import java.net.HttpURLConnection;

public class RemoveMediaFromCollectionAction extends ActionHandler<Release>  {
	
	public RemoveMediaFromCollectionAction(Context ctx) {
		super(ctx);
	}

	private Release release;
	
	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);
	
		release = i.getParcelableExtra("release");
		try {
			repository.removeRelease(release);
			// The flag is cleared only after removeRelease succeeds. On failure the broadcast
			// release keeps its previous inCollection value.
			release.setInCollection(false);
			status = HttpURLConnection.HTTP_OK;
		} catch (MusikSammlerException e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, release);
		
	}
}
