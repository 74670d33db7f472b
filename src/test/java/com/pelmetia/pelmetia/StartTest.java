/*
 * Start-up tests covering the guest home feed, its country-dependent radios, playlist covers kept
 * in the local database, a stored login that restores the user's lists, a rejected stored login,
 * the no-connection screen and shared links. Each test either opens the main screen through the
 * inherited helpers or starts LogoMainActivity directly and checks which activity it launches
 * next. It then reads the lists loaded into UserInfoContainer.
 */
package com.pelmetia.pelmetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;

import com.pelmetia.pelmetia.utils.DbHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    /**
     * Trims each name so lists compare by bare names, in order.
     */
    private static List<String> names(List<PlayerListItem> items) {
        List<String> names = new ArrayList<String>();
        for (PlayerListItem item : items) {
            names.add(item.name.trim());
        }
        return names;
    }

    @Test
    public void guestStartListsTheHomeFeed() {
        MusicTabsActivity main = openMainScreen();

        // The main screen opens on page 1, the home tab.
        assertEquals(1, main.mMusicViewPager.getCurrentItem());
        assertEquals(List.of("Jazz Radio", "Editor's Picks", "Indie Chart", "Top Hits", "Rock"), names(UserInfoContainer.homeFeedArr));
        View home = main.tabFragMap.get(1).getView();
        RecyclerView list = home.findViewById(R.id.plList);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Jazz Radio", text(list.getChildAt(0), R.id.PlaylistName));
        assertFalse(UserInfoContainer.isLoggeIn);
    }

    @Test
    public void israelAlsoGetsItsTwoLocalRadios() {
        // The SIM country is given in lower case; the app keeps it upper-cased in userCountry and
        // inserts two local radios right after the first feed entry.
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("il");
        openMainScreen();

        assertEquals("IL", UserInfoContainer.userCountry);
        assertEquals(List.of("Jazz Radio", "88FM Radio", "GALGALATZ Radio", "Editor's Picks", "Indie Chart", "Top Hits", "Rock"),
                names(UserInfoContainer.homeFeedArr));
    }

    @Test
    public void playlistCoversAreKeptInTheDatabase() {
        openMainScreen();
        // Loading the feed stores a playlist's cover bitmap and link in the database under its
        // playlist id.
        assertNotNull(UserInfoContainer.mDb.getPlaylistImageBitmap("104"));
        assertEquals("https://cdn.example/img/cover/top-hits.png",
                UserInfoContainer.mDb.getPlaylistEntryInfo("104").get(DbHandler.COLUMN_IMG_LINK));

        // With the server stopped, the cache cannot download, so a cover can only come from the
        // database; the capacity passed is 1024 * 1024 = 1048576.
        server.stop();
        Bitmap[] fetched = new Bitmap[1];
        new PlaylistArtCache(1024 * 1024).fetch("https://cdn.example/img/cover/top-hits.png", "104", new PlaylistArtCache.FetchListener() {
            @Override
            public void onFetched(String artUrl, Bitmap bigImage, Bitmap iconImage) {
                fetched[0] = bigImage;
            }
        });
        // The check follows fetch directly, so for a cover already in the database, the listener
        // must run before fetch returns.
        assertNotNull(fetched[0]);
    }

    @Test
    public void storedLoginOpensTheUsersData() throws Exception {
        String cookie = signUp("dana@example.com", "secret1");
        // Server data added before the app signs in: type 6 creates "Road trip" with one track,
        // type 10 adds a favourite, and type 12 records a played track given as a JSON object.
        post("/php/i_plist.php", cookie, "type", "6", "plist_name", "Road trip", "trackName", "Gravel", "artistName", "Red Static", "image", "");
        post("/php/i_plist.php", cookie, "type", "10", "trackName", "Paper Planes", "artistName", "Static Bloom", "image", "");
        post("/php/i_plist.php", cookie, "type", "12", "track", "{\"trackName\":\"Late Train\",\"artistName\":\"Blue Quarter\",\"image\":\"\"}");

        openMainScreenAs("dana@example.com", "secret1");

        assertTrue(UserInfoContainer.isLoggeIn);
        assertEquals(List.of("Road trip"), names(UserInfoContainer.plNamesArr));
        assertEquals(List.of("Paper Planes"), names(UserInfoContainer.favTracksArr));
        // favHash keys join track name and artist name with no separator, "Paper Planes" + "Static
        // Bloom".
        assertTrue(UserInfoContainer.favHash.containsKey("Paper PlanesStatic Bloom"));
        assertEquals(List.of("Late Train"), names(UserInfoContainer.trackHistoryArr));
    }

    @Test
    public void wrongStoredHashClearsTheLoginAndOpensBoarding() throws Exception {
        signUp("dana@example.com", "secret1");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userLoginInfo", Context.MODE_PRIVATE);
        // The stored hash belongs to a different password, so the sign-in at start-up is rejected.
        prefs.edit().putString("user_email", "dana@example.com").putString("user_hashed_pwd", sha512("other")).commit();

        Robolectric.buildActivity(LogoMainActivity.class).setup();
        launchStarted(UserBoardingActivity.class);

        // The login is cleared by writing empty strings rather than removing the keys; a removed
        // key would read back as the null default.
        assertEquals("", prefs.getString("user_email", null));
        assertEquals("", prefs.getString("user_hashed_pwd", null));
    }

    @Test
    public void noConnectionOpensItsScreen() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at start-up.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(LogoMainActivity.class).setup();
        launchStarted(NoConnectionActivity.class);

        // Losing the network while a screen is visible.
        Robolectric.buildActivity(UserBoardingActivity.class).setup();
        // With the network still absent, a connectivity broadcast while the boarding screen is up
        // must open the no-connection screen again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        launchStarted(NoConnectionActivity.class);
    }

    @Test
    public void sharedPlaylistLinkOpensThePlaylist() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tuneharbor.example/?type=playlist&plid=105"));
        Robolectric.buildActivity(LogoMainActivity.class, link).setup();
        MusicTabsActivity main = launchStarted(MusicTabsActivity.class);

        // Playlist 105 is Indie Chart, and its tracks land in mTrackResItem in playlist order.
        waitFor("the playlist view", () -> main.mMainResultFragmentContainerLayout.getVisibility() == View.VISIBLE);
        assertEquals("Indie Chart", UserInfoContainer.mTrackResItem.mResultsItem.name);
        assertEquals(List.of("Northern Lights", "Cold Coffee", "Lantern Road"), names(UserInfoContainer.mTrackResItem.mTracksResArr));
    }

    @Test
    public void sharedLinkToAMissingPlaylistStaysOnTheTabs() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tuneharbor.example/?type=playlist&plid=999"));
        Robolectric.buildActivity(LogoMainActivity.class, link).setup();
        MusicTabsActivity main = launchStarted(MusicTabsActivity.class);

        // For a playlist id the server lacks, loading ends with the tabs still shown and no result
        // view.
        waitFor("the load to end", () -> main.mLoadingOverlay.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.mMainContentTabsContainer.getVisibility());
        assertEquals(View.GONE, main.mMainResultFragmentContainerLayout.getVisibility());
    }

    @Test
    public void sharedSearchLinkPlaysTheFirstResult() {
        // The "+" in q stands for a space, so the link searches "hollow pines"; the first result
        // plays and becomes the queue entry at playingQueueIdx.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://musicapp.example/?type=search&p=1&q=hollow+pines"));
        Robolectric.buildActivity(LogoMainActivity.class, link).setup();
        MusicTabsActivity main = launchStarted(MusicTabsActivity.class);

        waitFor("the first result to play", () -> main.mYtPlayerFragment.isMediaPlayerPlaying());
        assertEquals(List.of("Northern Lights", "Cold Coffee"), names(UserInfoContainer.mTrackResItem.mTracksResArr));
        assertEquals("Northern Lights", UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx).name.trim());
    }
}
