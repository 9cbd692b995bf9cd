/*
 * Binds shopping list cursor rows to list rows and gives the list a letter index for fast
 * scrolling, built from the artist initials in the shopping list database. The filter searches
 * that database. changeCursor rebuilds the sections before swapping the cursor, so the index fits
 * the new data. Sections are the distinct initials in first-seen order, and rows and sections are
 * mapped to each other through them.
 */
package de.dallevan.musiksammler.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.database2.ShoppingListDatabase;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ShoppingListCursorAdapter extends BaseCursorAdapter implements SectionIndexer {

	private final ShoppingListDatabase dataSource;
	private SparseArray<String> sectionIndex;
	private String[] sections;

	/**
	 * Created before the constructor body runs, but dataSource is only read when a filter query
	 * runs, after the constructor has assigned it.
	 */
	private final FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
		public Cursor runQuery(CharSequence constraint) {
			return dataSource.search(constraint);
		} 
	};
	
	private final Drawable missingCover;
	private final LayoutInflater inflater;

	public ShoppingListCursorAdapter(Activity activity, Cursor cursor) {
		super(activity, cursor);

		setFilterQueryProvider( filterQueryProvider );

		this.inflater = LayoutInflater.from(activity);
		missingCover = getDrawable(R.drawable.missing_cover);
		
		dataSource = ShoppingListDatabase.getInstance();
		dataSource.openReadable();

		loadSections();
	}

	/**
	 * get(i) looks up key i, so keys are read as row positions 0 to size-1, and each initial is
	 * kept once. Example: {0:M, 1:M, 2:P} gives [M, P].
	 */
	private void loadSections(){
		sectionIndex = dataSource.getArtistInitials();

		final List<String> sectionsList = new ArrayList<String>();

		for (int i = 0; i < sectionIndex.size(); i++){
			if (!sectionsList.contains(sectionIndex.get(i)))
				sectionsList.add(sectionIndex.get(i));
		}

		sections = sectionsList.toArray(new String[sectionsList.size()]);
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		// This table's columns differ from the collection cursor: 1 the id used in the cover URL,
		// 3 artist, 4 title, 5 cover URL, 6 catalog, 7 EAN, 8 release date, 9 characteristics, 10
		// format.
		final TextView artistNameView = (TextView) row.findViewById(R.id.artistName);
		artistNameView.setText( cursor.getString(3) );

		final TextView title = (TextView) row.findViewById(R.id.albumTitle);
		title.setText( cursor.getString(4) );

		final TextView catalog = (TextView) row.findViewById(R.id.catalog);
		catalog.setText( cursor.getString(6) );

		final TextView ean = (TextView) row.findViewById(R.id.ean);
		ean.setText( cursor.getString(7) );

		final TextView date = (TextView) row.findViewById(R.id.release);
		date.setText( cursor.getString(8) );

		final TextView characteristics = (TextView) row.findViewById(R.id.characteristics);
		characteristics.setText( cursor.getString(9) );

		final TextView format = (TextView) row.findViewById(R.id.format);
		format.setText( cursor.getString(10) );

		final ImageView cover = (ImageView) row.findViewById(R.id.albumCover);
		cover.setImageDrawable(missingCover);

		// Only .jpg URLs are loaded, with ?mediaId= and column 1 appended; otherwise the
		// placeholder set above stays, recycled rows included.
		String coverUri = cursor.getString(5);
		if (StringUtils.isNotBlank(coverUri) && coverUri.endsWith(".jpg")) {
			coverUri = coverUri + "?mediaId=" + cursor.getString(1);
			ImageLoader.getInstance().displayImage(coverUri, cover);
		}
	}

	@Override
	public void changeCursor(Cursor cursor) {
		loadSections();
		super.changeCursor(cursor);
	}

	public int getPositionForSection(int section) {
		if (section < 0) {
			section = 0;
		} else if (section >= getSections().length) {
			section = getSections().length-1;
		} else {
			// Returns the first row index with that initial: section 1 of [M, P] maps to row 2 in
			// the example above.
			section = sectionIndex.indexOfValue(sections[section]);
		}
		return section;
	}

	public int getSectionForPosition(int position) {
		if (position < 0) {
			position = 0;
		} else if (position >= sectionIndex.size()) {
			position = sectionIndex.size()-1;
		} else {
			String letter = sectionIndex.get(position);
			// Maps a row's initial to its section by binary search, which needs sections in
			// ascending order.
			position = Arrays.binarySearch(sections, letter);
		}
		return position;
	}

	public Object[] getSections() {
		return sections;
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.row_shoppinglist_item, parent, false);
	}
}
