/*
 * Checks for a newer app version as a periodic background job that follows the user's preferences.
 * updateSchedule either registers the job every four hours, optionally Wi-Fi only, through
 * schedule, or removes it through cancelSchedule. Both use the same job id, so a new schedule
 * replaces the old one. onStartJob logs the start and starts a worker thread. That thread runs the
 * update-check handler with an intent marked from_service, publishes its result and then calls
 * jobFinished. The volatile running flag, shared with onStopJob, tells the system whether a
 * stopped job should be retried.
 */
package de.dallevan.musiksammler.backgroundservices;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.actions.ActionHandler;
import de.dallevan.musiksammler.actions.ActionType;

public class UpdateService extends JobService {

	private static final String tag = UpdateService.class.getName();
	
	volatile boolean running = false;
	
	private static int schedule(Context context, long interval, boolean requiresWifi) {
        ComponentName serviceComponent = new ComponentName(context, UpdateService.class);
        JobInfo.Builder builder = new JobInfo.Builder(6663, serviceComponent);
        builder.setPeriodic(interval);
        builder.setRequiredNetworkType(requiresWifi ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
       
        	JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        	return jobScheduler.schedule(builder.build());
	}
	
	public static void updateSchedule(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp.getBoolean("checkForUpdatesInBackground", false)){
			// 4 * 60 * 60 * 1000 = 14,400,000 ms; the int arithmetic stays far below the int limit
			// before it is widened to long.
			final long fourHours = 4 * 60 * 60 * 1000;
			schedule(context, fourHours, sp.getBoolean("checkForUpdatesInBackgroundWifiOnly", false));
		} else {
			cancelSchedule(context);
		}
	}
	
	private static void cancelSchedule(Context context) {
    	JobScheduler jobScheduler =
            (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	    jobScheduler.cancel(6663);
	}
	
	@Override
	public boolean onStartJob(final JobParameters params) {
		Log.d(tag, "Job started!");
		new Thread(new Runnable() {
			@Override
            public void run() {
				running = true;
				try {
					// Runs as a service check, so a newer version is shown as a notification.
					ActionHandler<?> checkForUpdate = ActionType.CHECK_FOR_UPDATE.createHandler(MusikSammler.getInstance());
					Intent i = ActionHandler.createCheckUpdateIntent(MusikSammler.getInstance());
					i.putExtra("from_service", true);
					checkForUpdate.execute(i);
					checkForUpdate.publishResult();
				} catch (Exception e) {
					// Failures are only logged, so running is cleared and jobFinished is called in
					// every case.
					Log.e(tag, e.getMessage(), e);
				}
				running = false;
				jobFinished(params, false);
            }
			}).start();		
		
        // The work goes on in the thread until it calls jobFinished.
        return true;
	}
	
	@Override
	public boolean onStopJob(JobParameters params) {
		//try again on rescheduling
		Log.d(tag, "Job cancelled before being completed.");
		return running;
	}

}
