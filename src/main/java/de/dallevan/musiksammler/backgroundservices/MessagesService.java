/*
 * Checks for unread messages as a periodic background job that is scheduled or cancelled from the
 * user's preferences. updateSchedule takes its interval from ActionHandler.getSyncMessagesInterval
 * and the Wi-Fi setting, then calls schedule or cancelSchedule. These share one job id, so
 * rescheduling replaces the previous job. onStartJob starts a worker thread that builds the
 * unread-messages handler, runs it with an intent marked as coming from the service, publishes the
 * result and then calls jobFinished. The volatile running flag is set by that thread and read by
 * onStopJob.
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

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.actions.ActionHandler;
import de.dallevan.musiksammler.actions.ActionType;

public class MessagesService extends JobService {

	/**
	 * Written by the worker thread and read by onStopJob on the main thread, hence volatile; true
	 * means the check is still under way.
	 */
	volatile boolean running = false;
	
	private static int schedule(Context context, long interval, boolean requiresWifi) {
        ComponentName serviceComponent = new ComponentName(context, MessagesService.class);
        JobInfo.Builder builder = new JobInfo.Builder(6662, serviceComponent);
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
		if (sp.getBoolean("syncMessagesInBackground", false)){
			schedule(context, ActionHandler.getSyncMessagesInterval(), sp.getBoolean("syncMessagesWifiOnly", false));
		} else {
			cancelSchedule(context);
		}
	}
	
	private static void cancelSchedule(Context context) {
    	JobScheduler jobScheduler =
            (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	    jobScheduler.cancel(6662);
	}
	
	@Override
	public boolean onStartJob(final JobParameters params) {
		new Thread(new Runnable() {
			@Override
            public void run() {
				running = true;
				// The handler cancels a shown unread-messages notification when none are left.
				ActionHandler<?> hasUnreadMessages = ActionType.fromAction("de.dallevan.musiksammler.ACTION_HAS_UNREAD_MESSAGES").createHandler(MusikSammler.getInstance());
				// The intent carries the same action the handler was created for, plus the
				// from_service flag set to true.
				Intent i = new Intent(MusikSammler.getInstance(), MessagesService.class);
				i.setAction("de.dallevan.musiksammler.ACTION_HAS_UNREAD_MESSAGES");
				i.putExtra("from_service", true);
				hasUnreadMessages.execute(i);
				hasUnreadMessages.publishResult();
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
		return running;
	}

}
