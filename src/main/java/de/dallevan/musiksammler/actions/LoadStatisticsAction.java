/*
 * Fetches statistics from the repository, reading no extras, and publishes them; a Parcelable
 * Statistics is attached as statistics.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.entities.Statistics;

import java.net.HttpURLConnection;

public class LoadStatisticsAction extends ActionHandler<Statistics> {

    private Statistics statistics;

    public LoadStatisticsAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        statistics = repository.getStatistics();
        // A null answer gives 500, and the broadcast then carries only the status.
        status = statistics != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    @Override
    public void publishResult() {
        broadcastResult(action, status, statistics);
    }
}
