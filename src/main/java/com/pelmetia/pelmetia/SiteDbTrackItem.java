/*
 * Immutable track record built from an image, a name and a sub-name, where the sub-name fills
 * artist_name and the remaining fields get fixed defaults.
 */
package com.pelmetia.pelmetia;

public class SiteDbTrackItem {
    public final String artist_name;
    public final String track_name;
    public final String image;
    public final String views;
    public final String duration;
    public final String track_ytid;

    public SiteDbTrackItem(String imageStr, String nameStr, String subNameStr) {
        artist_name = subNameStr;
        duration = "";
        image = imageStr;
        track_name = nameStr;
        track_ytid = "";
        views = "0";
    }
}
