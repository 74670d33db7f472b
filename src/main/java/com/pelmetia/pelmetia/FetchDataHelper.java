/*
 * Loads the data behind the main screen and opens MusicTabsActivity once it is ready. fetchData
 * starts the home feed thread and, for a logged-in user, the playlist-name, favourite-track and
 * history threads, joining each before its data is read. handleHomeData filters and orders the
 * home feed JSON into homeFeedArr and fetches every cover. Each finished fetch calls
 * handleRetirement, which counts them in the shared doneCnt and opens the main screen after the
 * last one. handleUserPlData sorts the user's playlists by name into plNamesArr, and cleanUserData
 * resets all this shared state in UserInfoContainer.
 */
package com.pelmetia.pelmetia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchDataHelper {

    /**
     * Drops the cached JSON arrays and empties the item lists so the next fetchData starts from
     * nothing. The fetch code only adds to plNamesArr and homeFeedArr, so skipping this before a
     * refetch would leave duplicate items, and doneCnt must restart at 0 for handleRetirement's
     * count.
     */
    public static void cleanUserData(){

        UserInfoContainer.plNamesJsonArray = null;
        UserInfoContainer.favTracksJsonArray = null;
        UserInfoContainer.tracksHistoryJsonArray= null;
        UserInfoContainer.homeFeedJsonArray = null;

        UserInfoContainer.plNamesArr.clear();
        UserInfoContainer.favTracksArr.clear();
        UserInfoContainer.favHash.clear();
        UserInfoContainer.trackHistoryArr.clear();
        UserInfoContainer.homeFeedArr.clear();
        UserInfoContainer.listenQueueArr.clear();
        UserInfoContainer.mTrackResItem.mTracksResArr.clear();
        UserInfoContainer.mTrackResItem.mResultsItem = null;

        UserInfoContainer.isLoggeIn = false;
        doneCnt = 0;

    }
    
    /**
     * Runs on the calling thread and blocks it on the joins; any exception thrown here, including
     * an interrupted join, is printed and the fetch stops there.
     */
    public static void fetchData(final Context context){
        try{
            UserInfoContainer.userCountry = UserInfoContainer.getUserCountry(context);
            // A null or empty country falls back to US, which the home feed filter then treats
            // like any other country that is not IL.
            if(UserInfoContainer.userCountry == null || UserInfoContainer.userCountry.isEmpty()){
                UserInfoContainer.userCountry = "US";
            }
            Thread homeThread =  UserInfoContainer.startHomeFeedFetchThread();

            // The favourite and history threads are not joined here; they are passed on so that
            // handleRetirement can wait for them just before opening the main screen.
            if(UserInfoContainer.isLoggeIn){
                Thread plThread = UserInfoContainer.startPlNamesThread();
                Thread favTracksThread = UserInfoContainer.startFavTracksThread();
                Thread tracksHistoryThread = UserInfoContainer.startTracksHistoryThread();

                // The join makes sure the home thread has finished before handleHomeData reads
                // homeFeedJsonArray.
                homeThread.join();
                handleHomeData(context,favTracksThread,tracksHistoryThread);

                // plThread is joined only after handleHomeData returns, so the playlist thread
                // keeps running in the meantime, but it must finish before handleUserPlData reads
                // plNamesJsonArray.
                plThread.join();
                handleUserPlData(context,favTracksThread,tracksHistoryThread);

            }else{
                homeThread.join();
                // Logged-out users pass null threads, which handleRetirement skips.
                handleHomeData(context,null,null);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }



    /**
     * All the work happens inside the callback for the no-cover image, so the feed is built only
     * once that image is loaded, and every failed cover can then fall back to it.
     */
    private static void handleHomeData(final Context context, final Thread favThread, final Thread historyThread){
        UserInfoContainer.homeCache.fetch("https://cdn.example/img/nocover.jpg","0", new PlaylistArtCache.FetchListener() {
            @Override
            public void onFetched(String url, Bitmap bitmap, Bitmap originalBitmap) {
                // With a null original bitmap nothing else runs, so homeFeedArr stays empty and
                // handleRetirement is never called from this method.
                if(originalBitmap != null){
                    //We got our no cover art image
                    UserInfoContainer.noCoverBitmaps = UserInfoContainer.homeCache.getBitmap("https://cdn.example/img/nocover.jpg");
                    // chartsAddsIdx ends up as the number of radios, and playlistsAddsIdx as the
                    // number of radios plus charts, marking where each block ends. Each new item
                    // goes to the start of its block, so every block is reversed relative to the
                    // JSON: charts A then B with no radios give [B, A].
                    int chartsAddsIdx = 0;
                    int playlistsAddsIdx = 0;
                    for(int i =0; i < UserInfoContainer.homeFeedJsonArray.length(); i++){
                        JSONObject JO = null;
                        try {
                            JO = UserInfoContainer.homeFeedJsonArray.getJSONObject(i);

                            // Keeps radios (pl_type 1) for IL users, and for other countries all
                            // radios except the two named ones. It also keeps home chart or editor
                            // playlists that are not marked removed, and genre playlists; an entry
                            // matching none of these is skipped.
                            if((JO.getString("pl_type").equals("1") && !UserInfoContainer.userCountry.equals("IL") && !JO.getString("name").equals("GALGALATZ") && !JO.getString("name").equals("88FM"))
                                    || (JO.getString("pl_type").equals("1") && UserInfoContainer.userCountry.equals("IL"))
                                    || (JO.getString("is_home").equals("1") && JO.getString("is_removed").equals("0") && (JO.getString("is_chart").equals("1") || JO.getString("is_editor").equals("1")))
                                    || (JO.getString("is_genre").equals("1"))){
                                String cover = JO.getString("cover");
                                String name = JO.getString("name");
                                String id = JO.getString("id");

                                // Covers without "http" are relative paths and get the host
                                // prefixed. An empty cover gets the no-cover URL.
                                if(cover.indexOf("http") < 0){
                                    if(cover.isEmpty()){
                                        cover ="https://cdn.example/img/nocover.jpg";
                                    }else{
                                        cover = "https://cdn.example"+cover;
                                    }
                                }


                                // Radios go to the top, charts/editor picks after the radios, other playlists after the charts
                                if(JO.getString("pl_type").equals("1")){
                                    // Each radio goes to index 0, which shifts the charts block
                                    // and the playlists block down by one, so both indices grow
                                    // by one. With 2 radios added, the next chart goes in at
                                    // index 2.
                                    UserInfoContainer.homeFeedArr.add(0,new PlayerListItem(cover,name+" Radio",id));
                                    chartsAddsIdx++;
                                    playlistsAddsIdx++;
                                }else if(!JO.getString("is_chart").equals("1") && !JO.getString("is_editor").equals("1")){
                                    UserInfoContainer.homeFeedArr.add(playlistsAddsIdx,new PlayerListItem(cover,name,id));
                                }else{
                                    UserInfoContainer.homeFeedArr.add(chartsAddsIdx,new PlayerListItem(cover,name,id));
                                    // Other playlists go after the last chart: with 2 radios and
                                    // 2 charts, playlists start at 4.
                                    playlistsAddsIdx++;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // Each success or error of a cover fetch calls handleRetirement once, so the
                    // main screen opens after homeFeedArr.size() covers have reported.
                    for(int i = 0; i < UserInfoContainer.homeFeedArr.size(); i++){
                        PlayerListItem PLI = UserInfoContainer.homeFeedArr.get(i);
                        UserInfoContainer.homeCache.fetch(PLI.cover,PLI.subName,new PlaylistArtCache.FetchListener() {
                            @Override
                            public void onFetched(String url, Bitmap bitmapSmall, Bitmap bitmapBig) {
                                handleRetirement(context,favThread,historyThread);
                            }

                            @Override
                            public void onError(String url, Exception error) {
                                // A failed cover is stored as the no-cover bitmap under its URL,
                                // so later lookups of that URL still find an image.
                                UserInfoContainer.homeCache.putBitmap(url, UserInfoContainer.noCoverBitmaps);
                                handleRetirement(context,favThread,historyThread);
                            }
                        });



                    }

                    // An empty feed has no cover to wait for, so the main screen opens at once.
                    if(UserInfoContainer.homeFeedArr.isEmpty()){
                        handleRetirement(context,favThread,historyThread);
                    }
                }
            }
        });
    }
    /**
     * Sorts the playlist JSON by name and writes it back to plNamesJsonArray in that order. Once
     * the no-cover image is loaded, it appends one item per playlist to plNamesArr.
     */
    private static void handleUserPlData(final Context context, final Thread favThread, final Thread historyThread){
        //Sort here the jason
        try{
            List<JSONObject> jsons = new ArrayList<JSONObject>();
            for (int i = 0; i < UserInfoContainer.plNamesJsonArray.length(); i++) {
                jsons.add(UserInfoContainer.plNamesJsonArray.getJSONObject(i));
            }

            // String.compareTo orders by char value, so uppercase names sort before lowercase ones
            // (Zeta before alpha). A name that cannot be read stays empty and sorts first.
            Collections.sort( jsons, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    String name1 = new String();
                    String name2 = new String();
                    try{
                        name1 = (String) o1.get("name");
                        name2 = (String) o2.get("name");
                    }catch(JSONException e){
                    }
                    return name1.compareTo(name2);
                }
            });

            // Rebuilding the array from the sorted list is how the new order reaches
            // plNamesJsonArray.
            UserInfoContainer.plNamesJsonArray =  new JSONArray();
            for(int i = 0; i < jsons.size(); i++){
                UserInfoContainer.plNamesJsonArray.put(jsons.get(i));
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        UserInfoContainer.userPlCache.fetch("https://cdn.example/img/nocover.jpg","0", new PlaylistArtCache.FetchListener() {
            @Override
            public void onFetched(String url, Bitmap bitmap, Bitmap originalBitmap) {
                // If the no-cover image did not load, plNamesArr is left unchanged.
                if(originalBitmap != null){
                    //We got our no cover art image
                    for(int i = 0; i < UserInfoContainer.plNamesJsonArray.length(); i++){
                        JSONObject JO = null;
                        try {
                            JO = UserInfoContainer.plNamesJsonArray.getJSONObject(i);
                            String cover = JO.getString("cover");
                            String name = JO.getString("name");
                            String id = JO.getString("id");
                            // Appending keeps the items in sorted order; an entry that fails
                            // to parse is skipped.
                            UserInfoContainer.plNamesArr.add(new PlayerListItem(cover,name,id));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }

            }
        });

    }

    /**
     * Shared count of cover fetches that have finished for the current home feed; both
     * handleRetirement and cleanUserData reset it to 0.
     */
    public static int doneCnt = 0;
    /**
     * Called once per finished cover fetch, or once for an empty feed. When the count reaches the
     * feed size, for example on the 5th call for 5 items, it resets the count, waits for the
     * favourite and history threads, and then starts MusicTabsActivity from the given context.
     */
    private static void handleRetirement(final Context context, final Thread favThread, final Thread historyThread ){
        doneCnt++;

        int upperBound = UserInfoContainer.homeFeedArr.size();

        // Compares against the current size, so the count must start at 0 and the list must not
        // grow during fetching. An empty feed reports once, with nothing to count.
        if(doneCnt >= upperBound){
            doneCnt = 0;
            final Intent mainIntent = new Intent(context,MusicTabsActivity.class);
            try{
                if(favThread != null){
                    favThread.join();
                }
                if(historyThread != null){
                    historyThread.join();
                }

                context.startActivity(mainIntent);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
