/*
 * Pages through extra cover URLs, one per tap on the cover image. index counts the extra covers
 * already shown. Each tap loads urls[index] into the tapped ImageView and updates the "n / total"
 * label, where total is the number of extra covers plus one for the main cover. Once every URL has
 * been shown, the next tap dismisses the dialog if it is still open.
 */
package de.dallevan.musiksammler.listeners;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.dallevan.musiksammler.tasks.ImageLoadTask;

import java.util.List;

/**
 * Listener, der beim Klick auf das Bild sukzessive die Cover
 * weiterschaltet und nach dem letzten Eintrag den Dialog schließt.
 */
public final class CoverPagerListener implements View.OnClickListener {
    
    private final Dialog dialog;
    private final List<String> urls;
    private final TextView counter;
    private int index;
    
    public CoverPagerListener(Dialog dialog, TextView counter, List<String> urls) {
        this.dialog = dialog;
        this.counter = counter;
        this.urls = urls;
        this.index = 0;
    }
    
    @Override
    public void onClick(View view) {
        if (this.index < this.urls.size()) {
            new ImageLoadTask((ImageView)view).execute(this.urls.get(this.index));
            this.index++;
            // Example: with 2 URLs, the first tap loads urls[0] and shows "2 / 3", the second
            // loads urls[1] and shows "3 / 3", and the third closes the dialog.
            this.counter.setText((this.index + 1) + " / " + (this.urls.size() + 1));
        } else if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }
}
