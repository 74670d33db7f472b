/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment, which no registry
 * serves: an empty fragment where the video view would be.
 */
package com.google.android.youtube.player;

import android.support.v4.app.Fragment;

/**
 * No initialize method, unlike the real fragment, so no player is ever handed out.
 */
public class YouTubePlayerSupportFragment extends Fragment {

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }
}
