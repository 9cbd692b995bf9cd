/*
 * Lends the release passed as a parcelable to the person named in the "rentName" extra through
 * AppController. It then broadcasts the lent release with status 200, or null with 500 on failure.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.service.AppController;

import java.net.HttpURLConnection;

public class RentReleaseTask  extends ActionHandler<Release> {

	public RentReleaseTask(Context ctx) {
		super(ctx);
	}

	private Release release;

	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);

		// This local release shadows the field. The field receives it only once lending succeeds.
		Release release = i.getParcelableExtra("release");
		String rentName = i.getStringExtra("rentName");
		try {
			AppController.getInstance().lendRelease(release, rentName);
			// Assigned only after lendRelease succeeds, so a failed update broadcasts a
			// null release with status 500.
			this.release = release;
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
