/*
 * Base for handlers that run one action taken from an Intent and report back through
 * LocalBroadcastManager. A subclass's execute first calls initFromIntent, which records the action
 * and broadcasts an early status. It then does its work and stores a status, mostly an
 * HttpURLConnection code. publishResult later broadcasts that status, plus any result, under the
 * same action string, so receivers can pair request and reply. Static helpers build service
 * Intents and read intervals and the update channel from the default SharedPreferences; instance
 * helpers schedule alarms or a periodic job and post a notification.
 */
package de.dallevan.musiksammler.actions;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.CollectionActivity;
import de.dallevan.musiksammler.backgroundservices.CollectionService;
import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;
import de.dallevan.musiksammler.service.AppController;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * T is the result type that broadcastResult and broadcastResultList attach; handlers without a
 * result use Void and pass null.
 */
public abstract class ActionHandler<T> {

    private static final String TAG = MusikSammlerIntentService.class.getName();

    protected final Context context;
    protected final AppController repository;
    /**
     * Starts at 102, the value initFromIntent broadcasts before work begins; execute overwrites it
     * and publishResult sends whatever it holds.
     */
    protected int status;
    /**
     * Null until initFromIntent runs, so publishResult must follow execute.
     */
    protected String action;

    public ActionHandler(Context context) {
        this.context = context;
        this.status = 102;
        this.repository = AppController.getInstance();
    }

    /**
     * Removes the notification posted by showNotification; both use id 10.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(10);
    }

    /**
     * The url extra is chosen by getUpdateUrl when the Intent is built, so changing the beta
     * preference affects only Intents built afterwards.
     */
    public static Intent createCheckUpdateIntent(Context context) {
        Intent i = new Intent(context, MusikSammlerIntentService.class);
        i.setAction("de.dallevan.musiksammler.ACTION_CHECK_FOR_UPDATE");
        i.putExtra("url", getUpdateUrl());
        return i;
    }

    public static Intent createDownloadUpdateIntent(Context context, String url) {
        Intent i = new Intent(context, MusikSammlerIntentService.class);
        i.setAction("de.dallevan.musiksammler.ACTION_DOWNLOAD_UPDATE");
        i.putExtra("url", url);
        return i;
    }

    public static Intent createConfirmPolicyIntent(Context context) {
        Intent i = new Intent(context, MusikSammlerIntentService.class);
        i.setAction("de.dallevan.musiksammler.ACTION_CHECK_CONFIRMED_DATAPROTECTION_POLICY");
        return i;
    }

    /**
     * The interval is a String preference in milliseconds; the default 14400000 equals 4 * 60 * 60
     * * 1000, four hours. A stored value that is not a whole number makes parseLong throw
     * NumberFormatException.
     */
    private static long getSyncCollectionInterval(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance());
        String intervalStr = prefs.getString("syncCollectionInterval", String.valueOf(14400000));
        return Long.parseLong(Objects.requireNonNull(intervalStr));
    }

    public static long getSyncMessagesInterval(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance());
        String intervalStr = prefs.getString("syncMessagesInterval", String.valueOf(14400000));
        return Long.parseLong(Objects.requireNonNull(intervalStr));
    }

    /**
     * Request code 0 is shared and extras do not distinguish PendingIntents, so only the action
     * separates them; with FLAG_CANCEL_CURRENT a second call for the same action replaces the
     * earlier one. The silent extra is what initFromIntent reads to skip the 102 broadcast.
     */
    private PendingIntent createPendingServiceIntent(String action, int flags) {
        Intent serviceIntent = new Intent(context, CollectionService.class);
        serviceIntent.setAction(action);
        serviceIntent.putExtra("silent", true);
        serviceIntent.putExtra("from_service", true);
        return PendingIntent.getService(context, 0, serviceIntent, flags);
    }

    public static String getUpdateUrl(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance());
        boolean beta = prefs.getBoolean("useBetaChannel", false);
        return beta ? "https://updates.example/beta-app.json?dl=1" : "https://updates.example/app.json?dl=1";
    }

    // checks if connected via wifi or ethernet
    protected boolean isWifiOrEthernetConnected() {
        boolean connected = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // Connecting already counts, so a network still coming up returns true; mobile or any
            // other transport, or no active network, returns false.
            if (activeNetwork.isConnectedOrConnecting()) {
                final int type = activeNetwork.getType();
                connected = ConnectivityManager.TYPE_WIFI == type
                        || ConnectivityManager.TYPE_ETHERNET == type;
            }
        }
        return connected;
    }

    /**
     * Broadcasts 500 when there is no network, otherwise 102 unless silent is true, as on alarm
     * Intents. Nothing is returned, so the calling execute carries on either way and its own
     * status is what publishResult later sends.
     */
    protected void initFromIntent(Intent intent) {
        action = intent.getAction();
        boolean networkAvailable = MusikSammler.getInstance().isNetworkAvailable();
        if (!networkAvailable) {
            broadcastStatus(action, HttpURLConnection.HTTP_INTERNAL_ERROR);
        } else {
            boolean silent = intent.getBooleanExtra("silent", false);
            if (!silent) {
                broadcastStatus(action, 102);
            }
        }
    }

    protected void broadcastStatus(String action, int status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra("status", status);
        Log.d(TAG, "action: " + action + ", status: " + status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    protected void broadcastResult(String action, int status, T result) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra("status", status);
        Log.d(TAG, "action: " + action + ", status: " + status  + (result != null ? ", result: " + result.getClass() : ""));
        // The key is the runtime class's simple name in lower case, so a Release arrives as
        // release; Locale.ENGLISH keeps that independent of device language. A null or
        // non-Parcelable result sends the status alone.
        if(result instanceof Parcelable){
            String type = result.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
            broadcastIntent.putExtra(type, (Parcelable) result);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    protected void broadcastResultList(String action, int status, List<T> result) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra("status", status);
        Log.d(TAG, "action: " + action + ", status: " + status  + (result != null ? ", result: " + result.getClass() : ""));
        // Only an ArrayList is attached, under result, and the unchecked cast assumes Parcelable
        // elements; any other List or null sends the status alone.
        if(result instanceof ArrayList){
            broadcastIntent.putParcelableArrayListExtra("result", (ArrayList<? extends Parcelable>) result);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * Id 10 means each new notification replaces the last. Tapping opens resultIntent with
     * CollectionActivity's parent stack beneath it, so Back walks through the declared parents.
     */
    protected void showNotification(int iconId, CharSequence title, CharSequence description, Intent resultIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(iconId);
        builder.setContentTitle(title);
        builder.setContentText(description);

        // Creates a back stack builder for the Activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent
        stackBuilder.addParentStack(CollectionActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Must equal the id in createChannel; on API 26 and later a notification without a valid
        // channel is not shown.
        builder.setChannelId("Musik Sammler Channel");
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            mNotifyMgr.createNotificationChannel(createChannel());
        }
        mNotifyMgr.notify(10, builder.build());
    }

    private NotificationChannel createChannel() {
        NotificationChannel channel = new NotificationChannel("Musik Sammler Channel", context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.notification_channel_description));
        return channel;
    }

    protected int scheduleLoadCollection(long interval) {
        return scheduleRepeatingAlarm(interval, "de.dallevan.musiksammler.ACTION_LOAD_COLLECTION", PendingIntent.FLAG_CANCEL_CURRENT);
    }

    protected int scheduleMessageCheck(long interval){
        return scheduleRepeatingAlarm(interval, "de.dallevan.musiksammler.ACTION_HAS_UNREAD_MESSAGES", PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * First delivery at now plus interval, then roughly every interval: 14400000 first fires about
     * four hours after the call. Time since boot ignores clock changes, and the WAKEUP type wakes
     * the device. Returns 200 when set, 500 if the PendingIntent or AlarmManager is null.
     */
    protected int scheduleRepeatingAlarm(long interval, String action, int flags) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingServiceIntent(action, flags);
        if (pendingIntent != null && alarmManager != null) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
            return HttpURLConnection.HTTP_OK;
        }
        return HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    /**
     * Scheduling again with id 6666 replaces the existing job, and cancelPeriodicJob removes that
     * id. The period comes from the syncCollectionInterval preference. The return value is
     * JobScheduler's result code, not an HTTP status.
     */
    protected int schedulePeriodicJob() {
        ComponentName serviceName = new ComponentName(context, CollectionService.class);
        JobInfo.Builder builder = new JobInfo.Builder(6666, serviceName);
        builder.setPeriodic(getSyncCollectionInterval());
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        return jobScheduler.schedule(builder.build());
    }

    /**
     * Returns 200 even if no job 6666 existed; only an exception, such as a null JobScheduler,
     * gives 500.
     */
    protected int cancelPeriodicJob() {
        try {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.cancel(6666);
            return HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }

    }

    /**
     * Must set status and any result field before publishResult runs.
     */
    public abstract void execute(Intent intent);

    public abstract void publishResult();
}
