/*
 * Keeps one notification for the track at playingQueueIdx, rebuilt from the shared queue on each
 * start command. Each command may change the play state first. The play state is kept between
 * commands because the same service instance handles every start until release stops it. Commands
 * come in the "ACITVITY_CMD_NAME" extra, and the notification's buttons send broadcasts limited to
 * this app's package. While nothing valid is playing, a command changes only the play state, and
 * the current notification stays as it is.
 */
package com.pelmetia.pelmetia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Shows the media notification of the track playing in the listen queue. The player's commands
 * only update it; its previous, play/pause and next buttons reach MusicTabsActivity as
 * SERVICE_ACTION_CMD broadcasts. Release removes it and stops the service.
 */
public class MusicService extends Service {

    private static final String CHANNEL_ID = "music_player_channel_id";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Starts true, so the first notification shows Pause. Only the PAUSE, PLAY and
     * TRACK_META_CHANGE commands change it; any other command keeps the last value.
     */
    private boolean mPlaying = true;

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String cmd = intent.getStringExtra("ACITVITY_CMD_NAME");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Release is checked first so that it never rebuilds the notification it has just
        // cancelled.
        if ("ACITVITY_CMD_RELEASE".equals(cmd)) {
            notificationManager.cancel(NOTIFICATION_ID);
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("ACITVITY_CMD_PAUSE".equals(cmd)) {
            mPlaying = false;
        } else if ("ACITVITY_CMD_PLAY".equals(cmd) || "ACITVITY_CMD_TRACK_META_CHANGE".equals(cmd)) {
            mPlaying = true;
        }

        // With playingQueueIdx at PLAYER_OFF_Q_IDX (-1), or past the end of a queue that has
        // shrunk, there is no track to show.
        if (UserInfoContainer.isListenQueueIndexValid()) {
            PlayerListItem track = UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx);

            // Channels exist only from Android O on; creating one that already exists with the
            // same id does nothing, so doing it on every command is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        "Music player", NotificationManager.IMPORTANCE_LOW));
            }
            // While playing, setOngoing keeps the notification from being swiped away; once paused
            // it can be dismissed. The middle button's icon, label and command follow mPlaying.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.music_bars_logo)
                    .setColor(getResources().getColor(R.color.totalBlack))
                    .setContentTitle(track.name)
                    .setContentText(track.subName)
                    .setLargeIcon(UserInfoContainer.searchCache.getBigImage(track.cover))
                    .setOngoing(mPlaying)
                    .addAction(android.R.drawable.ic_media_previous, "Previous", serviceCommand("SERVICE_ACTION_PREV", 0))
                    .addAction(mPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                            mPlaying ? "Pause" : "Play",
                            serviceCommand(mPlaying ? "SERVICE_ACTION_PAUSE" : "SERVICE_CMD_PLAY", 1))
                    .addAction(android.R.drawable.ic_media_next, "Next", serviceCommand("SERVICE_ACTION_NEXT", 2));
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
        return START_NOT_STICKY;
    }

    private PendingIntent serviceCommand(String cmd, int requestCode) {
        Intent intent = new Intent("com.pelmetia.pelmetia.SERVICE_ACTION_CMD");
        intent.setPackage(getPackageName());
        intent.putExtra("SERVICE_CMD_NAME", cmd);
        // Distinct request codes 0, 1 and 2 are needed because PendingIntents that differ only in
        // their extras count as equal, and FLAG_UPDATE_CURRENT would then give all three buttons
        // the last command.
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
