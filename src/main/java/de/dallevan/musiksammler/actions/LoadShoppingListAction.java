package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.Result;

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
			// Counts by exporting every release; an empty export yields 204 with result "0".
			shoppingListSize = repository.exportReleases().size();
			status = shoppingListSize > 0 ? 200 : 204;
		} catch (MusikSammlerException e) {
			status = 500;
		}
		result = new Result(Integer.toString(shoppingListSize));
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, result);
		
	}

}
