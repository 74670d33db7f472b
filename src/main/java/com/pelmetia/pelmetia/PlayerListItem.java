package com.pelmetia.pelmetia;

/**
 * One row of a list: a track (name, artist) or a playlist (name, id in subName), with its cover
 * and what the player learns about it while playing.
 */
public class PlayerListItem {
    public String cover;
    public String name;
    public String subName;
    /**
     * Final and made per item, so every PlayerListItem, queue and shadow copies included, keeps
     * its own metadata.
     */
    public final MetaData metaData = new MetaData();

    public PlayerListItem(String cover, String name, String subName) {
        this.cover = cover;
        this.name = name;
        this.subName = subName;
    }

    public static class MetaData {
        // The player compares both with == "", so they start as the literal "".
        public String ytid = "";
        public String yexUrl = "";
        /**
         * The counters start at zero for every new item.
         */
        public int retryCnt = 0;
        public long views = 0;
    }
}
