/*
 * Runs queued background work. startWork enqueues an intent under a fixed job id. onHandleWork
 * maps the intent's action to an ActionType, lets it create a handler bound to this service, runs
 * the handler on the intent and then publishes its result.
 */
package de.dallevan.musiksammler.intentservices;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import de.dallevan.musiksammler.actions.ActionHandler;
import de.dallevan.musiksammler.actions.ActionType;

public final class MusikSammlerIntentService extends JobIntentService {

    private static final String TAG = MusikSammlerIntentService.class.getName();

    public static void startWork(Context context, Intent intent) {
        enqueueWork(context, MusikSammlerIntentService.class, 667, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "onHandleWork: " + intent);
        ActionHandler<?> actionHandler = ActionType.fromAction(intent.getAction()).createHandler(this);
        //noinspection unchecked
        actionHandler.execute(intent);
        actionHandler.publishResult();
    }
}
