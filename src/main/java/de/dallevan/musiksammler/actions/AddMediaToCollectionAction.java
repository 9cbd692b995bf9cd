/*
 * Adds the Release from the release extra to the collection through the repository and broadcasts
 * 200 or 500 together with that same Release, under the key release.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Release;

import java.net.HttpURLConnection;

public class AddMediaToCollectionAction extends ActionHandler<Release> {

    private Release release;

    public AddMediaToCollectionAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        release = intent.getParcelableExtra("release");
        try {
            // Only MusikSammlerException becomes 500; a missing extra reaches addRelease as null.
            repository.addRelease(release);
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
