/*
 * Tests the listen queue, favourites, play history and the user's own playlists, checking the
 * lists held in UserInfoContainer as well as the tab pages that show them. For signed-in users,
 * site reads back what the server stored, so each change is shown to reach the server and not only
 * the in-memory lists. Server writes complete asynchronously and are polled with waitFor, while
 * local changes are asserted right after the tap.
 */
package com.pelmetia.pelmetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class QueueTest extends AppTest {

    /**
     * Names are trimmed before comparison; the order follows the queue.
     */
    private static List<String> queued() {
        List<String> names = new ArrayList<String>();
        for (PlayerListItem item : UserInfoContainer.listenQueueArr) {
            names.add(item.name.trim());
        }
        return names;
    }

    /** What the site answers the signed-in user for a playlist request of the given type. */
    private JSONArray site(String type, String... more) throws Exception {
        // Builds the form as "type", type, then the extra key, value pairs; for example, site("5",
        // "plid", id) posts type=5 and plid=id. The form is sent with the signed-in user's first
        // stored cookie, and the body is parsed as a JSON array.
        String[] form = new String[more.length + 2];
        form[0] = "type";
        form[1] = type;
        System.arraycopy(more, 0, form, 2, more.length);
        return new JSONArray(post("/php/i_plist.php", UserInfoContainer.cookieStr[0], form).body());
    }

    @Test
    public void queueTabShowsTracksAddedFromEverywhere() {
        MusicTabsActivity main = openMainScreen();
        // Row 2 of the home feed is Indie Chart; its add-queue icon queues its three tracks and
        // starts the first, "Northern Lights".
        row(main.tabFragMap.get(1).getView(), R.id.plList, 2).findViewById(R.id.playlistAddQueueIcon).performClick();
        waitForPlaying(main, "Northern Lights");
        search(main, "gravel");
        row(content(main), R.id.trackList, 0).findViewById(R.id.AddQueueIcon).performClick();
        assertEquals("Track added to Listen Queue", ShadowToast.getTextOfLatestToast());
        // The heading's queue icon adds the result list, here the same "Gravel" again, so
        // duplicates stay in the queue.
        heading(main).findViewById(R.id.headingQueuePlaylist).performClick();
        assertEquals(List.of("Northern Lights", "Cold Coffee", "Lantern Road", "Gravel", "Gravel"), queued());
        // Back closes the result view so the tab pages can be reached again.
        main.onBackPressed();

        main.mMusicViewPager.setCurrentItem(0);
        View queue = main.tabFragMap.get(0).getView();
        assertEquals(View.VISIBLE, queue.findViewById(R.id.queueController).getVisibility());
        assertEquals("Lantern Road", text(row(queue, R.id.trackList, 2), R.id.trackName));
        // Tapping a queue row plays that entry, and its inner layout then takes the highlight
        // colour.
        row(queue, R.id.trackList, 1).findViewById(R.id.trackAttrLayout).performClick();
        waitForPlaying(main, "Cold Coffee");
        int highlight = main.getResources().getColor(R.color.trackHightlightColor);
        assertEquals(highlight, ((ColorDrawable) row(queue, R.id.trackList, 1).findViewById(R.id.trackInnerAttrLayout).getBackground()).getColor());

        // Removing the row that is playing is refused, so the queue keeps all five entries.
        row(queue, R.id.trackList, 1).findViewById(R.id.removeItemIcon).performClick();
        assertEquals(5, UserInfoContainer.listenQueueArr.size());
        // Removing the first row shifts the rest up while "Cold Coffee" keeps playing.
        row(queue, R.id.trackList, 0).findViewById(R.id.removeItemIcon).performClick();
        assertEquals(List.of("Cold Coffee", "Lantern Road", "Gravel", "Gravel"), queued());
        assertEquals("Cold Coffee", playingName());

        // Clearing empties the queue and swaps the list for the empty-state caption.
        queue.findViewById(R.id.clearQueueIcon).performClick();
        assertEquals(0, UserInfoContainer.listenQueueArr.size());
        assertEquals(View.VISIBLE, queue.findViewById(R.id.emptyTracksContentHolder).getVisibility());
        assertEquals("Listen queue is empty", text(queue, R.id.emptyTracksContentCaption));
    }

    @Test
    public void favouritesToolbarAddQueuesThem() throws Exception {
        // signUp gives the session cookie used to store two favourites on the server before the
        // app signs in.
        String cookie = signUp("dana@example.com", "secret1");
        post("/php/i_plist.php", cookie, "type", "10", "trackName", "Paper Planes", "artistName", "Static Bloom", "image", "");
        post("/php/i_plist.php", cookie, "type", "10", "trackName", "Gravel", "artistName", "Red Static", "image", "");
        MusicTabsActivity main = openMainScreenAs("dana@example.com", "secret1");
        // Page 3 is the favourites tab, where the toolbar offers to add its contents to the queue.
        main.mMusicViewPager.setCurrentItem(3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolBarAddContentLayout).getVisibility());
        // Favourites are queued in stored order, and the first starts playing.
        main.findViewById(R.id.toolBarAddContentLayout).performClick();
        assertEquals("Favorites added to Listen Queue", ShadowToast.getTextOfLatestToast());
        waitForPlaying(main, "Paper Planes");
        assertEquals(List.of("Paper Planes", "Gravel"), queued());
    }

    @Test
    public void heartKeepsFavouritesOnTheSite() throws Exception {
        MusicTabsActivity main = openMainScreenAs("dana@example.com", "secret1");
        search(main, "gravel");
        // The heart turns red at once, while the local favourites list and the server's type 3
        // list fill in asynchronously.
        TextView heart = row(content(main), R.id.trackList, 0).findViewById(R.id.addFavIcon);
        heart.performClick();
        assertEquals(Color.RED, heart.getCurrentTextColor());
        waitFor("the favourite", () -> UserInfoContainer.favTracksArr.size() == 1);
        assertEquals("Gravel", site("3").getJSONObject(0).getString("track_name"));

        main.onBackPressed();
        main.mMusicViewPager.setCurrentItem(3);
        View favourites = main.tabFragMap.get(3).getView();
        assertEquals("Gravel", text(row(favourites, R.id.trackList, 0), R.id.trackName));
        // A second heart tap on the favourites tab unfavourites the track; the local list and
        // caption change at once, and the server removal is awaited.
        row(favourites, R.id.trackList, 0).findViewById(R.id.addFavIcon).performClick();
        assertEquals(0, UserInfoContainer.favTracksArr.size());
        assertEquals("No favorite tracks yet", text(favourites, R.id.emptyTracksContentCaption));
        // site declares checked exceptions, so the condition rethrows them as AssertionError and a
        // failed request fails the test.
        waitFor("the site to forget it", () -> {
            try {
                return site("3").length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void guestsAreAskedToSignInForTheirOwnLists() {
        MusicTabsActivity main = openMainScreen();
        search(main, "gravel");
        View result = row(content(main), R.id.trackList, 0);
        // A guest's heart tap opens the sign-in overlay instead of storing a favourite.
        result.findViewById(R.id.addFavIcon).performClick();
        assertEquals(View.VISIBLE, main.mSigninOverlay.getVisibility());
        main.mSigninOverlay.performClick();
        // The options icon, which opens the playlist drawer for a signed-in user, also brings up
        // the overlay for a guest.
        result.findViewById(R.id.trackOptionsIcon).performClick();
        assertEquals(View.VISIBLE, main.mSigninOverlay.getVisibility());
    }

    @Test
    public void playedTracksGoToTheTopOfHistory() throws Exception {
        MusicTabsActivity main = openMainScreenAs("dana@example.com", "secret1");
        search(main, "hollow pines");
        // Playing two tracks in turn must add both to the server's history, type 4, newest first.
        row(content(main), R.id.trackList, 0).findViewById(R.id.trackAttrLayout).performClick();
        waitForPlaying(main, "Northern Lights");
        row(content(main), R.id.trackList, 1).findViewById(R.id.trackAttrLayout).performClick();
        waitForPlaying(main, "Cold Coffee");

        waitFor("the site's history", () -> {
            try {
                return site("4").length() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Cold Coffee", site("4").getJSONObject(0).getString("track_name"));
        main.onBackPressed();
        // The history tab, page 4, lists the tracks in the same order.
        main.mMusicViewPager.setCurrentItem(4);
        assertEquals("Cold Coffee", text(row(main.tabFragMap.get(4).getView(), R.id.trackList, 0), R.id.trackName));
        assertEquals("Northern Lights", text(row(main.tabFragMap.get(4).getView(), R.id.trackList, 1), R.id.trackName));
    }

    private static void nameNewPlaylist(MusicTabsActivity main, String name) {
        // Types a name into the drawer's new-playlist field and fires the IME GO action, which the
        // field treats as confirming the name.
        EditText newName = main.mNavHeaderView.findViewById(R.id.newPlaylistNameEditText);
        newName.setText(name);
        newName.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void drawerCreatesAndFillsTheUsersPlaylists() throws Exception {
        MusicTabsActivity main = openMainScreenAs("dana@example.com", "secret1");
        search(main, "gravel");
        // The options icon opens the drawer, and naming a new playlist there creates it with the
        // chosen track inside.
        row(content(main), R.id.trackList, 0).findViewById(R.id.trackOptionsIcon).performClick();
        waitForDrawer(main);
        nameNewPlaylist(main, "Drive");
        waitFor("the new playlist", () -> "Track added to 'Drive'".equals(ShadowToast.getTextOfLatestToast()));
        // A new playlist goes to the front of plNamesArr.
        assertEquals("Drive", UserInfoContainer.plNamesArr.get(0).name);

        main.onBackPressed();
        search(main, "late train");
        // Tapping the result adds "Late Train" to the queue, so the queue saved further down holds
        // it.
        row(content(main), R.id.trackList, 0).findViewById(R.id.trackAttrLayout).performClick();
        row(content(main), R.id.trackList, 0).findViewById(R.id.trackOptionsIcon).performClick();
        waitForDrawer(main);
        // Row 0 of the drawer list is "Drive", the only playlist so far; the second toast reports
        // the track added to it.
        row(main.mNavHeaderView, R.id.playlistDrawerRecyclerView, 0).findViewById(R.id.playlistButtonsLayout).performClick();
        waitFor("the added track", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("Track added to 'Drive'", ShadowToast.getTextOfLatestToast());

        main.onBackPressed();
        main.mMusicViewPager.setCurrentItem(0);
        // The queue tab's save icon opens the same drawer, and a new name there stores the queue's
        // tracks as a playlist.
        main.tabFragMap.get(0).getView().findViewById(R.id.saveQueueIcon).performClick();
        waitForDrawer(main);
        nameNewPlaylist(main, "Saved");
        waitFor("the saved queue", () -> "Queue tracks added to 'Saved'".equals(ShadowToast.getTextOfLatestToast()));

        JSONArray playlists = site("2");
        assertEquals(2, playlists.length());
        // Once "Saved" exists, it sits at index 0 and "Drive" at index 1; subName holds the id
        // sent as plid, and tracks keep the order they were added in.
        JSONArray drive = site("5", "plid", UserInfoContainer.plNamesArr.get(1).subName).getJSONObject(0).getJSONArray("tracks");
        assertEquals("Gravel", drive.getJSONObject(0).getString("track_name"));
        assertEquals("Late Train", drive.getJSONObject(1).getString("track_name"));
        JSONArray saved = site("5", "plid", UserInfoContainer.plNamesArr.get(0).subName).getJSONObject(0).getJSONArray("tracks");
        assertEquals("Late Train", saved.getJSONObject(0).getString("track_name"));

        main.mMusicViewPager.setCurrentItem(2);
        // The playlists tab, page 2, lists the newest playlist first.
        assertEquals("Saved", text(row(main.tabFragMap.get(2).getView(), R.id.plList, 0), R.id.PlaylistName));
        assertEquals("Drive", text(row(main.tabFragMap.get(2).getView(), R.id.plList, 1), R.id.PlaylistName));
    }
}
