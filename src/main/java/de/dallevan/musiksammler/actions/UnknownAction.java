/*
 * Fallback handler for actions fromAction cannot match; it only logs.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UnknownAction extends ActionHandler<Void> {

    private static final String TAG = UnknownAction.class.getName();

    public UnknownAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        // initFromIntent still broadcasts 102 or 500 under the unmatched action, but publishResult
        // sends nothing further.
        super.initFromIntent(intent);
        Log.e(TAG, "unsupported action, cannot handle Intent: " + intent);
    }

    @Override
    public void publishResult() {
        Log.e(TAG, "unsupported action, there has no progress to be published");
    }
}
