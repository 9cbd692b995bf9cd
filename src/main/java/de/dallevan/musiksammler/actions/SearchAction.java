/*
 * Runs a release search for the query extra and publishes the hits as a list under the key result.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.entities.SearchResult;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class SearchAction extends ActionHandler<SearchResult> {

    private List<SearchResult> searchResults;

    public SearchAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        String query = intent.getStringExtra("query");
        List<SearchResult> results = repository.searchReleases(query);
        // Zero hits or a null list give 204, not 500; three hits give 200.
        status = results == null || results.size() <= 0 ? HttpURLConnection.HTTP_NO_CONTENT : HttpURLConnection.HTTP_OK;
        // Always an ArrayList, even when empty, because broadcastResultList attaches only
        // ArrayList instances; the copy also detaches the published list from the repository's.
        searchResults = results != null ? new ArrayList<>(results) : new ArrayList<>();
    }

    @Override
    public void publishResult() {
        broadcastResultList(action, status, searchResults);
    }
}
