package com.pelmetia.pelmetia;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void guestStartOpensHomeFeed() {
        Robolectric.buildActivity(LogoMainActivity.class).setup();
        launchStarted(LoadUserDataActivity.class);
        MusicTabsActivity main = launchStarted(MusicTabsActivity.class);

        RecyclerView home = (RecyclerView) main.findViewById(R.id.musicTabsPager).findViewWithTag(null);
        List<String> names = new ArrayList<String>();
        for (PlayerListItem item : UserInfoContainer.homeFeedArr) {
            names.add(item.name);
        }
        assertEquals(List.of("Jazz Radio", "Editor's Picks", "Indie Chart", "Top Hits", "Rock"), names);
    }
}
