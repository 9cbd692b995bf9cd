/*
 * Looks up an album by the albumId extra and publishes it; broadcastResult attaches it as album,
 * the lower-cased class name, if it is Parcelable.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.entities.Album;

import java.net.HttpURLConnection;

public class FetchAlbumAction extends ActionHandler<Album> {

    private Album album;

    public FetchAlbumAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        String id = intent.getStringExtra("albumId");
        album = repository.getAlbum(id);
        // A null lookup gives 500, and the broadcast then carries only the status.
        status = album != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    @Override
    public void publishResult() {
        broadcastResult(action, status, album);
    }
}
