/*
 * Downloads a cover image in the background and puts it into an ImageView on the UI thread,
 * leaving the view unchanged if any step fails.
 */
package de.dallevan.musiksammler.tasks;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.service.AppController;

import java.lang.ref.WeakReference;

/**
 * Loads a cover image from the server and shows it in the given ImageView
 * if a network is available.
 *
 */
public final class ImageLoadTask extends AsyncTask<String, Void, Drawable> {

	private static final String tag = ImageLoadTask.class.getName();
	/**
	 * Held weakly so that a view discarded while the download runs is not kept alive;
	 * onPostExecute then has nothing to update.
	 */
	private final WeakReference<ImageView> imageView;
	
	public ImageLoadTask(ImageView imageView) {
		this.imageView = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Drawable doInBackground(String... params) {
		if (params.length == 1 && MusikSammler.getInstance().isNetworkAvailable()) {
			// Anything that does not start with https is treated as a path on the site and gets
			// the site's base address put in front of it.
			String uri = params[0].startsWith("https") ? params[0] : "https://www.musik-sammler.de/" + params[0];
			try {
				return AppController.getInstance().loadCoverImage(uri);
			} catch (MusikSammlerException e) {
				Log.e(tag, "Can't get drawable " + e.getMessage());
				return null;
			}
		} else {
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(Drawable result) {
		if (result != null) {
			ImageView iv = imageView.get();
			if (iv != null)
				iv.setImageDrawable(result);
		}
	}
	
}
