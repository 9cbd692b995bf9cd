/*
 * Syncs the shopping list through the repository and broadcasts its size as a Result. There is no
 * Wi-Fi check, so every call runs the sync.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Result;

import java.net.HttpURLConnection;

public class LoadShoppingListAction extends ActionHandler<Result> {

	public LoadShoppingListAction(Context ctx) {
		super(ctx);
	}

	private Result result;

	@Override
	public void execute(Intent i) {
		super.initFromIntent(i);
		int shoppingListSize = 0;
		try {
			// Counts the entries of the synced shopping list; an empty list yields 204 with result "0".
			shoppingListSize = repository.syncShoppingList().size();
			status = shoppingListSize > 0 ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NO_CONTENT;
		} catch (MusikSammlerException e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		// The Result is created on every path, so a MusikSammlerException yields status 500 with
		// the value "0".
		result = new Result(Integer.toString(shoppingListSize));
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, result);
		
	}

}
