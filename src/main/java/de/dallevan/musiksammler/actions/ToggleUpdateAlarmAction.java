/*
 * Starts or stops the periodic update job depending on which action arrived.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

public class ToggleUpdateAlarmAction extends ActionHandler<Void> {

    public ToggleUpdateAlarmAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        // Only the activate string, in any case, schedules; the deactivate string or any other
        // cancels. Status is then JobScheduler's result code, or 200/500 from cancelling.
        if ("de.dallevan.musiksammler.ACTION_ACTIVATE_UPDATE_ALARM".equalsIgnoreCase(action)) {
            status = super.schedulePeriodicJob();
        } else {
            status = super.cancelPeriodicJob();
        }
    }

    @Override
    public void publishResult() {
        broadcastResult(action, status, null);
    }
}
