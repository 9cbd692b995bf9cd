/*
 * Looks up an artist by the artistId extra and publishes it; broadcastResult attaches it as
 * artist, the lower-cased class name, if it is Parcelable.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.entities.Artist;

import java.net.HttpURLConnection;

public class FetchArtistAction extends ActionHandler<Artist> {

    private Artist artist;

    public FetchArtistAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        String id = intent.getStringExtra("artistId");
        artist = repository.getArtist(id);
        // A null lookup gives 500, and the broadcast then carries only the status.
        status = artist != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    @Override
    public void publishResult() {
        broadcastResult(action, status, artist);
    }
}
