/*
 * Removes the release passed as the "release" parcelable from the shopping list and broadcasts it
 * back. The status is 200 after a successful removal and 500 when the repository throws.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Release;

import java.net.HttpURLConnection;

public class RemoveMediaFromShoppingListAction extends ActionHandler<Release>  {
	
	public RemoveMediaFromShoppingListAction(Context ctx) {
		super(ctx);
	}

	private Release release;
	
	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);
	
		release = i.getParcelableExtra("release");
		try {
			repository.removeFromShoppingList(release);
			// Saving moves the release off the shopping list; the flag is cleared only after
			// removeFromShoppingList succeeds.
			release.setOnShoppingList(false);
			status = HttpURLConnection.HTTP_OK;
		} catch (MusikSammlerException e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}

	@Override
	public void publishResult() {
		// The same release instance is sent whether or not removal succeeded. Receivers can read
		// its onShoppingList flag together with the status.
		broadcastResult(action, status, release);
		
	}
}
