package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.service.AppController;

import java.net.HttpURLConnection;

/**
 * Takes a release back, either from a parcelled release or by its id.
 */
public class RentBackAction extends ActionHandler<Release> {

	public RentBackAction(Context ctx) {
		super(ctx);
	}

	private Release release;

	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);
		// This local hides the field. Only the parcelable branch assigns this.release, and the
		// by-id branch leaves the field untouched.
		Release release = i.getParcelableExtra("release");
		try {
			// With a parcelable release it is taken back and echoed back; otherwise the release is
			// taken back by id and the broadcast carries null.
			if (release != null) {
				AppController.getInstance().takeBackRelease(release);
				this.release = release;
			} else {
				String releaseId = i.getStringExtra("releaseId");
				AppController.getInstance().takeBackReleaseById(releaseId);
			}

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
