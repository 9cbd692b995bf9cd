/*
 * Shows the entries returned by CollectionStorage.getRandomEntries and re-queries them on resume,
 * on the refresh menu item, on confirming the jukebox dialog and after a successful load. The
 * jukebox dialog is built in onCreateView and filled from AppPreferences; OK writes the amount,
 * format and sampler choice back before re-querying. JukeboxReceiver handles only
 * ACTION_LOAD_COLLECTION broadcasts; this fragment never starts a load itself. A dialog that is
 * open at save time is cancelled, flagged in the bundle and reopened once on the next resume.
 */
package de.dallevan.musiksammler.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.PreferencesActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.adapters.CollectionCursorAdapter;
import de.dallevan.musiksammler.database2.CollectionStorage;
import de.dallevan.musiksammler.entities.Result;
import de.dallevan.musiksammler.util.AppPreferences;
import de.dallevan.musiksammler.util.StringUtils;

import java.net.HttpURLConnection;
import java.util.Objects;

/**
 * Lists random entries of the collection.
 */
public class JukeboxFragment extends CollectionListFragment
        implements AdapterView.OnItemClickListener {
  private CollectionStorage collectionStore;
  /**
   * Built once per view in onCreateView and bound to that view's inflater.
   */
  private AlertDialog jukeboxDialog;
  /**
   * whether the jukebox dialog was showing when the state was saved
   */
  private boolean jukeboxWasShowing;

  public JukeboxFragment() {
    receiver = new JukeboxReceiver();
  }

  @SuppressLint("InflateParams")
  private void initJukeboxDialog(LayoutInflater inflater) {
    AlertDialog.Builder jukeboxDialogBuilder = new AlertDialog.Builder(getActivity());
    jukeboxDialogBuilder.setTitle(R.string.dialog_title_jukebox);
    View jukeboxDialogView = inflater.inflate(R.layout.dialog_jukebox, null);
    fillJukeboxDialog(jukeboxDialogView);
    jukeboxDialogBuilder.setView(jukeboxDialogView);
    jukeboxDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // Widgets are looked up on the dialog when OK is clicked, so their current selections
          // are stored as strings via String.valueOf.
          Spinner jukeboxAmountSpinner = jukeboxDialog.findViewById(R.id.mediaCount);
          Spinner jukeboxFormatSpinner = jukeboxDialog.findViewById(R.id.mediaType);
          AppPreferences.setJukeboxSettings(String.valueOf(jukeboxAmountSpinner.getSelectedItem()),
                  String.valueOf(jukeboxFormatSpinner.getSelectedItem()),
                  ((CheckBox) jukeboxDialog.findViewById(R.id.sampler))
                          .isChecked());
          // Re-queries so the list follows the new settings.
          refreshCursor();
        }
      });
    jukeboxDialogBuilder.setNegativeButton(android.R.string.cancel, null);
    jukeboxDialog = jukeboxDialogBuilder.create();
  }

  private void restoreListPosition() {
    // Scrolls back to the recorded first visible row and its offset; nothing happens without a
    // list view.
    ListView listView = getListView();
    if (listView != null) {
      listView.setSelectionFromTop(firstVisibleIndex, topOffset);
    }
  }

  private View fillJukeboxDialog(View view) {
    Spinner jukeboxAmountSpinner = view.findViewById(R.id.mediaCount);
    // The stored amount must parse as an integer, or parseInt throws. The spinner is zero-based,
    // so a stored "3" selects position 2.
    int amount = Integer.parseInt(AppPreferences.getJukeboxAmount());
    jukeboxAmountSpinner.setSelection(amount - 1);
    Spinner jukeboxFormatSpinner = view.findViewById(R.id.mediaType);
    String format = AppPreferences.getJukeboxFormat();
    int position;
    // Case-insensitive mapping: blank gives 0, Vinyl 1, CD 2, DVD 3, anything else 4. Example:
    // "cd" selects position 2.
    if (StringUtils.isNotBlank(format)) {
      if ("Vinyl".equalsIgnoreCase(format)) {
        position = 1;
      } else if ("CD".equalsIgnoreCase(format)) {
        position = 2;
      } else if ("DVD".equalsIgnoreCase(format)) {
        position = 3;
      } else {
        position = 4;
      }
    } else {
      // no format set
      position = 0;
    }
    jukeboxFormatSpinner.setSelection(position);
    ((CheckBox) view.findViewById(R.id.sampler))
            .setChecked(AppPreferences.isJukeboxInclSampler());
    return view;
  }

  /**
   * Refreshes the cursor
   */
  public void refreshCursor() {
    final CursorAdapter collectionCursorAdapter = (CursorAdapter) getListAdapter();
    collectionStore.openReadable();
    // Each call swaps in a new getRandomEntries cursor; changeCursor closes the previous one.
    collectionCursorAdapter.changeCursor(collectionStore.getRandomEntries(null));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be set before createCursorAdapter on the next line.
    collectionStore = CollectionStorage.getInstance();
    adapter = createCursorAdapter();
    // Only the dialog flag is restored from the bundle.
    jukeboxWasShowing = savedInstanceState != null && savedInstanceState.getBoolean("jukeboxDialogWasShowing");
    setListAdapter(adapter);
    // Only load results are received.
    registerReceiver("de.dallevan.musiksammler.ACTION_LOAD_COLLECTION");
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_jukebox, container, false);
    initJukeboxDialog(inflater);
    Button jukeboxButton = v.findViewById(R.id.jukeboxButton);
    jukeboxButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        jukeboxDialog.show();
      }
    });
    return v;
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.exit_app:
        finishActivity();
        return true;
      case R.id.show_preferences:
        startActivityForResult(new Intent(getActivity().getApplicationContext(), PreferencesActivity.class), 1);
        return true;
      case R.id.refresh:
        // Unlike the collection list, refresh here only re-queries the local store and sends no
        // service request.
        refreshCursor();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // getItem returns the cursor at the clicked row; column 1 is passed on as the release id.
    final Object item = getListAdapter().getItem(position);
    if (item instanceof SQLiteCursor) {
      final Intent detailsIntent = new Intent(getActivity(), ReleaseActivity.class);
      detailsIntent
              .putExtra("releaseId", ((SQLiteCursor) item).getString(1));
      startActivity(detailsIntent);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (jukeboxWasShowing) {
      // The flag is cleared before showing, so the dialog reopens only on the first resume after
      // recreation.
      jukeboxWasShowing = false;
      jukeboxDialog.show();
    }
    getListView().setOnItemClickListener(this);
    hideActionBarOnScroll();
    // The list is re-queried before its row count is checked.
    refreshCursor();
    if (adapter.getCount() > 0) {
      // The restore is skipped when no position was recorded. It is posted so it runs after
      // layout.
      if (firstVisibleIndex != -1) {
        // Posted so the scroll runs after the list has laid out the new rows.
        getListView().post(() -> restoreListPosition());
      }
      Resources resources = Objects.requireNonNull(getActivity()).getApplicationContext().getResources();
      final TextView emptyTextView = Objects.requireNonNull(getActivity()).findViewById(android.R.id.empty);
      emptyTextView.setText(resources.getString(R.string.empty_filtered_list));
    }
    resetSearch();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // only save the state once the list has been created
    if (isAdded() && getListView() != null) {
      // Cancels the dialog and records whether it was open, for onCreate to read back.
      boolean wasShowing = cancelDialogIfShowing(jukeboxDialog);
      outState.putBoolean("jukeboxDialogWasShowing", wasShowing);
    }
  }

  @Override
  protected CursorAdapter createCursorAdapter() {
    // Opens the store before querying; requires collectionStore from onCreate.
    collectionStore.openReadable();
    Cursor cursor = collectionStore.getRandomEntries(null);
    return new CollectionCursorAdapter(getActivity(), cursor);
  }

  /**
   * The receiver for the {@link JukeboxFragment}
   */
  private final class JukeboxReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      // A broadcast without a status counts as 500, that is, as a failure.
      int status = intent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
      Result result = intent.getParcelableExtra("result");
      // 102 keeps the progress display; any other status hides it.
      if (102 == status) {
        showProgress();
      } else {
        hideProgress();
        // Only 200 counts as success here. Any other status on a load shows the failure toast when
        // visible.
        if (HttpURLConnection.HTTP_OK == status) {
          refreshCursor();
          if ("de.dallevan.musiksammler.ACTION_LOAD_COLLECTION".equalsIgnoreCase(action)) {
            Resources resources = Objects.requireNonNull(getActivity()).getApplicationContext()
                    .getResources();
            final TextView emptyTextView =
                    Objects.requireNonNull(getActivity()).findViewById(android.R.id.empty);
            emptyTextView.setText(resources.getString(R.string.empty_filtered_list));
            if (getUserVisibleHint()) {
              // A successful load must carry a result; if it does not, requireNonNull throws.
              Toast.makeText(MusikSammler.getInstance().getApplicationContext(),
                      Objects.requireNonNull(result).toString() + " "
                              + resources.getString(R.string.entries_loaded), Toast.LENGTH_LONG).show();
            }
          }
        } else if ("de.dallevan.musiksammler.ACTION_LOAD_COLLECTION".equalsIgnoreCase(action)) {
          if (getUserVisibleHint()) {
            Toast.makeText(
                    MusikSammler.getInstance().getApplicationContext(),
                    R.string.load_collection_failed, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }
}
