package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Release;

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
            // Only MusikSammlerException becomes 500; other runtime exceptions propagate. The
            // release broadcast back is the one that was received.
            repository.addRelease(release);
            status = 200;
        } catch (MusikSammlerException e) {
            status = 500;
        }
    }

    @Override
    public void publishResult() {
        broadcastResult(action, status, release);
    }
}
