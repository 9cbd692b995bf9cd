/*
 * Shows the shopping list from ShoppingListDatabase in a cursor-backed list with sort and filter
 * dialogs. Their choices are written to AppPreferences before the cursor is requeried. Syncing the
 * list and removing an entry run in MusikSammlerIntentService under two action strings.
 * ShoppingStatusReceiver, created in the constructor and registered in onCreate, handles their
 * status broadcasts. Sort order, filter flags and which dialog was open are saved in
 * onSaveInstanceState and read back in onCreate. onResume then reopens the dialog, which needs the
 * sort and filter dialogs built in onCreateView first.
 */
package de.dallevan.musiksammler.fragments;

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
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.PreferencesActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.adapters.ShoppingListCursorAdapter;
import de.dallevan.musiksammler.database2.ShoppingListDatabase;
import de.dallevan.musiksammler.entities.Result;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;
import de.dallevan.musiksammler.util.AppPreferences;

import java.net.HttpURLConnection;

public final class ShoppingListFragment
extends CollectionListFragment
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  //================================================================================
  // Fields
  //================================================================================

  private ShoppingListDatabase shoppingRepository;
  /**
   * A value of -1 means no choice. Passed to setSingleChoiceItems it checks no item, and the OK
   * handler saves only values of 0 or more. onCreate replaces it from saved state or preferences.
   */
  private int sortOrder = -1;
  /**
   * The filter dialog is handed this array and each check writes into it immediately. The flags
   * reach AppPreferences only when OK is pressed.
   */
  private boolean[] filterFlags = new boolean[4];
  private Button sortButton;
  /**
   * Built in onCreateView, so this and filterDialog stay null until the view exists.
   */
  private AlertDialog sortDialog;
  private Button filterButton;
  private AlertDialog filterDialog;
  /**
   * Replaced by every showSyncDialog call. onSaveInstanceState and onDestroy look only at the most
   * recent instance.
   */
  private AlertDialog syncDialog;
  /**
   * Holds "filter", "sort" or "dialog" as restored in onCreate(). onResume() reopens the matching dialog.
   */
  private String pendingDialog; // for storing pending dialog

  //================================================================================
  // Constructors
  //================================================================================

  public ShoppingListFragment() {
    super();
    this.receiver = new ShoppingStatusReceiver();
  }

  //================================================================================
  // Private methods
  //================================================================================

  private void createFilterDialog() {
    // Built once per view creation. The initial checks come from filterFlags as onCreate left
    // them, so restored or stored flags are shown.
    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

    dialogBuilder.setTitle(R.string.dialog_title_filter);

    dialogBuilder.setMultiChoiceItems(R.array.filter_options, this.filterFlags, new DialogInterface.OnMultiChoiceClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
        // which is the option's index in filter_options, used directly as the index into
        // filterFlags.
        ShoppingListFragment.this.filterFlags[which] = isChecked;
      }
    });

    dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // Stores the current flags first, then requeries so the list is reloaded after the change.
        AppPreferences.setShoppingListFilters(ShoppingListFragment.this.filterFlags);
        ShoppingListFragment.this.refreshCursor();
      }
    });

    dialogBuilder.setNegativeButton(android.R.string.cancel, null);

    this.filterDialog = dialogBuilder.create();
  }

  private void createSortDialog() {
    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

    dialogBuilder.setTitle(R.string.dialog_title_sort);

    // The preselected item is sortOrder. With -1 nothing is checked until the user picks one.
    dialogBuilder.setSingleChoiceItems(R.array.shopping_list_sort_options, this.sortOrder, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        ShoppingListFragment.this.sortOrder = which;
      }
    });

    dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // Pressing OK without any selection leaves both the stored order and the cursor unchanged.
        if (ShoppingListFragment.this.sortOrder >= 0) {
          AppPreferences.setShoppingListOrder(ShoppingListFragment.this.sortOrder);
          ShoppingListFragment.this.refreshCursor();
        }
      }
    });

    dialogBuilder.setNegativeButton(android.R.string.cancel, null);

    this.sortDialog = dialogBuilder.create();
  }

  /**
   * Reached only through the confirmation in showSyncDialog. The result comes back to
   * ShoppingStatusReceiver as an ACTION_LOAD_SHOPPING_LIST broadcast.
   */
  private void startShoppingListLoad() {
    final Intent intent = new Intent(getActivity(), MusikSammlerIntentService.class);
    intent.setAction("de.dallevan.musiksammler.ACTION_LOAD_SHOPPING_LIST");
    Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.progress_dialog_shopping_list, Toast.LENGTH_SHORT).show();
    MusikSammlerIntentService.startWork(getActivity(), intent);
  }

  private void showSyncDialog() {
    // The dialog is kept in syncDialog so onSaveInstanceState can record whether it is showing and
    // onDestroy can dismiss it.
    this.syncDialog = new AlertDialog.Builder(this.getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_title_sync_shoppinglist)
                    .setMessage(R.string.dialog_msg_sync_shoppinglist)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(final DialogInterface dialog, final int which) {
                        ShoppingListFragment.this.startShoppingListLoad();
                      }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create();
    this.syncDialog.show();
  }

  //================================================================================
  // Public and overridden methods
  //================================================================================

  public void refreshCursor() {
    // Same pattern as onCreate's adapter: opens the repository readable and swaps in search(null)
    // as the adapter's cursor, which closes the old one. It requires onCreate to have run, or the
    // adapter and repository are null.
    final CursorAdapter adapter = (CursorAdapter)this.getListAdapter();
    this.shoppingRepository.openReadable();
    adapter.changeCursor(this.shoppingRepository.search(null));
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.shoppingRepository = ShoppingListDatabase.getInstance();
    this.adapter = this.createCursorAdapter();
    this.setListAdapter(this.adapter);
    if (savedInstanceState != null) { // restore saved state
      // Saved values come first. A bundle without "order" falls back to the stored order.
      this.sortOrder = savedInstanceState.getInt("order", AppPreferences.getShoppingListOrder());
      // Without a saved "filter" the stored filters apply, as the stored order does above.
      this.filterFlags = savedInstanceState.containsKey("filter") ? savedInstanceState.getBooleanArray("filter") : AppPreferences.getShoppingListFilters();

      // Only one pending dialog is kept. If more than one flag was saved, filter wins over sort,
      // and sort over the sync dialog.
      if (savedInstanceState.getBoolean("filterDialogWasShowing", false)) {
        this.pendingDialog = "filter";
      }
      else if (savedInstanceState.getBoolean("sortDialogWasShowing", false)) {
        this.pendingDialog = "sort";
      }
      else if (savedInstanceState.getBoolean("dialog")) {
        this.pendingDialog = "dialog";
      }
    }
    else {
      this.sortOrder = AppPreferences.getShoppingListOrder();
      this.filterFlags = AppPreferences.getShoppingListFilters();
    }
    // Both actions go to the receiver built in the constructor, which separates them by action
    // string.
    this.registerReceiver(
      "de.dallevan.musiksammler.ACTION_LOAD_SHOPPING_LIST",
      "de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_SHOPPING_LIST_BY_BL_ID");
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Returns the inflated layout after wiring the sort and filter buttons to their dialogs.
    View v = inflater.inflate(R.layout.fragment_shoppinglist, container, false);
    // The sort and filter dialogs are built with the view, so both exist before onResume() can show
    // them.
    this.createSortDialog();
    this.sortButton = v.findViewById(R.id.sortButton);
    this.sortButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        ShoppingListFragment.this.sortDialog.show();
      }
    });
    this.createFilterDialog();
    this.filterButton = v.findViewById(R.id.filterButton);
    this.filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        ShoppingListFragment.this.filterDialog.show();
      }
    });
    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Only the sync dialog is dismissed here, and only while it is showing.
    if (this.syncDialog != null && this.syncDialog.isShowing()) {
      this.syncDialog.dismiss();
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
    case R.id.exit_app :
      this.finishActivity();
      handled = true;
      break;

    case R.id.refresh :
      // Refresh asks for confirmation first. The load starts only from the dialog's yes button.
      this.showSyncDialog();
      handled = true;
      break;

    case R.id.show_preferences :
      final Intent settingsIntent = new Intent(this.getActivity().getApplicationContext(), PreferencesActivity.class);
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
    final Object item = this.getListAdapter().getItem(position);
    String releaseId;
    if (item instanceof SQLiteCursor) {
      final Intent intent = new Intent(getActivity(), ReleaseActivity.class);
      releaseId = ((SQLiteCursor)item).getString(1);
      // Ids starting with "ext-" get a not-released-yet toast instead of opening ReleaseActivity.
      if (!releaseId.startsWith("ext-")) {
        intent.putExtra(
          "releaseId",
          releaseId);
        startActivity(intent);
      }
      else { // external release, not released yet
        Toast.makeText(MusikSammler.getInstance().getApplicationContext(), R.string.item_not_released_yet, Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    final Object selected = this.getListAdapter().getItem(position);
    if (selected instanceof SQLiteCursor) {
      // Removal uses column 13 ("blId"), not the release id in column 1. It is read now, as the
      // shared cursor moves on when the list scrolls or is refreshed.
      final String blId = ((SQLiteCursor)selected).getString(13);
      // Confirming only starts the removal. The row disappears when the receiver gets a success
      // status and requeries.
      final AlertDialog alert =
        new AlertDialog.Builder(this.getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_title_sure_remove_media_from_shopping_list)
                .setMessage(R.string.dialog_msg_remove_media_from_shopping_list)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which) {
                    final Intent intent = new Intent(ShoppingListFragment.this.getActivity(), MusikSammlerIntentService.class);
                    intent.setAction("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_SHOPPING_LIST_BY_BL_ID");
                    intent.putExtra("blId", blId);
                    MusikSammlerIntentService.startWork(ShoppingListFragment.this.getActivity(), intent);
                  }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
      alert.show();
    }
    // Every long press is reported handled, including rows that are not cursors.
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();

    // pendingDialog is used once and cleared below, so a later resume does not reopen it. A null
    // value matches none of the three strings.
    if ("filter".equalsIgnoreCase(this.pendingDialog)) {
      this.filterDialog.show();
    }
    else if ("sort".equalsIgnoreCase(this.pendingDialog)) {
      this.sortDialog.show();
    }
    else if ("dialog".equalsIgnoreCase(this.pendingDialog)) {
      this.showSyncDialog();
    }
    this.pendingDialog = null;

    // register listeners
    this.getListView().setOnItemClickListener(this);
    this.getListView().setOnItemLongClickListener(this);

    this.showProgressIfNeeded();

    this.refreshCursor();

    // restore scrolling pos of list
    if (this.adapter.getCount() > 0) {
      // There is no saved position when the index is -1. Restoring is deferred until the list has
      // laid out.
      if (this.firstVisibleIndex != -1) {
        // Same restore as in the rental list: the saved index and offset are applied after layout,
        // guarded against a null list view.
        this.getListView().post(new Runnable() {
          @Override
          public void run() {
            final ListView listView = ShoppingListFragment.this.getListView();
            if (listView != null) {
              listView.setSelectionFromTop(ShoppingListFragment.this.firstVisibleIndex, ShoppingListFragment.this.topOffset);
            }
          }
        });
      }
      ((TextView)this.getActivity().findViewById(android.R.id.empty)).setText(
        this.getActivity().getApplicationContext().getResources().getString(R.string.empty_filtered_list));
    }

    this.resetSearch();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // If the fragment is not added or has no list view, no keys are written. A recreated fragment
    // then takes order and filters from preferences and reopens no dialog.
    super.onSaveInstanceState(outState);

    // The sync dialog state is saved only while the fragment is added and its list view exists.
    // cancelDialogIfShowing's result is stored as "dialog" so onCreate() can reopen it.
    if (this.isAdded()) {
      if (this.getListView() != null) {
        outState.putBoolean("dialog", this.cancelDialogIfShowing(this.syncDialog));
        outState.putBoolean("sortDialogWasShowing", this.cancelDialogIfShowing(this.sortDialog));
        outState.putBoolean("filterDialogWasShowing", this.cancelDialogIfShowing(this.filterDialog));
        outState.putInt("order", this.sortOrder);
        outState.putBooleanArray("filter", this.filterFlags);
      }
    }
  }

  @Override
  protected CursorAdapter createCursorAdapter() {
    this.shoppingRepository.openReadable();
    return new ShoppingListCursorAdapter(
      ShoppingListFragment.this.getActivity(),
      this.shoppingRepository.search(null));
  }

  //================================================================================
  // Inner Classes
  //================================================================================

  /**
   * Broadcast receiver for status changes of background tasks
   */
  private class ShoppingStatusReceiver
  extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // A missing status becomes 500 and is handled as a failure. For example, a removal broadcast
      // without one shows remove_from_shopping_list_failed.
      final int status = intent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
      final Result result = intent.getParcelableExtra("result");
      // 102: still processing, 200: finished successfully
      if (102 == status) {
        ShoppingListFragment.this.showProgress();
      }
      else {
        ShoppingListFragment.this.hideProgress();
        // Both 200 and 204 count as success and requery the list. Only a load also toasts the
        // result text followed by entries_loaded, so result must be present for that action.
        if (HttpURLConnection.HTTP_OK == status || HttpURLConnection.HTTP_NO_CONTENT == status) {
          final Resources resources = ShoppingListFragment.this.getActivity().getApplicationContext().getResources();
          ShoppingListFragment.this.refreshCursor();
          if ("de.dallevan.musiksammler.ACTION_LOAD_SHOPPING_LIST".equalsIgnoreCase(action)) {
            Toast.makeText(
              MusikSammler.getInstance().getApplicationContext(),
              new StringBuilder(result.toString()).append(" ").append(resources.getString(R.string.entries_loaded)).toString(),
              Toast.LENGTH_LONG).show();
          }
        }
        else {
          // Failures of any other action hide progress without a toast.
          if ("de.dallevan.musiksammler.ACTION_LOAD_SHOPPING_LIST".equalsIgnoreCase(action)) {
            Toast.makeText(
              MusikSammler.getInstance().getApplicationContext(),
              R.string.load_shopping_list_failed,
              Toast.LENGTH_LONG).show();
          }
          else if ("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_SHOPPING_LIST_BY_BL_ID".equalsIgnoreCase(action)) {
            Toast.makeText(
              MusikSammler.getInstance().getApplicationContext(),
              R.string.remove_from_shopping_list_failed,
              Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }
}
