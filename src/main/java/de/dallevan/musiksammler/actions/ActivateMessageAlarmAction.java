/*
 * Schedules the repeating unread-message alarm with the interval extra, default 14400000 ms or
 * four hours, and publishes the 200 or 500 from scheduleMessageCheck without a result.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

public class ActivateMessageAlarmAction extends ActionHandler<Void> {

    public ActivateMessageAlarmAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        long interval = intent.getLongExtra("interval", 14400000L);
        status = super.scheduleMessageCheck(interval);
    }

    @Override
    public void publishResult() {
        broadcastResult(action, status, null);
    }
}
