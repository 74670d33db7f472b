/*
 * Drives browsing on the main screen: opening a playlist from a tab, search suggestions and
 * searching, the share intents, how the back key unwinds screens down to the exit prompt, and how
 * a track title ending in a dash is shown. The tests rely on AppTest helpers. row scrolls a
 * RecyclerView and waits for the row to be laid out, content waits for the result fragment, and
 * heading returns the result heading view. All data comes from the server AppTest starts, so the
 * expected names and positions follow the playlists and tracks it serves.
 */
package com.pelmetia.pelmetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BrowseTest extends AppTest {

    @Test
    public void tappedPlaylistShowsItsTracksAndBackReturnsToTheTabs() {
        MusicTabsActivity main = openMainScreen();
        // Tab 1's playlist at position 2 opens when its button area is clicked, not the row
        // itself.
        row(main.tabFragMap.get(1).getView(), R.id.plList, 2).findViewById(R.id.playlistButtonsLayout).performClick();

        View tracks = content(main);
        assertEquals("Indie Chart", text(heading(main), R.id.resultHeadingName));
        assertNotNull(((ImageView) heading(main).findViewById(R.id.resultHeadingImage)).getDrawable());
        assertEquals("Northern Lights", text(row(tracks, R.id.trackList, 0), R.id.trackName));
        assertEquals("Hollow Pines", text(row(tracks, R.id.trackList, 0), R.id.artistName));
        // A playlist's track list hides the queue controller.
        assertEquals(View.GONE, tracks.findViewById(R.id.queueController).getVisibility());

        main.onBackPressed();
        assertEquals(View.VISIBLE, main.mMainContentTabsContainer.getVisibility());
        assertEquals(View.GONE, main.mMainResultFragmentContainerLayout.getVisibility());
    }

    @Test
    public void typingSuggestsAndASuggestionSearches() {
        MusicTabsActivity main = openMainScreen();
        main.findViewById(R.id.toolBarSearchLayout).performClick();
        assertEquals(View.VISIBLE, main.mSearchTabsToolbar.getVisibility());
        main.mSearchBox.requestFocus();
        // Keeps the current adapter object. New suggestions are detected by comparing identity,
        // when the field points to a different object.
        Object noSuggestions = main.mAcAdapter;
        main.mSearchBox.setText("hollo");
        waitFor("suggestions", () -> main.mAcAdapter != noSuggestions);
        assertEquals("hollow pines cold coffee", main.mAcResults[1]);
        // Typing again while the field has focus makes the suggestion dropdown show.
        main.mSearchBox.setText("hollow");
        waitFor("the suggestions list", main.mSearchBox::isPopupShowing);

        // The dropdown is the private mPopup field of the search box. The item click at position 1
        // picks the same suggestion checked above, and the passed View is only a placeholder row.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(main.mSearchBox, "mPopup")).getListView();
        suggestions.performItemClick(new View(main), 1, 1);
        View results = content(main);
        assertEquals("hollow pines cold coffee", text(heading(main), R.id.resultHeadingName));
        assertEquals("Cold Coffee", text(row(results, R.id.trackList, 0), R.id.trackName));
        assertEquals("Hollow Pines", text(row(results, R.id.trackList, 0), R.id.artistName));

        // Back leaves the results so the next search starts from the tabs.
        main.onBackPressed();
        search(main, "no such song");
        waitFor("the toast", () -> "No search results".equals(ShadowToast.getTextOfLatestToast()));
        // Even with no results, the loading overlay is hidden again.
        assertEquals(View.GONE, main.mLoadingOverlay.getVisibility());
    }

    /**
     * Takes the next started activity off the queue, expects a chooser, and returns the text of
     * the intent it wraps. If no activity was started, the null intent throws.
     */
    private static String sharedText() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareButtonsOfferThePlaylistAndTrackLinks() throws Exception {
        MusicTabsActivity main = openMainScreenAs("dana@example.com", "secret1");
        row(main.tabFragMap.get(1).getView(), R.id.plList, 3).findViewById(R.id.playlistButtonsLayout).performClick();
        View tracks = content(main);
        heading(main).findViewById(R.id.headingShareContent).performClick();
        assertEquals("https://tuneharbor.example/?type=playlist&plid=104", sharedText());

        // The track's options icon opens the drawer. waitForDrawer draws frames so the opening
        // animation runs, and only then is the header's share button reached.
        row(tracks, R.id.trackList, 1).findViewById(R.id.trackOptionsIcon).performClick();
        waitForDrawer(main);
        main.mNavHeaderView.findViewById(R.id.shareButton).performClick();
        assertEquals("https://musicapp.example/?type=search&p=1&q=Run+It+Back+Kiro+Lane", sharedText());
    }

    @Test
    public void backUnwindsSearchAndContentThenOffersToExit() {
        MusicTabsActivity main = openMainScreen();
        search(main, "gravel");
        content(main);
        main.findViewById(R.id.toolBarSearchLayout).performClick();
        // Back first closes the search toolbar while the results stay, then closes the results,
        // and on the tabs it shows the exit prompt.
        main.onBackPressed();
        assertEquals(View.GONE, main.mSearchTabsToolbar.getVisibility());
        assertEquals(View.VISIBLE, main.mMainResultFragmentContainerLayout.getVisibility());
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.mMainContentTabsContainer.getVisibility());

        main.onBackPressed();
        assertEquals(View.VISIBLE, main.mExitOverlay.getVisibility());
        main.mExitButton.performClick();
        assertTrue(main.isFinishing());
        // launched is the controller of the main screen that openMainScreen started. Driving it
        // through destroy lets the test check that the player bar's Timer was cancelled, since
        // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer.
        launched.pause().stop().destroy();
        // The player bar's timer ends with the screen.
        assertThrows(IllegalStateException.class, () -> main.mTrackTextUpdateTimer.schedule(new TimerTask() {
            public void run() { }
        }, 0));
    }

    @Test
    public void aTitleEndingInADashWithNoArtistShowsItsArtist() throws Exception {
        // The session cookie lets the two posts put a track titled "Gravel-" with an empty artist
        // into the account before the app starts and loads it.
        String cookie = signUp("dana@example.com", "secret1");
        post("/php/i_plist.php", cookie, "type", "6", "plist_name", "Demos", "trackName", "Gravel-", "artistName", "", "image", "");
        post("/php/i_plist.php", cookie, "type", "10", "trackName", "Gravel-", "artistName", "", "image", "");
        MusicTabsActivity main = openMainScreenAs("dana@example.com", "secret1");

        // Both tab 3's track list and the playlist opened from tab 2 must show "Gravel", the title
        // without its trailing dash, as the artist.
        main.mMusicViewPager.setCurrentItem(3);
        assertEquals("Gravel", text(row(main.tabFragMap.get(3).getView(), R.id.trackList, 0), R.id.artistName));
        main.mMusicViewPager.setCurrentItem(2);
        row(main.tabFragMap.get(2).getView(), R.id.plList, 0).findViewById(R.id.playlistButtonsLayout).performClick();
        assertEquals("Gravel", text(row(content(main), R.id.trackList, 0), R.id.artistName));
    }
}
