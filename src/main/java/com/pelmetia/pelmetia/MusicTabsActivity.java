/*
 * Runs the main music screen: a five-page tab pager, a search toolbar with live suggestions, a
 * mini player bar that drives the embedded YtPlayerFragment, and a drawer for saving a track or
 * the whole queue as a new playlist. Shared lists, queue order and login state are static fields
 * of UserInfoContainer; after changing them the code refreshes the visible tab's fragment through
 * tabFragMap. Searches and playlist loads share the single mLoadDataTask slot and fill
 * UserInfoContainer.mTrackResItem before a results view replaces the tabs. Player events come from
 * the fragment and from the service's broadcasts, and commands go back to MusicService through
 * startService.
 */
package com.pelmetia.pelmetia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.pelmetia.pelmetia.tabs.SlidingTabLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from the track, playlist and results-heading list fragments through
 * onListFragmentInteraction, and from the player fragment through OnYtFragmentInteraction. It is
 * the one place that turns those requests into loads, queue changes, overlays and player actions.
 */
public class MusicTabsActivity extends AppCompatActivity
        implements TrackItemFragment.OnListFragmentInteractionListener,
        PlaylistItemFragment.OnListFragmentInteractionListener,
        ResultContentHeadingFragment.OnListFragmentInteractionListener,
        YtPlayerFragment.OnYtFragmentInteractionListener{


    /**
     * Logs SELECT_CONTENT events on each page change, on each resume and on each new track; every
     * ITEM_ID embeds UserInfoContainer.currUId.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    //activity states (hardware back button handling)
    private enum activityState   {eSTATE_TABS,eSTATE_CONTENT,eSTATE_SEARCH_AUTOCOMP,
        /**
         * Back and up handling reads these. TABS shows the pager and CONTENT shows search or
         * playlist results. SEARCH_AUTOCOMP is the search toolbar opened from the tabs, and
         * SEARCH_AFTER_CONTENT is the search toolbar opened over results, so back from it returns
         * to the results instead of the tabs.
         */
        eSTATE_SEARCH_AFTER_CONTENT,eSTATE_ADD_QUEUE_DRAWER};

    //local variables
    final Context mContext = this;
    /**
     * The code swaps these two. Whenever one is made visible the other is set GONE, and the
     * visible one is installed with setSupportActionBar, so getSupportActionBar() returns the
     * toolbar on screen.
     */
    Toolbar mMusicTabsToolbar,mSearchTabsToolbar;

    /**
     * The mini player bar. It becomes visible when a track starts or resumes, and its layout
     * changes move the floating player container through positionYtPlayer.
     */
    LinearLayout mPlayerControlLayout;
    //icon font
    Typeface mFontFamily;

    ViewPager mMusicViewPager;
    MusicTabsPagerAdapter mMusicViewPagerAdapter;
    SlidingTabLayout mMusicTabsLayout;
    /**
     * Maps a page position to the fragment that MusicTabsPagerAdapter.getItem last created for it.
     * Tab-specific refreshes cast entries to PlaylistItemFragment for the Home and Playlists pages
     * and to TrackItemFragment for the others, matching what getItem stores.
     */
    HashMap<Integer, Fragment> tabFragMap = new HashMap<Integer,Fragment>() ;

    LinearLayout mMainContentTabsContainer,mMainResultFragmentContainerLayout;
    /**
     * Found by id in the layout rather than created here; every playback command goes through its
     * executeAction.
     */
    YtPlayerFragment mYtPlayerFragment;

    /**
     * Index of the selected page. It starts at 1 because onCreate opens the pager on page 1, and
     * it indexes UserInfoContainer.TabType.values(), so the enum order must match the pager order.
     */
    int mCurrSelectedTab = 1;
    TextView mPlayerControlPlayPause,mPlayerControlBack,mPlayerControlNext;
    ImageView mPlayerImage;
    /**
     * Holds a color value, not an index: the starting text color of the back icon. The back, next,
     * play and add icons are all set back to this one value after their 200 ms highlight.
     */
    int mOrigColorIdx;


    SeekBar mSeekBar;
    TimerTask mPlayingTrackTimerTask;
    /**
     * Runs its task on its own background thread, so that task only posts work to the UI thread;
     * onDestroy cancels it.
     */
    Timer mTrackTextUpdateTimer = new Timer();
    /**
     * mProgressTouchedStarted is true while the user drags the seek bar, which stops the timer
     * from moving the thumb under the finger. mTrackPlayStarted is true from PREPARE_TRACK_DONE
     * until the next track begins or the current one completes, so the timer does not read a
     * position before a track is ready.
     */
    Boolean mProgressTouchedStarted=false,mTrackPlayStarted=false;
    TextView mTrackElapsedTimeText,mTrackDurationText;


    Button mExitButton,mSigninOverlayButton,mNavHeaderShareButton,mSignoutOverlayButton;
    /**
     * Full-screen overlays, shown and hidden by the handle*Overlay methods. Tapping an overlay's
     * background hides it, and back first hides the loading overlay if it is showing.
     */
    RelativeLayout mExitOverlay,mLoadingOverlay,mSigninOverlay,mSignoutOverlay;

    DrawerLayout mDrawer;
    RecyclerView mDrawerRecyclerView;
    /**
     * Lists the user's playlists inside the add-to-playlist drawer; it is notified on every drawer
     * open, so entries added to plNamesArr since the last open appear.
     */
    PlaylistItemRecyclerViewAdapter mDrawerAdapter;
    EditText mNavHeaderNewPlaylistEditText;
    View mNavHeaderView;

    ArrayAdapter<?> mAcAdapter;
    AutoCompleteTextView mSearchBox;
    /**
     * Ten suggestion slots that the background suggestion task writes in place; after each fetch
     * the array is wrapped in a new ArrayAdapter.
     */
    String mAcResults[];

    TextView mPlayerArtistName,mPlayerTrackName;
    activityState mState;
    /**
     * Title of the selected tab, restored when leaving results or search. The add-to-queue button
     * compares it with "My History" to choose its source list, so the titles set here and in
     * onPageSelected must stay the same strings.
     */
    String mLastTitleStr;

    /**
     * The one search or playlist load in flight. Starting a new load cancels an unfinished one,
     * and both doInBackground bodies check isCancelled before writing the shared results.
     */
    private AsyncTask<Void, Void, Void> mLoadDataTask = null;
    /**
     * Track chosen for the add-to-playlist drawer. It is set before the drawer opens and read by
     * the share button and by the single-track new-playlist request; it starts with empty fields
     * rather than null.
     */
    PlayerListItem mAddToPlaylistItem;


    @Override
    protected void onPostResume(){
        super.onPostResume();

        if(UserInfoContainer.listenQueueArr.size() != 0 &&
                UserInfoContainer.playingQueueIdx != UserInfoContainer.PLAYER_OFF_Q_IDX) {
            mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_RESUME_AFTER_MINIMIZE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_tabs);

        // isForeground is cleared again in onDestroy. appContext and the login preferences are set
        // before any other setup, since later steps in onCreate read UserInfoContainer and
        // LoginHelper.
        UserInfoContainer.isForeground  = true;

        UserInfoContainer.appContext = mContext;
        // Login data is kept in the private preferences file "userLoginInfo" and shared through
        // the static LoginHelper.sharedPref.
        LoginHelper.sharedPref = mContext.getSharedPreferences("userLoginInfo", Context.MODE_PRIVATE);

        IntentFilter filterService = new IntentFilter("com.pelmetia.pelmetia.SERVICE_ACTION_CMD");
        // Receives player commands broadcast with this action; the matching unregisterReceiver is
        // in onDestroy, so registration and removal stay paired over the activity's life.
        registerReceiver(mServiceMsgReceiver, filterService);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Every TextView below that shows an icon string gets this typeface before its text, and
        // the same Typeface object is passed to the tab fragments and the drawer adapter.
        mFontFamily = Typeface.createFromAsset(getAssets(), "fonts/fontawesome.ttf");
        mPlayerControlLayout = (LinearLayout) findViewById(R.id.playerControllerWrapper);

        mSeekBar = (SeekBar)findViewById(R.id.playerSeekBar);
        mTrackDurationText = (TextView)findViewById(R.id.trackDuration);
        mTrackElapsedTimeText = (TextView)findViewById(R.id.trackElapsedTime);

        mExitOverlay = (RelativeLayout) findViewById(R.id.exitOverlay);
        mExitButton  = (Button) findViewById(R.id.exitButton);

        mSigninOverlay = (RelativeLayout) findViewById(R.id.signinOverlay);
        mSigninOverlayButton = (Button) findViewById(R.id.signinOverlayButton);

        mSignoutOverlay = (RelativeLayout) findViewById(R.id.signoutOverlay);
        mSignoutOverlayButton = (Button) findViewById(R.id.signoutOverlayButton);

        mLoadingOverlay = (RelativeLayout) findViewById(R.id.loadingOverlay);
        // Taken from the layout by id; many listeners below call it without a null check, so the
        // layout must contain this fragment.
        mYtPlayerFragment = (YtPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.ytFragment);

        // The screen starts at the tab level; mLastTitleStr is the title that back restores when
        // it leaves results or search.
        mState = activityState.eSTATE_TABS;
        mLastTitleStr = "Home";

        mMainResultFragmentContainerLayout = (LinearLayout) findViewById(R.id.mainResultFragmentContainer);
        mMainContentTabsContainer = (LinearLayout) findViewById(R.id.mainContentTabsContainer);

        mAddToPlaylistItem = new PlayerListItem("","","");

        mPlayerControlPlayPause = (TextView) findViewById(R.id.trackPlayIcon);
        mPlayerControlPlayPause.setTypeface(mFontFamily);
        // This string is shown until playback starts and set again whenever playback pauses; a
        // different string is set whenever playback plays or resumes.
        mPlayerControlPlayPause.setText("\uf144");

        mPlayerControlNext = (TextView) findViewById(R.id.playerNextIcon);
        mPlayerControlNext.setTypeface(mFontFamily);
        mPlayerControlNext.setText("\uf04e");

        mPlayerControlBack = (TextView) findViewById(R.id.playerBackIcon);
        mPlayerControlBack.setTypeface(mFontFamily);
        mPlayerControlBack.setText("\uf04a");

        // Captured once here, after the icons are set up, so every icon flash can restore this
        // exact color.
        mOrigColorIdx = mPlayerControlBack.getCurrentTextColor();

        mPlayerTrackName = (TextView) findViewById(R.id.playerTrackName);
        mPlayerArtistName = (TextView) findViewById(R.id.playerArtistName);
        mPlayerImage = (ImageView) findViewById(R.id.playerImage);

        mSearchTabsToolbar = (Toolbar) findViewById(R.id.searchToolbar);
        mMusicTabsToolbar = (Toolbar)findViewById(R.id.musicToolbar);

        mDrawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        // The drawer cannot be opened by a swipe; the code opens it with openDrawer for the
        // add-to-playlist and save-queue actions.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Both topic subscriptions complete asynchronously; their results are only logged and do
        // not affect the rest of setup.
        FirebaseMessaging
                .getInstance()
                .subscribeToTopic("news_music")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d("MusicTabsActivity", "News topic registration succeeded");
                        } else {
                            Log.d("MusicTabsActivity", "News topic registration failed");
                        }
                    }
                });

        FirebaseMessaging
                .getInstance()
                .subscribeToTopic("version_update")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d("MusicTabsActivity", "Version topic registration succeeded");
                        } else {
                            Log.d("MusicTabsActivity", "Version topic registration failed");
                        }
                    }
                });

        NavigationView mNavView = (NavigationView) findViewById(R.id.addToPlaylistNavView);
        // The drawer content is a header inflated into the NavigationView, so the name field,
        // playlist list and share button are looked up in that header view, not in the activity
        // layout.
        mNavHeaderView = mNavView.inflateHeaderView(R.layout.add_to_playlist_drawer_layout);
        mNavHeaderNewPlaylistEditText = (EditText) mNavHeaderView.findViewById(R.id.newPlaylistNameEditText);
        mDrawerRecyclerView = (RecyclerView) mNavHeaderView.findViewById(R.id.playlistDrawerRecyclerView);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // full layout passes.
        mDrawerRecyclerView.setHasFixedSize(true);

        // The layout manager comes from the inflated layout rather than being created here; the
        // cast requires that layout to set a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mDrawerRecyclerView.getLayoutManager();
        mDrawerAdapter = new PlaylistItemRecyclerViewAdapter(mContext, "DRAWER", layoutManager, 0, null, mFontFamily);
        mDrawerRecyclerView.setAdapter(mDrawerAdapter);

        mNavHeaderShareButton = (Button) mNavHeaderView.findViewById(R.id.shareButton);

        // Updates the seek bar and the elapsed label once per tick, but only while a track has
        // finished preparing, the user is not dragging the thumb, and the player reports PLAY;
        // otherwise the display is left as it is.
        Runnable playingTrackTimerRunnable = new Runnable() {
            @Override
            public void run() {
                int currPosition;
                if(mTrackPlayStarted && !mProgressTouchedStarted && mYtPlayerFragment.getPlayerState() ==
                        YtPlayerFragment.PlayerStateEnum.ePLAYER_STATE_PLAY)
                {
                    currPosition = mYtPlayerFragment.getCurrentStreamPosition();
                    mSeekBar.setProgress(currPosition);
                    setTrackDurationText(currPosition,true);
                }
            }
        };

        // Timer tasks run on the Timer's own thread, so the work is handed to the UI thread, where
        // views may be changed.
        mPlayingTrackTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(playingTrackTimerRunnable);
            }
        };

        // Starts at once and repeats every 1000 ms for the life of the activity; the runnable
        // itself decides whether to update.
        mTrackTextUpdateTimer.scheduleAtFixedRate(mPlayingTrackTimerTask,0,1000);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Last position the user dragged to, in milliseconds, the same unit as the seek bar's
            // max, which setTrackDurationText sets to the track duration.
            int lastProgress = 0;
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {

                // Only user drags update the label here; the timer's setProgress calls set the
                // elapsed text themselves.
                if(fromUser) {
                    lastProgress = progress;
                    setTrackDurationText(progress,true);
                }
            }

            public void onStartTrackingTouch(SeekBar seek) {mProgressTouchedStarted = true;}

            // The seek happens on release rather than during the drag, so the player gets one seek
            // per gesture; clearing the flag first lets the timer resume its updates.
            public void onStopTrackingTouch(SeekBar seek) {
                mProgressTouchedStarted = false;

                mYtPlayerFragment.setCurrentStreamPosition(lastProgress);
                mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_SEEK_PROGREES_BAR);
            }
        });

        // Both drawer callbacks hide the soft keyboard. Closing also clears queueConvertedStr and
        // the name field, so the next new-playlist entry creates a single-track playlist unless
        // eUSER_ACTION_SAVE_QUEUE fills the queue string again.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,mDrawer,
                mMusicTabsToolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                InputMethodManager inputMethodManager =
                        (InputMethodManager) MusicTabsActivity.this.getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                UserInfoContainer.queueConvertedStr="";
                mNavHeaderNewPlaylistEditText.setText("");
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                InputMethodManager inputMethodManager =
                        (InputMethodManager) MusicTabsActivity.this.getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Refreshes the drawer's playlist list on each open, picking up playlists created
                // since the previous open.
                mDrawerAdapter.notifyDataSetChanged();
            }
        };

        mDrawer.addDrawerListener(mDrawerToggle);
        mSearchBox = (AutoCompleteTextView) findViewById(R.id.searchInputBox);
        // Suggestions are requested from the first typed character onward.
        mSearchBox.setThreshold(1);

        mAcResults = new String[10];
        // Slots without a suggestion hold "", since the adapter's filter cannot take null items.
        java.util.Arrays.fill(mAcResults, "");
        // setNotifyOnChange refreshes the dropdown when the adapter is changed through its own
        // methods; the suggestion task instead writes the array directly and installs a new
        // adapter.
        mAcAdapter = new ArrayAdapter<Object>(mContext, android.R.layout.simple_dropdown_item_1line, mAcResults);
        mAcAdapter.setNotifyOnChange(true);
        mSearchBox.setAdapter(mAcAdapter);

        // The music toolbar starts as the action bar; the search toolbar replaces it only while
        // search is open.
        setSupportActionBar(mMusicTabsToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // These views are final so the click listeners below can capture them.
        final FrameLayout toolbarSearchLayout = (FrameLayout)mMusicTabsToolbar.findViewById(R.id.toolBarSearchLayout);
        TextView toolbarSearchImage = (TextView) mMusicTabsToolbar.findViewById(R.id.toolBarSearchImage);
        toolbarSearchImage.setTypeface(mFontFamily);
        toolbarSearchImage.setText("\uf002");

        final TextView toolbarAddImage = (TextView) mMusicTabsToolbar.findViewById(R.id.toolBarAddContentImage);
        toolbarAddImage.setTypeface(mFontFamily);
        toolbarAddImage.setText("\uf067");

        final FrameLayout toolbarAddLayout = (FrameLayout)mMusicTabsToolbar.findViewById(R.id.toolBarAddContentLayout);
        TextView toolbarUserImage = (TextView) mMusicTabsToolbar.findViewById(R.id.toolBarUserImage);
        toolbarUserImage.setTypeface(mFontFamily);

        // The user icon is chosen from the login state at creation time; on tap, the same flag
        // decides whether the sign-in or the sign-out overlay appears.
        if(UserInfoContainer.isLoggeIn) {
            toolbarUserImage.setText("\uf235");
        }
        else {
            toolbarUserImage.setText("\uf007");
        }

        mMusicViewPager = (ViewPager) findViewById(R.id.musicTabsPager);

        mMusicTabsLayout = (SlidingTabLayout)findViewById(R.id.musicTabs);
        mMusicTabsLayout.setCustomTabView(R.layout.custom_tab_view,R.id.tabText);
        mMusicTabsLayout.setDistributeEvenly(true);
        mMusicTabsLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tabColor));

        mMusicTabsLayout.setBackgroundColor(getResources().getColor(R.color.totalBlack));

        // The adapter gets the action bar so that getPageTitle can set the Home title when the tab
        // strip asks for page titles.
        mMusicViewPagerAdapter = new MusicTabsPagerAdapter(getSupportFragmentManager(),getSupportActionBar());
        mMusicViewPager.setAdapter(mMusicViewPagerAdapter);
        mMusicTabsLayout.setViewPager(mMusicViewPager);
        // Opens on page 1, matching the initial mCurrSelectedTab; no page listener is attached
        // yet, so the listeners below are not called for this first page.
        mMusicViewPager.setCurrentItem(1);

        mMusicViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int i) {

                // The position maps straight to the enum ordinal, so the pager's five pages must
                // line up with the first five TabType values in order.
                UserInfoContainer.TabType cT = UserInfoContainer.TabType.values()[i];
                mCurrSelectedTab = i;

                // Hidden on every change first; only the favorites and history cases make it
                // visible again.
                toolbarAddLayout.setVisibility(View.GONE);

                Bundle params = new Bundle();

                switch(cT){

                    case eHOME_TABTYPE: {
                        mLastTitleStr = "Home";
                        // ITEM_ID joins a page label with the user id, e.g. "Home_" and an id of
                        // 42 give "Home_42".
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Home_" + UserInfoContainer.currUId);
                    }
                    break;

                    case eLISTEN_QUEUE_TABTYPE: {
                        mLastTitleStr = "Queue";
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Queue_" + UserInfoContainer.currUId);
                    }
                    break;

                    case ePLAYLISTS_TABTYPE: {
                        mLastTitleStr = "My Playlists";
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Playlists_" + UserInfoContainer.currUId);
                    }
                    break;

                    case eFAV_TRACKS_TABTYPE: {
                        mLastTitleStr = "My Favorites";
                        toolbarAddLayout.setVisibility(View.VISIBLE);
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Fav_Tracks" + UserInfoContainer.currUId);
                    }
                    break;

                    case eHISTORY_TABTYPE:{
                        mLastTitleStr = "My History";
                        toolbarAddLayout.setVisibility(View.VISIBLE);
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "History_" + UserInfoContainer.currUId);
                    }
                    break;

                    // For any other TabType the title falls back to Home and the event is logged
                    // with an empty bundle.
                    default: {
                        mLastTitleStr = "Home";
                    }
                }

                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                // Second pass over the selected page. Each list case calls handleEmptyTab, then,
                // if the fragment already has an adapter, refreshes rows from 0 to the size of
                // that tab's shared list, and finally notifies the pager adapter.
                switch (cT) {

                    case ePLAYLISTS_TABTYPE: {

                        ((PlaylistItemFragment)tabFragMap.get(i)).handleEmptyTab();

                        if(((PlaylistItemFragment)tabFragMap.get(i)).getAdapter() != null) {

                            ((PlaylistItemFragment) tabFragMap.get(i)).getAdapter().refreshRange(0,
                                    UserInfoContainer.plNamesArr.size());
                        }
                        mMusicViewPagerAdapter.notifyDataSetChanged();
                    }break;

                    case eHISTORY_TABTYPE:{

                        ((TrackItemFragment)tabFragMap.get(i)).handleEmptyTab();

                        if(((TrackItemFragment)tabFragMap.get(i)).getAdapter() != null) {

                            ((TrackItemFragment) tabFragMap.get(i)).getAdapter().refreshRange(0,
                                    UserInfoContainer.trackHistoryArr.size());
                        }

                        mMusicViewPagerAdapter.notifyDataSetChanged();

                    }break;

                    case eFAV_TRACKS_TABTYPE:{

                        ((TrackItemFragment)tabFragMap.get(i)).handleEmptyTab();

                        if (((TrackItemFragment) tabFragMap.get(i)).getAdapter() != null) {

                            ((TrackItemFragment) tabFragMap.get(i)).getAdapter().refreshRange(0,
                                    UserInfoContainer.favTracksArr.size());
                        }
                        mMusicViewPagerAdapter.notifyDataSetChanged();

                    }break;

                    case eHOME_TABTYPE:
                        break;

                    // The queue case also scrolls to the playing track when one is set. It has no
                    // break, so it continues into default and notifies the pager adapter like the
                    // other cases.
                    case eLISTEN_QUEUE_TABTYPE: {

                        ((TrackItemFragment)tabFragMap.get(i)).handleEmptyTab();

                        if (((TrackItemFragment) tabFragMap.get(i)).getAdapter() != null) {

                            ((TrackItemFragment) tabFragMap.get(i)).getAdapter().refreshRange(0,
                                    UserInfoContainer.listenQueueArr.size());
                        }

                        // Skipped when the queue is empty or playingQueueIdx is PLAYER_OFF_Q_IDX,
                        // since there is then no row to scroll to.
                        if(UserInfoContainer.listenQueueArr.size() != 0 &&
                                UserInfoContainer.playingQueueIdx != UserInfoContainer.PLAYER_OFF_Q_IDX) {
                            ((TrackItemFragment)tabFragMap.get(i)).scrollToPosition(UserInfoContainer.playingQueueIdx);
                        }
                    }

                    default:{
                        mMusicViewPagerAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });


        // Every tab label uses the icon font, because getPageTitle returns icon strings rather
        // than words.
        for(int i =0;i < mMusicTabsLayout.getNumTabs();i++)
        {
            ((TextView)mMusicTabsLayout.getTabView(i).findViewById(R.id.tabText)).setTypeface(mFontFamily);
        }

        ((TextView)mMusicTabsLayout.getTabView(1).findViewById(R.id.tabText)).
                setTextColor(mContext.getResources().getColor(R.color.tabColor));


        // Shares a search link for the drawer's current track: name and artist joined by a space
        // and URL-encoded, e.g. "A" and "B" give q=A+B. The drawer closes and the keyboard hides
        // before the chooser opens.
        mNavHeaderShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mDrawer.closeDrawer(Gravity.LEFT);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // UTF-8 is always supported by the platform, so the catch only satisfies the
                // checked exception.
                try {
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://musicapp.example/?type=search&p=1&q=" +
                            java.net.URLEncoder.encode(mAddToPlaylistItem.name + " " + mAddToPlaylistItem.subName, "utf-8"));
                    startActivity(Intent.createChooser(shareIntent, "Share via"));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            };
        });

        // Swaps to the search toolbar and records where search started. From results the state
        // becomes SEARCH_AFTER_CONTENT, so back returns to the results; from anywhere else it
        // becomes SEARCH_AUTOCOMP, which back turns back into the tabs.
        toolbarSearchLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mMusicTabsToolbar.setVisibility(View.GONE);
                mSearchTabsToolbar.setVisibility(View.VISIBLE);

                if(mState == activityState.eSTATE_CONTENT) {
                    mState = activityState.eSTATE_SEARCH_AFTER_CONTENT;
                }
                else {
                    mState = activityState.eSTATE_SEARCH_AUTOCOMP;
                }

                // The search toolbar must be the action bar for its up arrow to reach
                // onOptionsItemSelected.
                setSupportActionBar(mSearchTabsToolbar);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
            }
        });

        //listeners
        mExitButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // Below Lollipop, finishAffinity closes this task's activities; from Lollipop on,
                // finishAndRemoveTask also removes the task from the recent apps list.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    finishAffinity();
                }
                else{
                    finishAndRemoveTask();
                }
            }
        });

        // Tapping the dim area of an overlay dismisses it; the overlay's own button carries the
        // confirm action.
        mExitOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleExitOverlay(false);
            }
        });

        mSigninOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleInteractiveSignin();
            }
        });

        mSigninOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSigninOverlay(false);
            }
        });

        mSignoutOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSignoutOverlay(false);
            }
        });

        // Appends every track of the favorites or history list to the end of the listen queue. It
        // picks the source by mLastTitleStr, since onPageSelected makes this button visible on
        // those two pages.
        toolbarAddLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Brief highlight: the icon turns tabColor, and a Handler on the UI thread
                // restores the saved color 200 ms later.
                toolbarAddImage.setTextColor(getResources().getColor(R.color.tabColor));

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        toolbarAddImage.setTextColor(mOrigColorIdx);
                    }
                }, 200);
                Boolean queueWasEmpty = false;

                // Read before appending, because after the loop the size no longer tells whether
                // playback has to be started.
                if(UserInfoContainer.listenQueueArr.size() == 0)
                    queueWasEmpty = true;

                ArrayList<PlayerListItem> pTracksArr;
                String queueAddedMsg;

                if(mLastTitleStr.equals("My History")){
                    pTracksArr = UserInfoContainer.trackHistoryArr;
                    queueAddedMsg = "History added to Listen Queue";
                }
                else{
                    pTracksArr = UserInfoContainer.favTracksArr;
                    queueAddedMsg = "Favorites added to Listen Queue";
                }

                if(pTracksArr.size() > 0) {

                    Toast.makeText(mContext, queueAddedMsg, Toast.LENGTH_SHORT).show();

                    for (int i = 0; i < pTracksArr.size(); i++) {
                        // Inserting at the current size appends, e.g. a queue of 3 with 2
                        // favorites puts them at positions 3 and 4.
                        UserInfoContainer.addListenQueue(UserInfoContainer.listenQueueArr.size(),
                                pTracksArr.get(i).name, pTracksArr.get(i).subName, pTracksArr.get(i).cover, mContext);
                    }

                    // The order list is rebuilt once after all appends, from the new size and the
                    // current shuffle flag, so the new tracks are part of the play order.
                    UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(),UserInfoContainer.queueShuffle);

                    UserInfoContainer.startUriExtractThread();

                    // Only an empty queue starts playback. playingQueueIdx is taken from
                    // listenQueueIndices at position 0 rather than set to 0, so it follows
                    // whatever order createPerm produced.
                    if(queueWasEmpty) {

                        UserInfoContainer.queueIter=0;
                        UserInfoContainer.playingQueueIdx = UserInfoContainer.listenQueueIndices.get(UserInfoContainer.queueIter);

                        mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PLAY_NEW);

                        if (UserInfoContainer.TabType.values()[mCurrSelectedTab] == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE ||
                                UserInfoContainer.TabType.values()[mCurrSelectedTab] == UserInfoContainer.TabType.eHISTORY_TABTYPE) {

                            ((TrackItemFragment)tabFragMap.get(mCurrSelectedTab)).getAdapter().refreshRange(0,UserInfoContainer.listenQueueArr.size());
                        }
                    }
                }

                else{
                    Toast.makeText(mContext, "No tracks to add to queue", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Opens the sign-out overlay for a logged-in user and the sign-in overlay otherwise.
        toolbarUserImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if(UserInfoContainer.isLoggeIn) {
                    handleSignoutOverlay(true);
                }
                else{
                    handleSigninOverlay(true);
                }
            }
        });

        mSignoutOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    performSignout();
            }
        });

        // Registered on the tab layout rather than the pager. On each selection it resets every
        // tab label to tabWhite, colors the chosen one tabColor, and sets the action bar title
        // from the TabType; these titles match the mLastTitleStr strings set in the pager
        // listener.
        ViewPager.SimpleOnPageChangeListener tabTitleListener = new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);

                for (int j = 0; j < mMusicTabsLayout.getNumTabs(); j++) {

                    ((TextView) mMusicTabsLayout.getTabView(j).findViewById(R.id.tabText)).setTextColor(
                            mContext.getResources().getColor(R.color.tabWhite));
                }

                ((TextView) mMusicTabsLayout.getTabView(i).findViewById(R.id.tabText)).setTextColor(
                        mContext.getResources().getColor(R.color.tabColor));

                UserInfoContainer.TabType cT = UserInfoContainer.TabType.values()[i];

                switch(cT){

                    case eHOME_TABTYPE: {
                        getSupportActionBar().setTitle("Home");
                    }
                    break;

                    case eLISTEN_QUEUE_TABTYPE: {
                        getSupportActionBar().setTitle("Queue");
                    }
                    break;

                    case ePLAYLISTS_TABTYPE: {
                        getSupportActionBar().setTitle("My Playlists");
                    }
                    break;

                    case eFAV_TRACKS_TABTYPE: {
                        getSupportActionBar().setTitle("My Favorites");
                    }
                    break;

                    case eHISTORY_TABTYPE:{
                        getSupportActionBar().setTitle("My History");
                    }
                    break;

                    default: {
                        getSupportActionBar().setTitle("Home");
                    }
                }
            }
        };

        mMusicTabsLayout.setOnPageChangeListener(tabTitleListener);

        // Acts on the player's reported state: from PAUSE it resumes, from any other state it
        // pauses, and the icon string is set to match before the action is sent.
        mPlayerControlPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mPlayerControlPlayPause.setTextColor(getResources().getColor(R.color.tabColor));

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mPlayerControlPlayPause.setTextColor(mOrigColorIdx);
                    }
                }, 200);

                if(mYtPlayerFragment.getPlayerState() == YtPlayerFragment.PlayerStateEnum.ePLAYER_STATE_PAUSE) {
                    mPlayerControlPlayPause.setText("\uf28b");
                    mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_RESUME);
                }

                else {

                    mPlayerControlPlayPause.setText("\uf144");
                    mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PAUSE);
                }
            }
        });

        //go to click listner
        mPlayerImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // Tapping the cover jumps to page 0, colors its tab, then leaves full screen or
                // any results or search view. handleBackPressed(false) never opens the exit
                // overlay, because handleContentBackEvent returns true whenever fromBackButton is
                // false.
                mMusicViewPager.setCurrentItem(0);
                ((TextView)mMusicTabsLayout.getTabView(0).findViewById(R.id.tabText)).setTextColor(
                        mContext.getResources().getColor(R.color.tabColor));
                handleBackPressed(false);
            }
        });

        //go to click listner
        RelativeLayout ytPlayerAttrLayout = (RelativeLayout) findViewById(R.id.playerAttrLayout);
        // Same jump to page 0 and step back as the cover image listener above.
        ytPlayerAttrLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                mMusicViewPager.setCurrentItem(0);
                ((TextView)mMusicTabsLayout.getTabView(0).findViewById(R.id.tabText)).setTextColor(
                        mContext.getResources().getColor(R.color.tabColor));
                handleBackPressed(false);
            }
        });

        // Sends NEXT after the icon flash; the track change reports back through
        // OnYtFragmentInteraction, which updates the bar.
        mPlayerControlNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mPlayerControlNext.setTextColor(getResources().getColor(R.color.tabColor));

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mPlayerControlNext.setTextColor(mOrigColorIdx);
                    }
                }, 200);

                mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_NEXT);
            }
        });

        // Sends PREV after the icon flash; as with NEXT, the bar is updated when the player
        // reports the new track.
        mPlayerControlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mPlayerControlBack.setTextColor(getResources().getColor(R.color.tabColor));

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mPlayerControlBack.setTextColor(mOrigColorIdx);
                    }
                }, 200);

                mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PREV);
            }
        });


        // The keyboard's action key is GO; onEditorAction reacts only to IME_ACTION_GO and returns
        // false for any other action, so default handling continues.
        mNavHeaderNewPlaylistEditText.setImeActionLabel("NewPlaylist", KeyEvent.KEYCODE_ENTER);
        mNavHeaderNewPlaylistEditText.setImeOptions(EditorInfo.IME_ACTION_GO);

        mNavHeaderNewPlaylistEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


            if(actionId == EditorInfo.IME_ACTION_GO){

                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                try {

                    // The name is URL-encoded once here, and that encoded form is what is sent,
                    // stored in plNamesArr and shown in the toast, e.g. "my list" becomes
                    // "my+list". Empty input encodes to an empty string and just closes the
                    // drawer.
                    final String newPlName = URLEncoder.encode(mNavHeaderNewPlaylistEditText.getText().toString(),"utf-8");

                    if(newPlName.isEmpty()){
                        mDrawer.closeDrawer(Gravity.LEFT);
                    }
                    else {

                        mNavHeaderNewPlaylistEditText.setText("");

                        // An empty queueConvertedStr means the drawer was opened for one track
                        // through eUSER_ACTION_ADD_TO_PLAYLIST; a non-empty one was set by
                        // eUSER_ACTION_SAVE_QUEUE, and the playlist is then created from the whole
                        // queue.
                        if (UserInfoContainer.queueConvertedStr.isEmpty()) {

                            final AsyncTask<Void, Void, Boolean> aTask = new AsyncTask<Void, Void, Boolean>() {
                                protected Boolean doInBackground(Void[] unused) {

                                    // THREAD_PRIORITY_BACKGROUND plus
                                    // THREAD_PRIORITY_MORE_FAVORABLE gives a priority one step
                                    // above plain background for this network work.
                                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
                                    final Map<String, String> vars = new HashMap<String, String>();
                                    // The request type code comes from serverAccesConstMap; the
                                    // single-track form sends the drawer item's name, artist and
                                    // cover, and empty strings for the other fields.
                                    vars.put("type",UserInfoContainer.serverAccesConstMap.get("CREATE_NEW_PLAYLIST"));
                                    vars.put("trackType", "artist");
                                    vars.put("trackYtid", "");
                                    vars.put("cover", "");
                                    vars.put("trackMbid", "");
                                    vars.put("trackName", mAddToPlaylistItem.name);
                                    vars.put("artistMbid", "");
                                    vars.put("artistName", mAddToPlaylistItem.subName);
                                    vars.put("duration", "");
                                    vars.put("views", "");
                                    vars.put("image", mAddToPlaylistItem.cover);
                                    vars.put("plist_name", newPlName);

                                    // Sent with the first stored cookie string; a response that is
                                    // not ok leaves the local playlist list unchanged.
                                    HttpRequest req = HttpRequest.sendUserHttpPostRequest("https://musicapp.example/php/i_plist.php",vars,UserInfoContainer.cookieStr[0]);

                                    if(req.ok()){

                                        final String data = HttpRequest.getUserHttpResponseData(req);
                                        // On success the new playlist goes to the front of the
                                        // local list, using the response body as its id field. On
                                        // failure nothing is added, and the toast says so.
                                        UserInfoContainer.plNamesArr.add(0, new PlayerListItem("", newPlName, data));
                                    }

                                    return req.ok();
                                }

                                @Override
                                protected void onPostExecute(Boolean created) {

                                    mDrawer.closeDrawer(Gravity.LEFT);

                                    Toast.makeText(mContext, (created ? "Track added to '" : "Track not added to '") + newPlName + "'", Toast.LENGTH_SHORT).show();

                                }
                            };

                            // From Honeycomb on, execute() runs tasks one after another on a
                            // single thread, so the thread pool is used to let this request run
                            // beside other tasks.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                                aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                aTask.execute();
                            }
                        } else {

                            final AsyncTask<Void, Void, Boolean> aTask = new AsyncTask<Void, Void, Boolean>() {
                                protected Boolean doInBackground(Void[] unused) {

                                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
                                    Map<String, String> vars = new HashMap<String, String>();
                                    vars.put("type", UserInfoContainer.serverAccesConstMap.get("CREATE_NEW_PL_FROM_QUEUE"));
                                    vars.put("plName", newPlName);
                                    vars.put("plTracks", UserInfoContainer.queueConvertedStr);

                                    HttpRequest req = HttpRequest.sendUserHttpPostRequest("https://musicapp.example/php/i_plist.php", vars, UserInfoContainer.cookieStr[0]);

                                    if (req.ok()) {

                                        final String data = HttpRequest.getUserHttpResponseData(req);
                                        UserInfoContainer.plNamesArr.add(0, new PlayerListItem("", newPlName, data));
                                    }
                                    return req.ok();
                                }

                                @Override
                                protected void onPostExecute(Boolean created) {

                                    ((MusicTabsActivity) mContext).mDrawer.closeDrawer(Gravity.LEFT);

                                    InputMethodManager inputMethodManager =
                                            (InputMethodManager) mContext.getSystemService(
                                                    Activity.INPUT_METHOD_SERVICE);
                                    // Besides closing the drawer, this branch hides the keyboard
                                    // using the drawer's window token.
                                    inputMethodManager.hideSoftInputFromWindow(((MusicTabsActivity) mContext).mDrawer.getWindowToken(), 0);

                                    Toast.makeText(mContext, (created ? "Queue tracks added to '" : "Queue tracks not added to '") + newPlName + "'", Toast.LENGTH_SHORT).show();

                                }
                            };

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                                aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                aTask.execute();
                            }
                        }
                    }
                }
                catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                }
                return true;
            }
            return  false;
        }
        });

        //For thetoolbar edit text box
        mSearchBox.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        mSearchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // The search key runs performSearch on the typed text; performSearch clears the box
        // itself.
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    performSearch(mSearchBox.getText().toString());
                    return true;
                }

                return false;
            }
        });

        // Picking a suggestion searches for that exact text.
        mSearchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String selectedStr = (String) parent.getItemAtPosition(position);
                performSearch(selectedStr);
            }
        });

        mSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                AsyncTask<Void, Void, String[]> aTask = new AsyncTask<Void, Void, String[]>() {
                    protected String[] doInBackground(Void[] unused) {

                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
                        // The request URL comes from UserInfoContainer.setSearchStr with the
                        // current text.
                        final HttpRequest req = HttpRequest.get(UserInfoContainer.setSearchStr(s.toString()));

                        if (req.ok()) {
                            String data = HttpRequest.getUserHttpResponseData(req);

                            // The JSON array sits inside a call wrapper, so the text between the
                            // first '(' and the last ')' is cut out, e.g.
                            // cb(["ab",[["abba",0],["abc",1]]]) yields the array. Element 1 holds
                            // the entries and each entry's first string is a suggestion, so "abba"
                            // goes to slot 0 and "abc" to slot 1. Entries past the ten slots are
                            // ignored.
                            final String jsonStr = data.substring(data.indexOf("(") + 1, data.lastIndexOf(")"));
                            JSONArray jsonArr;

                            try {
                                jsonArr = new JSONArray(jsonStr);
                                JSONArray aCarr = jsonArr.getJSONArray(1);

                                for (int k = 0; k < aCarr.length(); k++) {

                                    if (k < mAcResults.length) {

                                        data = aCarr.getJSONArray(k).getString(0);
                                        mAcResults[k] = data;
                                    } else
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return (mAcResults);
                    }

                    @Override
                    protected void onPostExecute(String[] unused) {

                        // A fresh adapter over the same array makes the dropdown show the updated
                        // slots.
                        mAcAdapter = new ArrayAdapter<Object>(mContext, android.R.layout.simple_dropdown_item_1line, mAcResults);
                        mSearchBox.setAdapter(mAcAdapter);
                    }
                };

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    aTask.execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // When the player bar's top moves up from a non-zero old position, the floating player is
        // lifted by the same distance; any other layout change puts it back at its base position.
        // E.g. oldTop 1800 and top 1650 give positionYtPlayer(150), and a first layout with oldTop
        // 0 gives positionYtPlayer(0).
        mPlayerControlLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (oldTop != 0 && (oldTop - top) != 0 && oldTop >= top) {
                    positionYtPlayer(oldTop - top);
                } else {

                    positionYtPlayer(0);

                }
            }
        });

        UserInfoContainer.isInit++;
        // Acts on a link stored in UserInfoContainer.linkParams. onResume calls handleLink again
        // right after, but by then the type has been removed, so a link is acted on once.
        handleLink();

        }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy(){

        super.onDestroy();

        // Cancels any pending load and the player bar's timer, and unregisters the receiver
        // registered in onCreate, so none outlives the activity.
        if(mLoadDataTask != null)
            mLoadDataTask.cancel(true);
        mTrackTextUpdateTimer.cancel();

        unregisterReceiver(mServiceMsgReceiver);
        FetchDataHelper.cleanUserData();
        // Returns to false, pairing with the true set at the start of onCreate.
        UserInfoContainer.isForeground  = false;
    }

    @Override
    protected void onPause(){

        super.onPause();

        // activityVisible is 1 between onResume and onPause and 0 otherwise.
        UserInfoContainer.activityVisible = 0;
    }

    @Override
    protected void onResume() {

        super.onResume();

        UserInfoContainer.activityVisible = 1;

        // Each resume is logged as a visit, and handleLink runs again so a link stored while the
        // activity was in the background is acted on now.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID,"MusicTabs_" + UserInfoContainer.currUId);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        handleLink();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
    }

    @Override
    public void onBackPressed() {

        // Back while loading only hides the loading overlay; the running load keeps going.
        if (mLoadingOverlay.getVisibility() == View.VISIBLE) {
            handleOverlay(false);
        } else {
            handleBackPressed(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow steps back one level like back, but its result is ignored, so at the tab
        // level it does nothing instead of opening the exit overlay.
        if(item.getItemId() == android.R.id.home) {
            handleContentBackEvent(true);
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    //local functions
    private void setTrackDurationText(int milliSeconds,Boolean onlyElapsedTime){

        // Formats milliseconds as m:ss, or as h:mm:ss from one hour on. E.g. 65000 gives "1:05";
        // 3725000 gives 3725 s, so 5 s and 62 min, which becomes 1 h 2 min and "1:02:05". Integer
        // division drops partial seconds, so 1999 ms shows as 0:01.
        int secondsLeft = milliSeconds/1000;

        int mToSeconds = (secondsLeft%60);
        int mToMinutes = (secondsLeft/60);
        int mToHours = 0;

        // Hours are split off only above 59 minutes, so 59:59 stays in minutes.
        if(mToMinutes > 59){

            mToHours = (mToMinutes/60);
            mToMinutes = (mToMinutes%60);
        }

        String durationStr;

        if(mToSeconds < 10){

            durationStr = mToMinutes + ":0" + mToSeconds;
        }
        else {

            durationStr = mToMinutes + ":" + mToSeconds;
        }

        if(mToHours != 0) {

            // With hours shown, minutes below 10 get a leading zero, e.g. 1 h 5 min 9 s reads
            // "1:05:09".
            if(mToMinutes < 10)
                durationStr = mToHours + ":0" + durationStr;
            else
                durationStr = mToHours + ":" + durationStr;
        }

        // With onlyElapsedTime false the value is the track length: the duration label is set,
        // progress and the elapsed label reset, and the seek bar max becomes the same
        // milliseconds, so progress and player position share one unit.
        if(!onlyElapsedTime) {

            mTrackDurationText.setText(durationStr);
            mSeekBar.setProgress(0);
            mTrackElapsedTimeText.setText("0:00");
            mSeekBar.setMax(milliSeconds);
        }
        else{
            mTrackElapsedTimeText.setText(durationStr);
        }
    }

    //returns true when nothing else needs to handle the back event
    private boolean handleContentBackEvent(Boolean fromBackButton){

        // Steps back one level: search opened over results returns to results, search opened
        // elsewhere returns to the tabs, results return to the tabs, and the tab level is left
        // unhandled. E.g. at TABS with the back button the result is false, which sends
        // handleBackPressed to the exit overlay.
        boolean handled = true;

        if(mState == activityState.eSTATE_SEARCH_AUTOCOMP ||
                mState == activityState.eSTATE_SEARCH_AFTER_CONTENT){

            mMusicTabsToolbar.setVisibility(View.VISIBLE);
            mSearchTabsToolbar.setVisibility(View.GONE);

            setSupportActionBar(mMusicTabsToolbar);

            if(mState == activityState.eSTATE_SEARCH_AFTER_CONTENT) {

                // Back to the results view: the toolbar shows the up arrow and custom view instead
                // of a title, the same setup that loadPlaylistRetirement and
                // searchResultsRetirement apply.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowCustomEnabled(true);

                mState = activityState.eSTATE_CONTENT;
            }
            else {
                // Back to the tabs: the title is shown again, the up arrow and custom view are
                // removed, and the selected tab's title is restored.
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowCustomEnabled(false);

                mState = activityState.eSTATE_TABS;

                getSupportActionBar().setTitle(mLastTitleStr);
            }

            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            // The keyboard is hidden and the query cleared, so the box starts empty the next time
            // search opens.
            inputMethodManager.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
            mSearchBox.setText("");

        }
        else if(mState == activityState.eSTATE_CONTENT){
            // From results: the same toolbar reset as leaving search from the tabs, and the
            // results container gives way to the tab pager.
            setSupportActionBar(mMusicTabsToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            getSupportActionBar().setDisplayShowCustomEnabled(false);
            getSupportActionBar().setTitle(mLastTitleStr);

            mState = activityState.eSTATE_TABS;

            // Only visibility changes here; the result fragments stay in their holders until the
            // next load replaces them.
            mMainResultFragmentContainerLayout.setVisibility(View.GONE);
            mMainContentTabsContainer.setVisibility(View.VISIBLE);

        }
        else{
            handled = false;
        }

        if(handled || !fromBackButton)
            return true;
        else
            return false;
    }

    /**
     * Order of checks: a full-screen player is closed first, then one content level is left, and
     * only when neither applies does the exit overlay appear.
     */
    private void handleBackPressed(Boolean fromBackButton){

        if(mYtPlayerFragment.isFullScreen()) {
            mYtPlayerFragment.closeFullScreen();
        }
        else if(!handleContentBackEvent(fromBackButton)){
            handleExitOverlay(true);
        }
    }

    /**
     * Hides the sign-in overlay and runs LoginHelper.loginCleanup(false), then opens
     * UserBoardingActivity and finishes this activity, so it is not left under the boarding
     * screen.
     */
    private void handleInteractiveSignin(){

        handleSigninOverlay(false);

        LoginHelper.loginCleanup(false);

        Intent newActivityIntent = new Intent(mContext,UserBoardingActivity.class);
        startActivity(newActivityIntent);
        finish();
    }

    /**
     * Places the player container with top and left margins: left is the display width minus 240
     * dp, top is the display height minus 192 dp plus the lift. The lift arrives in pixels and is
     * turned into dp so it can be added to 192 before the sum is turned back into pixels. With no
     * lift, the container's corner sits 240 dp from the right edge and 192 dp above the bottom.
     */
    private void positionYtPlayer(int translateY)
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int height = size.y;
        int width = size.x;

        // New params on every call; WRAP_CONTENT keeps the container's own size while the margins
        // move it.
        DrawerLayout.LayoutParams vlp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT,
                DrawerLayout.LayoutParams.WRAP_CONTENT);

        float dpTranslateY = UserInfoContainer.convertPixelsToDp(translateY,mContext);

        vlp.setMargins(width - (int)UserInfoContainer.convertDpToPixel((float)240,mContext) , height - (int)UserInfoContainer.convertDpToPixel((float)192 +
                dpTranslateY,mContext), 0, 0);
        ((FrameLayout) findViewById(R.id.ytFragContainer)).setLayoutParams(vlp);

    }

    /**
     * Reads the pending link: type "playlist" with a non-empty plid loads that playlist, and type
     * "search" shows the loading overlay and searches for q. A missing, empty or other type does
     * nothing beyond the removal below.
     */
    private void handleLink(){

        String type = UserInfoContainer.linkParams.getString("type");

        if(type != null && !type.isEmpty()) {

            if (type.equals("playlist")) {

                String plid = UserInfoContainer.linkParams.getString("plid");

                if (plid != null && !plid.isEmpty()) {
                    // The plid goes in the item's third constructor argument, which
                    // fetchPlaylistInfoAction reads back as item.subName for its request.
                    fetchPlaylistInfoAction(new PlayerListItem("", "", plid), UserInfoContainer.UserAction.eUSER_ACTION_LOAD_PLAYLIST);
                }
            } else if (type.equals("search")) {
                handleOverlay(true);
                performSearch(UserInfoContainer.linkParams.getString("q"));
            }
        }

        // A link is consumed once. Without removing its type, every onResume would replay the
        // same playlist load or search; the other parameters stay until the load or search ends,
        // since searchResultsRetirement still reads "p".
        UserInfoContainer.linkParams.remove("type");
    }

    /**
     * Loads a playlist's data and tracks into UserInfoContainer.mTrackResItem, then either appends
     * the tracks to the listen queue for eUSER_ACTION_ADD_PL_TO_QUEUE or, for any other action,
     * fetches its cover and opens the results view. The loading overlay shows from the start, and
     * the failure and queue paths hide it directly.
     */
    private void fetchPlaylistInfoAction(final PlayerListItem item,final UserInfoContainer.UserAction action){

        handleOverlay(true);

        // An unfinished search or playlist load is cancelled, so its onPostExecute does not run
        // and cannot replace this load's screen.
        if(mLoadDataTask != null && mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED){
            mLoadDataTask.cancel(true);
        }

        mLoadDataTask = new AsyncTask<Void, Void, Void>() {

            // Set once the playlist is read; an error answer leaves nothing to show or queue.
            boolean mFetched = false;

            protected Void doInBackground(Void[] unused) {

                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
                final Map<String, String> vars = new HashMap<String, String>();
                vars.put("type", UserInfoContainer.serverAccesConstMap.get("FETCH_PL_DATA"));
                vars.put("plid", item.subName);

                HttpRequest req = HttpRequest.sendUserHttpPostRequest("https://musicapp.example/php/i_plist.php", vars, UserInfoContainer.cookieStr[0]);

                if (req.ok()) {

                    final String data = HttpRequest.getUserHttpResponseData(req);
                    // A load that a newer one replaced leaves the shared results to it.
                    if (isCancelled()) {
                        return (null);
                    }

                    try {
                        // The response is a JSON array whose first object holds the playlist
                        // fields tracks, pl_type, name and cover; the body is parsed once per
                        // field.
                        JSONArray tracksData = new JSONArray(data).getJSONObject(0).getJSONArray("tracks");
                        String plType = new JSONArray(data).getJSONObject(0).getString("pl_type");
                        String plName = new JSONArray(data).getJSONObject(0).getString("name");
                        String plImage = new JSONArray(data).getJSONObject(0).getString("cover");
                        String rTrackName, rTrackArtist;

                        // A cover without "http" is treated as a site path: an empty one becomes
                        // the site's default no-cover image, and any other gets the site address
                        // put in front of it.
                        if (plImage.indexOf("http") < 0) {
                            if (plImage.isEmpty()) {
                                plImage = "https://musicapp.example/img/nocover.jpg";
                            } else {
                                plImage = "https://musicapp.example" + plImage;
                            }

                        }

                        // The heading is set and the old result list cleared before the loop, so
                        // the list holds only this playlist's tracks.
                        UserInfoContainer.mTrackResItem.setResultsHeading(plImage, plName, item.subName);
                        UserInfoContainer.mTrackResItem.mTracksResArr.clear();

                        for (int i = 0; i < tracksData.length(); i++) {

                            // pl_type "1" stores tracks under track and artist; any other type
                            // uses track_name and artist_name.
                            if (plType.equals("1")) {
                                rTrackName = tracksData.getJSONObject(i).getString("track");
                                rTrackArtist = tracksData.getJSONObject(i).getString("artist");
                            } else {
                                rTrackName = tracksData.getJSONObject(i).getString("track_name");
                                rTrackArtist = tracksData.getJSONObject(i).getString("artist_name");
                            }

                            String cover = tracksData.getJSONObject(i).getString("image");

                            // A track with an empty image takes the cover of the item passed in.
                            if (cover.equals("")) {
                                cover = item.cover;
                            }

                            // An empty artist is taken from the track name. With both '-' and a
                            // ':' past position 0, the earlier one is the separator: "A - B: C"
                            // gives artist "A " and name " B: C", and "A: B - C" gives artist "A"
                            // and name " B - C". With only '-', it splits on that. Spaces are
                            // kept, and the -1 limit keeps a trailing empty part, so "A -" gives
                            // artist "A " and name "".
                            if (rTrackArtist.equals("")) {

                                if (rTrackName.indexOf("-") >= 0 && rTrackName.indexOf(":") > 0) {

                                    if (rTrackName.indexOf("-") < rTrackName.indexOf(":")) {
                                        rTrackArtist = rTrackName.split("-", -1)[0];
                                        rTrackName = rTrackName.split("-", -1)[1];
                                    }

                                    else{
                                        rTrackArtist = rTrackName.split(":")[0];
                                        rTrackName = rTrackName.split(":")[1];
                                    }
                                } else if (rTrackName.indexOf("-") >= 0) {

                                    rTrackArtist = rTrackName.split("-", -1)[0];
                                    rTrackName = rTrackName.split("-", -1)[1];
                                }
                            }
                            // Adding at index i appends, since the list was cleared before the
                            // loop.
                            UserInfoContainer.mTrackResItem.mTracksResArr.add(i, new PlayerListItem(cover, rTrackName, rTrackArtist));
                        }
                        // Set only after the whole track list parsed; a JSON error leaves it
                        // false.
                        mFetched = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return (null);
            }

            @Override
            protected void onPostExecute(Void unused) {

                // A failed or unreadable response only hides the overlay.
                if (!mFetched) {
                    handleOverlay(false);
                }
                else if (action == UserInfoContainer.UserAction.eUSER_ACTION_ADD_PL_TO_QUEUE) {
                    handleOverlay(false);

                    Boolean queueWasEmpty = false;

                    // Read before appending, for the same reason as in the favorites add-to-queue
                    // button.
                    if(UserInfoContainer.listenQueueArr.size() == 0)
                        queueWasEmpty = true;

                    for (int i = 0; i < UserInfoContainer.mTrackResItem.mTracksResArr.size(); i++) {

                        UserInfoContainer.addListenQueue(UserInfoContainer.listenQueueArr.size(), UserInfoContainer.mTrackResItem.mTracksResArr.get(i).name,
                                UserInfoContainer.mTrackResItem.mTracksResArr.get(i).subName, UserInfoContainer.mTrackResItem.mTracksResArr.get(i).cover, mContext);
                    }

                    UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(), UserInfoContainer.queueShuffle);

                    UserInfoContainer.startUriExtractThread();

                    if(queueWasEmpty) {

                        UserInfoContainer.queueIter=0;
                        // Playback starts from the first entry of the rebuilt order only when the
                        // queue was empty; otherwise the current track keeps playing and the new
                        // tracks wait their turn.
                        UserInfoContainer.playingQueueIdx = UserInfoContainer.listenQueueIndices.get(UserInfoContainer.queueIter);

                        mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PLAY_NEW);

                        mMusicViewPagerAdapter.notifyDataSetChanged();
                    }

                    Toast.makeText(mContext, item.name + " added to listen queue", Toast.LENGTH_SHORT).show();
                }
                else{

                    // The playlist cover goes through userPlCache first; the results view opens
                    // when a big image arrives or when the fetch reports an error, and a fetch
                    // that returns no big image does not open it.
                    UserInfoContainer.userPlCache.fetch(UserInfoContainer.mTrackResItem.mResultsItem.cover, UserInfoContainer.mTrackResItem.mResultsItem.subName, new PlaylistArtCache.FetchListener() {

                        @Override
                        public void onFetched(String key, Bitmap smallImage, Bitmap bigImage) {

                            if(bigImage != null) {
                                loadPlaylistRetirement();
                            }
                        }

                        @Override
                        public void onError(String key, Exception e) {

                            loadPlaylistRetirement();
                        }
                    });
                }

                // The link is fully consumed once the load ends; searchResultsRetirement does the
                // same after a search.
                UserInfoContainer.linkParams.clear();
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            mLoadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {

            mLoadDataTask.execute();
        }
    }

    /**
     * Shows loaded playlist results: a PLAYLIST_CONTENT track list and a heading fragment replace
     * whatever is in the two result holders, the tabs are hidden, the toolbar switches to up arrow
     * and custom view, and the state becomes CONTENT so back returns to the tabs.
     */
    private void loadPlaylistRetirement(){

        mState = activityState.eSTATE_CONTENT;
        TrackItemFragment mPlTrackItemFragment = TrackItemFragment.newInstance("PLAYLIST_CONTENT",1);
        mPlTrackItemFragment.setFontFamily(Typeface.createFromAsset(getAssets(), "fonts/fontawesome.ttf"));
        ResultContentHeadingFragment mPlTrackHeadingFragment =  ResultContentHeadingFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainResultHeadingFragmentHolder,mPlTrackHeadingFragment);
        transaction.replace(R.id.mainResultFragmentHolder,mPlTrackItemFragment);

        // commit() is asynchronous; the fragments attach on a later pass of the main thread, after
        // the containers below are already shown.
        transaction.commit();

        mMainResultFragmentContainerLayout.setVisibility(View.VISIBLE);
        mMainContentTabsContainer.setVisibility(View.GONE);

        setSupportActionBar(mMusicTabsToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        handleOverlay(false);
    }

    /**
     * Runs a track search for selectedStr and rebuilds mTrackResItem's list with one entry per
     * video item, then fetches the first cover and opens the results view. With no results it
     * shows a toast and stays on the current screen.
     */
    private void performSearch(final String selectedStr){

        handleOverlay(true);
        // The box is cleared and the keyboard hidden before the request starts.
        mSearchBox.setText("");

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);

        if(mLoadDataTask != null && mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED){
            mLoadDataTask.cancel(true);
        }

        mLoadDataTask = new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void[] unused) {

                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    // Cleared on the background thread before the request, so a failed request
                    // leaves an empty list and onPostExecute reports no results.
                    UserInfoContainer.mTrackResItem.mTracksResArr.clear();

                    // The query is URL-encoded, and the user's country is passed as rc.
                    final HttpRequest req = HttpRequest.get("https://musicapp.example/php/i_songsearch_mb.php?qs=" + java.net.URLEncoder.encode(selectedStr, "utf-8") + "&rc=" + UserInfoContainer.userCountry);

                    if (req.ok()) {

                        final String data = HttpRequest.getUserHttpResponseData(req);
                        JSONObject jObj = null;
                        JSONArray jArr = null;
                        // A search that a newer one replaced leaves the shared results to it.
                        if (isCancelled()) {
                            return (null);
                        }

                        try {
                            jObj = new JSONObject(data);
                            jArr = jObj.getJSONArray("items");

                            for (int i = 0; i < jArr.length(); i++) {

                                JSONObject arrObj = jArr.getJSONObject(i);
                                String kind = arrObj.getString("kind");

                                // Only items whose kind is "youtube#video" become results; other
                                // kinds are skipped.
                                if(!kind.equals("youtube#video"))
                                    continue;

                                String cover = arrObj.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url");
                                arrObj.getString("id");
                                String name = arrObj.getJSONObject("snippet").getString("title");
                                String artist = "";

                                // The results heading uses the thumbnail of the first video.
                                if(UserInfoContainer.mTrackResItem.mTracksResArr.isEmpty()){
                                    UserInfoContainer.mTrackResItem.setResultsHeading(cover,selectedStr,"");
                                }

                                //extract artist
                                if(name.indexOf("-") >= 0 && name.indexOf(":") > 0) {

                                    // With both '-' and a ':' past position 0, the earlier one is
                                    // the separator. A separator in the last position is only
                                    // dropped, e.g. "Song -" becomes "Song " with no artist;
                                    // otherwise the text before it is the artist and the piece
                                    // after it the name, with spaces kept.
                                    if(name.indexOf("-") < name.indexOf(":")) {

                                        if (name.indexOf("-") >= name.length() - 1) {
                                            name = name.split("-")[0];
                                        }

                                        else {
                                            artist = name.split("-")[0];
                                            name = name.split("-")[1];
                                            //split by dash
                                        }
                                    }

                                    else{

                                        if (name.indexOf(":")  >= name.length() - 1) {
                                            name = name.split(":")[0];
                                        }

                                        else {
                                            artist = name.split(":")[0];
                                            name = name.split(":")[1];
                                            //split by colon
                                        }
                                    }
                                }

                                else if(name.indexOf("-") >= 0){

                                    // Dash only: "A - B" gives artist "A " and name " B". Split
                                    // has no limit and only index 1 is kept, so "A - B - C" gives
                                    // name " B ".
                                    if(name.indexOf("-") >= name.length() -1) {
                                        name = name.split("-")[0];
                                    }

                                    else {
                                        artist=name.split("-")[0];
                                        name=name.split("-")[1];
                                    }
                                }

                                UserInfoContainer.mTrackResItem.mTracksResArr.add(new PlayerListItem(cover, name, artist));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return (null);
            }

            @Override
            protected void onPostExecute(Void unused) {

                // A non-empty list means at least one video parsed; the first cover is fetched
                // into searchCache, and the view opens when the big image arrives or when the
                // fetch reports an error.
                if(UserInfoContainer.mTrackResItem.mTracksResArr.size() > 0) {

                    UserInfoContainer.searchCache.fetch(UserInfoContainer.mTrackResItem.mTracksResArr.get(0).cover, "", new PlaylistArtCache.FetchListener() {

                        @Override
                        public void onFetched(String key, Bitmap smallImage, Bitmap bigImage) {

                            if(bigImage != null) {
                                searchResultsRetirement();
                            }
                        }

                        @Override
                        public void onError(String key, Exception e) {

                            searchResultsRetirement();
                        }
                    });
                }
                else{
                    handleOverlay(false);
                    Toast.makeText(mContext, "No search results", Toast.LENGTH_SHORT).show();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            mLoadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {

            mLoadDataTask.execute();
        }
    }

    /**
     * Opens the search results view like loadPlaylistRetirement, with a SEARCH list, and also puts
     * the music toolbar back in place of the search toolbar. If the pending link has a non-empty p
     * parameter, the first result is inserted into the queue and played at once.
     */
    private void searchResultsRetirement(){

        handleOverlay(false);
        mState = activityState.eSTATE_CONTENT;

        TrackItemFragment mPlTrackItemFragment = TrackItemFragment.newInstance("SEARCH",1);
        mPlTrackItemFragment.setFontFamily(Typeface.createFromAsset(getAssets(), "fonts/fontawesome.ttf"));
        ResultContentHeadingFragment mPlTrackHeadingFragment =  ResultContentHeadingFragment.newInstance();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainResultHeadingFragmentHolder,mPlTrackHeadingFragment);
        transaction.replace(R.id.mainResultFragmentHolder,mPlTrackItemFragment);
        transaction.commit();

        mMainResultFragmentContainerLayout.setVisibility(View.VISIBLE);
        mMainContentTabsContainer.setVisibility(View.GONE);

        //handle suggestion hiding edittext and show title
        mMusicTabsToolbar.setVisibility(View.VISIBLE);
        mSearchTabsToolbar.setVisibility(View.GONE);    //Also hide in back handler

        setSupportActionBar(mMusicTabsToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // p comes from the same link as q; handleLink leaves every parameter except type in place
        // until this point.
        String playParam = UserInfoContainer.linkParams.getString("p");

        if (playParam != null && !playParam.isEmpty()) {

            // Inserted at position 0, so it becomes queue row 0; playingQueueIdx is therefore set
            // straight to 0 and queueIter reset to 0.
            UserInfoContainer.addListenQueue(0, UserInfoContainer.mTrackResItem.mTracksResArr.get(0).name,
                    UserInfoContainer.mTrackResItem.mTracksResArr.get(0).subName,
                    UserInfoContainer.mTrackResItem.mTracksResArr.get(0).cover, mContext);

            UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(),
                    UserInfoContainer.queueShuffle);

            UserInfoContainer.startUriExtractThread();

            UserInfoContainer.queueIter = 0;
            UserInfoContainer.playingQueueIdx = 0;

            mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PLAY_NEW);

            mMusicViewPagerAdapter.notifyDataSetChanged();
        }
        // Clears every link parameter, including p, so a later search does not play its first
        // result.
        UserInfoContainer.linkParams.clear();
    }

    /**
     * Each overlay toggle only sets visibility: VISIBLE on true and GONE on false, so a hidden
     * overlay takes no layout space.
     */
    public void handleOverlay(boolean show) {

        if (show)
            mLoadingOverlay.setVisibility(View.VISIBLE);
        else
            mLoadingOverlay.setVisibility(View.GONE);
    }

    public void handleExitOverlay(boolean show) {

        if(show)
            mExitOverlay.setVisibility(View.VISIBLE);
        else
            mExitOverlay.setVisibility(View.GONE);
    }

    public void handleSigninOverlay(boolean show) {

        if(show)
            mSigninOverlay.setVisibility(View.VISIBLE);
        else
            mSigninOverlay.setVisibility(View.GONE);
    }

    public void handleSignoutOverlay(boolean show) {

        if(show)
            mSignoutOverlay.setVisibility(View.VISIBLE);
        else
            mSignoutOverlay.setVisibility(View.GONE);
    }

    /**
     * Releases the player first, then hides the sign-out overlay, sends the logout through
     * LoginHelper, and also hides the loading overlay.
     */
    private void performSignout(){

        mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_RELEASE);
        handleSignoutOverlay(false);

        LoginHelper.sendLogout(mContext);

        handleOverlay(false);
    }

    /**
     * For a logged-in user, puts the played track at the front of trackHistoryArr at once and then
     * posts it to the server in the background; a logged-out user gets no history entry. A failed
     * request or JSON error shows a toast, and the local entry stays.
     */
    private void updateHistory(final PlayerListItem item){

        if(UserInfoContainer.isLoggeIn) {

            UserInfoContainer.trackHistoryArr.add(0, new PlayerListItem(item.cover,item.name,item.subName));

            AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {

                //toasts may only be shown on the UI thread
                boolean requestFailed = false;

                protected Void doInBackground(Void[] unused) {

                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    final Map<String, String> vars = new HashMap<String, String>();
                    JSONObject historyJObj = new JSONObject();
                    String historyTrackStr = "";

                    try {

                        // The track is sent as one JSON object string under "track"; only ytid,
                        // the names and the image carry values, and the other fields are empty
                        // strings.
                        historyJObj.put("ytid",item.metaData.ytid);
                        historyJObj.put("trackMbid", "");
                        historyJObj.put("trackName", item.name);
                        historyJObj.put("artistName", item.subName);
                        historyJObj.put("artistMbid", "");
                        historyJObj.put("duration", "");
                        historyJObj.put("views", "");
                        historyJObj.put("image", item.cover);

                        historyTrackStr = historyJObj.toString();

                        vars.put("type", UserInfoContainer.serverAccesConstMap.get("UPDATE_USER_HISTORY"));
                        vars.put("track", historyTrackStr);

                        HttpRequest req = HttpRequest.sendUserHttpPostRequest("https://musicapp.example/php/i_plist.php", vars, UserInfoContainer.cookieStr[0]);

                        if (!req.ok()) {
                            requestFailed = true;
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        requestFailed = true;
                    }

                    return (null);
                }

                @Override
                protected void onPostExecute(Void unused) {

                    if (requestFailed) {
                        Toast.makeText(mContext, "Please check your WIFI", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {

                aTask.execute();
            }
        }
    }

    //Activity Adapters

    class MusicTabsPagerAdapter extends FragmentPagerAdapter {

        ActionBar mSupportActionBar;

        /**
         * Holds the action bar so that getPageTitle can set the Home title.
         */
        public MusicTabsPagerAdapter(FragmentManager fm,ActionBar mSActionBar) {
            super(fm);

            mSupportActionBar = mSActionBar;
        }

        @Override
        public int getCount() {
            // Five pages, one for each case in getPageTitle; each position maps to TabType by
            // ordinal.
            return 5;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each created fragment is stored in tabFragMap under its position before it is
            // returned, so the activity can reach it later. Home and Playlists pages get playlist
            // lists, every other page gets a track list, and both kinds receive the icon font.
            UserInfoContainer.TabType cT = UserInfoContainer.TabType.values()[position];


            switch(cT){

                case ePLAYLISTS_TABTYPE:
                case eHOME_TABTYPE:{
                    tabFragMap.put(position,PlaylistItemFragment.newInstance("TABS",position));
                    ((PlaylistItemFragment)tabFragMap.get(position)).setFontFamily(mFontFamily);
                    return tabFragMap.get(position);
                }

                default:{
                    tabFragMap.put(position, TrackItemFragment.newInstance("TABS",position));
                    ((TrackItemFragment)tabFragMap.get(position)).setFontFamily(mFontFamily);
                    return tabFragMap.get(position);
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles are icon strings shown with the icon font. Asking for page 0's title also
            // sets the action bar title to Home, and a TabType with no case gets the fallback
            // string at the end.
            UserInfoContainer.TabType cT = UserInfoContainer.TabType.values()[position];

            switch(cT){

                case eHOME_TABTYPE:{
                    mSupportActionBar.setTitle("Home");
                    return "\uf015";
                }

                case eHISTORY_TABTYPE:{
                    return "\uf1da";
                }

                case eFAV_TRACKS_TABTYPE:{
                    return "\uf004";
                }

                case ePLAYLISTS_TABTYPE:{
                    return "\uf001";
                }

                case eLISTEN_QUEUE_TABTYPE:{
                    return "\uf039";
                }
            }
            return "\uf0e0";
        }
    }

//Broadcast receiver for player commands sent by the music service
    private BroadcastReceiver mServiceMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the SERVICE_ACTION_CMD action is handled, and the SERVICE_CMD_NAME extra
            // chooses the command. A play command and a pause command both toggle by the player's
            // current state, just like the on-screen button; next and previous go straight to the
            // player.
            String action = intent.getAction();
            String cmd = intent.getStringExtra("SERVICE_CMD_NAME");

            if ("com.pelmetia.pelmetia.SERVICE_ACTION_CMD".equals(action)) {
                if (cmd.equals("SERVICE_CMD_PLAY") || cmd.equals("SERVICE_ACTION_PAUSE")) {

                    if (mYtPlayerFragment.getPlayerState() == YtPlayerFragment.PlayerStateEnum.ePLAYER_STATE_PAUSE) {

                        mPlayerControlPlayPause.setText("\uf28b");
                        mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_RESUME);
                    } else {

                        mPlayerControlPlayPause.setText("\uf144");
                        mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PAUSE);
                    }
                } else if (cmd.equals("SERVICE_ACTION_NEXT")) {
                    mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_NEXT);
                } else if (cmd.equals("SERVICE_ACTION_PREV")) {
                    mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PREV);
                }
            }
        }
    };

    @Override
    public void OnYtFragmentInteraction(PlayerListItem item, YtPlayerFragment.PlayerActionEnum action) {

        // One intent is built for the whole call; the pause, resume and track-change branches add
        // the command extra and send it, while completion, prepare and overlay events send
        // nothing. The image callbacks build their own intents.
        Intent playerIntent = new Intent(mContext, MusicService.class);
        playerIntent.setAction("com.pelmetia.pelmetia.ACTIVITY_ACTION_CMD");

        // Completion only stops the timer's progress updates.
        if(action == YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_MEDIA_ON_COMPLETED) {
            mTrackPlayStarted = false;
        }

        else if(action == YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PAUSE) {
            mPlayerControlPlayPause.setText("\uf144");

            // Pausing hides the player view and tells the service.
            mYtPlayerFragment.hidePlayer();
            playerIntent.putExtra("ACITVITY_CMD_NAME","ACITVITY_CMD_PAUSE");
            startService(playerIntent);
        }

        else if(action == YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_RESUME) {
            // Resume shows the player and the bar again, since a pause hid the player.
            mPlayerControlPlayPause.setText("\uf28b");
            mYtPlayerFragment.showPlayer();
            mPlayerControlLayout.setVisibility(View.VISIBLE);

            playerIntent.putExtra("ACITVITY_CMD_NAME","ACITVITY_CMD_PLAY");
            startService(playerIntent);
        }

        else if(action == YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_NEXT ||
                action == YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PREV ||
                action == YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PLAY_NEW) {

            // Names longer than 18 characters are cut to 18 and followed by "...", e.g. a
            // 25-character title shows as 21 characters; the artist line follows the same rule.
            if(item.name.length() > 18)
                mPlayerTrackName.setText(item.name.substring(0, 18) + "...");
            else
                mPlayerTrackName.setText(item.name);

            if(item.subName.length() > 18)
                mPlayerArtistName.setText(item.subName.substring(0, 18) + "...");
            else
                mPlayerArtistName.setText(item.subName);

            // Every new track shows the playing icon, the player and the bar, then tells the
            // service that the track metadata changed.
            mPlayerControlPlayPause.setText("\uf28b");
            mYtPlayerFragment.showPlayer();
            mPlayerControlLayout.setVisibility(View.VISIBLE);

            playerIntent.putExtra("ACITVITY_CMD_NAME","ACITVITY_CMD_TRACK_META_CHANGE");
            startService(playerIntent);

            // Every track change is recorded in history, including those from NEXT and PREV.
            updateHistory(item);

            // A cover containing "nocover" skips the fetch and keeps the current bar image.
            // Otherwise the cover goes through searchCache: success shows its big image, failure
            // shows noCoverBitmaps[0], and both tell the service the image changed.
            if(item.cover.indexOf("nocover") < 0) {

                UserInfoContainer.searchCache.fetch(item.cover, "", new PlaylistArtCache.FetchListener() {

                    @Override
                    public void onFetched(String key, Bitmap smallImage, Bitmap bigImage) {

                        if(bigImage != null) {

                            mPlayerImage.setImageBitmap(UserInfoContainer.searchCache.getBigImage(key));

                            Intent playerIntent = new Intent(mContext, MusicService.class);
                            playerIntent.setAction("com.pelmetia.pelmetia.ACTIVITY_ACTION_CMD");

                            playerIntent.putExtra("ACITVITY_CMD_NAME","ACITVITY_CMD_TRACK_IMG_CHANGE");
                            startService(playerIntent);
                        }
                    }

                    @Override
                    public void onError(String key, Exception e) {

                        mPlayerImage.setImageBitmap(UserInfoContainer.noCoverBitmaps[0]);

                        Intent playerIntent = new Intent(mContext, MusicService.class);
                        playerIntent.setAction("com.pelmetia.pelmetia.ACTIVITY_ACTION_CMD");

                        playerIntent.putExtra("ACITVITY_CMD_NAME","ACITVITY_CMD_TRACK_IMG_CHANGE");
                        startService(playerIntent);
                    }
                });
            }

            // The history page is refreshed before the pager is notified, since updateHistory just
            // put this track at its front; the queue page instead scrolls to the playing row.
            if(UserInfoContainer.TabType.values()[mCurrSelectedTab] == UserInfoContainer.TabType.eHISTORY_TABTYPE) {
                ((TrackItemFragment)tabFragMap.get(mCurrSelectedTab)).getAdapter().refreshRange(0, UserInfoContainer.trackHistoryArr.size());
            }
            mMusicViewPagerAdapter.notifyDataSetChanged();

            if(UserInfoContainer.TabType.values()[mCurrSelectedTab] == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE) {
                ((TrackItemFragment)tabFragMap.get(mCurrSelectedTab)).scrollToPosition(UserInfoContainer.playingQueueIdx);
            }

            Bundle params = new Bundle();
            // ITEM_ID combines user id, track and artist, e.g. user 7 playing "Song" by "Artist"
            // gives "uid7_play_Song_Artist".
            params.putString(FirebaseAnalytics.Param.ITEM_ID,"uid" + UserInfoContainer.currUId + "_play_" + item.name + "_" + item.subName);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }

        else if(action == YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_UPDATE_IMAGE) {

            // Same cover handling as for a new track, without the "nocover" check.
            UserInfoContainer.searchCache.fetch(item.cover, "", new PlaylistArtCache.FetchListener() {

                @Override
                public void onFetched(String key, Bitmap smallImage, Bitmap bigImage) {

                    if(bigImage != null) {
                        mPlayerImage.setImageBitmap(UserInfoContainer.searchCache.getBigImage(key));

                        Intent playerIntent = new Intent(mContext, MusicService.class);
                        playerIntent.setAction("com.pelmetia.pelmetia.ACTIVITY_ACTION_CMD");

                        playerIntent.putExtra("ACITVITY_CMD_NAME","ACITVITY_CMD_TRACK_IMG_CHANGE");
                        startService(playerIntent);
                    }
                }

                @Override
                public void onError(String key, Exception e) {

                    mPlayerImage.setImageBitmap(UserInfoContainer.noCoverBitmaps[0]);

                    Intent playerIntent = new Intent(mContext, MusicService.class);
                    playerIntent.setAction("com.pelmetia.pelmetia.ACTIVITY_ACTION_CMD");

                    playerIntent.putExtra("ACITVITY_CMD_NAME","ACITVITY_CMD_TRACK_IMG_CHANGE");
                    startService(playerIntent);
                }
            });
        }
        else if(action == YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PREPARE_TRACK_BEGIN) {
            // A new track is being prepared: timer updates stop, both time labels show 0:00, and
            // the loading overlay covers the screen until PREPARE_TRACK_DONE or HIDE_OVERLAY hides
            // it.
            mTrackPlayStarted = false;
            mSeekBar.setProgress(0);
            mTrackDurationText.setText("0:00");
            mTrackElapsedTimeText.setText("0:00");
            handleOverlay(true);
        }

        else if(action == YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PREPARE_TRACK_DONE){
            // Timer updates resume, and the duration label and seek bar range are set from the
            // player's track length.
            mTrackPlayStarted = true;
            setTrackDurationText(mYtPlayerFragment.getTrackDuration(),false);
            handleOverlay(false);
        }

        else if(action == YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_HIDE_OVERLAY){
            handleOverlay(false);
        }
    }

    /**
     * Dispatches list actions. Actions that touch the visible page check mCurrSelectedTab first,
     * because tabFragMap entries are cast to TrackItemFragment, which fits only the track pages.
     */
    @Override
    public void onListFragmentInteraction(UserInfoContainer.UserAction action,final PlayerListItem item) {

        if(action == UserInfoContainer.UserAction.eUSER_ACTION_INTERACTIVE_SIGNIN){
            handleInteractiveSignin();
        }
        else if(action == UserInfoContainer.UserAction.eUSER_ACTION_PLAY_TRACK){

            // The activity sets no queue position here; it tells the player to start the new track
            // and refreshes the queue or history page if one is showing.
            mYtPlayerFragment.executeAction(YtPlayerFragment.PlayerActionEnum.ePLAYER_ACTION_PLAY_NEW);

            if(UserInfoContainer.TabType.values()[mCurrSelectedTab] == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE ||
                    UserInfoContainer.TabType.values()[mCurrSelectedTab] == UserInfoContainer.TabType.eHISTORY_TABTYPE) {

                if(UserInfoContainer.TabType.values()[mCurrSelectedTab] == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE) {

                    ((TrackItemFragment)tabFragMap.get(mCurrSelectedTab)).handleEmptyTab();
                    ((TrackItemFragment)tabFragMap.get(mCurrSelectedTab)).getAdapter().refreshRange(0, UserInfoContainer.listenQueueArr.size());
                }
                else{
                    ((TrackItemFragment)tabFragMap.get(mCurrSelectedTab)).getAdapter().refreshRange(0, UserInfoContainer.trackHistoryArr.size());
                }
            }
        }
        else if(action == UserInfoContainer.UserAction.eUSER_ACTION_LOAD_PLAYLIST){
            // Both playlist actions load the playlist; fetchPlaylistInfoAction chooses by action
            // whether to queue it or show it.
            fetchPlaylistInfoAction(item,action);
        }
        else if(action == UserInfoContainer.UserAction.eUSER_ACTION_ADD_PL_TO_QUEUE){
            fetchPlaylistInfoAction(item,action);
        }
        else if(action == UserInfoContainer.UserAction.eUSER_ACTION_OVERLAY){
            handleOverlay(true);
        }
        else if(action == UserInfoContainer.UserAction.eUSER_ACTION_ADD_TO_PLAYLIST){

            // A logged-out user sees the sign-in overlay instead of the drawer. The chosen item is
            // kept for the drawer's share and new-playlist actions.
            if(UserInfoContainer.isLoggeIn) {
                mAddToPlaylistItem = item;
                mDrawer.openDrawer(Gravity.LEFT);
            }
            else{
                handleSigninOverlay(true);
            }
        }
        else if(action == UserInfoContainer.UserAction.eUSER_ACTION_SAVE_QUEUE){

            if(UserInfoContainer.isLoggeIn) {

                // Converts the whole queue to SiteDbTrackItem rows, serializes them with Gson into
                // a JSON array string, and opens the drawer. While queueConvertedStr is non-empty,
                // the drawer's new-playlist entry saves the queue; closing the drawer clears it.
                UserInfoContainer.queueConvertedToSiteDbArr.clear();

                for (int i = 0; i < UserInfoContainer.listenQueueArr.size(); i++) {
                    UserInfoContainer.queueConvertedToSiteDbArr.add(i, new SiteDbTrackItem(UserInfoContainer.listenQueueArr.get(i).cover,
                            UserInfoContainer.listenQueueArr.get(i).name, UserInfoContainer.listenQueueArr.get(i).subName));
                }

                Gson gson = new GsonBuilder().create();
                JsonArray queueJson = gson.toJsonTree(UserInfoContainer.queueConvertedToSiteDbArr).getAsJsonArray();
                UserInfoContainer.queueConvertedStr = queueJson.toString();

                mDrawer.openDrawer(Gravity.LEFT);
            }
            else{
                handleSigninOverlay(true);
            }
        }
        else if(action == UserInfoContainer.UserAction.eUSER_ACTION_FLUSH_QUEUE){
            // The activity does not touch the queue here; it only notifies the pager adapter.
            mMusicViewPagerAdapter.notifyDataSetChanged();
        }
        else if(action == UserInfoContainer.UserAction.eUSER_ACTION_SHUFFLE_QUEUE){

            // Toggles shuffle and rebuilds the play order for the current queue size at once.
            if(UserInfoContainer.queueShuffle) {
                UserInfoContainer.queueShuffle = false;
                UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(),false);
            }
            else {
                UserInfoContainer.queueShuffle = true;
                UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(),true);
            }
        }
        else if(action == UserInfoContainer.UserAction.eUSER_ACTION_REPEAT_QUEUE){

            // Only flips the flag; no list or player call follows here.
            if(UserInfoContainer.queueRepeat) {
                UserInfoContainer.queueRepeat = false;
            }
            else {
                UserInfoContainer.queueRepeat = true;
            }
        }
        else if(action == UserInfoContainer.UserAction.eUSER_ACTION_ADD_TO_FAVS){

            if(UserInfoContainer.isLoggeIn) {

                // The favorite is not added here; the activity only refreshes the favorites page
                // when it is showing.
                if(UserInfoContainer.TabType.values()[mCurrSelectedTab] == UserInfoContainer.TabType.eFAV_TRACKS_TABTYPE) {
                    ((TrackItemFragment)tabFragMap.get(mCurrSelectedTab)).handleEmptyTab();
                    ((TrackItemFragment)tabFragMap.get(mCurrSelectedTab)).getAdapter().refreshRange(0, UserInfoContainer.favTracksArr.size());
                }
            }
            else{
                handleSigninOverlay(true);
            }
        }

        else if(action == UserInfoContainer.UserAction.eUSER_ACTION_REMOVE_FROM_FAVS || action == UserInfoContainer.UserAction.eUSER_ACTION_REMOVE_FROM_QUEUE){

            // Removal only refreshes the empty state of the favorites, queue or history page when
            // one of them is showing.
            if(UserInfoContainer.TabType.values()[mCurrSelectedTab] == UserInfoContainer.TabType.eFAV_TRACKS_TABTYPE ||
                    UserInfoContainer.TabType.values()[mCurrSelectedTab] == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE ||
                    UserInfoContainer.TabType.values()[mCurrSelectedTab] == UserInfoContainer.TabType.eHISTORY_TABTYPE) {
                ((TrackItemFragment)tabFragMap.get(mCurrSelectedTab)).handleEmptyTab();
            }
        }
    }
}
