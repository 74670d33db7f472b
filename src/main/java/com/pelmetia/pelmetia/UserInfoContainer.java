/*
 * Every field is static and shared by all screens and worker threads. The only guards are the
 * ConcurrentHashMap shadow queue and the volatile login flag. Each start…Thread method launches
 * its thread at once and returns it, so a caller can join it before reading the field the thread
 * fills. initAssocArrays must run before any playlist fetch, because fetchPlistArray looks up its
 * type code in that map. Login stores the session cookie in cookieStr[0], and every playlist
 * request sends it back. addListenQueue adds to the queue and also fills the shadow map that
 * startUriExtractThread walks.
 */
package com.pelmetia.pelmetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.pelmetia.pelmetia.utils.DbHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared state: the user and the session, the lists the screens show, the listen queue
 * with its play order, and the threads that fetch all of it from the site.
 */
public class UserInfoContainer {

    // The pager's page index is the ordinal.
    public enum TabType {
        eLISTEN_QUEUE_TABTYPE,
        eHOME_TABTYPE,
        ePLAYLISTS_TABTYPE,
        eFAV_TRACKS_TABTYPE,
        eHISTORY_TABTYPE
    }

    public enum UserAction {
        eUSER_ACTION_PLAY_TRACK,
        eUSER_ACTION_LOAD_PLAYLIST,
        eUSER_ACTION_ADD_PL_TO_QUEUE,
        eUSER_ACTION_ADD_TRACK_TO_QUEUE,
        eUSER_ACTION_ADD_TO_PLAYLIST,
        eUSER_ACTION_SAVE_QUEUE,
        eUSER_ACTION_ADD_TO_FAVS,
        eUSER_ACTION_REMOVE_FROM_FAVS,
        eUSER_ACTION_REMOVE_FROM_QUEUE,
        eUSER_ACTION_FLUSH_QUEUE,
        eUSER_ACTION_SHUFFLE_QUEUE,
        eUSER_ACTION_REPEAT_QUEUE,
        eUSER_ACTION_INTERACTIVE_SIGNIN,
        eUSER_ACTION_OVERLAY
    }

    /**
     * Value of playingQueueIdx when nothing is playing; isListenQueueIndexValid returns false for
     * it.
     */
    public static final int PLAYER_OFF_Q_IDX = -1;
    public static final int maxThPoolSize = 20;
    /**
     * Passed as each cover cache's size: 32 × 1024 × 1024 = 33,554,432.
     */
    public static final int ART_CACHE_SIZE = 32 * 1024 * 1024;

    /**
     * These addresses go through the app's HttpRequest, so the "pelmetia.server" property
     * redirects them while keeping their path and query.
     */
    private static final String LOGIN_URL = "https://media-service.example/login/includes/process_login.php";
    private static final String RESET_PASSWD_URL = "https://media-service.example/login/includes/reset_passwd.php";
    private static final String VERIFY_RESET_URL = "https://media-service.example/login/includes/verify_reset.php";
    private static final String PLIST_URL = "https://musicapp.example/php/i_plist.php";
    private static final String DEFAULT_SEARCH_URL = "https://music-backend.example/php/i_songsearch_default.php?mb=1";
    private static final String SUGGEST_URL = "https://musicapp.example/php/i_suggest.php?q=";

    // User and session
    public static String userName = "", userEmail = "", hashedPwd = "", currUId = "", userCountry = "";
    public static String overrideSignup = "", verifyHashedUserPasswd = "";
    /**
     * The login thread writes it, and other threads read it. volatile makes its last write visible
     * to those readers. It is true only after a response has been fully parsed.
     */
    public static volatile boolean isLoggeIn = false;
    public static boolean isResetPasswd = false;
    /**
     * The array reference is final, but its one slot is replaced on each successful login. It
     * holds only the "name=value" part of Set-Cookie, or "" when no session exists.
     */
    public static final String[] cookieStr = {""};

    // App state
    public static Context appContext;
    public static int activityVisible = 0, isInit = 0, activeTasks = 0;
    public static boolean isForeground = false;
    public static final Bundle linkParams = new Bundle();
    public static DbHandler mDb;
    /**
     * Maps request names to the site's type codes; it stays empty until initAssocArrays runs.
     */
    public static final HashMap<String, String> serverAccesConstMap = new HashMap<String, String>();

    // What the screens show
    public static JSONArray homeFeedJsonArray, plNamesJsonArray, favTracksJsonArray, tracksHistoryJsonArray;
    public static final ArrayList<PlayerListItem> homeFeedArr = new ArrayList<PlayerListItem>();
    public static final ArrayList<PlayerListItem> plNamesArr = new ArrayList<PlayerListItem>();
    public static final ArrayList<PlayerListItem> favTracksArr = new ArrayList<PlayerListItem>();
    public static final ArrayList<PlayerListItem> trackHistoryArr = new ArrayList<PlayerListItem>();
    /**
     * Used as a set: each key is a favourite's name followed directly by its artist, and the value
     * is always 1.
     */
    public static final HashMap<String, Integer> favHash = new HashMap<String, Integer>();
    public static final TrackResItem mTrackResItem = new TrackResItem();

    // Cover art
    public static PlaylistArtCache homeCache = new PlaylistArtCache(ART_CACHE_SIZE);
    public static PlaylistArtCache userPlCache = new PlaylistArtCache(ART_CACHE_SIZE);
    public static PlaylistArtCache searchCache = new PlaylistArtCache(ART_CACHE_SIZE);
    public static Bitmap[] noCoverBitmaps;

    // Listen queue: playingQueueIdx is a queue index, queueIter a place in the play order
    public static final ArrayList<PlayerListItem> listenQueueArr = new ArrayList<PlayerListItem>();
    /**
     * The queue may hold the same track more than once, but the map keeps one entry per name +
     * artist. Its items are separate objects from those in listenQueueArr, so ids found by
     * startUriExtractThread land here. Concurrent access lets that thread iterate while tracks are
     * being added.
     */
    public static final Map<String, PlayerListItem> shadowListenQueueMap = new ConcurrentHashMap<String, PlayerListItem>();
    /**
     * The play order built by createPerm over the queue's indices.
     */
    public static ArrayList<Integer> listenQueueIndices = new ArrayList<Integer>();
    public static int playingQueueIdx = PLAYER_OFF_Q_IDX, queueIter = 0;
    public static boolean queueShuffle = false, queueRepeat = false;
    public static final ArrayList<SiteDbTrackItem> queueConvertedToSiteDbArr = new ArrayList<SiteDbTrackItem>();
    public static String queueConvertedStr = "";

    /**
     * The site's codes for the "type" of a playlist request.
     */
    public static void initAssocArrays() {
        // put replaces existing values, so calling this more than once does no harm.
        serverAccesConstMap.put("FETCH_HOME_FEED", "1");
        serverAccesConstMap.put("FETCH_USER_PLAYLISTS", "2");
        serverAccesConstMap.put("FETCH_FAV_TRACKS", "3");
        serverAccesConstMap.put("FETCH_USER_HISTORY", "4");
        serverAccesConstMap.put("FETCH_PL_DATA", "5");
        serverAccesConstMap.put("CREATE_NEW_PLAYLIST", "6");
        serverAccesConstMap.put("CREATE_NEW_PL_FROM_QUEUE", "7");
        serverAccesConstMap.put("ADD_TRACK_TO_PLAYLIST", "8");
        serverAccesConstMap.put("UPDATE_PL_FROM_QUEUE", "9");
        serverAccesConstMap.put("ADD_TRACK_TO_FAVORITES", "10");
        serverAccesConstMap.put("REMOVE_TRACK_FROM_FAVORITES", "11");
        serverAccesConstMap.put("UPDATE_USER_HISTORY", "12");
    }

    /**
     * Starts at once; the returned thread lets the caller join it and then read what the thread
     * wrote.
     */
    private static Thread startThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }

    public static Thread startLoginThread() {
        // The parameters are read on the calling thread, so later changes to the email or hash do
        // not affect a request that has already started.
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", userEmail);
        params.put("p", hashedPwd);
        return startLoginRequest(params);
    }

    /**
     * Signs up; an email that is already registered logs in when the password matches.
     */
    public static Thread startSignupThread() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", userEmail);
        params.put("p", hashedPwd);
        params.put("username", userName);
        // overrideSignup is passed as-is in the "override" field; the site decides what it means.
        params.put("override", overrideSignup);
        return startLoginRequest(params);
    }

    /**
     * On success the user's id and name are kept, and the session cookie goes to cookieStr[0].
     */
    private static Thread startLoginRequest(final Map<String, String> params) {
        return startThread(new Runnable() {
            @Override
            public void run() {
                // Reset first, so a failed or unparsable attempt leaves the flag false rather than
                // keeping an earlier login.
                isLoggeIn = false;
                // An empty cookie means no Cookie header is sent.
                HttpRequest req = HttpRequest.sendUserHttpPostRequest(LOGIN_URL, params, "");
                if (req.ok()) {
                    try {
                        String cookie = req.header("Set-Cookie");
                        JSONObject user = new JSONObject(HttpRequest.getUserHttpResponseData(req));
                        // These assignments run in order. If "username" is missing, currUId has
                        // already changed, but the cookie and the flag have not.
                        currUId = user.getString("id");
                        userName = user.getString("username");
                        // For example, "sid=abc; path=/" is kept as "sid=abc".
                        cookieStr[0] = cookie == null ? "" : cookie.split(";")[0];
                        isLoggeIn = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * With an empty verifyHashedUserPasswd the site mails a reset link; with a hash it sets that
     * password once the link has been verified.
     */
    public static Thread resetPasswdThread() {
        return startResetRequest(RESET_PASSWD_URL);
    }

    /**
     * Verifies the reset link's email and code (verifyHashedUserPasswd).
     */
    public static Thread resetPasswdVerificationThread() {
        return startResetRequest(VERIFY_RESET_URL);
    }

    private static Thread startResetRequest(final String url) {
        return startThread(new Runnable() {
            @Override
            public void run() {
                // The email and verifyHashedUserPasswd are read here on the background thread, at
                // the moment the thread runs. Only the success of the response is kept; its body
                // is ignored.
                isResetPasswd = false;
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", userEmail);
                params.put("p", verifyHashedUserPasswd);
                isResetPasswd = HttpRequest.sendUserHttpPostRequest(url, params, "").ok();
            }
        });
    }

    /**
     * Returns the site's answer to a playlist request of the given type, or an empty array.
     */
    private static JSONArray fetchPlistArray(String type) {
        Map<String, String> vars = new HashMap<String, String>();
        // If initAssocArrays has not run, the lookup returns null and the form's type carries no
        // code.
        vars.put("type", serverAccesConstMap.get(type));
        HttpRequest req = HttpRequest.sendUserHttpPostRequest(PLIST_URL, vars, cookieStr[0]);
        if (req.ok()) {
            try {
                return new JSONArray(HttpRequest.getUserHttpResponseData(req));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Falls back to an empty array on failure, so callers never get null and addTracks simply
        // adds nothing.
        return new JSONArray();
    }

    /**
     * Appends without clearing, so callers clear the list first. An element that lacks a field is
     * skipped and the others are kept: of three tracks where the second has no "image", two are
     * added.
     */
    private static void addTracks(JSONArray tracks, ArrayList<PlayerListItem> items) {
        for (int i = 0; i < tracks.length(); i++) {
            try {
                JSONObject track = tracks.getJSONObject(i);
                items.add(new PlayerListItem(track.getString("image"), track.getString("track_name"),
                        track.getString("artist_name")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static Thread startHomeFeedFetchThread() {
        return startThread(new Runnable() {
            @Override
            public void run() {
                // Only the JSON is stored here; homeFeedArr is not filled by this thread.
                homeFeedJsonArray = fetchPlistArray("FETCH_HOME_FEED");
            }
        });
    }

    public static Thread startPlNamesThread() {
        return startThread(new Runnable() {
            @Override
            public void run() {
                plNamesJsonArray = fetchPlistArray("FETCH_USER_PLAYLISTS");
            }
        });
    }

    public static Thread startFavTracksThread() {
        return startThread(new Runnable() {
            @Override
            public void run() {
                favTracksJsonArray = fetchPlistArray("FETCH_FAV_TRACKS");
                // The list and the set are cleared and rebuilt together, so favHash always matches
                // favTracksArr once the thread ends.
                favTracksArr.clear();
                favHash.clear();
                addTracks(favTracksJsonArray, favTracksArr);
                for (PlayerListItem track : favTracksArr) {
                    favHash.put(track.name + track.subName, 1);
                }
            }
        });
    }

    public static Thread startTracksHistoryThread() {
        return startThread(new Runnable() {
            @Override
            public void run() {
                tracksHistoryJsonArray = fetchPlistArray("FETCH_USER_HISTORY");
                trackHistoryArr.clear();
                addTracks(tracksHistoryJsonArray, trackHistoryArr);
            }
        });
    }

    /**
     * Looks up, in the background, the video id of each queued track that has none yet.
     */
    public static Thread startUriExtractThread() {
        return startThread(new Runnable() {
            @Override
            public void run() {
                for (PlayerListItem track : shadowListenQueueMap.values()) {
                    // Tracks that already have an id are skipped. A lookup that fails or returns
                    // an empty id leaves "", so a later run tries that track again.
                    if (!track.metaData.ytid.isEmpty()) {
                        continue;
                    }
                    // One request per track, run one after another. The query is the track name
                    // and artist joined by a space and URL-encoded, and the user's country is
                    // added as rc.
                    HttpRequest req = HttpRequest.get(DEFAULT_SEARCH_URL + "&qs=" + Uri.encode(track.name + " " + track.subName)
                            + "&rc=" + userCountry);
                    if (req.ok()) {
                        try {
                            String videoId = new JSONObject(HttpRequest.getUserHttpResponseData(req)).getString("videoId");
                            if (!videoId.isEmpty()) {
                                track.metaData.ytid = videoId;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Puts a new track into the queue at idx; the shadow map keeps one entry per name and artist.
     */
    public static void addListenQueue(int idx, String name, String subName, String cover, Context context) {
        // idx may range from 0 to the queue's size; outside that range ArrayList throws. Adding
        // the same name and artist twice puts two items in the queue but keeps a single map entry.
        listenQueueArr.add(idx, new PlayerListItem(cover, name, subName));
        if (!shadowListenQueueMap.containsKey(name + subName)) {
            shadowListenQueueMap.put(name + subName, new PlayerListItem(cover, name, subName));
        }
    }

    /**
     * The play order over a queue of the given size: 0..size-1, shuffled when asked.
     */
    public static ArrayList<Integer> createPerm(int size, boolean shuffle) {
        // For size 3 this gives [0, 1, 2], or a shuffle of it such as [2, 0, 1]; for size 0 it
        // gives an empty list.
        ArrayList<Integer> perm = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            perm.add(i);
        }
        if (shuffle) {
            Collections.shuffle(perm);
        }
        return perm;
    }

    public static boolean isListenQueueIndexValid() {
        // False for PLAYER_OFF_Q_IDX and whenever the queue has shrunk to the playing index or
        // below.
        return playingQueueIdx >= 0 && playingQueueIdx < listenQueueArr.size();
    }

    /**
     * Returns the suggestions URL for what is typed in the search box.
     */
    public static String setSearchStr(String typed) {
        // Uri.encode escapes spaces and reserved characters, so "a b&c" becomes "a%20b%26c".
        return SUGGEST_URL + Uri.encode(typed);
    }

    /**
     * The SIM's country, else the network's, as an upper-case ISO code ("" when neither is known).
     */
    public static String getUserCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getSimCountryIso();
        if (country == null || country.isEmpty()) {
            country = tm.getNetworkCountryIso();
        }
        // Locale.US keeps the upper-casing independent of the device language, so "us" always
        // becomes "US".
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static float convertDpToPixel(float dp, Context context) {
        // DENSITY_DEFAULT is 160 dpi, so 10 dp on a 480 dpi screen gives 10 × 480 / 160 = 30 px.
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static float convertPixelsToDp(float px, Context context) {
        // The inverse conversion: 30 px at 480 dpi gives 30 × 160 / 480 = 10 dp.
        return px * DisplayMetrics.DENSITY_DEFAULT / context.getResources().getDisplayMetrics().densityDpi;
    }
}
