/*
 * Holds one set of track search results: a list that starts empty, and a heading item built from
 * cover, track and artist.
 */
package com.pelmetia.pelmetia;

import java.util.ArrayList;

public class TrackResItem {
    public ArrayList<PlayerListItem> mTracksResArr;
    public PlayerListItem mResultsItem;

    public TrackResItem()
    {
        mTracksResArr = new ArrayList<PlayerListItem>();
    }

    public void setResultsHeading(String cover,String track,String artist)
    {
        mResultsItem=new PlayerListItem(cover,track,artist);
    }
}
