/*
 * Binds rows of the music collection cursor to list rows and gives the list a letter index for
 * fast scrolling. The constructor installs a filter that picks its query by the type of the
 * hosting activity, opens the shared collection storage and builds the sections; changeCursor
 * rebuilds them for each new cursor. bindView fills the text fields, loads flag and cover images,
 * and wires each row's buttons to listeners that show the remove dialog or ask the intent service
 * to change or reset an artist's sort name. getView and newView keep rows with and without the
 * comment field apart.
 */
package de.dallevan.musiksammler.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.JukeboxActivity;
import de.dallevan.musiksammler.activities.RentalListActivity;
import de.dallevan.musiksammler.fragments.CollectionFragment;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;
import de.dallevan.musiksammler.database2.CollectionStorage;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CollectionCursorAdapter extends BaseCursorAdapter implements SectionIndexer {

	private SparseArray<String> sectionIndex;
	private String[] sections;
	protected LayoutInflater inflater;
	private CollectionStorage dataSource;
	private Drawable missingCover;
	private Drawable unknownCover;

	public CollectionCursorAdapter(Activity activity, Cursor cursor) {
		super (activity, cursor);

		// The provider only runs later, when filtering, so dataSource is assigned below before it
		// is used; jukebox screens get random entries, rental screens search borrowed items, and
		// every other screen does a plain search.
		setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				if (activity instanceof JukeboxActivity) {
					return dataSource.getRandomEntries(constraint);
				} else if (activity instanceof RentalListActivity) {
					return dataSource.searchBorrowed(constraint);
				} else {
					return dataSource.search(constraint);
				}
			} 
		});

		inflater = LayoutInflater.from(activity);
		
		missingCover = getDrawable( R.drawable.missing_cover );
		unknownCover = getDrawable(R.drawable.unknown);
		
		dataSource = CollectionStorage.getInstance();
		dataSource.openReadable();

		loadSections();
	}

	/**
	 * get(i) looks up key i, so keys are read as row positions 0 to size-1, and each distinct
	 * letter is kept once in first-seen order. Example: {0:A, 1:A, 2:B} gives sections [A, B].
	 */
	private void loadSections() {
		sectionIndex = dataSource.getIndexLetters();
		List<String> sectionsList = new ArrayList<String>();

		for (int i = 0; i < sectionIndex.size(); i++) {
			if (!sectionsList.contains(sectionIndex.get(i))) {
				sectionsList.add(sectionIndex.get(i));
			}
		}

		sections = sectionsList.toArray(new String[sectionsList.size()]);
	}
	
	private static ImageView bindImage(View view, int imageViewId, Drawable drawable) {
		ImageView imageView = (ImageView) view.findViewById(imageViewId);
		imageView.setImageDrawable(drawable);
		return imageView;
	}

	/**
	 * Read on every call, so a changed preference shows on the next bound or recycled row; a
	 * missing key counts as false.
	 */
	private boolean shouldShowComments() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( MusikSammler.getInstance() );
		return preferences.getBoolean( "showComments", false);
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		// Column indices are fixed: 1 release id, 2 artist, 3 title, 4 catalog, 5 country, 6
		// characteristics, 7 EAN, 8 format, 9 label, 10 release, 11 cover URL, 14 comment, 15 the
		// sort flag.
		TextView artistNameView = (TextView) row.findViewById(R.id.artistName);
		artistNameView.setText(cursor.getString(2));

		TextView albumTitle = (TextView) row.findViewById(R.id.albumTitle);
		albumTitle.setText(cursor.getString(3));

		TextView catalog = (TextView) row.findViewById(R.id.catalog);
		catalog.setText(cursor.getString(4));

		TextView characteristics = (TextView) row.findViewById(R.id.characteristics);
		characteristics.setText(cursor.getString(6));

		TextView ean = (TextView) row.findViewById(R.id.ean);
		ean.setText(cursor.getString(7));

		TextView format = (TextView) row.findViewById(R.id.format);
		format.setText(cursor.getString(8));

		TextView label = (TextView) row.findViewById(R.id.label);
		label.setText(cursor.getString(9));

		TextView release = (TextView) row.findViewById(R.id.release);
		release.setText(cursor.getString(10));
		
		// Only the comment layout chosen in newView has this view; getView keeps a row of the
		// other layout from being recycled for it.
		if (shouldShowComments()) {
			TextView comment = (TextView) row.findViewById(R.id.comment);
			comment.setText(cursor.getString(14));
		}
		
		Button deleteButton = (Button) row.findViewById(R.id.deleteButton);
		Button changeSortButton = (Button) row.findViewById(R.id.changeSortButton);

		// Both buttons are hidden on every bind, since a recycled row may still show them from an
		// earlier item.
		deleteButton.setVisibility(View.GONE);
		
		final String releaseId = cursor.getString(1);
		final String artist = cursor.getString(2);

		deleteButton.setOnClickListener(new ShowDialogListener(deleteButton, changeSortButton, activity, releaseId, artist));
		
		changeSortButton.setVisibility(View.GONE);
		if (cursor.getInt(15) == 1) {
			changeSortButton.setText(R.string.resetSortName);
			changeSortButton.setOnClickListener(new DeleteSortListener(deleteButton, changeSortButton, activity, releaseId, artist));
		} else {
			changeSortButton.setText(R.string.changeSortName);
			changeSortButton.setOnClickListener(new ChangeSortListener(deleteButton, changeSortButton, activity, releaseId, artist));
		}
		
		// The placeholder is set first, so a recycled row keeps no other release's flag when
		// nothing is loaded.
		ImageView countryFlag = bindImage(row, R.id.country, unknownCover);
		String country = cursor.getString(5);
		
		if (StringUtils.isNotBlank(country) && !"k.A.".equalsIgnoreCase(country)) {

			// A bare country value becomes a flag image URL; for example DE becomes de.png under
			// the flag path. Locale.ENGLISH keeps the lower-casing independent of the device
			// language. Blank values and k.A. keep the placeholder.
			if (!country.endsWith(".png")) {
				country = "http://cdn.records-app.example/gfx/countrys/" + country.toLowerCase(Locale.ENGLISH) + ".png";
			}

			ImageLoader.getInstance().displayImage(country, countryFlag);
		}

		ImageView cover = bindImage(row, R.id.albumCover, missingCover);
		String coverUrl = cursor.getString(11);
		// Only URLs ending in .jpg are loaded, with the release id from column 1 appended as a
		// mediaId parameter; anything else keeps the missing-cover image.
		if (StringUtils.isNotBlank(coverUrl) && coverUrl.endsWith(".jpg")) {
			coverUrl += "?mediaId=" + cursor.getString(1);
			ImageLoader.getInstance().displayImage(coverUrl, cover);
		}
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// Sections are rebuilt from the database before the new cursor is handed over, so the
		// index already matches when the list reacts to the change.
		loadSections();
		super.changeCursor(cursor);
	}

	@Override
	public int getPositionForSection(int section) {
		if (section < 0) {
			section = 0;
		} else if (section >= getSections().length) {
			section = getSections().length - 1;
		} else {
			// indexOfValue returns the first index that holds the section's letter, which is the
			// first row with that letter. Example: with {0:A, 1:A, 2:B}, section 1 (B) maps to
			// position 2.
			section = sectionIndex.indexOfValue(sections[section]);
		}
		return section;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position < 0) {
			position = 0;
		} else if (position >= sectionIndex.size()) {
			position = sectionIndex.size() -1;
		} else {
			// The row's letter is looked up in sections by binary search, which needs sections in
			// ascending order. Example: with {0:A, 1:A, 2:B}, position 1 gives A and so section 0.
			String letter = sectionIndex.get(position);
			position = Arrays.binarySearch(sections, letter);
		}
		return position;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row of the other layout is not reused once the preference has changed.
		if (convertView != null && (convertView.findViewById(R.id.comment) != null) != shouldShowComments()) {
			convertView = null;
		}
		return super.getView(position, convertView, parent);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int resourceId = shouldShowComments() ? R.layout.row_collection_with_comment_item : R.layout.row_collection_item;
		return inflater.inflate(resourceId, parent, false);
	}
	
	/**
	 * Builds the remove dialog once per bind, using this row's buttons and release, and shows it
	 * on each click.
	 */
	private class ShowDialogListener implements View.OnClickListener {
		private final AlertDialog.Builder builder;
		
		ShowDialogListener(View deleteButton, View sortButton, Activity activity, String releaseId, String artist) {
			builder =  CollectionFragment.buildRemoveDialog(deleteButton, sortButton, releaseId, artist, activity);
		}
		
		public void onClick(View v) {
			builder.show();
		}
	}

	private class ChangeSortListener implements View.OnClickListener {
		private final Activity activity;
		private final String artist;
		private final String releaseId;
		private final View sortButton;
		private final View deleteButton;

		ChangeSortListener(View deleteButton, View sortButton, Activity activity, String releaseId, String artist) {
			this.deleteButton = deleteButton;
			this.sortButton = sortButton;
			this.activity = activity;
			this.releaseId = releaseId;
			this.artist = artist;
		}

		/**
		 * Joins the words with single spaces by reworking the list's bracketed, comma-separated
		 * toString: [B, C] becomes B C.
		 */
		private String joinWords(List<String> wordSubList) {
			return String.valueOf(wordSubList).replaceAll(", |\\[|\\]", " ").trim();
		}
		
		/**
		 * Offers every split of the artist name after dropping one leading article. Each pass
		 * rotates the word list right by one and puts a comma after the first i+1 words. For A B C
		 * the passes give C, A B and then B C, A, and the reversal lists B C, A first. A one-word
		 * name yields no entries, so the dialog has no choices.
		 */
		@Override
		public void onClick(View v) {
			
			final String strippedArtist = artist.replaceAll("^The |^Der |^Die |^Das |^A ", "");
			
			List<String> items = Arrays.asList(strippedArtist.split(" "));
			final List<String> entries = new ArrayList<String>();
			
			for (int i = 0; i < items.size()-1; i++) {
				Collections.rotate(items, 1);
				String entry = joinWords(items.subList(0, i+1)) + ", " + joinWords(items.subList(i+1, items.size()));
				entries.add(entry);
			}
			
			Collections.reverse(entries);
			
			deleteButton.setVisibility(View.GONE);
			sortButton.setVisibility(View.GONE);

			new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialog_title_change_sort_order)
			.setItems(entries.toArray(new String[entries.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					Intent intent = new Intent(activity, MusikSammlerIntentService.class);
					intent.setAction("de.dallevan.musiksammler.ACTION_CHANGE_SORT_ORDER");
					intent.putExtra("releaseId", releaseId);
					String proposedSortArtist = entries.get(which);
					// The comma is removed before normalizing, so B C, A is sent as B C A,
					// together with the release id, to the intent service.
					proposedSortArtist = proposedSortArtist.replaceAll(",", "");
					
					intent.putExtra("sort_artist_name", dataSource.normalizeSortName(proposedSortArtist));

					MusikSammlerIntentService.startWork(activity, intent);

				} 
			})
			.setNegativeButton(android.R.string.no, null)
			.show();
		}
	}
	
	/**
	 * Asks the intent service to reset the sort name for this release and artist; the button
	 * arguments are not kept.
	 */
	private class DeleteSortListener implements View.OnClickListener {
		
		private final Activity activity;
		private final String artist;
		private final String releaseId;

		DeleteSortListener(View deleteButton, View sortButton, Activity activity, String releaseId, String artist) {
			this.activity = activity;
			this.releaseId = releaseId;
			this.artist = artist;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, MusikSammlerIntentService.class);
			intent.setAction("de.dallevan.musiksammler.ACTION_DELETE_SORT_ORDER");
			intent.putExtra("releaseId", releaseId);
			intent.putExtra("artist", artist);

			MusikSammlerIntentService.startWork(activity, intent);
		}
	}
}
