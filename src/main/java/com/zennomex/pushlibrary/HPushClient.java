/*
 * Singleton entry point for incoming pushes. Notification messages are posted unchanged on RxBus
 * for any subscriber. A pass-through message is turned into a local notification that, when
 * tapped, opens the app's launcher activity with the push type and extra as intent extras. Each
 * notification gets a fresh id, so earlier ones stay shown.
 */
package com.zennomex.pushlibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zennomex.baselibrary.R;
import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.rxbus.RxBus;

/**
 * Takes the messages of every push service: a pass-through message becomes a local notification,
 * a notification message goes to the home screen through RxBus.
 */
public class HPushClient {
    public static final String CHANNEL_ID = "push";
    public static final String EXTRA_PUSH_TYPE = "push_type";
    public static final String EXTRA_PUSH_EXTRA = "push_extra";
    private static final HPushClient INSTANCE = new HPushClient();
    /**
     * Kept only in memory, so ids start again from 1 in a new process.
     */
    private int notificationId;

    public static HPushClient getInstance() {
        return INSTANCE;
    }

    public void onNotificationMsgReceived(NotificationMessage message) {
        RxBus.get().post(message);
    }

    public void onPassThroughMsgReceived(PassThroughMessage message) {
        Context context = Hippius.getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists is harmless, so this runs on every message to
        // make sure the channel exists before notify uses it.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // The launcher intent for this package; the extras ride on it to tell the app what the
        // push is about.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra(EXTRA_PUSH_TYPE, message.getType());
        intent.putExtra(EXTRA_PUSH_EXTRA, message.getExtra());
        // The counter gives each notification and its PendingIntent a distinct id. With a shared
        // request code, FLAG_UPDATE_CURRENT would overwrite the extras in older notifications'
        // intents.
        int id = ++notificationId;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.push_small_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message.getBody())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }
}
