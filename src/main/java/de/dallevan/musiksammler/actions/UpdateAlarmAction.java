/*
 * Re-registers the collection-load alarm with the interval from the interval extra and publishes
 * 200 or 500 without a result.
 */
package de.dallevan.musiksammler.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class UpdateAlarmAction extends ActionHandler<Void> {

    public UpdateAlarmAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        // 4 * 60 * 60 * 1000 = 14400000 ms, four hours, fits in int and widens to long;
        // FLAG_CANCEL_CURRENT replaces the earlier PendingIntent for this action.
        long interval = intent.getLongExtra("interval", 4 * 60 * 60 * 1000);
        status = super.scheduleRepeatingAlarm(interval, "de.dallevan.musiksammler.ACTION_LOAD_COLLECTION", PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void publishResult() {
        super.broadcastResult(action, status, null);
    }
}
