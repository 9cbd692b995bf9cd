package de.dallevan.musiksammler.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.SearchView;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.listeners.SearchQueryListener;
import de.dallevan.musiksammler.service.AppController;

import java.util.Objects;

public abstract class CollectionListFragment extends ListFragment {

    /**
     * Log tag is the fully qualified class name, so messages from every subclass share one tag.
     */
    private static final String logTag = CollectionListFragment.class.getName();
    protected MenuItem refreshItem;
    protected BroadcastReceiver receiver;
    protected SearchQueryListener searchListener;
    protected boolean running;
    /**
     * Defaults mean no saved list position: index -1 and top offset 0, which are also the
     * fallbacks read back from a state bundle.
     */
    protected int firstVisibleIndex = -1;
    protected int topOffset = 0;
    protected CursorAdapter adapter;

    protected abstract CursorAdapter createCursorAdapter();

    protected void hideActionBarOnScroll() {

        // Fetched once when the listener is installed; a null ActionBar is tolerated in the
        // callbacks, but a null activity throws here.
        final ActionBar actionBar = Objects.requireNonNull(getActivity()).getActionBar();

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0, so the first scroll callback at position 0 changes nothing.
            private int lastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // do nothing
            }

            // Direction is taken only from the change in first visible position; scrolling inside
            // a single row never toggles the ActionBar.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // hide the ActionBar when scrolling down, show it when scrolling up
                if (firstVisibleItem > lastFirstVisibleItem) {
                    getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                    if (actionBar != null) {
                        actionBar.hide();
                    }
                } else if (firstVisibleItem < lastFirstVisibleItem) {
                    getListView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    if (actionBar != null) {
                        actionBar.show();
                    }
                }
                // Recorded after the comparison so the next callback compares against this one.
                lastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The old adapter's cursor is closed and the adapter detached before a new one is built; if
        // the subclass returns null, the list stays without an adapter.
        super.onActivityResult(requestCode, resultCode, data);
        // (re)initialize the CursorAdapter
        adapter.changeCursor(null);
        setListAdapter(null);
        adapter = createCursorAdapter();
        if (adapter == null) {
            return;
        }
        setListAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without a saved state the defaults from the field declarations apply.
        if (savedInstanceState != null) {
            // restore list position
            firstVisibleIndex = savedInstanceState.getInt("index", -1);
            topOffset = savedInstanceState.getInt("top", 0);
            // restore progress bar state
            running = savedInstanceState.getBoolean("running", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_optionsmenu, menu);
        // initialize the search view
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // The listener takes whatever adapter is attached when the menu is built; onResume hands it the
        // current one again later.
        searchListener = new SearchQueryListener(this, (CursorAdapter) getListAdapter());
        if (searchView != null) {
            searchView.setOnQueryTextListener(searchListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes receiver was registered earlier through registerReceiver.
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity())).unregisterReceiver(receiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // enable the refresh menu item only if an account is configured
        refreshItem = menu.findItem(R.id.refresh);
        // The enabled state is recomputed each time the menu is prepared, so an account set up
        // since last time is picked up.
        refreshItem.setEnabled(AppController.getInstance().isAccountConfigured());
        // Restores the progress view after a state restore, because running survives in the bundle
        // while the menu item is recreated.
        if (running) {
            // the background process is still working
            showProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (searchListener != null) {
            searchListener.setAdapter(getListAdapter());
        }
        if (refreshItem != null) {
            // Re-checked on return, since the account may have been configured while another
            // screen was shown.
            refreshItem.setEnabled(AppController.getInstance().isAccountConfigured());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save the state of the list view
        try {
            // The incoming bundle is emptied before the superclass writes to it; a failure is only
            // logged and saving goes on.
            outState.clear();
        } catch (Exception e) {
            Log.e(logTag, "outState.clear(): " + e.getMessage(), e);
        }
        super.onSaveInstanceState(outState);
        // Position and progress state are written only while the fragment is added and the list
        // exists; otherwise the keys stay absent and the defaults apply on restore.
        if (isAdded() && getListView() != null) {
            firstVisibleIndex = getListView().getFirstVisiblePosition();
            outState.putInt("index", firstVisibleIndex);
            View view = getListView().getChildAt(0);
            // Pixel offset of the first visible row, 0 when the list has no children.
            topOffset = (view == null) ? 0 : view.getTop();
            outState.putInt("top", topOffset);
            // save the state of the progress bar
            outState.putBoolean("running", running);
        }
    }

    /**
     * Returns true only when a showing dialog was actually cancelled.
     */
    protected boolean cancelDialogIfShowing(AlertDialog dialog) {
        boolean cancelled = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            cancelled = true;
        }
        return cancelled;
    }

    protected void finishActivity() {
        Objects.requireNonNull(getActivity()).finish();
    }

    /**
     * At least one action is required; an empty array throws at actions[0].
     */
    protected void registerReceiver(String... actions) {
        // register for broadcasts with the given actions
        IntentFilter filter = new IntentFilter(actions[0]);
        for (int i = 1; i < actions.length; i++) {
            filter.addAction(actions[i]);
        }
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity())).registerReceiver(receiver, filter);
    }

    protected void resetSearch() {
        // reset the search
        if (searchListener != null) {
            searchListener.refresh();
        }
    }

    protected void showProgress() {
        // replace the refresh item in the ActionBar with a progress bar
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.progress_bar);
            refreshItem.expandActionView();
        }
        // The flag is set even when the menu item does not exist yet, so onPrepareOptionsMenu can show the progress
        // once the menu is ready.
        running = true;
    }

    protected void showProgressIfNeeded() {
        if (running) {
            showProgress();
        }
    }

    protected void hideProgress() {
        // put the refresh item in the ActionBar and remove the progress bar
        if (refreshItem != null) {
            refreshItem.setActionView(null);
            refreshItem.collapseActionView();
        }
        // Cleared whether or not the menu item exists.
        running = false;
    }
}
