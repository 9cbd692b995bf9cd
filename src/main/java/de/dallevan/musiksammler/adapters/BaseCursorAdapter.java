/*
 * Shared base for the list adapters: it keeps the hosting activity, loads drawables through the
 * resource overload that fits the running Android version, and runs filter queries by handing the
 * constraint straight to the filter query provider that a subclass sets.
 */
package de.dallevan.musiksammler.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.CursorAdapter;

public abstract class BaseCursorAdapter extends CursorAdapter {

	protected final Activity activity;

	public BaseCursorAdapter(Activity activity, Cursor cursor) {
		super(activity.getApplicationContext(), cursor, true);
		this.activity = activity;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private Drawable getDrawableApi21(final int id) {
		return activity.getResources().getDrawable(id, null);
	}

	private Drawable getDrawableLegacy(final int id) {
		return activity.getResources().getDrawable(id);
	}

	protected Drawable getDrawable(final int id) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return getDrawableLegacy(id);
		} else {
			return getDrawableApi21(id);
		}
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A subclass must set a provider before any filtering happens, because it is called here
		// directly.
		return getFilterQueryProvider().runQuery(constraint);
	}
}
