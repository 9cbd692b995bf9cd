package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.MusikSammlerException;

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
			status = 200;
		} catch (MusikSammlerException e) {
			status = 500;
		}
	}

	@Override
	public void publishResult() {
		broadcastResult(action, status, null);
		
	}


}
