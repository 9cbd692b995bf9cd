/*
 * Shows a list of SearchResult entries and opens the matching detail activity for the one the user
 * picks. onCreate takes the list from saved state under "result", otherwise from the arguments
 * under the same key. onResume opens a single result directly and finishes the host activity; with
 * two or more it builds SearchResultAdapter and listens for taps. onSaveInstanceState writes the
 * list back under "result" so a recreated fragment finds it again.
 */
package de.dallevan.musiksammler.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.AlbumActivity;
import de.dallevan.musiksammler.activities.ArtistActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.adapters.SearchResultAdapter;
import de.dallevan.musiksammler.entities.SearchResult;

import java.util.ArrayList;

public final class SearchResultsFragment extends ListFragment implements AdapterView.OnItemClickListener {
  private static final String logTag = SearchResultsFragment.class.getName();
  private ArrayList<SearchResult> results;
  private SearchResultAdapter adapter;

  /**
   * Open result according to its type.
   *
   * @param result search result to open
   */
  private void openResult(final SearchResult result) {
    // The value of describeContents picks the target: 2 or 3 opens ReleaseActivity, 0 opens
    // ArtistActivity and 1 opens AlbumActivity, each with the id under its own key. Any other
    // value leaves i null, so nothing is started.
    Intent i = null;
    switch (result.describeContents()) {
    case 2:
    case 3:
      i = new Intent(this.getActivity(), ReleaseActivity.class);
      i.putExtra("releaseId", result.getId());
      break;

    case 0:
      i = new Intent(this.getActivity(), ArtistActivity.class);
      i.putExtra("artistId", result.getId());
      break;

    case 1:
      i = new Intent(this.getActivity(), AlbumActivity.class);
      i.putExtra("albumId", result.getId());
      break;

    default:
      break;
    }
    if (i != null) {
      this.startActivity(i);
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setRetainInstance(false);
    this.setHasOptionsMenu(false);
    // Saved state is checked before the arguments. If neither holds a list, results stays null and
    // onResume shows nothing.
    if (savedInstanceState != null && savedInstanceState.containsKey("result")) {
      this.results = savedInstanceState.getParcelableArrayList("result");
    }
    else {
      final Bundle args = this.getArguments();
      if (args != null) {
        this.results = args.getParcelableArrayList("result");
      }
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_searchresultlist, container, false);
  }

  @Override
  public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
    // The adapter and this listener are only set when there are two or more results.
    final SearchResult result = this.adapter.getItem(position);
    if (result != null) {
      this.openResult(result);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (this.results != null && this.results.size() > 0) {
      // With exactly one result no list is built. Its activity is started, then the host activity
      // is finished if it is still attached.
      if (this.results.size() == 1) {
        this.openResult(this.results.get(0));
        if (this.getActivity() != null) {
          this.getActivity().finish();
        }
      }
      else {
        this.adapter = new SearchResultAdapter(this.getActivity(), this.results);
        this.setListAdapter(this.adapter);
        this.getListView().setOnItemClickListener(this);
      }
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Everything super stored is removed, so the bundle holds only "result". A failure while
    // clearing is logged and the list is still put.
    try {
      outState.clear();
    }
    catch (final Exception ex) {
      Log.e(SearchResultsFragment.logTag, "outState.clear(): " + ex.getMessage(), ex);
    }
    outState.putParcelableArrayList("result", this.results);
    Log.d(
      SearchResultsFragment.logTag, "outstateresults(" + outState.getParcelableArrayList("result") + ")");
  }
}
