/*
 * Looks up a release by the releaseId extra and publishes it; broadcastResult attaches it as
 * release, the lower-cased class name, if it is Parcelable.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.entities.Release;

import java.net.HttpURLConnection;

public class FetchReleaseAction extends ActionHandler<Release> {

    private Release release;

    public FetchReleaseAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        String id = intent.getStringExtra("releaseId");
        release = repository.getRelease(id);
        // A null lookup gives 500, and the broadcast then carries only the status.
        status = release != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    @Override
    public void publishResult() {
        broadcastResult(action, status, release);
    }
}
