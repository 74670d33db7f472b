package com.pelmetia.pelmetia;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

/**
 * Starts the app as its user opens it, against the backend stand-in on this machine: LogoMainActivity
 * runs until the main screen is up, then this prints what the screen shows. Not part of the test
 * run; start it with: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        System.out.println("Backend stand-in at " + server.url() + "; starting LogoMainActivity");
        MusicTabsActivity main = openMainScreen();
        // This is the playlist list of the fragment behind the tab the pager shows.
        RecyclerView home = main.tabFragMap.get(main.mMusicViewPager.getCurrentItem()).getView().findViewById(R.id.plList);
        System.out.println(main.getClass().getSimpleName() + " is up on the '" + main.getSupportActionBar().getTitle()
                + "' tab, listing " + home.getAdapter().getItemCount() + " playlists:");
        for (int i = 0; i < home.getAdapter().getItemCount(); i++) {
            View item = row(home, R.id.plList, i);
            // A row counts as showing a cover once its image view holds a drawable.
            boolean cover = ((ImageView) item.findViewById(R.id.playlistImage)).getDrawable() != null;
            System.out.println("  " + (i + 1) + ". " + text(item, R.id.PlaylistName) + (cover ? " (cover shown)" : ""));
        }
    }
}
