/*
 * Fetches an SVG over HTTP on a background thread, renders it into a PictureDrawable with
 * AndroidSVG, and sets it on an ImageView on the UI thread. Only the first argument is read.
 */
package de.dallevan.musiksammler.tasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;

import de.dallevan.musiksammler.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an SVG image and shows it in the given ImageView
 *
 */
public class SvgLoadTask extends AsyncTask<String, Void, Drawable> {

	private static final String tag = SvgLoadTask.class.getName();
	private final Context context;

	/**
	 * Holds up to 10 drawables keyed by URL and belongs to this task instance.
	 */
	private LruCache<String, Drawable> cache = new LruCache<String, Drawable>(10);
	
	private final ImageView imageView;
	
	public SvgLoadTask(Context context, ImageView imageView) {
		this.context = context;
		this.imageView = imageView;
	}

	@Override
	protected Drawable doInBackground(String... params) {
		if (cache.get(params[0]) != null) {
			return cache.get(params[0]);
		}
		
		HttpURLConnection connection = null;
		try{
			
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			InputStream inputStream = connection.getInputStream();
			
			SVG svg = SVG.getFromInputStream(inputStream);
			PictureDrawable drawable = new PictureDrawable(svg.renderToPicture());
			cache.put(params[0], drawable);
			return drawable;
		}catch(Exception e){
        	Log.e(tag, e.getMessage(), e);
        	return context.getResources().getDrawable(R.drawable.unknown);
        } finally {
        	// The connection is closed after both success and failure.
        	if (connection != null) {
        		connection.disconnect();
        	}
        }
	}
	
	@Override
    protected void onPostExecute(Drawable result) {
    	imageView.setImageDrawable(result);
    }
	

}
