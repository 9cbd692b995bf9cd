/*
 * Runs the collection sync as a periodic background job whose schedule follows the user's
 * preferences. updateSchedule reads the settings and either registers the job through schedule or
 * removes it through cancelSchedule. Both use the same job id, so a new schedule replaces the old
 * one. When the job fires, onStartJob hands the sync to a worker thread and returns at once, and
 * that thread calls jobFinished when it is done. The volatile running flag is shared between that
 * thread and onStopJob.
 */
package de.dallevan.musiksammler.backgroundservices;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.dallevan.musiksammler.service.AppController;

import java.util.Objects;

public class CollectionService extends JobService {

	private static final String tag = CollectionService.class.getName();
	
	volatile boolean running = false;
	
	private static int schedule(Context context, long interval, boolean requiresWifi) {
        ComponentName serviceComponent = new ComponentName(context, CollectionService.class);
        JobInfo.Builder builder = new JobInfo.Builder(6666, serviceComponent);
        builder.setPeriodic(interval);
        // With Wi-Fi only set, the job waits for an unmetered network; otherwise any connection
        // will do.
        builder.setRequiredNetworkType(requiresWifi ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
       
        	JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        	return jobScheduler.schedule(builder.build());
	}
	
	public static void updateSchedule(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp.getBoolean("syncCollectionInBackground", false)){
			// The interval is stored as a string of milliseconds, with a default of 4 * 60 * 60 *
			// 1000 = 14,400,000 (four hours). A non-numeric value makes parseLong throw.
			String intervalStr = PreferenceManager.getDefaultSharedPreferences(context).getString("syncCollectionInterval", String.valueOf(4 * 60 * 60 * 1000));
			schedule(context, Long.parseLong(Objects.requireNonNull(intervalStr)), sp.getBoolean("syncCollectionWifiOnly", false));
		} else {
			cancelSchedule(context);
		}
	}
	
	private static void cancelSchedule(Context context) {
    	JobScheduler jobScheduler =
            (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	    jobScheduler.cancel(6666);
	}
	
	@Override
	public boolean onStartJob(final JobParameters params) {
		new Thread(new Runnable() {
			@Override
            public void run() {
				running = true;
				try {
					AppController.getInstance().syncCollection();
				} catch (Exception e) {
					// A failed sync is only logged, so running is still reset and jobFinished is
					// still called.
					Log.e(tag, e.getMessage(), e);
				}
				running = false;
				// The periodic job runs again at its next period; true would ask for a backoff retry.
				jobFinished(params, false);
            }
			}).start();		
		
        // The work goes on in the thread until it calls jobFinished.
        return true;
	}
	
	@Override
	public boolean onStopJob(JobParameters params) {
		//try again on rescheduling
		return running;
	}

}
