/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
 * registry serves: only the members the app calls. The app plays audio streams itself with
 * MediaPlayer; this player is never handed to it.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void loadVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    /**
     * Only two values, unlike the real enum, which has more error reasons.
     */
    enum ErrorReason {
        NOT_PLAYABLE,
        UNKNOWN
    }
}
