package de.dallevan.musiksammler.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.tasks.ImageLoadTask;

import java.util.List;

/**
 * Listener, der beim Klick einen Dialog mit dem Cover öffnet.
 */
public final class CoverDialog implements View.OnClickListener {
    
    private final Activity activity;
    private Dialog dialog;
    private final String coverUrl;
    private final List<String> coverUrls;
    
    /**
     * @param coverUrl Url des Hauptcovers ("_t" wird daraus entfernt)
     * @param coverUrls Urls, die durch Tippen auf das Cover durchlaufen werden können
     */
    public CoverDialog(Activity activity, String coverUrl, List<String> coverUrls) {
        this.activity = activity;
        this.coverUrl = coverUrl;
        this.coverUrls = coverUrls;
    }
    
    /**
     * Diese Methode schließt den Dialog.
     */
    public void close() {
        this.dismiss(null);
    }
    
    /**
     * Schließt den Dialog, sofern dieser noch offen ist. 
     * 
     * @param view View die benutzt wird, um den Dialog schließen zu können
     */
    public void dismiss(View view) {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }
    
    @Override
    public void onClick(View view) {
        // A new dialog is built on every click; the field holds only the latest one, which is what
        // dismiss() closes.
        this.dialog = new Dialog(this.activity);
        // requestFeature must come before setContentView, or the window rejects it.
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View dialogContent = this.activity.getLayoutInflater()
                .inflate(R.layout.dialog_cover, null);
        TextView counter = (TextView) dialogContent.findViewById(R.id.coverLabel);
        // Without extra covers the counter is hidden, since only one image exists.
        if (this.coverUrls.isEmpty()) {
            counter.setVisibility(View.GONE);
        } else {
            counter.setText(1 + " / " + (this.coverUrls.size() + 1));
        }
        ImageView imageView = (ImageView) dialogContent.findViewById(R.id.coverView);
        imageView.setOnClickListener(new CoverPagerListener(this.dialog, counter, this.coverUrls));
        // Every "_t" in the url is removed, not just a suffix, before loading the main cover.
        new ImageLoadTask(imageView).execute(this.coverUrl.replaceAll("_t", ""));
        this.dialog.setContentView(dialogContent);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelable(true);
        this.dialog.show();
    }
}
