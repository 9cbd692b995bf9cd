/*
 * Schedules the repeating collection-load alarm with the interval extra, default 14400000 ms or
 * four hours, and publishes the resulting 200 or 500 with no result.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

public class ActivateAlarmAction extends ActionHandler<Void> {

    public ActivateAlarmAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        long interval = intent.getLongExtra("interval", 14400000L);
        status = super.scheduleLoadCollection(interval);
    }

    @Override
    public void publishResult() {
        broadcastResult(action, status, null);
    }
}
