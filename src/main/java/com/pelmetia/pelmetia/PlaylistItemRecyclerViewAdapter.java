/*
 * Binds RecyclerView rows to a list of PlayerListItem entries that the constructor takes from
 * UserInfoContainer, chosen by the adapter type ("TABS" or "DRAWER") and, for tabs, by the tab
 * index. Each bound row shows the item's trimmed name and its cover art. The art comes from the
 * home or the user-playlist PlaylistArtCache. When the art is missing, the row shows a spinner
 * while the cache fetches it, and the fetch listener swaps the image in. In tab mode a row click
 * hands the item to the fragment listener. In drawer mode a row click posts an add-track or
 * update-from-queue request on an AsyncTask and reports the result in a toast.
 */
package com.pelmetia.pelmetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link RecyclerView.Adapter} that displays playlist items and makes a call to the
 * specified {@link PlaylistItemFragment.OnListFragmentInteractionListener}.
 */
public class PlaylistItemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * In drawer mode this must be a MusicTabsActivity. The click tasks cast it to that class to
     * read mAddToPlaylistItem and to close its drawer.
     */
    private final Context mContext;
    /**
     * Typeface applied to the add-to-queue icon text of every bound row.
     */
    private final Typeface mFontFamily;
    private final PlaylistItemFragment.OnListFragmentInteractionListener mListener;
    /**
     * Points at a static list in UserInfoContainer rather than holding its own, so changes there
     * show after a notify call such as refreshRange. Stays null for unrecognised tab or adapter
     * types, which makes getItemCount return 0 and binding do nothing.
     */
    private ArrayList<PlayerListItem> mItemsArr = null;
    /**
     * Overwritten on every bind with the add-to-queue text colour as the row has it at that
     * moment.
     */
    private int mOrigColorIdx;
    /**
     * "home" or "playlist" in tab mode and empty otherwise; it decides which art cache binding and
     * getItemViewType consult.
     */
    private String plTabType = "";
    private String mAdapterType = "";
    /**
     * Codes returned by getItemViewType; onCreateViewHolder inflates the same row layout for both.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Consulted during binding so that playlist and drawer rows fetch art only when the layout
     * reports visible rows.
     */
    private final LinearLayoutManager mLayoutManager;

    /**
     * tabIndex is used as an ordinal of UserInfoContainer.TabType, so it must lie between 0 and
     * values().length - 1, or values()[tabIndex] throws.
     */
    public PlaylistItemRecyclerViewAdapter(Context ctx,
                                           String adapterType,
                                           LinearLayoutManager layoutManager,
                                           int tabIndex,
                                           PlaylistItemFragment.OnListFragmentInteractionListener listener,
                                           Typeface fontFamily)
    {
        mListener = listener;
        mFontFamily = fontFamily;
        mContext = ctx;
        mAdapterType = adapterType;
        mLayoutManager = layoutManager;
        // adapterType must be non-null, since equals is called on it; any value other than "TABS"
        // or "DRAWER" leaves the list null.
        if(mAdapterType.equals("TABS")) {
            UserInfoContainer.TabType tabTypeVal = UserInfoContainer.TabType.values()[tabIndex];
            switch (tabTypeVal) {
                case eHOME_TABTYPE:
                    mItemsArr = UserInfoContainer.homeFeedArr;
                    plTabType = "home";
                    break;
                case ePLAYLISTS_TABTYPE:
                    mItemsArr = UserInfoContainer.plNamesArr;
                    plTabType = "playlist";
                    break;
                // A tab type with no list here gives an adapter with zero rows.
                default:
                    mItemsArr = null;
                    break;
            }
        } else if(mAdapterType.equals("DRAWER"))
        {
            // Drawer mode shows the same playlist list as the playlist tab but leaves plTabType
            // empty, so later checks route it by mAdapterType instead.
            mItemsArr = UserInfoContainer.plNamesArr;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = null;

        // viewType is ignored, so loading and item rows share one layout; attachToRoot is false
        // because RecyclerView attaches the row itself.
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_playlist_item, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Rebinds a possibly recycled row in place. It resets the icon, name and tag, then either
     * shows cached art at once or shows the spinner and starts a fetch whose callbacks fill the
     * row later. Both click listeners are replaced on every bind, so each one refers to the item
     * this row shows now.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if(mItemsArr != null)
        {
            final ViewHolder plViewHolder = (ViewHolder)holder;
            mOrigColorIdx = plViewHolder.mPlaylistAddQueue.getCurrentTextColor();
            // load the font for this tab and set it
            plViewHolder.mPlaylistAddQueue.setTypeface(mFontFamily);
            // set the default font awesome icon for this view button
            plViewHolder.mPlaylistAddQueue.setText("\uf067");

            // The trimmed name is only for display. The raw cover goes into the tag and the fetch
            // call, while artLinkStr becomes the absolute address used for cache lookups.
            String playlistName = mItemsArr.get(position).name.trim();
            String artLinkStr = mItemsArr.get(position).cover;
            // Any cover without "http" at any position counts as a site-relative path. An empty
            // value is replaced by the site's no-cover image, and otherwise the site origin is
            // prefixed, so "/img/a.jpg" becomes the origin followed by "/img/a.jpg". Covers
            // containing "http" are kept unchanged.
            if(artLinkStr.indexOf("http") < 0)
            {
                if(artLinkStr.isEmpty()) {
                    // In this condition we will use the no cover image.
                    artLinkStr = "https://tunesite.example/img/nocover.jpg";
                }
                else
                {
                    artLinkStr = "https://tunesite.example" + artLinkStr;
                }
            }

            plViewHolder.mPlaylistName.setText(playlistName);
            // A recycled row may still have a fetch running for its earlier item; the tag tells
            // the art callbacks which item the row shows now.
            plViewHolder.mPlaylistImageView.setTag(mItemsArr.get(position).cover);
            // Home rows look up or fetch art unconditionally, whereas playlist and drawer rows do
            // so only when the layout manager reports visible rows.
            if(plTabType.equals("home"))
            {
                // don't trigger HTTP for images that already exist
                if(UserInfoContainer.homeCache.getBigImage(artLinkStr) == null)
                {
                    // The image is hidden behind an indeterminate spinner until a callback
                    // arrives, so a recycled row never shows the bitmap left from its previous
                    // item.
                    plViewHolder.mPlaylistImageView.setVisibility(View.GONE);
                    plViewHolder.mProgressBar.setVisibility(View.VISIBLE);
                    plViewHolder.mProgressBar.setIndeterminate(true);
                    PlaylistArtCache.FetchListener listener = new PlaylistArtCache.FetchListener() {
                        @Override
                        public void onFetched(String url, Bitmap bitBig, Bitmap bitMini)
                        {
                            // The callback can arrive after this holder was rebound to another
                            // item. A url that differs from the current tag means the result
                            // belongs elsewhere, so the row is left untouched. The bitmap is read
                            // back from the cache by url instead of using bitBig.
                            if (!url.equals(plViewHolder.mPlaylistImageView.getTag())) return;
                            plViewHolder.mPlaylistImageView.setImageBitmap(UserInfoContainer.homeCache.getBigImage(url));
                            plViewHolder.mPlaylistImageView.setVisibility(View.VISIBLE);
                            plViewHolder.mProgressBar.setVisibility(View.GONE);
                        }
                        @Override
                        public void onError(String url, Exception e)
                        {
                            // The no-cover bitmaps are stored under the failed url before the tag
                            // check, so the cache gets that entry even when the row has moved on
                            // to another item.
                            UserInfoContainer.homeCache.putBitmap(url, UserInfoContainer.noCoverBitmaps);
                            if (!url.equals(plViewHolder.mPlaylistImageView.getTag())) return;
                            plViewHolder.mPlaylistImageView.setImageBitmap(UserInfoContainer.homeCache.getBigImage(url));
                            plViewHolder.mPlaylistImageView.setVisibility(View.VISIBLE);
                            plViewHolder.mProgressBar.setVisibility(View.GONE);
                        }
                    };

                    // The raw cover and the item's subName are what the cache is asked to fetch;
                    // the result arrives only through the listener above.
                    UserInfoContainer.homeCache.fetch(mItemsArr.get(position).cover, mItemsArr.get(position).subName, listener);
                }
                else
                {
                    // Get saved art image from cache
                    plViewHolder.mPlaylistImageView.setImageBitmap(UserInfoContainer.homeCache.getBigImage(artLinkStr));
                    plViewHolder.mPlaylistImageView.setVisibility(View.VISIBLE);
                    plViewHolder.mProgressBar.setVisibility(View.GONE);
                }
            }
            else if(plTabType.equals("playlist") || mAdapterType.equals("DRAWER"))
            {
                // get the first and last visible items in the view
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                // Both calls return -1 (RecyclerView.NO_POSITION) when no row is laid out yet. In
                // that case nothing is fetched or set, and the row keeps its earlier image and
                // spinner state.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                if(firstVisibleItem != -1 && lastVisibleItem != -1) // verify that items are visible
                {
                    // don't trigger HTTP for images that already exist
                    if (UserInfoContainer.userPlCache.getBigImage(artLinkStr) == null) {
                        plViewHolder.mPlaylistImageView.setVisibility(View.GONE);
                        plViewHolder.mProgressBar.setVisibility(View.VISIBLE);
                        plViewHolder.mProgressBar.setIndeterminate(true);
                        PlaylistArtCache.FetchListener listener = new PlaylistArtCache.FetchListener() {
                            @Override
                            public void onFetched(String url, Bitmap bitBig, Bitmap bitMini) {
                                // The same stale-row check as in the home branch, here against the
                                // user playlist cache.
                                if (!url.equals(plViewHolder.mPlaylistImageView.getTag())) return;
                                plViewHolder.mPlaylistImageView.setImageBitmap(UserInfoContainer.userPlCache.getBigImage(url));
                                plViewHolder.mPlaylistImageView.setVisibility(View.VISIBLE);
                                plViewHolder.mProgressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(String url, Exception e) {
                                // Stores the fallback before the stale check, as the home branch
                                // does.
                                UserInfoContainer.userPlCache.putBitmap(url, UserInfoContainer.noCoverBitmaps);
                                if (!url.equals(plViewHolder.mPlaylistImageView.getTag())) return;
                                plViewHolder.mPlaylistImageView.setImageBitmap(UserInfoContainer.userPlCache.getBigImage(url));
                                plViewHolder.mPlaylistImageView.setVisibility(View.VISIBLE);
                                plViewHolder.mProgressBar.setVisibility(View.GONE);
                            }
                        };

                        UserInfoContainer.userPlCache.fetch(mItemsArr.get(position).cover, mItemsArr.get(position).subName, listener);
                    }
                    else
                    {
                        // Get saved art image from cache
                        plViewHolder.mPlaylistImageView.setImageBitmap(UserInfoContainer.userPlCache.getBigImage(artLinkStr));
                        plViewHolder.mPlaylistImageView.setVisibility(View.VISIBLE);
                        plViewHolder.mProgressBar.setVisibility(View.GONE);
                    }
                }
            }

            if(mAdapterType.equals("DRAWER"))
            {
                // remove the add to queue icon when in drawer mode
                plViewHolder.mPlaylistAddQueue.setVisibility(View.GONE);
            }
            // Tab clicks and the add-to-queue click read the item through this field, while the
            // drawer tasks use the position captured at this bind.
            plViewHolder.mPosition = position;
            plViewHolder.mPlaylistInfoLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // In tab mode a click only notifies the listener; with no listener attached it
                    // does nothing.
                    if(mAdapterType.equals("TABS")) {
                        if (null != mListener)
                        {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_LOAD_PLAYLIST, mItemsArr.get(plViewHolder.mPosition));
                        }
                    }
                    else if(mAdapterType.equals("DRAWER")) // The only type this gets used is ADD_TO_PLAYLIST
                    {
                        // Without a converted queue a single track is added, otherwise the queue
                        if(UserInfoContainer.queueConvertedStr.isEmpty())
                        {
                            // This performs an AddTrackToPlayList operation
                            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
                            {
                                @Override
                                protected Boolean doInBackground(Void... params)
                                {
                                    // THREAD_PRIORITY_BACKGROUND is 10 and
                                    // THREAD_PRIORITY_MORE_FAVORABLE is -1, so the worker runs at
                                    // 9. That is one step above plain background work but still
                                    // below normal UI priority.
                                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
                                    // The video id is sent empty. The track is described by the
                                    // activity's mAddToPlaylistItem instead: its name as
                                    // trackName, its subName as artistName and its cover as image.
                                    String yt_videoID = "";
                                    // The target playlist id is taken from the tapped item's
                                    // subName.
                                    String yt_playlist_id = mItemsArr.get(position).subName;

                                    MusicTabsActivity mtaVisibleActivity = (MusicTabsActivity)mContext;
                                    Map<String, String> postdata = new HashMap<String, String>();
                                    // The request type code is looked up by key in the server
                                    // constant map; track fields the app does not have are sent as
                                    // empty strings.
                                    postdata.put("type", UserInfoContainer.serverAccesConstMap.get("ADD_TRACK_TO_PLAYLIST"));
                                    postdata.put("trackType", "artist");
                                    postdata.put("trackYtid", yt_videoID);
                                    postdata.put("cover", "");
                                    postdata.put("trackMbid", "");
                                    postdata.put("trackName", mtaVisibleActivity.mAddToPlaylistItem.name);
                                    postdata.put("artistMbid", "");
                                    postdata.put("artistName", mtaVisibleActivity.mAddToPlaylistItem.subName);
                                    postdata.put("duration", "");
                                    postdata.put("views", "");
                                    postdata.put("image", mtaVisibleActivity.mAddToPlaylistItem.cover);
                                    postdata.put("plId", yt_playlist_id);
                                    // Runs on the worker thread. The response's ok() becomes the
                                    // Boolean passed to onPostExecute, and the first cookie string
                                    // is sent with the request.
                                    return HttpRequest.sendUserHttpPostRequest("https://tunesite.example/php/i_plist.php", postdata, UserInfoContainer.cookieStr[0]).ok();
                                }

                                @Override
                                protected void onPostExecute(Boolean added)
                                {
                                    // onPostExecute runs on the main thread, so it may close the
                                    // drawer, hide the keyboard and show a toast naming the
                                    // playlist at the captured position.
                                    MusicTabsActivity mtaVisibleActivity = (MusicTabsActivity)mContext;
                                    mtaVisibleActivity.mDrawer.closeDrawer(Gravity.LEFT);
                                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(mtaVisibleActivity.mDrawer.getWindowToken(), 0);
                                    String toastStr = (added ? "Track added to '" : "Track not added to '") + mItemsArr.get(position).name + "'";
                                    Toast.makeText(mContext, toastStr, Toast.LENGTH_SHORT).show();
                                }
                            };
                            // Before Honeycomb, execute() already ran tasks in parallel. From
                            // Honeycomb on, execute() is serial, so the thread pool is chosen
                            // explicitly to let this request run beside other tasks.
                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                                task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                            else
                                task.execute();
                        }
                        else
                        {
                            // This performs an UpdatePlFromQueue operation
                            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
                            {
                                @Override
                                protected Boolean doInBackground(Void... params)
                                {
                                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
                                    // The converted queue string is sent as plTracks, and the
                                    // playlist id comes from the tapped item's subName.
                                    String customConvertedQueue = UserInfoContainer.queueConvertedStr;
                                    String customPlId = mItemsArr.get(position).subName;

                                    Map<String, String> postdata = new HashMap<String, String>();
                                    postdata.put("type", UserInfoContainer.serverAccesConstMap.get("UPDATE_PL_FROM_QUEUE"));
                                    postdata.put("plId", customPlId);
                                    postdata.put("plTracks", customConvertedQueue);
                                    // Same endpoint and cookie as the add-track request; only the
                                    // type code and fields differ.
                                    return HttpRequest.sendUserHttpPostRequest("https://tunesite.example/php/i_plist.php", postdata, UserInfoContainer.cookieStr[0]).ok();
                                }

                                @Override
                                protected void onPostExecute(Boolean added)
                                {
                                    MusicTabsActivity mtaVisibleActivity = (MusicTabsActivity)mContext;
                                    mtaVisibleActivity.mDrawer.closeDrawer(Gravity.LEFT);
                                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(mtaVisibleActivity.mDrawer.getWindowToken(), 0);
                                    // The toast wording distinguishes a queue update from the
                                    // single-track case above.
                                    String toastStr = (added ? "Queue tracks added to '" : "Queue tracks not added to '") + mItemsArr.get(position).name + "'";
                                    Toast.makeText(mContext, toastStr, Toast.LENGTH_SHORT).show();
                                }
                            };
                            // Same executor choice as the add-track task.
                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                                task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                            else
                                task.execute();
                        }
                    }
                }
            });

            // Drawer mode hides this icon with GONE, so the listener can fire only in tab mode,
            // where it asks the listener to queue the item at the holder's stored position.
            plViewHolder.mPlaylistAddQueue.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (null != mListener)
                    {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that the playlist should be added to the queue.
                        mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_ADD_PL_TO_QUEUE, mItemsArr.get(plViewHolder.mPosition));
                    }
                }
            });
        }


    }

    /**
     * Returns the loading type when the row's raw cover has neither a big image nor a bitmap in
     * the matching cache. Drawer rows and other tab types always get the item type. Both types
     * inflate the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (plTabType.equals("home")) {
            if (UserInfoContainer.homeCache.getBigImage(mItemsArr.get(position).cover) == null &&
                    UserInfoContainer.homeCache.getBitmap(mItemsArr.get(position).cover) == null) {
                return VIEW_TYPE_LOADING;
            }
        } else if (plTabType.equals("playlist")) {
            if (UserInfoContainer.userPlCache.getBigImage(mItemsArr.get(position).cover) == null &&
                    UserInfoContainer.userPlCache.getBitmap(mItemsArr.get(position).cover) == null) {
                return VIEW_TYPE_LOADING;
            }
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount()
    {

        // A null list gives zero rows, so RecyclerView never asks to bind or type a row from it.
        return (mItemsArr != null) ? mItemsArr.size() : 0;
    }

    /**
     * Redraws rows whose data or art changed; for example, refreshRange(5, 3) rebinds positions 5,
     * 6 and 7.
     */
    public void refreshRange(int start, int count)
    {
        notifyItemRangeChanged(start, count);
    }

    /**
     * Reads the size straight from the list; when a list is set it equals getItemCount.
     */
    public int getItemArrSize()
    {
        return mItemsArr.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding never searches the
     * hierarchy again. mPosition is rewritten on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final View mView;
        public final ImageView mPlaylistImageView;
        public final TextView mPlaylistName;
        public final LinearLayout mPlaylistInfoLayout;
        public final TextView mPlaylistAddQueue;
        public int mPosition = 0;
        /**
         * Shown in place of the cover image while its art is being fetched.
         */
        public ProgressBar mProgressBar;

        public ViewHolder(View view)
        {
            super(view);
            mView = view;
            mPlaylistInfoLayout = (LinearLayout) view.findViewById(R.id.playlistButtonsLayout);
            mPlaylistImageView = (ImageView) view.findViewById(R.id.playlistImage);
            mPlaylistName = (TextView) view.findViewById(R.id.PlaylistName);
            mPlaylistAddQueue = (TextView) view.findViewById(R.id.playlistAddQueueIcon);
            mProgressBar = (ProgressBar)itemView.findViewById(R.id.progressBarImageReplacement);
        }

        @Override
        public String toString()
        {
            // Appends the displayed playlist name to the default description for log output.
            return super.toString() + " '" + mPlaylistName.getText() + "'";
        }
    }
}
