/*
 * Tests how SqFirebaseMessagingService turns pushed messages into a notification, and where
 * tapping that notification leads. deliver builds the message bundle by hand and passes it
 * straight to a newly created service's onMessageReceived. It then returns the notification posted
 * with id 0, read through Robolectric's NotificationManager shadow.
 */
package com.pelmetia.pelmetia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    /** A message with a notification part, or with data alone when the body is null. */
    private static Notification deliver(String from, String body, String... data) {
        Bundle message = new Bundle();
        message.putString("from", from);
        // "gcm.n.e" set to "1" is the flag RemoteMessage reads as carrying a notification part;
        // without it, the message is data only.
        if (body != null) {
            message.putString("gcm.n.e", "1");
            message.putString("gcm.n.body", body);
        }
        // Extra data comes as key, value pairs, so an odd count throws on the missing value.
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        Robolectric.buildService(SqFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void newsOpenTheLinkedPlaylistAndOtherMessagesTheStore() throws Exception {
        openMainScreen();
        Notification news = deliver("/topics/news_music", "New music for you", "type", "playlist", "plid", "108");
        assertEquals("New music for you", news.extras.getString(Notification.EXTRA_TEXT));
        news.contentIntent.send();
        MusicTabsActivity opened = launchStarted(MusicTabsActivity.class);
        content(opened);
        assertEquals("Rock", text(heading(opened), R.id.resultHeadingName));

        // A message from a sender number rather than the news topic opens the app's store listing
        // when tapped, not the linked search.
        deliver("1234567890", "New music for you", "type", "search", "q", "rock").contentIntent.send();
        assertEquals("market://details?id=com.pelmetia.pelmetia",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // A message with data alone is shown too.
        deliver("/topics/news_music", null, "type", "search", "q", "rock").contentIntent.send();
        // Even without a notification part, a notification is posted, and tapping it leaves the
        // message data in linkParams.
        assertEquals("search", UserInfoContainer.linkParams.getString("type"));
    }
}
