/*
 * Shows one music release (its details, cover and track list) and offers menu actions that hand
 * collection, lending and shopping-list changes to MusikSammlerIntentService. The release comes
 * from saved state or fragment arguments in onCreate, from setRelease, or from a
 * PurchaseDataActivity result. onResume renders it through showRelease, which fills the detail
 * views and then rebuilds the track rows. The menu is inflated with a share intent in
 * onCreateOptionsMenu, adjusted from the account state and release flags in onPrepareOptionsMenu,
 * and handled in onOptionsItemSelected. Every view lookup goes through the activity captured in
 * onCreate, and the cover listener created while rendering is closed in onDestroyView.
 */
package de.dallevan.musiksammler.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.PurchaseDataActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.tasks.ImageLoadTask;
import de.dallevan.musiksammler.entities.Disc;
import de.dallevan.musiksammler.entities.Release;
import de.dallevan.musiksammler.entities.Track;
import de.dallevan.musiksammler.listeners.CoverDialog;
import de.dallevan.musiksammler.navigation.ReleaseNavigationDrawer;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;
import de.dallevan.musiksammler.util.StringUtils;
import de.dallevan.musiksammler.service.AppController;
import de.dallevan.musiksammler.util.ShareIntents;

public final class ReleaseFragment extends BaseFragment {

	private static final String TAG = ReleaseFragment.class.getName();

	/**
	 * Release currently shown and sent with every service intent. It is replaced by onCreate,
	 * setRelease and onActivityResult, and saved in onSaveInstanceState.
	 */
	private Release release;
	/**
	 * Host activity captured in onCreate. The detail and track views are found through it, not
	 * through the fragment's own view, so they must already be attached to it when rendering runs.
	 */
	private Activity activity;
	/**
	 * Set only when the release has a non-blank cover URL, and closed in onDestroyView.
	 */
	private CoverDialog coverClickListener;

	/**
	 * Indexed by rowIndex % 2: index 0 is the odd colour and index 1 the even colour.
	 */
	private static final int[] rowColors = {R.color.bg_odd, R.color.bg_even};

	/**
	 * A null value makes the field INVISIBLE and shrinks it to a 1x1 layout so it takes almost no
	 * space. The background colour is applied in both cases so the row stripe stays unbroken.
	 */
	private static void setRowText(final View row, final int target, final String value, final int color) {
		final TextView textfield = row.findViewById(target);

		if (value != null) {
			textfield.setText(value);
		} else {
			textfield.setVisibility(View.INVISIBLE);
			textfield.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
		}
		textfield.setBackgroundColor(color);
	}

	/**
	 * Only hides the icon. A freshly inflated row keeps its layout's default visibility when the
	 * flag is true, which works because showTracks inflates new rows on every render.
	 */
	private static void setRowImageVisible(final View row, final int target, final boolean conditionIsMet) {
		final ImageView image = row.findViewById(target);
		if (!conditionIsMet) {
			image.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Copies release fields into the activity's views. Optional rows are collapsed with GONE when
	 * their value is null, so they leave no gap.
	 */
	private void showReleaseDetails(final Release release) {
		((TextView) activity.findViewById(R.id.artistName)).setText(release.getArtistName());
		((TextView) activity.findViewById(R.id.albumTitle)).setText(release.getTitle());
		((TextView) activity.findViewById(R.id.mediaId)).setText(release.getId());
		((TextView) activity.findViewById(R.id.format)).setText(release.getFormat());
		if (release.getCharacteristics() != null) {
			((TextView) activity.findViewById(R.id.characteristics)).setText(release.getCharacteristics());
		} else {
			activity.findViewById(R.id.tableRowCharacteristics).setVisibility(View.GONE);
		}
		((TextView) activity.findViewById(R.id.year)).setText(release.getReleaseYear());
		if (release.getOriginalReleaseYear() != null) {
			((TextView) activity.findViewById(R.id.originalReleaseYear)).setText(release.getOriginalReleaseYear());
		} else {
			activity.findViewById(R.id.tableRowOriginalReleaseYear).setVisibility(View.GONE);
		}
		((TextView) activity.findViewById(R.id.runningTime)).setText(release.getRunningTime());
		((TextView) activity.findViewById(R.id.label)).setText(release.getLabel());
		((TextView) activity.findViewById(R.id.company)).setText(release.getCompany());
		((TextView) activity.findViewById(R.id.manufacturingCountry)).setText(release.getManufacturingCountry());
		((TextView) activity.findViewById(R.id.genre)).setText(release.getGenre());
		((TextView) activity.findViewById(R.id.ean)).setText(release.getEan());
		((TextView) activity.findViewById(R.id.catalog)).setText(release.getCatalog());
		
		// The responsible person is shown only when an account is configured and the value is set.
		// Only the text before the first '#' is displayed, so "abc#42" shows "abc".
		if (!AppController.getInstance().isAccountConfigured() || release.getResponsible() == null) {
			activity.findViewById(R.id.responsible).setVisibility(View.GONE);
			activity.findViewById(R.id.lblResponsible).setVisibility(View.GONE);
		} else {
			((TextView) activity.findViewById(R.id.responsible)).setText(release.getResponsible().split("#")[0]);
		}
		
		// The text is set first and the view hidden afterwards, so a null or empty value hides
		// both the field and its label.
		final TextView textFieldSystemInfo = activity.findViewById(R.id.systeminfo);
		textFieldSystemInfo.setText(release.getSystemInfo());
		
		if (release.getSystemInfo() == null || "".equalsIgnoreCase(release.getSystemInfo())) {
			textFieldSystemInfo.setVisibility(View.GONE);
			activity.findViewById(R.id.lblSysteminfo).setVisibility(View.GONE);
		}
		
		final TextView textFieldFurtherInformation = activity.findViewById(R.id.furtherInformation);
		
		if (release.getFurtherInformation() == null || "".equalsIgnoreCase(release.getFurtherInformation())) {
			textFieldFurtherInformation.setVisibility(View.GONE);
			activity.findViewById(R.id.lblFurtherInformation).setVisibility(View.GONE);
		} else {
			// HTML is stripped for display, and LinkMovementMethod lets any link spans left in the
			// text respond to taps.
			textFieldFurtherInformation.setText(StringUtils.stripHtml(release.getFurtherInformation()));
			textFieldFurtherInformation.setMovementMethod(LinkMovementMethod.getInstance());
		}

		final String coverUrl = release.getCover();
		// With a cover URL, taps open CoverDialog with that URL and the release's picture list,
		// and ImageLoadTask is started to fill the image. Without one, the cover is made
		// non-clickable.
		if (StringUtils.isNotBlank(coverUrl)) {
			final ImageView cover = activity.findViewById(R.id.albumCover);
			coverClickListener = new CoverDialog(activity, coverUrl, release.getPicturesList());
			cover.setOnClickListener(coverClickListener);
			new ImageLoadTask(cover).execute(coverUrl);
		} else {
			activity.findViewById(R.id.albumCover).setClickable(false);
		}

		// The drawer is filled only when the host is a ReleaseActivity whose action delegate is a
		// ReleaseNavigationDrawer. Other hosts get no drawer update.
		if (activity instanceof ReleaseActivity) {
			final Object delegate = ((ReleaseActivity) activity).getActionDelegate();
			if (delegate instanceof ReleaseNavigationDrawer) {
				((ReleaseNavigationDrawer) delegate).populateDrawer(release);
			}
		}
	}

	private void showTracks(final Release release) {
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout trackLayout = activity.findViewById(R.id.trackLayout);
		// Clearing first matters because onResume renders each time it runs. Without it, track
		// rows would be appended again after every resume.
		trackLayout.removeAllViews();
		int rowIndex = 1;
		// Each disc adds one label row showing its type, followed by one row per track.
		for (final Disc disc : release.getDiscs()) {
			final View labelRow = inflater.inflate(R.layout.row_label, null, false);
			((TextView) labelRow.findViewById(R.id.typeLabel)).setText(disc.getType());
			trackLayout.addView(labelRow);
			for (final Track track : disc.getTracks()) {
				final View row = inflater.inflate(R.layout.row_track, null, false);

				// The row counter starts at 1 and keeps running across discs, so rows alternate
				// colours through the whole list and disc label rows do not reset it. The first
				// track gets index 1 % 2 = 1, which is bg_even.
				final int rowColor = resolveColor(rowColors[rowIndex % 2]);
				row.setBackgroundColor(rowColor);
				// Single-character track numbers are padded with two spaces so they line up with
				// two-digit ones: "7" becomes "  7" while "12" is unchanged.
				setRowText(row, R.id.track, track.getNumber().length() == 1 ? "  " + track.getNumber() : track.getNumber(), rowColor);
				// A track artist is shown as a prefix, giving "Artist - Title". Without one, only
				// the title appears.
				setRowText(row, R.id.title, (track.getArtist() != null ? track.getArtist() + " - " : "") + track.getTitle(), rowColor);
				setRowText(row, R.id.time, track.getTime(), rowColor);

				setRowImageVisible(row, R.id.imageBonus, track.isBonusTrack());
				setRowImageVisible(row, R.id.imageCover, track.isCover());
				setRowImageVisible(row, R.id.imageHidden, track.isHiddenTrack());
				setRowImageVisible(row, R.id.imageInstr, track.isInstrumental());
				setRowImageVisible(row, R.id.imageLive, track.isLive());

				trackLayout.addView(row);
				rowIndex++;
			}
		}
	}

	/**
	 * Stores the release before rendering. Details are filled before the tracks.
	 */
	private void showRelease(final Release release) {
		this.release = release;
		showReleaseDetails(release);
		showTracks(release);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		Log.d(TAG, "intent: " + intent);
		// Request code 10 is used both when adding with purchase data and when showing collection
		// info. On RESULT_OK with a "release" extra the field is replaced, and the new data is
		// rendered the next time onResume runs.
		if (Activity.RESULT_OK == resultCode && requestCode == 10) {
			if (intent != null && intent.hasExtra("release")) {
				release = intent.getParcelableExtra("release");
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Required so that the options-menu callbacks below are invoked for this fragment.
		setHasOptionsMenu(true);

		activity = getActivity();

		// Saved state takes precedence over the arguments, so a recreated fragment restores the
		// last release it held, including one updated by an activity result.
		if (savedInstanceState != null && savedInstanceState.containsKey("release")) {
			release = savedInstanceState.getParcelable("release");
		} else {
			final Bundle args = getArguments();
			if (args != null) {
				release = args.getParcelable("release");
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.mediaoptionsmenu, menu);

		final ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.menu_item_share).getActionProvider();

		// The share intent is built from the release URL only if a release is known when the menu
		// is created. Otherwise the share item has no intent.
		if (provider != null && release != null) {
			provider.setShareIntent(ShareIntents.createShareIntent(release.getUrl()));
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_release, container, false);
	}

	@Override
	public void onDestroyView() {
		// Releases the cover dialog listener before the view hierarchy is torn down.
		if (coverClickListener != null) {
			coverClickListener.close();
		}
		super.onDestroyView();
	}

	/**
	 * Resource IDs are used as switch case labels, which is why the lint warning is suppressed.
	 */
	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// The in-collection flag decides the action: remove from the collection, or add either
			// through PurchaseDataActivity or directly through the service. The local release
			// flags are not changed here.
			case R.id.toggle_collection:
				if (release.isInCollection()) {
					final Intent intent = new Intent(getActivity(), MusikSammlerIntentService.class);
					intent.setAction("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_COLLECTION");
					intent.putExtra("release", release);
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.progress_dialog_remove_media, Toast.LENGTH_SHORT).show();

					if (getActivity() != null) {
						getActivity().setProgressBarIndeterminateVisibility(true);
					}

					MusikSammlerIntentService.startWork(getActivity(), intent);
				} else {

					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					// The preference defaults to false, so without it the release is added
					// directly without asking for purchase data.
					if (prefs.getBoolean("askForPurchaseData", false)) {
						final Intent intent = new Intent(activity.getApplicationContext(), PurchaseDataActivity.class);
						intent.putExtra("release", release);
						// The result comes back to onActivityResult under request code 10.
						startActivityForResult(intent, 10);
					} else {
						final Intent intent = new Intent(getActivity(), MusikSammlerIntentService.class);
						intent.setAction("de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_COLLECTION");
						intent.putExtra("release", release);

						if (getActivity() != null) {
							getActivity().setProgressBarIndeterminateVisibility(true);
						}

						Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.progress_dialog_add_media, Toast.LENGTH_SHORT).show();

						MusikSammlerIntentService.startWork(getActivity(), intent);
					}
				}
				return true;
			case R.id.toggle_lend_record:
				// If the record is not lent, a dialog asks for the borrower's name. If it is lent,
				// a rent-back intent is sent immediately.
				if (!release.isRented()) {
					final View inputView = activity.getLayoutInflater().inflate(R.layout.dialog_input, null);
					new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.lbl_rentName).setView(inputView)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Reads the EditText content as a String. A blank name sends nothing
							// and the dialog simply closes.
							final String value = String.valueOf(((EditText) inputView.findViewById(R.id.rentName)).getText());
							if (StringUtils.isNotBlank(value)) {
								Intent intent = new Intent(getActivity(), MusikSammlerIntentService.class);
								intent.setAction("de.dallevan.musiksammler.ACTION_RENT");
								intent.putExtra("rentName", value);
								intent.putExtra("release", release);
								if (getActivity() != null) {
									getActivity().setProgressBarIndeterminateVisibility(true);

								}
								MusikSammlerIntentService.startWork(getActivity(), intent);
							}
						}
					}).show();
				} else {
					Intent intent = new Intent(getActivity(), MusikSammlerIntentService.class);
					intent.setAction("de.dallevan.musiksammler.ACTION_RENT_BACK");
					intent.putExtra("release", release);

					MusikSammlerIntentService.startWork(getActivity(), intent);
					if (getActivity() != null) {
						getActivity().setProgressBarIndeterminateVisibility(true);
					}
				}
				return true;
			case R.id.toggle_shopping_list:

				// A single intent serves both directions. The action is chosen from the current
				// shopping-list flag, and the work is started once after the branch.
				Intent intent = new Intent(getActivity(), MusikSammlerIntentService.class);

				if (release.isOnShoppingList()) {
					intent.setAction("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_SHOPPING_LIST");
					intent.putExtra("release", release);

					if (getActivity() != null) {
						getActivity().setProgressBarIndeterminateVisibility(true);
					}

					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.progress_dialog_remove_media_from_shopping_list, Toast.LENGTH_SHORT).show();
				} else {
					intent.setAction("de.dallevan.musiksammler.ACTION_ADD_MEDIA_TO_SHOPPING_LIST");
					intent.putExtra("release", release);
					if (getActivity() != null) {
						getActivity().setProgressBarIndeterminateVisibility(true);
					}
					Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.progress_dialog_add_media_to_shopping_list, Toast.LENGTH_SHORT).show();
				}

				MusikSammlerIntentService.startWork(getActivity(), intent);

				return true;

			case R.id.show_collection_info:
				// Opens PurchaseDataActivity in update mode with the same request code 10, so an
				// edited release returns through onActivityResult.
				final Intent showIntent = new Intent(activity.getApplicationContext(), PurchaseDataActivity.class);
				showIntent.putExtra("release", release);
				showIntent.putExtra("purchaseDataUpdate", true);
				startActivityForResult(showIntent, 10);
				return true;

			case android.R.id.home:
				// The home button behaves like the back button.
				activity.onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// With no release, the items keep the state they were inflated with.
		if (release == null) {
			return;
		}

		// With a configured account, titles and icons follow the release flags. Lending and
		// collection info are enabled only for releases in the collection, and the lend item
		// offers either lending or returning depending on isRented.
		if (AppController.getInstance().isAccountConfigured()) {

			// update menu items
			if (release.isInCollection()) {
				menu.findItem(R.id.toggle_collection).setTitle(R.string.option_remove_from_collection).setIcon(android.R.drawable.ic_menu_delete);
				menu.findItem(R.id.show_collection_info).setEnabled(true);

				if (!release.isRented()) {
					menu.findItem(R.id.toggle_lend_record).setTitle(R.string.option_lend_record).setIcon(android.R.drawable.ic_menu_send);
				} else {
					menu.findItem(R.id.toggle_lend_record).setTitle(R.string.option_lent_back_record).setIcon(android.R.drawable.ic_menu_save);
				}
				menu.findItem(R.id.toggle_lend_record).setEnabled(true);
			} else {
				menu.findItem(R.id.toggle_collection).setTitle(R.string.option_add_to_collection).setIcon(android.R.drawable.ic_menu_add);
				menu.findItem(R.id.show_collection_info).setEnabled(false);
				menu.findItem(R.id.toggle_lend_record).setEnabled(false);
			}

			if (release.isOnShoppingList()) {
				menu.findItem(R.id.toggle_shopping_list).setTitle(R.string.option_remove_from_shopping_list).setIcon(android.R.drawable.ic_menu_delete);
			} else {
				menu.findItem(R.id.toggle_shopping_list).setTitle(R.string.option_add_to_shopping_list).setIcon(android.R.drawable.ic_menu_add);
			}
		} else {
			// Without a configured account, all four release actions are disabled.
			menu.findItem(R.id.show_collection_info).setEnabled(false);
			menu.findItem(R.id.toggle_lend_record).setEnabled(false);
			menu.findItem(R.id.toggle_collection).setEnabled(false);
			menu.findItem(R.id.toggle_shopping_list).setEnabled(false);
		}
	}

	/**
	 * Only stores the release. It is rendered on the next onResume and shared only if the menu is
	 * created afterwards.
	 */
	public void setRelease(final Release release) {
		this.release = release;
	}

	@Override
	public void onResume() {
		// Re-renders on every resume, so changes from setRelease or onActivityResult appear when
		// the fragment returns to the foreground.
		if (release != null) {
			showRelease(release);
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The "release" key is written even when release is null. onCreate then finds the key and
		// restores null instead of falling back to the arguments.
		outState.putParcelable("release", release);
	}
}
