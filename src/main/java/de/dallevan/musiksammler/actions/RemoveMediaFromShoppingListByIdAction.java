/*
 * Removes a shopping-list entry by the id in the "blId" extra and broadcasts only the status: 200
 * on success, 500 if the repository throws.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;

import java.net.HttpURLConnection;

public class RemoveMediaFromShoppingListByIdAction  extends ActionHandler<Void> {

	public RemoveMediaFromShoppingListByIdAction(Context ctx) {
		super(ctx);
	}

	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);
	
		// The id is passed as read; a missing extra yields null for removeFromShoppingListById.
		String blId = i.getStringExtra("blId");
		
		try {
			repository.removeFromShoppingListById(blId);
			// Status 200 is reached only when removeFromShoppingListById returns without a
			// MusikSammlerException.
			status = HttpURLConnection.HTTP_OK;
		} catch (MusikSammlerException e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, null);
		
	}


}
