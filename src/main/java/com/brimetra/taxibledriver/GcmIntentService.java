/*
 * Handles an incoming push message delivered as an intent, one at a time on the IntentService
 * worker thread. It posts a notification with the message text and shows a toast only when
 * show_alert is "1". It then releases the wake lock held by GcmBroadcastReceiver. If another
 * package's activity is on top, it brings MapaDriverActivity forward. Finally it briefly wakes the
 * screen.
 */
package com.brimetra.taxibledriver;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    /**
     * A fixed id, so each new message replaces the previous notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG="Notifications";

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;



    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging.getInstance(this);
        sendNotification(extras.getString("message"));
        Log.i(TAG, "Received: " + extras.getString("message"));

        // The null check lets messages without show_alert pass without a toast.
        if (extras.getString("show_alert")!=null && extras.getString("show_alert").equals("1"))
            Toast.makeText(getApplicationContext(), extras.getString("message"),Toast.LENGTH_LONG).show();

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

        // Bring the app to the front if it is not the one currently on top
        if (!getPackageName().equalsIgnoreCase(((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName())) {
            // NEW_TASK is needed to start an activity from a service. ACTION_MAIN with
            // CATEGORY_LAUNCHER matches a launcher start, so an existing task is brought forward.
            Intent in = new Intent(this, MapaDriverActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            in.setAction(Intent.ACTION_MAIN);
            in.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(in);
        }


        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
        // ON_AFTER_RELEASE keeps it on for a while after release, so the immediate acquire and
        // release still light the screen.
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "tag");

        wl.acquire();

        wl.release();


    }

    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens MapaDriverActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MapaDriverActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("Taxible Driver")
                        .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
