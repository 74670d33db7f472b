/*
 * Binds track rows for the favorites, listen-queue and history tabs, or for search and
 * playlist-content results, and turns taps into changes to the shared static state in
 * UserInfoContainer plus callbacks to the listener. The constructor chooses which static list
 * mItemsArr aliases, so removals made here change that shared list directly. onBindViewHolder sets
 * icons, the queue highlight, the favorite color and shortened labels, then attaches click
 * handlers. Those handlers update the queue indices and favorites, and send favorite changes to
 * the server on background tasks. removeElementFromList keeps playingQueueIdx and queueIter
 * pointing at the same track as the queue shrinks.
 */
package com.pelmetia.pelmetia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link RecyclerView.Adapter} that displays {@link PlayerListItem} tracks and reports user actions to the
 * specified {@link TrackItemFragment.OnListFragmentInteractionListener}.
 */
public class TrackItemRecyclerViewAdapter extends RecyclerView.Adapter<TrackItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Receives each user action; every click handler does nothing when it is null.
     */
    private final TrackItemFragment.OnListFragmentInteractionListener mListener;
    /**
     * Aliases one of the static lists chosen in the constructor; stays null for an unknown tab
     * type or list type, and then getItemCount reports zero.
     */
    private ArrayList<PlayerListItem> mItemsArr=null;
    private final Context mContext;
    /**
     * Selects the data source: "TABS" uses mTabType, "SEARCH" or "PLAYLIST_CONTENT" use the
     * current search results, and any other value leaves mItemsArr null.
     */
    private final String mType;
    private final Typeface mFontFamily;
    /**
     * Set for every mType, so queue-specific binding and removal depend on it even when mType is
     * not "TABS".
     */
    private final UserInfoContainer.TabType mTabType;
    LinearLayoutManager mLinearLayoutManager;

    /**
     * Resolves the tab type and points mItemsArr at one shared static list by reference, so the
     * adapter shows later changes to that list once it is notified.
     */
    public TrackItemRecyclerViewAdapter(Context context, String type, int tabIndex, TrackItemFragment.OnListFragmentInteractionListener listener, Typeface fontFamily, LinearLayoutManager linearLayoutManager) {
        mListener = listener;
        mFontFamily = fontFamily;
        // tabIndex is an ordinal of TabType; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        mTabType=UserInfoContainer.TabType.values()[tabIndex];
        mContext=context;
        mType=type;
        mLinearLayoutManager=linearLayoutManager;
        // mType must be non-null because equals is called on it directly.
        if(mType.equals("TABS")) {
            switch (mTabType) {
                case eFAV_TRACKS_TABTYPE:
                    mItemsArr=UserInfoContainer.favTracksArr;
                    break;
                case eLISTEN_QUEUE_TABTYPE:
                    mItemsArr=UserInfoContainer.listenQueueArr;
                    break;
                case eHISTORY_TABTYPE:
                    mItemsArr=UserInfoContainer.trackHistoryArr;
                    break;
                default:
                    mItemsArr=null;
            }
        } else if(mType.equals("SEARCH") || mType.equals("PLAYLIST_CONTENT")) {
            // Holds the list inside the current mTrackResItem; if mTrackResItem is later replaced,
            // this adapter keeps showing the old list.
            mItemsArr=UserInfoContainer.mTrackResItem.mTracksResArr;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_trackitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // With no list, a row keeps its inflated state and gets no handlers; getItemCount is zero
        // in that case, so rows are not normally bound.
        if(mItemsArr!=null) {
            // The icon views show single characters from mFontFamily; the typeface and text are
            // set on every bind because holders are recycled.
            holder.mAddFavIconView.setTypeface(mFontFamily);
            holder.mOptionsIconView.setTypeface(mFontFamily);
            holder.mAddQueueIconView.setTypeface(mFontFamily);
            holder.mRemoveItemIcon.setTypeface(mFontFamily);
            holder.mAddFavIconView.setText("\uf004");
            holder.mOptionsIconView.setText("\uf0c9");
            holder.mAddQueueIconView.setText("\uf067");
            holder.mRemoveItemIcon.setText("\uf00d");
            // Queue rows offer removal instead of add-to-queue, and other rows offer the reverse;
            // both visibilities are set each time so a recycled holder cannot keep the wrong one.
            if (mTabType == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE) {
                holder.mRemoveItemIcon.setVisibility(View.VISIBLE);
                holder.mAddQueueIconView.setVisibility(View.GONE);
            } else {
                holder.mAddQueueIconView.setVisibility(View.VISIBLE);
                holder.mRemoveItemIcon.setVisibility(View.GONE);
            }
            PlayerListItem item = mItemsArr.get(position);
            String trackStr = item.name;
            String artistName = item.subName.trim();
            trackStr = trackStr.trim();
            // Only the queue tab, with a valid queue index, changes the background; the else
            // branch restores the original color on a recycled row that was highlighted before.
            if (mTabType == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE && UserInfoContainer.isListenQueueIndexValid()) {
                if (position == UserInfoContainer.playingQueueIdx) {
                    holder.mTrackInnerAttrLayout.setBackgroundColor(mContext.getResources().getColor(R.color.trackHightlightColor));
                } else {
                    holder.mTrackInnerAttrLayout.setBackgroundColor(holder.mOrigBgColorIdx);
                }
            }
            // In the favorites tab every icon is red; elsewhere the favHash key is the untrimmed
            // name followed by subName, so "Song" and "Band" give "SongBand". The red color is
            // later read back as the favorite flag.
            if (mTabType == UserInfoContainer.TabType.eFAV_TRACKS_TABTYPE) {
                holder.mAddFavIconView.setTextColor(Color.RED);
            } else if (UserInfoContainer.favHash.containsKey(item.name + item.subName)) {
                holder.mAddFavIconView.setTextColor(Color.RED);
            } else {
                holder.mAddFavIconView.setTextColor(holder.mOrigIconColorIdx);
            }
            // With no artist, a "Artist-Track" name is split on the first dash. For "A-B-C" the
            // track shows "B" and the rest is dropped; a name like "Song-" shows an empty track.
            if (artistName.equals("") && trackStr.indexOf("-") >= 0) {
                //split
                String[] splitArr = trackStr.split("-", -1);
                String track = splitArr[1];
                String possibleArtist = splitArr[0];
                // Track labels are capped at 22 characters and artist labels at 30; a 25-character
                // track shows its first 22 characters plus "...".
                if (track.length() > 22) {
                    holder.mTrackNameView.setText(track.substring(0, 22) + "...");
                } else {
                    holder.mTrackNameView.setText(track);
                }

                if (possibleArtist.length() > 30) {
                    holder.mArtistNameView.setText(possibleArtist.substring(0, 30) + "...");
                } else {
                    holder.mArtistNameView.setText(possibleArtist);
                }

            } else {
                if (trackStr.length() > 22) {
                    holder.mTrackNameView.setText(trackStr.substring(0, 22) + "...");
                } else {
                    holder.mTrackNameView.setText(trackStr);
                }

                if (artistName.length() > 30) {
                    holder.mArtistNameView.setText(artistName.substring(0, 30) + "...");
                } else {
                    holder.mArtistNameView.setText(artistName);
                }

            }
            // Tapping the row plays the track. In the queue tab the tapped position becomes the
            // playing one. In other tabs the track is inserted at the head of the queue, the index
            // list is rebuilt for the new size and both playback indices are reset to 0.
            holder.mTrackInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        PlayerListItem pitem = mItemsArr.get(position);
                        if (mTabType == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE) {
                            UserInfoContainer.playingQueueIdx = position;
                            //linear search
                            for (int i = 0; i < UserInfoContainer.listenQueueIndices.size(); i++) {
                                if (UserInfoContainer.listenQueueIndices.get(i) == UserInfoContainer.playingQueueIdx) {
                                    UserInfoContainer.queueIter = i;
                                    break;
                                }
                            }
                        } else {
                            UserInfoContainer.addListenQueue(0, pitem.name, pitem.subName, pitem.cover, mContext);
                            // Rebuilt after each insert so its size matches the new queue length;
                            // queueShuffle is passed through to createPerm.
                            UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(), UserInfoContainer.queueShuffle);
                            UserInfoContainer.startUriExtractThread();//start other thread
                            UserInfoContainer.queueIter = 0;
                            UserInfoContainer.playingQueueIdx = 0;
                        }
                        // The tapped row is highlighted at once, then every row is rebound so the
                        // row that was highlighted before loses its highlight.
                        if (mTabType == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE) {
                            holder.mTrackInnerAttrLayout.setBackgroundColor(mContext.getResources().getColor(R.color.trackHightlightColor));
                            refreshRange(0, mItemsArr.size());
                        }
                        mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_PLAY_TRACK, mItemsArr.get(position));
                    }
                }
            });
            // Only a logged-in user can toggle favorites; otherwise the listener gets ADD_TO_FAVS
            // with an empty placeholder item and nothing changes.
            holder.mAddFavIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        if (UserInfoContainer.isLoggeIn) {
                            PlayerListItem pitem = mItemsArr.get(position);
                            // The icon's current color decides the direction: red, as set during
                            // binding, means the track is already a favorite.
                            if (holder.mAddFavIconView.getCurrentTextColor() == Color.RED) {
                                //remove from favorites
                                removeTrackFromFavs(pitem, position);
                                //list display specifics
                                if (mTabType == UserInfoContainer.TabType.eFAV_TRACKS_TABTYPE) {
                                    // In the favorites tab the row is removed from favTracksArr
                                    // itself, which mItemsArr aliases; in other tabs the matching
                                    // entries are removed from favTracksArr by name and subName.
                                    removeElementFromList(position);
                                } else {
                                    holder.mAddFavIconView.setTextColor(holder.mOrigIconColorIdx);
                                    //remove element from fav track array locally
                                    for (int i = 0; i < UserInfoContainer.favTracksArr.size(); i++) {
                                        if (UserInfoContainer.favTracksArr.get(i).name.equals(pitem.name) && UserInfoContainer.favTracksArr.get(i).subName.equals(pitem.subName)) {
                                            UserInfoContainer.favTracksArr.remove(i);
                                        }
                                    }
                                }
                                // Removal updates favHash and the local lists right away, without
                                // waiting for the server, unlike adding.
                                UserInfoContainer.favHash.remove(pitem.name + pitem.subName);
                                mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_REMOVE_FROM_FAVS, pitem);
                            } else {
                                // The local list and favHash are updated only once the server
                                // confirms, back on the UI thread, while the icon turns red at
                                // once.
                                addTrackToFavs(pitem);
                                holder.mAddFavIconView.setTextColor(Color.RED);
                                mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_ADD_TO_FAVS, mItemsArr.get(position));
                            }
                        } else {
                            mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_ADD_TO_FAVS, new PlayerListItem("", "", ""));
                        }
                    }
                }
            });
            // The listener is notified even when removeElementFromList returns early because the
            // row is the playing track.
            holder.mRemoveItemIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        removeElementFromList(position);
                        mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_REMOVE_FROM_QUEUE, new PlayerListItem("", "", ""));
                    }
                }
            });
            holder.mOptionsIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_ADD_TO_PLAYLIST, mItemsArr.get(position));
                    }
                }
            });
            holder.mAddQueueIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Records whether the queue was empty before the append; in that case the
                        // new track is the only entry, both indices are set to 0 and playback
                        // starts.
                        Boolean bProgStart = UserInfoContainer.listenQueueArr.size() == 0;
                        UserInfoContainer.addListenQueue(UserInfoContainer.listenQueueArr.size(), mItemsArr.get(position).name, mItemsArr.get(position).subName, mItemsArr.get(position).cover, mContext);
                        UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(), UserInfoContainer.queueShuffle);
                        UserInfoContainer.startUriExtractThread();//start other thread
                        mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_ADD_TRACK_TO_QUEUE, mItemsArr.get(position));
                        if (bProgStart) {
                            UserInfoContainer.queueIter = 0;
                            UserInfoContainer.playingQueueIdx = 0;
                            mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_PLAY_TRACK, mItemsArr.get(position));
                        }
                        Toast.makeText(mContext, "Track added to Listen Queue", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } //if(mItemsArr!=null)
    }

    /**
     * Sends the removal to the server on a background thread. The caller updates local state, and
     * onPostExecute does nothing, so nothing depends on the response.
     */
    private void removeTrackFromFavs(final PlayerListItem pitem, final  int position){
        AsyncTask<Void,Void,Void> task=new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... arg0) {
                // Runs slightly above background priority: 10 plus -1 gives a niceness of 9.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                //remove favorites handler
                Map<String,String> dataMap=new HashMap<String,String>();
                // The request type code comes from serverAccesConstMap, and the track is
                // identified only by name and subName.
                dataMap.put("type", UserInfoContainer.serverAccesConstMap.get("REMOVE_TRACK_FROM_FAVORITES"));
                dataMap.put("trackName", pitem.name);
                dataMap.put("artistName", pitem.subName);
                // Send it
                HttpRequest r = HttpRequest.sendUserHttpPostRequest("https://musicapp.example/php/i_plist.php", dataMap, UserInfoContainer.cookieStr[0]);
                r.ok();
                return null;
            }

            @Override
            protected void onPostExecute(Void v){
            }
        };
        //invoke execute
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // From Honeycomb on, tasks run in parallel on the thread pool instead of the serial
            // default, so one slow request does not hold up the others.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else{
            task.execute();
        }
    }

    /**
     * Posts the favorite with only name, artist and cover filled and the other fields empty.
     * onPostExecute runs on the UI thread and, only when ok() is true, appends to favTracksArr and
     * adds the name+subName key that binding reads.
     */
    private void addTrackToFavs(final PlayerListItem pitem){
        AsyncTask<Void,Void,Boolean> task=new AsyncTask<Void,Void,Boolean>(){
            @Override
            protected Boolean doInBackground(Void... arg0) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                //add favorites handler
                Map<String,String> dataMap=new HashMap<String,String>();
                dataMap.put("type", UserInfoContainer.serverAccesConstMap.get("ADD_TRACK_TO_FAVORITES"));
                dataMap.put("trackType","artist");
                dataMap.put("trackYtid","");
                dataMap.put("cover","");
                dataMap.put("trackMbid","");
                dataMap.put("trackName", pitem.name);
                dataMap.put("artistMbid", "");
                dataMap.put("artistName", pitem.subName);
                dataMap.put("duration","");
                dataMap.put("views", "");
                dataMap.put("image",pitem.cover);
                // Send it
                HttpRequest r = HttpRequest.sendUserHttpPostRequest("https://musicapp.example/php/i_plist.php", dataMap, UserInfoContainer.cookieStr[0]);
                return r.ok();
            }

            @Override
            protected void onPostExecute(Boolean added){
                // When the request fails, nothing local changes, and the next bind colors the icon
                // from favHash again.
                if (added) {
                    //add to favorites new track list, first local
                    UserInfoContainer.favTracksArr.add(UserInfoContainer.favTracksArr.size(),
                            new PlayerListItem(pitem.cover, pitem.name, pitem.subName));
                    UserInfoContainer.favHash.put(pitem.name + pitem.subName, 1);
                }
            }
        };
        //invoke execute
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else{
            task.execute();
        }
    }

    /**
     * Removes a row from the aliased shared list and notifies the view. In the queue tab the
     * playing row is never removed. A removed row before it shifts playingQueueIdx down by one:
     * with track 3 playing, removing 1 gives 2, which still names the same track.
     */
    private void removeElementFromList(int position){
        if (mTabType == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE) {
            if (UserInfoContainer.playingQueueIdx == position) {
                return;//the playing track cannot be removed
            } else {
                if (UserInfoContainer.playingQueueIdx > position) {
                    UserInfoContainer.playingQueueIdx--;//move toward head
                }
                mItemsArr.remove(position);
                // When mType is "TABS", listenQueueArr is the list mItemsArr aliases in this tab,
                // so its size already reflects the removal. queueIter is then found again in the
                // rebuilt list.
                UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(), UserInfoContainer.queueShuffle);
                for (int i = 0; i < UserInfoContainer.listenQueueIndices.size(); i++) {
                    if (UserInfoContainer.listenQueueIndices.get(i) == UserInfoContainer.playingQueueIdx) {
                        UserInfoContainer.queueIter = i;
                        break;
                    }
                }
            }
        } else {
            mItemsArr.remove(position);
        }
        // notifyItemRemoved animates the gap. The range refresh then rebinds the rows from
        // position onward, so their click handlers capture the shifted positions and their
        // highlight matches.
        notifyItemRemoved(position);
        refreshRange(position,mItemsArr.size());
    }

    @Override
    public int getItemCount() {
        return mItemsArr != null ? mItemsArr.size() : 0;
    }

    /**
     * Takes a start index and an item count, not an end index; callers pass the full list size as
     * the count.
     */
    public void refreshRange(int idx , int rangeLen){
        notifyItemRangeChanged(idx, rangeLen);
    }

    /**
     * Unlike getItemCount, this assumes mItemsArr is non-null.
     */
    public int getItemArrSize(){
        return mItemsArr.size();
    }

    /**
     * Caches a row's views and the colors they had when inflated, so binding can restore them on
     * recycled rows. It is an inner class so it can reach the adapter's mContext.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final RelativeLayout mTrackInfoLayout;
        public final LinearLayout mTrackInnerAttrLayout;
        public final TextView mArtistNameView;
        public final TextView mTrackNameView;
        public final TextView mAddFavIconView;
        public final TextView mOptionsIconView;
        public final TextView mAddQueueIconView;
        public final TextView mRemoveItemIcon;
        /**
         * The original favorite-icon text color and row background, used to undo the red icon and
         * the queue highlight.
         */
        public final int mOrigIconColorIdx,mOrigBgColorIdx;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTrackInfoLayout = (RelativeLayout) view.findViewById(R.id.trackAttrLayout);
            mArtistNameView = (TextView) view.findViewById(R.id.artistName);
            mTrackNameView = (TextView) view.findViewById(R.id.trackName);
            mTrackInnerAttrLayout= (LinearLayout)view.findViewById(R.id.trackInnerAttrLayout);
            mAddFavIconView = (TextView) view.findViewById(R.id.addFavIcon);
            mOptionsIconView = (TextView)view.findViewById(R.id.trackOptionsIcon);
            mAddQueueIconView= (TextView)view.findViewById(R.id.AddQueueIcon);
            mRemoveItemIcon= (TextView)view.findViewById(R.id.removeItemIcon);
            mOrigIconColorIdx = mAddFavIconView.getCurrentTextColor();

            // The background color is read only from a plain ColorDrawable; any other drawable
            // falls back to the lightBlack resource.
            Drawable background = mTrackInnerAttrLayout.getBackground();
            if (background instanceof ColorDrawable){
                mOrigBgColorIdx = ((ColorDrawable) background).getColor();
            }else{
                mOrigBgColorIdx = mContext.getResources().getColor(R.color.lightBlack);
            }
        }

    }
}
