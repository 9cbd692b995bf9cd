/*
 * Shows the stored collection as a list backed by a CollectionStorage cursor, and re-queries it
 * through refreshCursor on resume, on confirmed sort or filter choices and after successful
 * background actions. Sort and filter choices live in sortOrder and filterFlags: onCreate seeds
 * them from the saved bundle or AppPreferences, dialogs built in onCreateView edit them, and OK
 * writes them back to AppPreferences. Authentication, loading and removal are sent as intents to
 * MusikSammlerIntentService, and their outcomes come back as broadcasts to CollectionReceiver. A
 * dialog that is open at save time is cancelled, flagged in the bundle and reopened once in
 * onResume.
 */
package de.dallevan.musiksammler.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import java.net.HttpURLConnection;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.PreferencesActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.adapters.CollectionCursorAdapter;
import de.dallevan.musiksammler.database2.CollectionStorage;
import de.dallevan.musiksammler.entities.Login;
import de.dallevan.musiksammler.entities.Result;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;
import de.dallevan.musiksammler.service.AppController;
import de.dallevan.musiksammler.util.AppPreferences;
import de.dallevan.musiksammler.util.StringUtils;

/**
 * Lists the collection with sort and filter dialogs.
 */
public final class CollectionFragment extends CollectionListFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Shared storage instance assigned in onCreate. refreshCursor and createCursorAdapter both use
     * it, so neither may run before onCreate.
     */
    private CollectionStorage collectionStore;

    /**
     * Built by initSortDialog in onCreateView; onResume and onSaveInstanceState show or cancel it.
     */
    private AlertDialog sortDialog;

    private AlertDialog filterDialog;

    /**
     * the name of the dialog that should be reopened on devices where the activity is recreated
     * on rotation, etc.
     */
    private String pendingDialog;

    /**
     * Index into R.array.sort_options. At -1 the single-choice list starts with nothing checked,
     * and OK stores nothing until an item is picked.
     */
    private int sortOrder = -1;

    /**
     * One flag per entry of R.array.filter_options. The filter dialog is bound to this array as it
     * stands when initFilterDialog runs.
     */
    private boolean[] filterFlags = new boolean[4];

    /**
     * Installs this fragment's own receiver, so background results are handled by
     * CollectionReceiver below.
     */
    public CollectionFragment() {
        receiver = new CollectionReceiver();
    }

    /**
     * Builds a dialog to confirm removal
     *
     * @param clickedView     the view that was clicked
     * @param changeSortView  the change sort order button
     * @param clickedMediaId  the id of the clicked media
     * @param clickedArtist   the artist of the clicked media
     * @param activity        the activity within which the dialog will run
     * @return the AlertDialog.Builder that has been created
     */
    public static AlertDialog.Builder buildRemoveDialog(final View clickedView, final View changeSortView,
            final String clickedMediaId, final String clickedArtist, final Activity activity) {
        // Only the Yes button acts: it sends the removal intent with releaseId and artist, then
        // hides both row buttons. No only closes the dialog.
        return new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_title_sure_remove_media_from_collection)
                .setMessage(R.string.dialog_msg_remove_media_from_collection)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    Intent removeMediaFromCollectionIntent =
                            new Intent(activity, MusikSammlerIntentService.class);
                    removeMediaFromCollectionIntent
                            .setAction("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_COLLECTION_BY_ID");
                    removeMediaFromCollectionIntent.putExtra("releaseId", clickedMediaId);
                    removeMediaFromCollectionIntent.putExtra("artist", clickedArtist);
                    MusikSammlerIntentService.startWork(activity, removeMediaFromCollectionIntent);
                    // The buttons are hidden at once, without waiting for the outcome; a failed
                    // removal shows up later only as the receiver's toast.
                    clickedView.setVisibility(View.GONE);
                    changeSortView.setVisibility(View.GONE);
                }).setNegativeButton(android.R.string.no, null);
    }

    private void initFilterDialog() {
        // Called from onCreateView, so a new dialog is built for each view and checks its items
        // from the current filterFlags.
        AlertDialog.Builder filterDialogBuilder = new AlertDialog.Builder(getActivity());
        filterDialogBuilder.setTitle(R.string.dialog_title_filter);
        filterDialogBuilder
                .setMultiChoiceItems(R.array.filter_options, filterFlags,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                                // Toggles are written straight into filterFlags, so changes made
                                // before Cancel stay in memory and are saved to the bundle or
                                // stored by a later OK.
                                filterFlags[which] = isChecked;
                            }
                        });
        filterDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Stores the flags first, then re-queries the list.
                AppPreferences.setCollectionFilters(filterFlags);
                refreshCursor();
            }
        });
        filterDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        filterDialog = filterDialogBuilder.create();
    }

    private void initSortDialog() {
        // Built per view like the filter dialog; the checked item comes from sortOrder at build
        // time.
        AlertDialog.Builder sortDialogBuilder = new AlertDialog.Builder(getActivity());
        sortDialogBuilder.setTitle(R.string.dialog_title_sort);
        sortDialogBuilder
                .setSingleChoiceItems(R.array.sort_options, sortOrder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The choice is kept even if the dialog is later cancelled, so a later OK
                        // stores it.
                        sortOrder = which;
                    }
                });
        sortDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // check if the value was set at all
                if (sortOrder >= 0) {
                    AppPreferences.setCollectionOrder(sortOrder);
                    refreshCursor();
                }
            }
        });
        sortDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        sortDialog = sortDialogBuilder.create();
    }

    private void restoreListPosition() {
        // Scrolls back to the recorded first visible row and its pixel offset. Nothing happens if
        // the list view is not available.
        ListView listView = getListView();
        if (listView != null) {
            listView.setSelectionFromTop(firstVisibleIndex, topOffset);
        }
    }

    private void authenticate() {
        // Reads stored credentials; if either is blank, no request is sent and no toast appears.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(MusikSammler.getInstance());
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password)) {
            Intent authenticateIntent =
                    new Intent(getActivity(), MusikSammlerIntentService.class);
            authenticateIntent
                    .setAction("de.dallevan.musiksammler.ACTION_AUTHENTICATE");
            authenticateIntent.putExtra("login",
                    Login.create(username, password));
            Toast
                    .makeText(MusikSammler.getInstance().getApplicationContext(),
                            R.string.progress_dialog_login, Toast.LENGTH_SHORT).show();
            // On success the receiver calls loadCollection, so logging in leads straight into a
            // collection load.
            MusikSammlerIntentService.startWork(getActivity(), authenticateIntent);
        }
    }

    /**
     * Starts loading the collection
     */
    public void loadCollection() {
        // Used by onCreate, the refresh menu item and the receiver after a successful login. The
        // toast appears at once, while the result arrives later as an ACTION_LOAD_COLLECTION
        // broadcast.
        final Intent loadCollectionIntent =
                new Intent(getActivity(), MusikSammlerIntentService.class);
        loadCollectionIntent
                .setAction("de.dallevan.musiksammler.ACTION_LOAD_COLLECTION");
        Toast
                .makeText(MusikSammler.getInstance().getApplicationContext(),
                        R.string.progress_dialog_collection, Toast.LENGTH_SHORT)
                .show();
        MusikSammlerIntentService.startWork(getActivity(), loadCollectionIntent);
    }

    /**
     * Refreshes the cursor
     */
    public void refreshCursor() {
        // Assumes the list adapter is the CursorAdapter set in onCreate. changeCursor swaps in the
        // new search result and closes the previous cursor.
        final CursorAdapter collectionCursorAdapter = (CursorAdapter) getListAdapter();
        collectionStore.openReadable();
        collectionCursorAdapter.changeCursor(collectionStore.search(null));
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before createCursorAdapter runs a few lines below.
        this.collectionStore = CollectionStorage.getInstance();
        // restore the sort/filter state from a saved bundle, otherwise read the preferences
        if (savedInstanceState != null) {
            // When the bundle has no "order" or "filter" entry, the stored preference is used instead.
            sortOrder = savedInstanceState.getInt("order", AppPreferences.getCollectionOrder());
            // getBooleanArray gives null for a missing key, so the key is checked first and the
            // preference is used otherwise.
            filterFlags = savedInstanceState.containsKey("filter") ? savedInstanceState.getBooleanArray("filter")
                    : AppPreferences.getCollectionFilters();
            // If both dialog flags were saved, only the filter dialog is reopened.
            if (savedInstanceState.getBoolean("filterDialogWasShowing")) {
                pendingDialog = "filter";
            } else if (savedInstanceState.getBoolean("sortDialogWasShowing")) {
                pendingDialog = "sort";
            }
        } else {
            sortOrder = AppPreferences.getCollectionOrder();
            filterFlags = AppPreferences.getCollectionFilters();
        }
        // The adapter is built before the first-run check because that check reads its row count.
        adapter = createCursorAdapter();
        if (AppController.getInstance().isAccountConfigured()) {
            // Automatic first load: the account is configured, the after-upgrade flag is still
            // false and the local list is empty. The flag is set before loading, so later
            // creations skip this even if the load fails.
            if (!AppPreferences.isUpdatedAfterDbUpgrade() && adapter.getCount() == 0) {
                AppPreferences.setUpdatedAfterDbUpgrade(true);
                loadCollection();
            }
        } else {
            // Without a configured account, a login with the stored credentials is tried instead;
            // a successful login then triggers the load.
            authenticate();
        }
        setListAdapter(adapter);
        // Listens for the two sort-order actions as well, although this fragment never sends them
        // itself.
        registerReceiver("de.dallevan.musiksammler.ACTION_AUTHENTICATE",
                "de.dallevan.musiksammler.ACTION_LOAD_COLLECTION",
                "de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_COLLECTION_BY_ID",
                "de.dallevan.musiksammler.ACTION_CHANGE_SORT_ORDER",
                "de.dallevan.musiksammler.ACTION_DELETE_SORT_ORDER");
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is optional, and
     * non-graphical fragments can return null (which is the default implementation). This will
     * be called between onCreate(Bundle) and onActivityCreated(Bundle).
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_collection, container, false);
        // Each dialog is built before its button's listener, so the listener always has a dialog
        // to show.
        initSortDialog();
        Button sortButton = v.findViewById(R.id.sortButton);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sortDialog.show();
            }
        });
        initFilterDialog();
        Button filterButton = v.findViewById(R.id.filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                filterDialog.show();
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
                // Refresh here fetches from the server through the intent service, rather than
                // only re-querying the local store.
                loadCollection();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // For a CursorAdapter, getItem returns the cursor moved to the clicked row, so column 1
        // belongs to that row. Other item types are ignored.
        final Object item = getListAdapter().getItem(position);
        if (item instanceof SQLiteCursor) {
            final Intent detailsIntent =
                    new Intent(getActivity(), ReleaseActivity.class);
            detailsIntent.putExtra("releaseId",
                    ((SQLiteCursor) item).getString(1));
            startActivity(detailsIntent);
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
                                   final long id) {
        final Object item = getListAdapter().getItem(position);
        if (item instanceof SQLiteCursor) {
            SQLiteCursor sqLiteCursor = (SQLiteCursor) item;
            // Column 1 is used as the release id and column 2 as the artist.
            final String clickedMediaId = sqLiteCursor.getString(1);
            final String clickedArtist = sqLiteCursor.getString(2);
            // artists without spaces get the removal dialog, others show the row buttons
            if (!clickedArtist.contains(" ")) {
                // Example: "Beatles" has no space, so it gets the removal dialog; "The Beatles"
                // has one, so it gets the row buttons.
                AlertDialog.Builder removeDialog = buildRemoveDialog(view.findViewById(R.id.deleteButton),
                        view.findViewById(R.id.changeSortButton), clickedMediaId, clickedArtist, getActivity());
                removeDialog.show();
            } else {
                View changeSortView = view.findViewById(R.id.changeSortButton);
                changeSortView.setVisibility(View.VISIBLE);
                View deleteButtonView = view.findViewById(R.id.deleteButton);
                deleteButtonView.setVisibility(View.VISIBLE);
            }
        }
        // Returning true consumes the long click, so onItemClick is not called for the same touch.
        return true;
    }

    /**
     * Called when the Fragment is visible to the user. This is generally tied to Activity.onResume
     * of the containing Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The dialogs were built in onCreateView, which runs before onResume, so reopening the
        // pending one is possible here, once.
        if ("filter".equalsIgnoreCase(pendingDialog)) {
            filterDialog.show();
        } else if ("sort".equalsIgnoreCase(pendingDialog)) {
            sortDialog.show();
        }
        pendingDialog = null;
        // Listeners are attached on every resume to the list the fragment currently holds.
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        hideActionBarOnScroll();
        // The list is re-queried before its row count is checked, so the count matches the current
        // sort and filter.
        refreshCursor();
        if (adapter.getCount() > 0) {
            // Restoring is skipped when no position was recorded. It is posted so it runs after the
            // list has laid out the new rows.
            if (firstVisibleIndex != -1) {
                getListView().post(() -> restoreListPosition());
            }
            Resources resources = getActivity().getApplicationContext().getResources();
            final TextView emptyTextView = getActivity().findViewById(android.R.id.empty);
            // Once rows exist, the empty view shows the filtered-list message, so an empty result
            // from a later filter reads correctly.
            emptyTextView.setText(resources.getString(R.string.empty_filtered_list));
        }
        resetSearch();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Super runs first, so anything it clears or writes comes before the entries added here.
        super.onSaveInstanceState(outState);
        // only save the state once the list has been created
        if (isAdded() && getListView() != null) {
            // Each dialog is cancelled, and whether it was showing is recorded; onCreate reads
            // these flags to set pendingDialog.
            boolean statusSortDialog = cancelDialogIfShowing(sortDialog);
            outState.putBoolean("sortDialogWasShowing", statusSortDialog);
            boolean statusFilterDialog = cancelDialogIfShowing(filterDialog);
            outState.putBoolean("filterDialogWasShowing", statusFilterDialog);
            // The filter flags are saved with any unconfirmed toggles; sortOrder is not written
            // here.
            outState.putBooleanArray("filter", filterFlags);
        }
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        // Opens the store before searching; used by onCreate, which must have set collectionStore
        // first.
        collectionStore.openReadable();
        Cursor cursor = collectionStore.search(null);
        return new CollectionCursorAdapter(getActivity(), cursor);
    }

    private final class CollectionReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // A broadcast without a status counts as 500 and goes to the failure branch.
            int status = intent.getIntExtra("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
            Result result =
                    intent.getParcelableExtra("result");
            // Status 102 means the work is still running; any other status ends the progress
            // display.
            if (102 == status) {
                showProgress();
            } else {
                hideProgress();
                // Both 200 and 204 count as success.
                if (HttpURLConnection.HTTP_OK == status || HttpURLConnection.HTTP_NO_CONTENT == status) {
                    // Every successful action re-queries first (204: a collection without entries).
                    // The branches below add only action-specific follow-ups.
                    refreshCursor();
                    if ("de.dallevan.musiksammler.ACTION_AUTHENTICATE".equalsIgnoreCase(action)) {
                        // A successful login leads straight into a collection load.
                        loadCollection();
                    } else if ("de.dallevan.musiksammler.ACTION_LOAD_COLLECTION"
                            .equalsIgnoreCase(action)) {
                        Resources resources =
                                getActivity().getApplicationContext().getResources();
                        final TextView emptyTextView =
                                getActivity().findViewById(android.R.id.empty);
                        emptyTextView.setText(resources.getString(R.string.empty_filtered_list));
                        // The count toast appears only if the fragment is marked visible to the
                        // user and the broadcast carried a result.
                        if (getUserVisibleHint() && result != null) {
                            Toast.makeText(MusikSammler.getInstance().getApplicationContext(),
                                    result.toString() + " "
                                            + resources.getString(R.string.entries_loaded), Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else if ("de.dallevan.musiksammler.ACTION_CHANGE_SORT_ORDER".equalsIgnoreCase(action)
                            || "de.dallevan.musiksammler.ACTION_DELETE_SORT_ORDER".equalsIgnoreCase(action)) {
                        // The sort-order actions re-query once more, then reset the search.
                        refreshCursor();
                        resetSearch();
                    }
                } else {
                    // Failure toasts exist only for login, load and removal; failed sort-order
                    // broadcasts just end the progress display. Login and removal failures are
                    // always shown, load failures only when visible.
                    if ("de.dallevan.musiksammler.ACTION_AUTHENTICATE"
                            .equalsIgnoreCase(action)) {
                        Toast
                                .makeText(MusikSammler.getInstance().getApplicationContext(),
                                        R.string.login_failed, Toast.LENGTH_LONG).show();
                    } else if ("de.dallevan.musiksammler.ACTION_LOAD_COLLECTION"
                            .equalsIgnoreCase(action)) {
                        if (getUserVisibleHint()) {
                            Toast
                                    .makeText(
                                            MusikSammler.getInstance()
                                                    .getApplicationContext(),
                                            R.string.load_collection_failed,
                                            Toast.LENGTH_LONG).show();
                        }
                    } else if ("de.dallevan.musiksammler.ACTION_REMOVE_MEDIA_FROM_COLLECTION_BY_ID"
                            .equalsIgnoreCase(action)) {
                        Toast.makeText(MusikSammler.getInstance()
                                        .getApplicationContext(), R.string.remove_from_collection_failed,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
