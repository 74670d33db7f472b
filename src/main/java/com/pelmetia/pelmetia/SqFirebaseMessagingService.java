/*
 * Receives Firebase Cloud Messaging messages and shows each one that has a data payload as a
 * high-priority notification. Messages from the news_music topic open MusicTabsActivity and, for
 * the playlist or search types, write link parameters into UserInfoContainer.linkParams. Messages
 * from any other sender open the app's store page. Every notification uses the same id, so a new
 * one replaces the one before it.
 */
package com.pelmetia.pelmetia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class SqFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "SqFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Any message with a data payload is shown as a notification; a data-only message has
            // no notification body, so it shows the title alone.
            handleNow(remoteMessage);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A message with a notification payload but no data is only logged here and shows no
            // notification.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(FcmJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    /**
     * Handles the message right away by showing a notification.
     */
    private void handleNow(RemoteMessage message) {
        sendNotification(message);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(RemoteMessage message) {
        Intent intent;
        PendingIntent pendingIntent;

        Map<String, String> data = message.getData();
        String messageBody = message.getNotification() != null ? message.getNotification().getBody() : null;

        // For topic messages getFrom() returns the topic path, so only this topic opens the in-app
        // screen, and any other sender or topic takes the store branch.
        if (message.getFrom().equals("/topics/news_music")) {
            intent = new Intent(this, MusicTabsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String type = data.get("type");
            if ("playlist".equals(type)) {
                // The parameters are written when the message arrives, not when the notification
                // is tapped. A later message overwrites the same keys, and a search message leaves
                // an earlier plid in place.
                UserInfoContainer.linkParams.putString("type", "playlist");
                UserInfoContainer.linkParams.putString("plid", data.get("plid"));
            } else if ("search".equals(type)) {
                UserInfoContainer.linkParams.putString("type", "search");
                UserInfoContainer.linkParams.putString("q", data.get("q"));
                UserInfoContainer.linkParams.putString("p", data.get("p"));
            }
            // FLAG_ONE_SHOT lets this pending intent be sent only once.
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);
        } else {
            String appPackageName = getPackageName();
            // Points the store link at this app's own package name.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);
        }

        int notyMainColor = getResources().getColor(R.color.totalBlack);

        // The builder and the channel below share this id, which on API 26 and later is the
        // channel the notification is posted to.
        String channelId = "fbs_notification_channel_id";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setColor(notyMainColor)
                        .setSmallIcon(R.drawable.music_bars_logo)
                        .setContentTitle("TuneHarbor")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Push notification channel";
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel that already exists does not reset the user's settings for it, so
            // calling this for every message is allowed.
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
