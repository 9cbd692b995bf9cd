/*
 * Shows the records marked as lent in CollectionStorage in a cursor-backed list, and lets the user
 * reload that list or return a lent item. The adapter is built in onCreate and requeried in
 * onResume and after background work finishes. Reloading and returning both run in
 * MusikSammlerIntentService under two action strings. RentalStatusReceiver is created in the
 * constructor and registered in onCreate for those same two actions, and it turns their status
 * broadcasts into progress changes, a cursor requery and toasts. A tap opens ReleaseActivity, and
 * a long press asks for confirmation before the return starts.
 */
package de.dallevan.musiksammler.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.PreferencesActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.adapters.CollectionCursorAdapter;
import de.dallevan.musiksammler.database2.CollectionStorage;
import de.dallevan.musiksammler.entities.Result;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;

import java.net.HttpURLConnection;

public final class RentalListFragment
extends CollectionListFragment
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  //================================================================================
  // Fields
  //================================================================================

  private CollectionStorage rentalRepository;

  //================================================================================
  // Constructors
  //================================================================================

  public RentalListFragment() {
    super();
    // The receiver must exist before onCreate() calls registerReceiver, so it is created here, in the
    // constructor.
    this.receiver = new RentalStatusReceiver();
  }

  //================================================================================
  // Private methods
  //================================================================================

  private void restoreListPosition() {
    // Scrolls back to the saved first visible row and its offset from the top, both fields
    // inherited from the parent. It runs as a posted runnable, so the list view is checked for
    // null first.
    final ListView listView = this.getListView();
    if (listView != null) {
      listView.setSelectionFromTop(this.firstVisibleIndex, this.topOffset);
    }
  }

  //================================================================================
  // Public and overridden methods
  //================================================================================

  /**
   * Starts the background service that reloads the rental list
   */
  public void reloadRentalList() {
    // Any change to this action string has to match the receiver's action checks and the filter
    // registered in onCreate().
    final Intent intent = new Intent(getActivity(), MusikSammlerIntentService.class);
    intent.setAction("de.dallevan.musiksammler.ACTION_LOAD_RENTAL_LIST");
    // Only the start is announced here. Whether the load worked is reported later by
    // RentalStatusReceiver, once the service broadcasts a final status.
    Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.progress_dialog_rental_list, Toast.LENGTH_SHORT).show();
    MusikSammlerIntentService.startWork(this.getActivity(), intent);
  }

  /**
   * Swaps in a fresh query of borrowed records, searchBorrowed with a null argument, as the
   * adapter's cursor. CursorAdapter.changeCursor closes the cursor it replaces. It relies on
   * onCreate having set the list adapter and rentalRepository; called before that, the cast
   * adapter or the repository is null.
   */
  public void refreshCursor() {
    final CursorAdapter adapter = (CursorAdapter)this.getListAdapter();
    this.rentalRepository.openReadable();
    adapter.changeCursor(this.rentalRepository.searchBorrowed(null));
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The repository is assigned before createCursorAdapter is called, because that method queries
    // through it.
    this.rentalRepository = CollectionStorage.getInstance();
    this.adapter = this.createCursorAdapter();
    this.setListAdapter(this.adapter);
    // Both actions go to the single receiver made in the constructor, and onReceive tells them
    // apart by the intent's action.
    this.registerReceiver("de.dallevan.musiksammler.ACTION_LOAD_RENTAL_LIST", "de.dallevan.musiksammler.ACTION_RENT_BACK");
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_rental_list, container, false);
  }

  /**
   * Refresh starts a reload, and preferences opens with request code 1. Any other item id is
   * passed to the parent class, whose return value becomes the result.
   */
  @SuppressLint("NonConstantResourceId")
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
    case R.id.exit_app :
      this.finishActivity();
      handled = true;
      break;

    case R.id.refresh :
      this.reloadRentalList();
      handled = true;
      break;

    case R.id.show_preferences :
      final Context ctx = getActivity().getApplicationContext();
      final Intent settingsIntent = new Intent(ctx, PreferencesActivity.class);
      this.startActivityForResult(settingsIntent, 1);
      handled = true;
      break;

    default :
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
    // For a CursorAdapter, getItem returns the shared cursor moved to this row. Column 1 is passed
    // on as "releaseId". Items that are not an SQLiteCursor are ignored.
    final Object item = this.getListAdapter().getItem(position);
    if (item instanceof SQLiteCursor) {
      final Intent intent = new Intent(getActivity(), ReleaseActivity.class);
      intent.putExtra(
        "releaseId",
        ((SQLiteCursor)item).getString(1));
      this.startActivity(intent);
    }
  }

  @Override
  public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    final Object selected = this.getListAdapter().getItem(position);
    if (selected instanceof SQLiteCursor) {
      // The shared cursor moves on when the list scrolls or is refreshed, so the row's release id
      // is read now, while it points at the selected row.
      final String releaseId = ((SQLiteCursor)selected).getString(1);
      final Resources res = this.getActivity().getApplicationContext().getResources();
      // The message is the dialog_msg_rental text, a space, and the value in column 13 of the
      // selected row.
      final AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                      .setIcon(android.R.drawable.ic_dialog_alert)
                      .setTitle(R.string.dialog_title_sure_remove_media_from_rental_list)
                      .setMessage(res.getString(R.string.dialog_msg_rental) + " " + ((SQLiteCursor)selected).getString(13))
                      .setPositiveButton(R.string.btn_rentback, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                  // Confirming only starts the rent-back in the service. The list
                                  // changes only when the receiver gets a success status and
                                  // requeries.
                                  final Intent intent = new Intent(RentalListFragment.this.getActivity(), MusikSammlerIntentService.class);
                                  intent.setAction("de.dallevan.musiksammler.ACTION_RENT_BACK");
                                  intent.putExtra("releaseId", releaseId);
                                  MusikSammlerIntentService.startWork(RentalListFragment.this.getActivity(), intent);
                                }
                              })
                      .setNegativeButton(android.R.string.cancel, null)
                      .create();
      dialog.show();
    }
    // Returns true for every row, including ones that are not cursors, so the long press always
    // counts as handled.
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();

    final Context ctx = this.getActivity().getApplicationContext();
    final Resources res = ctx.getResources();
    final TextView emptyView = this.getActivity().findViewById(android.R.id.empty);
    // The empty view first gets the rental-specific text. It is changed below if the fresh query
    // returns rows.
    emptyView.setText(res.getString(R.string.empty_rental_list));

    // register listeners
    this.getListView().setOnItemClickListener(this);
    this.getListView().setOnItemLongClickListener(this);

    // The requery runs before the count check, so getCount reflects current data and not the
    // cursor left from the last visit.
    this.refreshCursor();

    // restore scrolling pos of list
    if (this.adapter.getCount() > 0) {
      // An index of -1 means there is no saved position. The restore is posted so it runs after the
      // list has laid out.
      if (this.firstVisibleIndex != -1) {
        this.getListView().post(RentalListFragment.this :: restoreListPosition);
      }
      ((TextView)this.getActivity().findViewById(android.R.id.empty)).setText(
        RentalListFragment.this.getActivity().getApplicationContext().getResources().getString(R.string.empty_filtered_list));
    }

    this.resetSearch();
  }

  @Override
  protected CursorAdapter createCursorAdapter() {
    // Called from onCreate after rentalRepository is set. The first adapter shows all borrowed
    // records from the same query that refreshCursor repeats.
    this.rentalRepository.openReadable();
    return new CollectionCursorAdapter(
      this.getActivity(),
      this.rentalRepository.searchBorrowed(null));
  }

  //================================================================================
  // Inner Classes
  //================================================================================

  /**
   * Broadcast receiver for status changes of background tasks
   */
  private final class RentalStatusReceiver
  extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // A missing "status" extra falls back to 500, which is neither 102, 200 nor 204, so it takes
      // the failure branch. For example, a rent-back broadcast without a status shows the
      // rentback_failed toast.
      final int status = intent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
      // This may be null. It is read only on a successful load, where the toast calls
      // result.toString().
      final Result result = intent.getParcelableExtra("result");
      // 102: still processing, 200: finished successfully
      if (102 == status) {
        // Any status other than 102 is final: progress is hidden, then the outcome is chosen from
        // the status and the action.
        RentalListFragment.this.showProgress();
      }
      else {
        RentalListFragment.this.hideProgress();
        if (HttpURLConnection.HTTP_OK == status || HttpURLConnection.HTTP_NO_CONTENT == status) {
          // After a successful load (204: no lent records) or rent-back the cursor is requeried.
          RentalListFragment.this.refreshCursor();
          // A successful rent-back only requeries. A successful load also switches the empty text
          // and toasts the result text followed by entries_loaded.
          if ("de.dallevan.musiksammler.ACTION_LOAD_RENTAL_LIST".equalsIgnoreCase(action)) {
            final Resources res = RentalListFragment.this.getActivity().getApplicationContext().getResources();
            ((TextView)RentalListFragment.this.getActivity().findViewById(android.R.id.empty)).setText(
              res.getString(R.string.empty_filtered_list));
            Toast.makeText(
              MusikSammler.getInstance().getApplicationContext(),
              result.toString() + " " + res.getString(R.string.entries_loaded),
              Toast.LENGTH_LONG).show();
          }
        }
        else {
          // The action is compared ignoring case. A failure for any other action hides progress
          // but shows no toast.
          if ("de.dallevan.musiksammler.ACTION_LOAD_RENTAL_LIST".equalsIgnoreCase(action)) {
            Toast.makeText(
              MusikSammler.getInstance().getApplicationContext(),
              R.string.load_rental_list_failed,
              Toast.LENGTH_LONG).show();
          }
          else if ("de.dallevan.musiksammler.ACTION_RENT_BACK".equalsIgnoreCase(action)) {
            Toast.makeText(
              MusikSammler.getInstance().getApplicationContext(),
              R.string.rentback_failed,
              Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }
}
