/*
 * Puts the Release from the release extra on the shopping list via the repository, then publishes
 * 200 or 500 with that same Release attached under release, so receivers get back what they sent.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Release;

import java.net.HttpURLConnection;

public class AddMediaToShoppingListAction extends ActionHandler<Release> {

    private Release release;

    public AddMediaToShoppingListAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        // A missing extra yields null here and is handed to the repository as is.
        release = intent.getParcelableExtra("release");
        try {
            // This calls addToShoppingList, not addRelease. Only MusikSammlerException is mapped to
            // 500.
            repository.addToShoppingList(release);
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
