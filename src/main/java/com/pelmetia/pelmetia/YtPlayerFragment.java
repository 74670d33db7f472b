/*
 * Plays a shared listening queue through an Android MediaPlayer. Each queue entry becomes a
 * YouTube video id, found by a backend search when neither the entry nor its shadow copy in
 * UserInfoContainer has one. The id then becomes a stream URL through YouTubeExtractor, and the
 * player is prepared asynchronously. The host drives playback through executeAction, which moves
 * UserInfoContainer.queueIter and playingQueueIdx and, for track changes, calls pauseTrackCommand
 * before playTrackCommand. Progress goes back to the host through OnYtFragmentInteractionListener.
 * Playback state lives in mPlayerState and mCurrentPosition, which the MediaPlayer callbacks and
 * audio focus changes update.
 */
package com.pelmetia.pelmetia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the audio focus listener and all four MediaPlayer listeners, so
 * tryToGetAudioFocus and createMediaPlayerIfNeeded register this instance. Every callback
 * therefore reads and writes the same fields that executeAction uses.
 */
public class YtPlayerFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener{

    /**
     * Actions travel both ways. executeAction takes some of them as commands from the host. The
     * fragment also sends them back to the listener as notifications, such as
     * PREPARE_TRACK_BEGIN/DONE, UPDATE_IMAGE, HIDE_OVERLAY and MEDIA_ON_COMPLETED. executeAction
     * accepts RESUME_AFTER_MINIMIZE but does nothing for it.
     */
    public enum PlayerActionEnum {
        ePLAYER_ACTION_NEXT,
        ePLAYER_ACTION_PREV,
        ePLAYER_ACTION_PAUSE,
        ePLAYER_ACTION_RESUME,
        ePLAYER_ACTION_PLAY_NEW,
        ePLAYER_ACTION_STOP,
        ePLAYER_ACTION_RELEASE,
        ePLAYER_ACTION_RESUME_AFTER_MINIMIZE,
        ePLAYER_ACTION_UPDATE_IMAGE,
        ePLAYER_ACTION_MEDIA_ON_COMPLETED,
        ePLAYER_ACTION_SEEK_PROGREES_BAR,
        ePLAYER_ACTION_PREPARE_TRACK_BEGIN,
        ePLAYER_ACTION_PREPARE_TRACK_DONE,
        ePLAYER_ACTION_HIDE_OVERLAY
    }

    /**
     * BUFFERING marks a pending prepare or seek, and onSeekComplete starts playback only in that
     * state. START_NEW_TRACK marks a pause that comes before a track switch, and FLUSH marks a
     * stop that released the player. The stuck-track runnable treats any state other than PLAY or
     * PAUSE as stuck.
     */
    public enum PlayerStateEnum {
        ePLAYER_STATE_PAUSE,
        ePLAYER_STATE_PLAY,
        ePLAYER_STATE_FLUSH,
        ePLAYER_STATE_BUFFERING,
        ePLAYER_STATE_STOPPED,
        ePLAYER_STATE_START_NEW_TRACK
    }

    // Audio Focus variables
    public static final float VOLUME_DUCK = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;
    /**
     * Three focus levels kept in mAudioFocus: configMediaPlayerState pauses at NO_DUCK, lowers the
     * volume to VOLUME_DUCK (0.2) at CAN_DUCK and uses full volume when FOCUSED.
     */
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED  = 2;
    /**
     * Starts without focus, so configMediaPlayerState pauses rather than plays until
     * tryToGetAudioFocus or onAudioFocusChange raises it.
     */
    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    private AudioManager mAudioManager;


    /**
     * Created in onCreateView, acquired in prepareMediaPlayerForPlay and released by
     * relaxResources, which releases it only when it is held.
     */
    private WifiManager.WifiLock mWifiLock;
    private MediaPlayer mMediaPlayer;
    private YouTubePlayer mYouTubePlayer;

    /**
     * Means playback should begin as soon as focus allows. configMediaPlayerState acts on it and
     * clears it. isMediaPlayerPlaying counts it as playing, so a start that is still pending is
     * also paused by the noisy receiver.
     */
    private boolean mPlayOnFocusGain;

    /**
     * Null until the first state change, so getPlayerState can return null.
     */
    private PlayerStateEnum mPlayerState;
    /**
     * The last action passed to executeAction; only that method branches on it.
     */
    private PlayerActionEnum mCurrAction;

    private boolean mIsfullScreen;

    private RelativeLayout mPlayerLayout;

    /**
     * The backend search for a video id. It is cancelled when another track starts or the fragment
     * detaches.
     */
    private AsyncTask<Void, Void, Void> mPlayTask = null;
    /**
     * Only one stream URL extraction is kept; extractYtidUri cancels an unfinished one before it
     * starts the next.
     */
    private YouTubeExtractor mYex = null;

    /**
     * Reset to 0 each time a new video id is chosen.
     */
    private int mPauseSeekTime = 0;
    private String mCurrVideoId = "";
    /**
     * Index into mSearchResArr of the candidate being tried. errorTrackCommand advances it, and
     * once it runs past the end it resets to 0 and moves to the next track. The search adds at
     * most one candidate, so a failed track usually goes straight to the next track.
     */
    private int mCurrVideoIdx = 0;
    /**
     * Position of the next unused entry in mUpNextQueueArr.
     */
    private int  mUpNextIdx = 0;
    /**
     * Average view count of the last fetched up-next list; entries below it are not queued.
     */
    private long mUpNextViewCntThresh = 0;
    private ArrayList<PlayerListItem> mSearchResArr = new ArrayList<PlayerListItem>();
    private ArrayList<PlayerListItem> mUpNextQueueArr = new ArrayList<PlayerListItem>();

    /**
     * Playback position in milliseconds. It is saved on pause, is the target of resumes and seeks,
     * and the host writes it through setCurrentStreamPosition. It is volatile because background
     * tasks and UI callbacks both touch it.
     */
    private volatile int mCurrentPosition;
    /**
     * Kept as a field rather than a local so that the runnable posted to the UI thread and
     * onPostExecute can read it after doInBackground returns.
     */
    PlayerListItem mUpNextItem;
    /**
     * Each call to removeCallbacksAndMessages(null) on this handler drops everything queued on it,
     * mTrackStuckRunnable included.
     */
    private final Handler mHandler = new Handler();
    /**
     * Recovery step for a track that never reached PLAY or PAUSE; built in onCreateView.
     */
    private Runnable mTrackStuckRunnable = null;

    /**
     * The fetch of related videos. A new fetch cancels the running one.
     */
    private AsyncTask<Void, Void, Void> mUpNextTask;

    /**
     * Guards registerReceiver and unregisterReceiver so that neither runs twice in a row;
     * unregistering a receiver that is not registered throws.
     */
    volatile boolean mAudioNoisyReceiverRegistered;
    private final IntentFilter mAudioNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * When audio is about to become noisy (for example, headphones are unplugged) while playing or
     * about to play, it asks MusicService to pause instead of pausing here. The action and extra
     * strings must match what MusicService reads.
     */
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {

                if (isMediaPlayerPlaying()) {
                    Intent serviceIntent = new Intent(context, MusicService.class);
                    serviceIntent.setAction("com.pelmetia.pelmetia.ACTIVITY_ACTION_CMD");
                    serviceIntent.putExtra("ACITVITY_CMD_NAME", "ACITVITY_CMD_PAUSE");
                    getActivity().startService(serviceIntent);

                }
            }
        }
    };


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * The host activity, set in onAttach and cleared in onDetach. Most paths call it without a
     * null check, so they rely on the fragment being attached.
     */
    private OnYtFragmentInteractionListener mListener;
    /**
     * Called from onCreateView, so the embedded YouTube player layout starts out hidden.
     */
    public void hidePlayer() {
        mPlayerLayout.setVisibility(View.GONE);
    }
    public void showPlayer() {
    }

    public YtPlayerFragment() {
        // Required empty public constructor
    }

    public static YtPlayerFragment newInstance(String param1, String param2) {
        YtPlayerFragment fragment = new YtPlayerFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_yt_player, container, false);
        // This container is what hidePlayer hides and what getHeight and getWidth measure.
        mPlayerLayout = (RelativeLayout) view.findViewById(R.id.youtube_layout_container);
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The Wi-Fi service is taken from the application context, not the activity.
        // WIFI_MODE_FULL keeps the radio fully on while streaming.
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "uAmp_lock");

        mIsfullScreen = false;
        // When run, it checks whether the track is stuck. If so, it raises retryCnt, clears the
        // cached stream URL, resets the player and starts the same queue entry again. If the queue
        // index is invalid, it only asks the host to hide its overlay.
        mTrackStuckRunnable = new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    // Clears every pending handler task first so this recovery cannot run twice in
                    // a row.
                    mHandler.removeCallbacksAndMessages(null);
                    if (mPlayerState != PlayerStateEnum.ePLAYER_STATE_PLAY &&
                            mPlayerState != PlayerStateEnum.ePLAYER_STATE_PAUSE) {
                        if (UserInfoContainer.isListenQueueIndexValid()) {

                            PlayerListItem track = UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx);
                            ++track.metaData.retryCnt;
                            track.metaData.yexUrl = "";
                            // If retryCnt was 0, it becomes 1 and only the queue entry's URL is
                            // cleared, so playMediaPlayerTrack can still reuse the shadow copy's
                            // URL. On the next retry, 2 > 1, so the shadow URL is cleared too,
                            // which forces a fresh extraction.
                            if (track.metaData.retryCnt > 1) {
                                UserInfoContainer.shadowListenQueueMap.get(track.name + track.subName).metaData.yexUrl = "";
                            }
                            UserInfoContainer.listenQueueArr.set(UserInfoContainer.playingQueueIdx, track);

                            if (mMediaPlayer != null) {
                                mMediaPlayer.reset();
                            }
                            // Passing true sets START_NEW_TRACK rather than PAUSE, so
                            // playMediaPlayerTrack takes its fresh-prepare branch instead of
                            // resuming the old source.
                            pauseTrackCommand(true);
                            playTrackCommand(UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx));
                        } else {
                            mListener.OnYtFragmentInteraction(null, PlayerActionEnum.ePLAYER_ACTION_HIDE_OVERLAY);
                        }
                    }
                }
            }
        };

        hidePlayer();
        // The YouTube player fragment is added as a child into the youtube_layout view. commit()
        // applies the transaction later, not right away.
        YouTubePlayerSupportFragment playerFragment = YouTubePlayerSupportFragment.newInstance();
        getChildFragmentManager().beginTransaction().add(R.id.youtube_layout, playerFragment).commit();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Local playback is stopped and the MediaPlayer released first, then MusicService is told
        // to release through the application context.
        handlePlayerStopRequest();
        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), MusicService.class);
        serviceIntent.setAction("com.pelmetia.pelmetia.ACTIVITY_ACTION_CMD");
        serviceIntent.putExtra("ACITVITY_CMD_NAME", "ACITVITY_CMD_RELEASE");
        getActivity().getApplicationContext().startService(serviceIntent);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails right away at attach time instead of
        // later at the first callback.
        if (context instanceof OnYtFragmentInteractionListener) {
            mListener = (OnYtFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnYtFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This check runs only below API 23, where it sets the listener from the Activity path as
        // well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (activity instanceof OnYtFragmentInteractionListener) {
                mListener = (OnYtFragmentInteractionListener) activity;
            } else {
                throw new RuntimeException(activity.toString()
                        + " must implement OnListFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // cancel(true) also interrupts the worker threads. A cancelled AsyncTask does not get
        // onPostExecute, so its queue and image updates are skipped.
        if (mPlayTask != null) {
            mPlayTask.cancel(true);
        }
        if (mYex != null) {
            mYex.cancel(true);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public PlayerStateEnum getPlayerState() {
        return  mPlayerState;
    }
    /**
     * Silently ignores every action when the queue is empty or the player is off. Track changes
     * use UserInfoContainer.queueIter and listenQueueIndices, which map play order to positions in
     * listenQueueArr.
     */
    public void executeAction(PlayerActionEnum action) {

        if (UserInfoContainer.listenQueueArr.size() == 0 ||
                UserInfoContainer.playingQueueIdx == UserInfoContainer.PLAYER_OFF_Q_IDX) {
            return;
        }

        mCurrAction = action;
        if (mCurrAction == PlayerActionEnum.ePLAYER_ACTION_RELEASE) {
            // An unfinished search is cancelled so that it cannot start playback after the
            // release.
            if (mPlayTask != null && mPlayTask.getStatus() != AsyncTask.Status.FINISHED) {
                mPlayTask.cancel(true);
            }

            mPlayerState = PlayerStateEnum.ePLAYER_STATE_FLUSH;
            handlePlayerStopRequest();
            mListener.OnYtFragmentInteraction(UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx), PlayerActionEnum.ePLAYER_ACTION_RELEASE);
        } else if (mCurrAction == PlayerActionEnum.ePLAYER_ACTION_PLAY_NEW) {
            // The track to start is the one listenQueueIndices maps queueIter to, so queueIter
            // picks the track for PLAY_NEW.
            UserInfoContainer.playingQueueIdx = UserInfoContainer.listenQueueIndices.get(UserInfoContainer.queueIter);
            pauseTrackCommand(true);
            playTrackCommand(UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx));
            mListener.OnYtFragmentInteraction(UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx), PlayerActionEnum.ePLAYER_ACTION_PLAY_NEW);

            // The up-next list belongs to the previous video, so it is discarded.
            clearUpNext();
        } else if (mCurrAction == PlayerActionEnum.ePLAYER_ACTION_SEEK_PROGREES_BAR) {
            // Seeks only while audio is actually playing. Otherwise the new mCurrentPosition stays
            // stored, and resumeTrackCommand seeks to it on the next resume.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(mCurrentPosition);
                mPlayerState = PlayerStateEnum.ePLAYER_STATE_BUFFERING;
            }
        } else if (mCurrAction == PlayerActionEnum.ePLAYER_ACTION_RESUME) {
            resumeTrackCommand();
            mListener.OnYtFragmentInteraction(UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx), PlayerActionEnum.ePLAYER_ACTION_RESUME);

        } else if (mCurrAction == PlayerActionEnum.ePLAYER_ACTION_PAUSE) {
            pauseTrackCommand(false);
            mListener.OnYtFragmentInteraction(UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx), PlayerActionEnum.ePLAYER_ACTION_PAUSE);

        } else if (mCurrAction == PlayerActionEnum.ePLAYER_ACTION_NEXT) {
            // playingQueueIdx is first resynced to the current iterator, then playNextTrack
            // advances from there.
            UserInfoContainer.playingQueueIdx = UserInfoContainer.listenQueueIndices.get(UserInfoContainer.queueIter);
            pauseTrackCommand(true);
            playNextTrack();
        } else if (mCurrAction == PlayerActionEnum.ePLAYER_ACTION_PREV) {

            // Steps back one place in play order, wrapping at the start: with 5 tracks and
            // queueIter 0, it becomes 4. Since createPerm is built for listenQueueArr.size(), the
            // iterator range matches the queue length.
            if (UserInfoContainer.queueIter == 0) {
                UserInfoContainer.queueIter = UserInfoContainer.listenQueueArr.size() - 1;
            } else {
                --UserInfoContainer.queueIter;
            }
            UserInfoContainer.playingQueueIdx = UserInfoContainer.listenQueueIndices.get(UserInfoContainer.queueIter);

            PlayerListItem currSong = UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx);

            pauseTrackCommand(true);
            playTrackCommand(currSong);
            mListener.OnYtFragmentInteraction(currSong, PlayerActionEnum.ePLAYER_ACTION_PREV);

            clearUpNext();
        }  else if (mCurrAction == PlayerActionEnum.ePLAYER_ACTION_RESUME_AFTER_MINIMIZE) {

        }
    }

    /**
     * Advance rules: with repeat on, the current track plays again. Otherwise the iterator moves
     * one step through listenQueueIndices, and the end of the play order wraps to its start,
     * shuffled or not.
     */
    private void playNextTrack() {
        if (UserInfoContainer.playingQueueIdx == UserInfoContainer.PLAYER_OFF_Q_IDX) {
            return;
        }
        if (!UserInfoContainer.queueRepeat) {
            // Example: with 4 tracks and queueIter 3, 3 + 1 == 4, so the iterator wraps to 0. This
            // early return skips clearUpNext.
            if (UserInfoContainer.queueIter + 1 == UserInfoContainer.listenQueueArr.size()) {
                UserInfoContainer.queueIter = 0;
                UserInfoContainer.playingQueueIdx = UserInfoContainer.listenQueueIndices.get(UserInfoContainer.queueIter);

                PlayerListItem currSong = UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx);

                playTrackCommand(currSong);
                mListener.OnYtFragmentInteraction(currSong, PlayerActionEnum.ePLAYER_ACTION_NEXT);

                return;
            }
            // In play order the up-next list is dropped on each advance; shuffle keeps it.
            if (!UserInfoContainer.queueShuffle) {
                clearUpNext();
            }
            ++UserInfoContainer.queueIter;
            UserInfoContainer.playingQueueIdx = UserInfoContainer.listenQueueIndices.get(UserInfoContainer.queueIter);
        }

        PlayerListItem currSong = UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx);

        playTrackCommand(currSong);
        mListener.OnYtFragmentInteraction(currSong, PlayerActionEnum.ePLAYER_ACTION_NEXT);
    }

    /**
     * Resets the up-next list, its read position and its threshold together, so a stale threshold
     * never filters a new list.
     */
    private void clearUpNext() {
        mUpNextQueueArr.clear();
        mUpNextIdx = 0;
        mUpNextViewCntThresh = 0;
    }
    /**
     * Returns true after it appends the next stored up-next item to the end of the queue. It
     * returns false after it starts a fetch, and that fetch then advances and plays on its own.
     * Because of the short-circuit, get(mUpNextIdx) only runs while the index is still inside the
     * list.
     */
    private Boolean playUpNextTrack() {
        if (mUpNextIdx == mUpNextQueueArr.size() ||
                mUpNextQueueArr.get(mUpNextIdx).metaData.views < mUpNextViewCntThresh) {
            // no usable up-next item left: fetch a new up-next list for the current video
            if (mUpNextTask != null) {
                mUpNextTask.cancel(true);
            }
            mUpNextTask = new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                        // Asks the backend for videos related to mCurrVideoId in the user's
                        // country, with the id URL-encoded as UTF-8.
                        HttpRequest request = HttpRequest.get("https://music-backend.example/php/i_fetchUpNext.php?ytid=" + URLEncoder.encode(mCurrVideoId,"utf-8") + "&rc=" + UserInfoContainer.userCountry);
                        if (request.ok()) {
                            String data = HttpRequest.getUserHttpResponseData(request);
                            try {
                                JSONObject json = new JSONObject(data);
                                JSONArray jArray = json.getJSONArray("items");

                                // Cleared only after a successful response, so the list holds just
                                // this fetch's entries.
                                clearUpNext();
                                long totalViews = 0;

                                for (int i=0; i < jArray.length(); i++) {
                                    JSONObject json_data = jArray.getJSONObject(i);
                                    // Only entries of kind youtube#video are kept; the others add
                                    // nothing to the views total or the list.
                                    if (json_data.getString("kind").equals("youtube#video")) {
                                        String ytid = json_data.getString("id");
                                        String cover = json_data.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url");
                                        String strName = json_data.getJSONObject("snippet").getString("title");
                                        long views = json_data.getJSONObject("statistics").getInt("viewCount");
                                        totalViews += views;
                                        // Splits the title on "-", so "Artist - Title" gives name
                                        // "Artist " and subName " Title" with the spaces kept. Any
                                        // parts after the second are dropped.
                                        String[] nameParts = strName.split("-");
                                        PlayerListItem trackItem;
                                        if (nameParts.length == 1) {
                                            trackItem = new PlayerListItem(cover, nameParts[0], "");
                                        } else {
                                            trackItem = new PlayerListItem(cover, nameParts[0], nameParts[1]);
                                        }
                                        trackItem.metaData.ytid = ytid;
                                        trackItem.metaData.views = views;
                                        mUpNextQueueArr.add(mUpNextQueueArr.size(), trackItem);
                                    }
                                }
                                if (jArray.length() > 0) {
                                    // The threshold is the average views of the kept videos: 100,
                                    // 200 and 600 views give 900 / 3 = 300, so later entries under
                                    // 300 views trigger a new fetch.
                                    mUpNextViewCntThresh = totalViews / mUpNextQueueArr.size();
                                } else {
                                    mUpNextViewCntThresh = 0;
                                }

                                // Advances the play-order position before the new entry is
                                // appended, so that it points at the slot the appended track takes
                                // when there is no shuffle.
                                ++UserInfoContainer.queueIter;

                                if (mUpNextViewCntThresh > 0) {

                                    // Appends the first related video to the end of the queue.
                                    // Then the permutation is rebuilt for the new length, shuffled
                                    // when shuffle is on, and the URL extraction thread is started
                                    // again.
                                    UserInfoContainer.addListenQueue(UserInfoContainer.listenQueueArr.size(),
                                            mUpNextQueueArr.get(0).name, mUpNextQueueArr.get(0).subName, mUpNextQueueArr.get(0).cover,
                                            getActivity().getApplicationContext());
                                    UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(), UserInfoContainer.queueShuffle);
                                    UserInfoContainer.startUriExtractThread();
                                    ++mUpNextIdx;
                                    // Old search candidates are dropped so that errorTrackCommand
                                    // does not retry a video that belongs to the previous track.
                                    mSearchResArr.clear();
                                    mCurrVideoIdx = 0;
                                } else {
                                    // With no usable related videos, play wraps to the start of
                                    // the play order.
                                    UserInfoContainer.queueIter = 0;
                                }

                                UserInfoContainer.playingQueueIdx = UserInfoContainer.listenQueueIndices.get(UserInfoContainer.queueIter);

                                mUpNextItem = UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx);

                                // Called from the worker thread. playTrackCommand posts its own
                                // host notification to the UI thread, and so does the next
                                // statement.
                                playTrackCommand(mUpNextItem);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListener.OnYtFragmentInteraction(mUpNextItem, PlayerActionEnum.ePLAYER_ACTION_NEXT);
                                    }
                                });


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // onPostExecute runs on the UI thread. The host is asked to refresh the image
                    // only when the playing entry's cover is empty or contains "nocover".
                    if (UserInfoContainer.isListenQueueIndexValid()) {
                        PlayerListItem currSong = UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx);
                        if (currSong.cover.isEmpty() || currSong.cover.indexOf("nocover") >= 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.OnYtFragmentInteraction(mUpNextItem, PlayerActionEnum.ePLAYER_ACTION_UPDATE_IMAGE);
                                }
                            });
                        }
                    }
                }
            };
            // On HONEYCOMB and later, execute() runs tasks one after another, so the thread pool
            // executor is used to let this fetch run alongside other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mUpNextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mUpNextTask.execute();
            }
            return false;
        }
        // A usable stored entry is queued with no network call, and mUpNextIdx moves past it.
        UserInfoContainer.addListenQueue(UserInfoContainer.listenQueueArr.size(),
                mUpNextQueueArr.get(mUpNextIdx).name, mUpNextQueueArr.get(mUpNextIdx).subName, mUpNextQueueArr.get(mUpNextIdx).cover,
                getActivity().getApplicationContext());
        UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(), UserInfoContainer.queueShuffle);
        UserInfoContainer.startUriExtractThread();
        ++mUpNextIdx;
        return true;
    }

    /**
     * Does nothing unless isPlayable. Otherwise it tries the next search candidate for the same
     * queue entry. It stores the new id there, raises retryCnt, clears the cached URL and plays
     * through playMediaPlayerTrack, which skips the search. When the candidates run out, it resets
     * the index and moves to the next track.
     */
    private void errorTrackCommand(YouTubePlayer.ErrorReason reason, boolean isPlayable) {

        if (isPlayable) {
            reason = YouTubePlayer.ErrorReason.NOT_PLAYABLE;
            ++mCurrVideoIdx;
            if (mCurrVideoIdx < mSearchResArr.size()) {
                mCurrVideoId = mSearchResArr.get(mCurrVideoIdx).name;
                mPauseSeekTime = 0;
                PlayerListItem currSong = UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx);
                currSong.metaData.ytid = mCurrVideoId;
                currSong.metaData.retryCnt++;
                currSong.metaData.yexUrl = "";
                // Same rule as the stuck-track recovery: the shadow copy's URL is cleared only
                // from the second retry on.
                if (currSong.metaData.retryCnt > 1) {
                    UserInfoContainer.shadowListenQueueMap.get(currSong.name + currSong.subName).metaData.yexUrl = "";
                }
                UserInfoContainer.listenQueueArr.set(UserInfoContainer.playingQueueIdx, currSong);
                playMediaPlayerTrack(currSong);
            } else {
                mCurrVideoIdx = 0;
                playNextTrack();
            }
        }
    }

    /**
     * Only a playing player is actually paused, with its position saved and the Wi-Fi lock
     * dropped; the MediaPlayer itself is kept. The state changes on every call, though, even when
     * nothing was playing.
     */
    private void pauseTrackCommand(boolean startNewTrack) {
        if (mPlayerState == PlayerStateEnum.ePLAYER_STATE_PLAY) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mCurrentPosition = getCurrentStreamPosition();
                }
            }
            relaxResources(false);
        }
        if (startNewTrack) {
            mPlayerState = PlayerStateEnum.ePLAYER_STATE_START_NEW_TRACK;
        } else {
            mPlayerState = PlayerStateEnum.ePLAYER_STATE_PAUSE;
        }
        // Nothing is playing any more, so the noisy broadcast is no longer needed.
        unregisterAudioNoisyReceiver();
    }
    /**
     * If the player still sits at the saved position, it starts right away. Otherwise, for example
     * with 30000 saved and 45000 set by the host, it seeks to 45000 and onSeekComplete starts
     * playback from the BUFFERING state. No audio focus is requested here.
     */
    private void resumeTrackCommand() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.getCurrentPosition() == mCurrentPosition) {
                mMediaPlayer.start();
                mPlayerState = PlayerStateEnum.ePLAYER_STATE_PLAY;
            } else {
                mMediaPlayer.seekTo(mCurrentPosition);
                mPlayerState = PlayerStateEnum.ePLAYER_STATE_BUFFERING;
            }
        }
    }

    private void playTrackCommand(final PlayerListItem item) {
        // An earlier search is cancelled so that it cannot overwrite the queue entry or start a
        // stale video.
        if (mPlayTask != null && mPlayTask.getStatus() != AsyncTask.Status.FINISHED) {
            mPlayTask.cancel(true);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        // The host is told a track is being prepared; posted because this method can also run on a
        // worker thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.OnYtFragmentInteraction(null, PlayerActionEnum.ePLAYER_ACTION_PREPARE_TRACK_BEGIN);
            }
        });

        // The search runs only when neither the entry nor its shadow copy has a video id. This
        // relies on shadowListenQueueMap holding an entry under the key name + subName.
        if (item.metaData.ytid == "" && UserInfoContainer.shadowListenQueueMap.get(item.name+item.subName).metaData.ytid == "") {
            mPlayTask = new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                        // The search text is name and subName joined by a space and URL-encoded as
                        // UTF-8, along with the user's country.
                        HttpRequest request = HttpRequest.get("https://music-backend.example/php/i_songsearch_default.php?mb=1"+ "&qs=" + URLEncoder.encode(item.name + " " + item.subName,"utf-8") + "&rc=" + UserInfoContainer.userCountry);
                        if (request.ok()) {
                            String data = HttpRequest.getUserHttpResponseData(request);
                            try {
                                JSONObject json = new JSONObject(data);
                                // A search that a newer track replaced must not touch the queue.
                                if (isCancelled()) {
                                    return null;
                                }
                                mSearchResArr.clear();
                                mCurrVideoIdx = 0;

                                // The response carries a single videoId. If it is empty, no
                                // candidate is added and the user sees the "Track problem" toast.
                                if (!json.getString("videoId").equals("")) {
                                    mSearchResArr.add(mSearchResArr.size(), new PlayerListItem("", json.getString("videoId"), ""));
                                }

                                if (mSearchResArr.size() > 0) {

                                    mCurrVideoId = mSearchResArr.get(mCurrVideoIdx).name;
                                    if (mCurrVideoId != null && !mCurrVideoId.isEmpty()) {
                                        mPauseSeekTime = 0;
                                        item.metaData.ytid = mCurrVideoId;
                                        // The found id is written back to the entry at the current
                                        // playingQueueIdx, so later plays of this entry skip the
                                        // search.
                                        UserInfoContainer.listenQueueArr.set(UserInfoContainer.playingQueueIdx, item);

                                        playMediaPlayerTrack(item);
                                        mPlayerState = PlayerStateEnum.ePLAYER_STATE_PLAY;
                                    } else {
                                        // Toasts are shown on the UI thread, not on this worker.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), "Track error", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), "Track problem", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the UI thread. It sends the candidate item, whose name field holds
                    // the video id, to the host when the playing entry has no usable cover.
                    PlayerListItem currSong = UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx);
                    if (mCurrVideoIdx < mSearchResArr.size() && (currSong.cover.isEmpty() || currSong.cover.indexOf("nocover") >= 0)) {
                        mListener.OnYtFragmentInteraction(mSearchResArr.get(mCurrVideoIdx), PlayerActionEnum.ePLAYER_ACTION_UPDATE_IMAGE);
                    }

                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mPlayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mPlayTask.execute();
            }
        } else {
            // The known-id path: the shadow copy's id fills in a missing one, then playback goes
            // straight to URL resolution.
            if (item.metaData.ytid == "") {
                // take the ytid from the shadow queue entry
                item.metaData.ytid = UserInfoContainer.shadowListenQueueMap.get(item.name+item.subName).metaData.ytid;
            }
            mCurrVideoId = item.metaData.ytid;
            playMediaPlayerTrack(item);
        }
    }

    /**
     * Drives the embedded YouTubePlayer directly instead of the MediaPlayer, and needs
     * mYouTubePlayer to be non-null.
     */
    public void loadVideo(String ytid) {
        mCurrVideoId = ytid;
        mPauseSeekTime = 0;
        mYouTubePlayer.loadVideo(mCurrVideoId);
        mPlayerState = PlayerStateEnum.ePLAYER_STATE_PLAY;
    }


    public int getHeight() {
        return mPlayerLayout.getHeight();
    }

    public int getWidth() {
        return mPlayerLayout.getWidth();
    }

    public void closeFullScreen() {
        mYouTubePlayer.setFullscreen(false);
    }

    public boolean isFullScreen() {
        return mIsfullScreen;
    }

    /**
     * Falls back to the saved position when there is no MediaPlayer, for example after
     * handlePlayerStopRequest has released it.
     */
    public int getCurrentStreamPosition() {
        if (mMediaPlayer !=  null) {
            return mMediaPlayer.getCurrentPosition();
        } else {
            return mCurrentPosition;
        }
    }
    /**
     * Only stores the position. SEEK_PROGREES_BAR or a resume is what applies it.
     */
    public void setCurrentStreamPosition(int position) {
        mCurrentPosition = position;
    }

    /**
     * Returns 0 when no MediaPlayer exists.
     */
    public int getTrackDuration() {
        if (mMediaPlayer !=  null) {
            return mMediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Turns a video id into a stream URL. The extraction callback stores the URL on the playing
     * queue entry and prepares the player when asked. On failure it notifies the host, shows a
     * toast and hands off to errorTrackCommand.
     */
    private void extractYtidUri(final String ytid, final boolean isPlayable) {

        String youtubeLink = "http://youtube.com/watch?v="+ ytid;

        // An unfinished extraction belongs to an earlier track, so it is cancelled before it can
        // write its URL onto whatever entry is then playing.
        if (mYex != null && mYex.getStatus() != AsyncTask.Status.FINISHED) {
            mYex.cancel(true);
        }
        mYex = new YouTubeExtractor(getActivity()) {
            @Override
            protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta, boolean playWhenReady) {
                if (ytFiles != null) {
                    // pick the preferred itag, falling back to the first available stream
                    String yexUrl = ytFiles.valueAt(0).getUrl();
                    if (ytFiles.get(22) != null) {
                        yexUrl = ytFiles.get(22).getUrl();
                    } else if (ytFiles.get(251) != null) {
                        yexUrl = ytFiles.get(251).getUrl();
                    } else if (ytFiles.get(171) != null) {
                        yexUrl = ytFiles.get(171).getUrl();
                    } else if (ytFiles.get(140) != null) {
                        yexUrl = ytFiles.get(140).getUrl();
                    } else if (ytFiles.get(43) != null) {
                        yexUrl = ytFiles.get(43).getUrl();
                    } else if (ytFiles.get(18) != null) {
                        yexUrl = ytFiles.get(18).getUrl();
                    }
                    // The URL is written to whichever entry is playing when extraction finishes,
                    // and only when the queue index is valid.
                    if (UserInfoContainer.isListenQueueIndexValid()) {
                        PlayerListItem currSong = UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx);
                        currSong.metaData.yexUrl = yexUrl;
                        UserInfoContainer.listenQueueArr.set(UserInfoContainer.playingQueueIdx, currSong);
                    }
                    if (playWhenReady) {
                        prepareMediaPlayerForPlay(yexUrl);
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListener.OnYtFragmentInteraction(null, PlayerActionEnum.ePLAYER_ACTION_PREPARE_TRACK_DONE);
                        }
                    });
                    Toast.makeText(getActivity(), "Unable to play track #1", Toast.LENGTH_LONG).show();
                    errorTrackCommand(YouTubePlayer.ErrorReason.NOT_PLAYABLE, isPlayable);
                }
            }
        };
        mYex.extract(youtubeLink, false, false, isPlayable, "play");

    }


    /**
     * Requests focus and registers the noisy receiver, then resets the position to 0. A paused
     * player that still exists is resumed by configMediaPlayerState, which seeks to 0 when the
     * player is elsewhere. Otherwise the stream URL is taken from the entry, then the shadow copy,
     * and only then from a new extraction.
     */
    private void playMediaPlayerTrack(final PlayerListItem item) {

        mPlayOnFocusGain = true;
        tryToGetAudioFocus();
        registerAudioNoisyReceiver();
        mCurrentPosition = 0;
        if (mPlayerState == PlayerStateEnum.ePLAYER_STATE_PAUSE && mMediaPlayer != null) {
            configMediaPlayerState();
        } else {
            // relaxResources(false) drops the Wi-Fi lock but keeps the MediaPlayer, and
            // prepareMediaPlayerForPlay acquires the lock again.
            mPlayerState = PlayerStateEnum.ePLAYER_STATE_STOPPED;
            relaxResources(false); // relax all resources
            if (item.metaData.ytid == "") {
                item.metaData.ytid = UserInfoContainer.shadowListenQueueMap.get(item.name + item.subName).metaData.ytid;
                UserInfoContainer.listenQueueArr.set(UserInfoContainer.playingQueueIdx, item);
            }
            if (item.metaData.yexUrl == "") {
                // A URL cached on the shadow copy is copied onto the queue entry, which avoids a
                // new extraction.
                if (UserInfoContainer.shadowListenQueueMap.get(item.name + item.subName).metaData.yexUrl != "") {
                    item.metaData.yexUrl = UserInfoContainer.shadowListenQueueMap.get(item.name + item.subName).metaData.yexUrl;
                    UserInfoContainer.listenQueueArr.set(UserInfoContainer.playingQueueIdx, item);
                    prepareMediaPlayerForPlay(item.metaData.yexUrl);
                } else {
                    extractYtidUri(mCurrVideoId,true);
                }
            } else {
                prepareMediaPlayerForPlay(item.metaData.yexUrl);
            }
        }
    }

    /**
     * createMediaPlayerIfNeeded resets an existing player to the idle state first, because
     * setDataSource is only allowed there. prepareAsync returns at once and calls onPrepared
     * later. An IOException shows a toast and tries the next search candidate.
     */
    private void prepareMediaPlayerForPlay(String uri) {
        try {
            createMediaPlayerIfNeeded();
            mPlayerState = PlayerStateEnum.ePLAYER_STATE_BUFFERING;
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(uri);
            mMediaPlayer.prepareAsync();
            mWifiLock.acquire();
            // Pending handler tasks, the stuck-track runnable included, are dropped once a prepare
            // has started.
            mHandler.removeCallbacksAndMessages(null);
        } catch (IOException ex) {
            Toast.makeText(getActivity(), "Network is slow", Toast.LENGTH_LONG).show();
            errorTrackCommand(YouTubePlayer.ErrorReason.NOT_PLAYABLE,true);

        }
    }
    /**
     * A refused request leaves mAudioFocus at NO_DUCK, so the next configMediaPlayerState does not
     * start playback.
     */
    private void tryToGetAudioFocus() {
        // request focus for music stream
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AUDIO_FOCUSED;
        } else  {
            mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * The position is read before relaxResources(true) sets mMediaPlayer to null, so
     * getCurrentStreamPosition can still report it afterwards.
     */
    private void handlePlayerStopRequest() {
        mPlayerState = PlayerStateEnum.ePLAYER_STATE_FLUSH;
        mCurrentPosition = getCurrentStreamPosition();
        giveUpAudioFocus();
        unregisterAudioNoisyReceiver();
        relaxResources(true); // release everything

    }
    /**
     * The focus level is lowered only if abandoning focus succeeds.
     */
    private void giveUpAudioFocus() {
        if (mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }
    /**
     * Brings the player in line with the focus level. Without focus, a playing track is paused.
     * With focus, the volume is set, and if a start is pending the player starts or seeks.
     * Example: after onPrepared, both the saved and the actual position are 0, so it starts and
     * the state becomes PLAY.
     */
    private void configMediaPlayerState() {
        if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {

            // Without focus, nothing changes unless the state is PLAY.
            if (mPlayerState == PlayerStateEnum.ePLAYER_STATE_PLAY) {
                if ( mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
                    mMediaPlayer.pause();
                    mCurrentPosition = getCurrentStreamPosition();
                }
                relaxResources(false); // release everything except MediaPlayer
                mPlayerState = PlayerStateEnum.ePLAYER_STATE_PAUSE;
                unregisterAudioNoisyReceiver();

            }
        } else {
            // we have audio focus:
            registerAudioNoisyReceiver();
            if (mAudioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                if ( mMediaPlayer != null ) {
                    mMediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK);
                }
            } else {
                if ( mMediaPlayer != null ) {
                    mMediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
                }
            }

            if (mPlayOnFocusGain) {
                if ( mMediaPlayer != null && !mMediaPlayer.isPlaying() ) {
                    // A different saved position, for example after a seek request while paused,
                    // goes through seekTo; onSeekComplete then starts it.
                    if (mCurrentPosition == getCurrentStreamPosition()) {
                        mMediaPlayer.start();
                        mPlayerState = PlayerStateEnum.ePLAYER_STATE_PLAY;
                    } else {
                        mMediaPlayer.seekTo(mCurrentPosition);
                        mPlayerState = PlayerStateEnum.ePLAYER_STATE_BUFFERING;
                    }
                }
                mPlayOnFocusGain = false;
            }
        }
    }


    /**
     * Maps each focus change to a focus level, then applies it through configMediaPlayerState. Any
     * loss that stops playback while in PLAY sets mPlayOnFocusGain, so a later AUDIOFOCUS_GAIN
     * resumes it. A ducking loss only lowers the volume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mAudioFocus = AUDIO_FOCUSED;
        }
        // focus lost, possibly with ducking allowed:
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            mAudioFocus = (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) ?
                    AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;

            if (mPlayerState == PlayerStateEnum.ePLAYER_STATE_PLAY && mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
                mPlayOnFocusGain = true;
            }
        }
        configMediaPlayerState();

    }
    /**
     * Records where the seek landed. Playback starts only when the state is BUFFERING, which
     * resumes, focus handling and the seek action set, so a seek made while paused stays paused.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mCurrentPosition = mp.getCurrentPosition();
        if (mPlayerState == PlayerStateEnum.ePLAYER_STATE_BUFFERING) {
            registerAudioNoisyReceiver();
            mMediaPlayer.start();
            mPlayerState = PlayerStateEnum.ePLAYER_STATE_PLAY;
        }
    }

    /**
     * Advances first, so by the time the host hears MEDIA_ON_COMPLETED the next track is already
     * loading.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playNextTrack();
        mListener.OnYtFragmentInteraction(null, PlayerActionEnum.ePLAYER_ACTION_MEDIA_ON_COMPLETED);
    }


    /**
     * configMediaPlayerState runs first and may start playback. The host is then told preparation
     * is done, on the UI thread.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        configMediaPlayerState();
        mPlayerState = PlayerStateEnum.ePLAYER_STATE_PLAY;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.OnYtFragmentInteraction(null, PlayerActionEnum.ePLAYER_ACTION_PREPARE_TRACK_DONE);
            }
        });
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so onCompletion is not also called.
     * The track then moves on to the next candidate or the next track.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getActivity(), "Unable to play track #2", Toast.LENGTH_LONG).show();
        mListener.OnYtFragmentInteraction(null, PlayerActionEnum.ePLAYER_ACTION_HIDE_OVERLAY);
        errorTrackCommand(YouTubePlayer.ErrorReason.UNKNOWN,true);
        return true; // error handled
    }

    /**
     * Listeners and a partial wake lock are set only once, when the player is created. A reused
     * player is just reset to idle for the next setDataSource.
     */
    private void createMediaPlayerIfNeeded() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setWakeMode(getActivity().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
        } else {
            mMediaPlayer.reset();
        }
    }
    /**
     * With false, only the Wi-Fi lock is released and the player is kept for resuming. With true,
     * the player is reset, released and set to null, so the next prepare builds a new one.
     */
    private void relaxResources(boolean releaseMediaPlayer) {
        if (releaseMediaPlayer && mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * Uses the activity context, so it needs the fragment to be attached.
     */
    private void registerAudioNoisyReceiver() {

        if (!mAudioNoisyReceiverRegistered) {
            getActivity().registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            getActivity().unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    /**
     * A start that is waiting for audio focus counts as playing.
     */
    public boolean isMediaPlayerPlaying() {
        if (mPlayOnFocusGain || (mMediaPlayer != null && mMediaPlayer.isPlaying())) {
            return true;
        }
        return false;
    }

    /**
     * item is null for PREPARE_TRACK_BEGIN, PREPARE_TRACK_DONE, HIDE_OVERLAY and
     * MEDIA_ON_COMPLETED notifications.
     */
    public interface OnYtFragmentInteractionListener {
        void OnYtFragmentInteraction(PlayerListItem item, PlayerActionEnum e);
    }

}
