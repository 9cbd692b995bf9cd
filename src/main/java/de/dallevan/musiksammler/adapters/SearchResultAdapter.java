/*
 * Shows search results of four kinds in one list, and each result's describeContents value chooses
 * its row type and layout. getView inflates a row and caches its child views in a ViewHolder only
 * when no recycled row is given. It then binds title and cover for every type, and the release
 * fields only for type 2. Covers load through ImageLoadTask, and the running task is kept in the
 * image view's tag so that a recycled row can cancel it.
 */
package de.dallevan.musiksammler.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.entities.SearchResult;
import de.dallevan.musiksammler.entities.SearchResultRelease;
import de.dallevan.musiksammler.tasks.ImageLoadTask;

import java.util.List;

public final class SearchResultAdapter extends ArrayAdapter<SearchResult> {

	private static final String TAG = SearchResultAdapter.class.getName();

	private final LayoutInflater inflater;
	private final List<SearchResult> results;
	private final Activity activity;
	private final Drawable missingCover;

	public SearchResultAdapter(Activity activity, List<SearchResult> results) {
		super(activity, R.layout.searchresult_media, results);
		this.activity = activity;
		this.results = results;
		this.missingCover = getDrawable(R.drawable.missing_cover);
		this.inflater = LayoutInflater.from(activity);
	}

	/**
	 * Resets the image to the placeholder first, and a null or empty URL leaves it there.
	 * Otherwise the small image size is swapped for the larger one, so cover_75.jpg becomes
	 * cover_300.jpg, and the new task is stored in the tag.
	 */
	private void loadCover(String url, ImageView coverView) {
		coverView.setImageDrawable( missingCover );
		// A load still running for the item this recycled row showed before must not overwrite it.
		if (coverView.getTag() != null) {
			((ImageLoadTask) coverView.getTag()).cancel(false);
		}
		
		if (url == null || "".equalsIgnoreCase(url)) {
			coverView.findViewById(R.id.mediaCover);
		} else {
			ImageLoadTask task = new ImageLoadTask(coverView);
			task.execute(url.replaceAll("_75\\.", "_300."));	
			coverView.setTag(task);
		}
	}

	protected Drawable getDrawable(int id) {
		// This overload is only available from API 21, unlike getDrawable in BaseCursorAdapter.
		return activity.getResources().getDrawable(id, null);
	}

	@Override
	public SearchResult getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType can return, so describeContents has to stay
		// within 0 to 3.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		return results != null ? results.get(position).describeContents() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position); 

		View rowView = convertView;

		ViewHolder holder = null;

		if (rowView == null) {

			holder = new ViewHolder();

			int xmlRowId;
			
			// Type 0 is artist, 1 album and 2 media; any other value gets the track layout.
			switch (type) {
			case 0:
				xmlRowId = R.layout.searchresult_artist;
				break;
			case 1:
				xmlRowId = R.layout.searchresult_album;
				break;
			case 2:
				xmlRowId = R.layout.searchresult_media;
				break;
			default:
				xmlRowId = R.layout.searchresult_track;
				break;
			}

			rowView = inflater.inflate(xmlRowId, parent, false);
			
			// Only media rows have the extra release fields, and only type 2 reads them below;
			// recycling by view type keeps each holder matched to its layout.
			if (type == 2) {
				holder.ean = (TextView) rowView
						.findViewById(R.id.ean);
				holder.catalog = (TextView) rowView
						.findViewById(R.id.catalog);
				holder.year = (TextView) rowView
						.findViewById(R.id.year);
				holder.country = (TextView) rowView
						.findViewById(R.id.country);
				holder.characteristics = (TextView) rowView
						.findViewById(R.id.characteristics);
			}

			holder.title = (TextView) rowView.findViewById(R.id.title);
			holder.cover = (ImageView) rowView.findViewById(R.id.image);
			
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SearchResult result = null;
		try {
			// A position past the end is logged, and the row is returned without binding.
			result = results.get(position);
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "no such element: " + e.getMessage());
		}

		if (result != null) {
			holder.title.setText(result.getTitle());
			loadCover(result.getImage(), holder.cover);

			if (2 == type) {
				SearchResultRelease searchResultMedia = (SearchResultRelease) result;

				holder.ean.setText(searchResultMedia.getEan());
				holder.catalog.setText(searchResultMedia.getCatalog());
				holder.year.setText(searchResultMedia.getYear());
				holder.characteristics.setText(searchResultMedia.getCharacteristics());
				holder.country.setText(searchResultMedia.getCountry());
			} else if (0 == type) {
				// Artist rows hide the image when there is no URL and show it otherwise, since a
				// recycled row may carry either state.
				if (result.getImage() == null) {
					holder.cover.setVisibility(View.INVISIBLE);
				} else {
					holder.cover.setVisibility(View.VISIBLE);
				}
			}
		}

		return rowView;
	}

	private static class ViewHolder {
		public TextView title;
		public ImageView cover;

		public TextView ean;
		public TextView catalog;
		public TextView year;
		public TextView country;
		public TextView characteristics;
	}
}
