package de.dallevan.musiksammler.listeners;

import android.support.v4.app.ListFragment;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import de.dallevan.musiksammler.util.StringUtils;

/**
 * Listener-Implementation, die bei Ändern der Eingaben im Suchfeld die Suchergebnisse direkt filtert und anzeigt.
 */
public final class SearchQueryListener implements SearchView.OnQueryTextListener {

    private final ListFragment host;
    private CursorAdapter adapter;
    private String query;
    
	public SearchQueryListener(ListFragment host, CursorAdapter adapter) {
		this.host = host;
		this.adapter = adapter;
	}
	
	/**
	 * Wendet die aktuelle Suchanfrage erneut auf den Adapter an
	 * und setzt ihn mit setListAdapter() in die Liste.
	 */
	public void refresh() {
	    // A blank query leaves the adapter unfiltered, but it is still set on the list.
	    if (this.adapter != null) {
	        if (StringUtils.isNotBlank(this.query)) {
	            this.adapter.getFilter().filter(this.query);
	        }
	        this.host.setListAdapter(this.adapter);
	    }
	}
	
	/**
	 * Übernimmt den Adapter der Liste, sofern es ein {@link CursorAdapter} ist.
	 * 
	 * @param adapter der Adapter der Liste
	 */
	public void setAdapter(ListAdapter adapter) {
	    // Adapters of other types are ignored and the previous CursorAdapter is kept.
	    if (adapter != null && adapter instanceof CursorAdapter) {
            this.adapter = (CursorAdapter) adapter;
        }
	}

	@Override
    public boolean onQueryTextSubmit(String query) {
		this.query = query;
        if(this.adapter != null) {
            this.adapter.getFilter().filter(query);
            this.host.setListAdapter(this.adapter);
		}
        // Returning false lets the SearchView run its default submit handling as well.
        return false;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		this.query = newText;
		if(this.adapter != null) {
			this.adapter.getFilter().filter(newText);
			this.host.setListAdapter(this.adapter);
		}
		return false;
	}
}
