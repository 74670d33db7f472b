/*
 * Robolectric tests that drive playback through the app's own views and then check the queue state
 * in UserInfoContainer, the player fragment and the media notification. Most tests begin with
 * playTopHits, so the queue holds the four tracks of the home feed's Top Hits playlist, with
 * "Golden Hour" at index 0. Streaming and track changes happen asynchronously, so results are
 * awaited with the inherited waitFor and waitForPlaying helpers rather than asserted at once. When
 * a track has to reach its end, the main looper is advanced in virtual time with idleFor.
 */
package com.pelmetia.pelmetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends AppTest {

    /** Opens a home playlist and taps its play-all icon: the queue holds its tracks, the first plays. */
    private static MusicTabsActivity playTopHits(MusicTabsActivity main) {
        // Row index 3 of the home tab's list is the fourth feed entry, Top Hits in the guest feed
        // order StartTest checks; its buttons layout opens the playlist in the result view, whose
        // heading holds the play-all icon.
        row(main.tabFragMap.get(1).getView(), R.id.plList, 3).findViewById(R.id.playlistButtonsLayout).performClick();
        content(main);
        heading(main).findViewById(R.id.headingPlayPlaylist).performClick();
        // Waits for "Golden Hour", the playlist's first track, so callers start from a queue that
        // is already playing.
        waitForPlaying(main, "Golden Hour");
        return main;
    }

    @Test
    public void tappedSearchResultPlaysAndShowsInThePlayerBar() {
        MusicTabsActivity main = openMainScreen();
        search(main, "blue quarter");
        // Tapping the third search result's attribute area plays it at once rather than only
        // queueing it.
        row(content(main), R.id.trackList, 2).findViewById(R.id.trackAttrLayout).performClick();

        waitForPlaying(main, "Harbor Nights (Live Concert)");
        // The tapped track becomes the queue entry at index 0, and playingQueueIdx points at it.
        PlayerListItem playing = UserInfoContainer.listenQueueArr.get(0);
        assertEquals(0, UserInfoContainer.playingQueueIdx);
        assertEquals("aaaaaaaaa21", playing.metaData.ytid);
        // The stream URL must lead to the test server's /stream path for that video id.
        assertTrue(playing.metaData.yexUrl.startsWith(server.url() + "/stream/aaaaaaaaa21"));
        View bar = main.findViewById(R.id.playerControllerWrapper);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Expects the bar to cut a long name to its first 17 characters plus "...", so "Harbor
        // Nights (Live Concert)" shows as "Harbor Nights (Li...".
        assertEquals("Harbor Nights (Li...", text(bar, R.id.playerTrackName).trim());
        assertEquals("Blue Quarter", text(bar, R.id.playerArtistName).trim());
        // A length over an hour is shown as h:mm:ss; 1:02:05 is 3725 seconds.
        assertEquals("1:02:05", text(bar, R.id.trackDuration));
        // The cover and the elapsed time arrive asynchronously, so both are awaited; the elapsed
        // text leaving "0:00" shows that the stream is advancing.
        waitFor("the cover", () -> ((ImageView) main.findViewById(R.id.playerImage)).getDrawable() != null);
        waitFor("the elapsed time", () -> !text(bar, R.id.trackElapsedTime).equals("0:00"));
    }

    @Test
    public void playerControlsFollowTheQueue() {
        MusicTabsActivity main = playTopHits(openMainScreen());
        YtPlayerFragment player = main.mYtPlayerFragment;
        // The first track lasts 3:09, which is 189 seconds, the figure the repeat test idles for.
        assertEquals("3:09", text(main.findViewById(R.id.playerControllerWrapper), R.id.trackDuration));

        // The pause takes effect synchronously, so it is checked directly; resuming after the
        // second tap is awaited.
        main.findViewById(R.id.trackPlayIcon).performClick();
        assertEquals(YtPlayerFragment.PlayerStateEnum.ePLAYER_STATE_PAUSE, player.getPlayerState());
        assertFalse(player.isMediaPlayerPlaying());
        main.findViewById(R.id.trackPlayIcon).performClick();
        waitFor("playing again", player::isMediaPlayerPlaying);

        // Robolectric's shadow returns the listener the activity set on the seek bar, so the test
        // replays a user drag as start, change with fromUser true, then stop; the progress of
        // 120000 is compared in the same unit getCurrentStreamPosition reports.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(main.mSeekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(main.mSeekBar);
        seek.onProgressChanged(main.mSeekBar, 120000, true);
        seek.onStopTrackingTouch(main.mSeekBar);
        waitFor("the seek", () -> player.getCurrentStreamPosition() >= 120000);

        // Next from index 0 reaches the second track, and back returns to the first; back again
        // from the first wraps round to the last track, "Don't Stop "Now"".
        main.findViewById(R.id.playerNextIcon).performClick();
        waitForPlaying(main, "Run It Back");
        main.findViewById(R.id.playerBackIcon).performClick();
        waitForPlaying(main, "Golden Hour");
        main.findViewById(R.id.playerBackIcon).performClick();
        waitForPlaying(main, "Don't Stop \"Now\"");

        // The track ends: the queue wraps to its first track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(221));
        // With the last track left to run out over 221 virtual seconds and no repeat set, playback
        // continues at index 0 instead of stopping.
        waitForPlaying(main, "Golden Hour");
    }

    @Test
    public void repeatAndShuffleAreHonoured() {
        MusicTabsActivity main = playTopHits(openMainScreen());
        // The repeat and shuffle icons live on the queue tab, page 0 of the view pager.
        main.mMusicViewPager.setCurrentItem(0);
        View queue = main.tabFragMap.get(0).getView();

        queue.findViewById(R.id.playerRepeatIcon).performClick();
        assertTrue(UserInfoContainer.queueRepeat);
        // Idling 189 seconds runs "Golden Hour" to its end; with repeat on, it must start over,
        // seen as a position back under 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(189));
        waitFor("the track to start over", () -> main.mTrackPlayStarted && player(main).getCurrentStreamPosition() < 5000);
        assertEquals("Golden Hour", playingName());
        // Repeat is switched off again so the shuffle part below moves through the queue instead
        // of replaying one track.
        queue.findViewById(R.id.playerRepeatIcon).performClick();

        queue.findViewById(R.id.playerShuffleIcon).performClick();
        assertTrue(UserInfoContainer.queueShuffle);
        // Collects the queue index that plays after each of the four presses; four distinct
        // indices mean one shuffled pass visits every track once.
        Set<Integer> played = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            // queueIter must step by one per press modulo the queue size of 4, for example 3 goes
            // to 0; the target is held in a local so the lambda can capture it.
            int next = (UserInfoContainer.queueIter + 1) % 4;
            main.findViewById(R.id.playerNextIcon).performClick();
            waitFor("the next track", () -> UserInfoContainer.queueIter == next && main.mTrackPlayStarted
                    && main.mYtPlayerFragment.isMediaPlayerPlaying());
            played.add(UserInfoContainer.playingQueueIdx);
        }
        // Four presses make a full cycle, so queueIter is back at 0.
        assertEquals(0, UserInfoContainer.queueIter);
        assertEquals(4, played.size());
    }

    private static YtPlayerFragment player(MusicTabsActivity main) {
        return main.mYtPlayerFragment;
    }

    @Test
    public void unknownVideoMovesOnToTheNextTrack() {
        MusicTabsActivity main = openMainScreen();
        // The "hollow pines" search lists "Northern Lights" then "Cold Coffee"; queueing row 1
        // first starts "Cold Coffee", and row 0 then sits at queue index 1.
        search(main, "hollow pines");
        View results = content(main);
        row(results, R.id.trackList, 1).findViewById(R.id.AddQueueIcon).performClick();
        row(results, R.id.trackList, 0).findViewById(R.id.AddQueueIcon).performClick();
        waitForPlaying(main, "Cold Coffee");
        // The site has taken the next track's video down since its id was looked up.
        UserInfoContainer.listenQueueArr.get(1).metaData.ytid = "removed0001";

        // Skipping to the video id the test server does not know must raise a toast naming track
        // #1 and then move on; with only two entries, that wraps back to "Cold Coffee".
        main.findViewById(R.id.playerNextIcon).performClick();
        waitFor("the error", () -> "Unable to play track #1".equals(ShadowToast.getTextOfLatestToast()));
        waitForPlaying(main, "Cold Coffee");
    }

    @Test
    public void mediaNotificationShowsTheTrackAndDrivesThePlayer() throws Exception {
        MusicTabsActivity main = playTopHits(openMainScreen());
        // Robolectric does not run services the app starts, so the test creates MusicService
        // itself and hands it the queued start intents.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        deliverServiceCommands(service);
        // The steps below use the notification actions as index 0 previous, 1 play or pause and 2
        // next; the middle title reads "Pause" while a track plays.
        Notification shown = notification();
        assertEquals("Golden Hour", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Static Bloom", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause", shown.actions[1].title.toString());

        // Sending an action's PendingIntent acts as a tap on that notification button.
        shown.actions[2].actionIntent.send();
        waitForPlaying(main, "Run It Back");
        notification().actions[1].actionIntent.send();
        waitFor("the pause", () -> main.mYtPlayerFragment.getPlayerState() == YtPlayerFragment.PlayerStateEnum.ePLAYER_STATE_PAUSE);
        // Commands queued since the last delivery bring the paused state, after which the middle
        // action reads "Play".
        deliverServiceCommands(service);
        assertEquals("Run It Back", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play", notification().actions[1].title.toString());
        notification().actions[0].actionIntent.send();
        waitForPlaying(main, "Golden Hour");

        // After launched.destroy(), the commands delivered next must leave notification 1
        // cancelled and the service stopped by its own call.
        launched.destroy();
        deliverServiceCommands(service);
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static Notification notification() {
        // The shadow NotificationManager returns the notification posted with id 1, or null when
        // none is showing, which the end of the notification test relies on.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    private static void deliverServiceCommands(ServiceController<MusicService> service) {
        // Each getNextStartedService call removes the oldest recorded start intent, so this loop
        // delivers every pending command once, in order, as start id 1 with no flags; a later call
        // delivers only newer ones.
        Intent command;
        while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(command).startCommand(0, 1);
        }
    }
}
