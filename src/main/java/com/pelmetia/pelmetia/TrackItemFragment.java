package com.pelmetia.pelmetia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class TrackItemFragment extends Fragment
{
    private OnListFragmentInteractionListener mListener;
    private static final String ARG_TAB_INDEX        = "column-count";
    private static final String ARG_FRAG_TYPE        = "frag-type";
    private              int    mTabIndex            = 1;

    private TrackItemRecyclerViewAdapter mViewAdapter;
    private String   mType    = "TABS";
    private Typeface mFontFamily;
    private LinearLayoutManager mLinearLayoutManager;

    private FirebaseAnalytics mFirebaseAnalytics;
    private View              mView;

    /**
     * Empty public constructor required for the framework to recreate the fragment; arguments must
     * go through newInstance so they survive recreation.
     */
    public TrackItemFragment() {}

    @SuppressWarnings("unused")
    public static TrackItemFragment newInstance(String type, int tabIndex)
    {
        TrackItemFragment  fragment = new TrackItemFragment();
        Bundle             args = new Bundle();
        args.putInt(ARG_TAB_INDEX, tabIndex);
        args.putString(ARG_FRAG_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments the defaults stay: mTabIndex 1 and mType "TABS".
        if (getArguments() != null) {
            mTabIndex = getArguments().getInt(ARG_TAB_INDEX);
            mType        = getArguments().getString(ARG_FRAG_TYPE);
        }
    }
    /**
     * Builds the track list view and, for the listen queue tab, its queue controller.
     *
     * @param inflater           LayoutInflater object that can be used to inflate any views in the fragment
     * @param container          This is the parent view that the fragment's UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return View that is constructed within this method
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_trackitem_list, container, false);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity().getApplication());

        // Set the adapter
        if (mView.findViewById(R.id.trackList) instanceof RecyclerView)
        {
            Context                 context = mView.findViewById(R.id.trackList).getContext();
            RecyclerView            recyclerView = (RecyclerView) mView.findViewById(R.id.trackList);
            mLinearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(mLinearLayoutManager);
            mViewAdapter = new TrackItemRecyclerViewAdapter(context,
                                                            mType,
                                                            mTabIndex,
                                                            mListener,
                                                            mFontFamily,
                                                            mLinearLayoutManager);
            recyclerView.setAdapter(mViewAdapter);

            handleEmptyTab();

            // Handle the queue controller visibility
            if (UserInfoContainer.TabType.values()[mTabIndex] == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE)
            {
                final TextView clearIcon   = mView.findViewById(R.id.clearQueueIcon);
                clearIcon.setTypeface(mFontFamily);
                clearIcon.setText("\uf014");
                final TextView repeatIcon   = mView.findViewById(R.id.playerRepeatIcon);
                repeatIcon.setTypeface(mFontFamily);
                repeatIcon.setText("\uf01e");
                final TextView shuffleIcon   = mView.findViewById(R.id.playerShuffleIcon);
                shuffleIcon.setTypeface(mFontFamily);
                shuffleIcon.setText("\uf074");
                final TextView saveIcon   = mView.findViewById(R.id.saveQueueIcon);
                saveIcon.setTypeface(mFontFamily);
                saveIcon.setText("\uf0c7");
                // Captures the layout's default icon color before any icon is tinted, so every
                // listener can restore an icon to its untinted state; it is read from clearIcon,
                // which is never tinted before this point.
                final int mOrigColorIdx = clearIcon.getCurrentTextColor();

                // Tints the toggle icons to match the repeat and shuffle flags as they stand when
                // the view is built, since a recreated view would otherwise show both toggles as
                // off.
                if (UserInfoContainer.queueRepeat)
                {
                    repeatIcon.setTextColor(getResources().getColor(R.color.tabColor));
                }
                if (UserInfoContainer.queueShuffle)
                {
                    shuffleIcon.setTextColor(getResources().getColor(R.color.tabColor));
                }

                // Show it, unless handleEmptyTab hid it for an empty queue
                LinearLayout mQueueController = mView.findViewById(R.id.queueController);
                mQueueController.setVisibility(mViewAdapter.getItemArrSize() == 0 ? View.GONE : View.VISIBLE);

                // Add listeners for the playback controllers
                clearIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Give the UI the visual feedback
                        clearIcon.setTextColor(getResources().getColor(R.color.tabColor));
                        // Flashes the clear icon for 200 ms as a tap cue; the Runnable holds
                        // clearIcon, so it may still run after the view is gone.
                        new Handler().postDelayed(new Runnable(){
                            public void run(){
                                clearIcon.setTextColor(mOrigColorIdx);
                            }
                        }, 200);

                        // Clear the listen queue
                        UserInfoContainer.listenQueueIndices.clear();
                        UserInfoContainer.listenQueueArr.clear();
                        UserInfoContainer.queueIter        = 0;
                        UserInfoContainer.playingQueueIdx  = UserInfoContainer.PLAYER_OFF_Q_IDX;
                        handleEmptyTab();

                        // Notify the main activity
                        mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_FLUSH_QUEUE,
                                                            new PlayerListItem("", "", null));
                    }
                });
                repeatIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // This feature only works when queue playback is active
                        if (UserInfoContainer.isListenQueueIndexValid())
                        {
                            // Sets the new tint from the current flag but does not flip
                            // queueRepeat here; the listener handling eUSER_ACTION_REPEAT_QUEUE is
                            // left to toggle it, so the tint assumes that toggle happens.
                            if (UserInfoContainer.queueRepeat)
                            {
                                repeatIcon.setTextColor(mOrigColorIdx);
                            }
                            else
                            {
                                repeatIcon.setTextColor(getResources().getColor(R.color.tabColor));
                            }

                            mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_REPEAT_QUEUE,
                                                                new PlayerListItem("", "", null));
                        }
                        else
                        {
                            // With no valid queue index the tap only forces the icon back to
                            // untinted and sends nothing, so repeat cannot be switched on outside
                            // queue playback.
                            repeatIcon.setTextColor(mOrigColorIdx);
                        }
                    }
                });
                shuffleIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // This feature only works when queue playback is active
                        if (UserInfoContainer.isListenQueueIndexValid())
                        {
                            // As with repeat, the tint shows the state after the toggle while the
                            // flag itself is flipped by whoever handles
                            // eUSER_ACTION_SHUFFLE_QUEUE.
                            if (UserInfoContainer.queueShuffle)
                            {
                                shuffleIcon.setTextColor(mOrigColorIdx);
                                // Continue iterating from the playing track's index
                                UserInfoContainer.queueIter = UserInfoContainer.playingQueueIdx;
                            }
                            else
                            {
                                shuffleIcon.setTextColor(getResources().getColor(R.color.tabColor));
                            }

                            // Notify the main activity
                            mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_SHUFFLE_QUEUE,
                                                                new PlayerListItem("", "", null));
                        }
                        else
                        {
                            shuffleIcon.setTextColor(mOrigColorIdx);
                        }
                    }
                });
                saveIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Check if the user is logged-in
                        if (UserInfoContainer.isLoggeIn)
                        {
                            if (UserInfoContainer.listenQueueArr.size() != 0)
                            {
                                // Give the UI the visual feedback
                                saveIcon.setTextColor(getResources().getColor(R.color.tabColor));
                                new Handler().postDelayed(new Runnable(){
                                    public void run(){
                                        saveIcon.setTextColor(mOrigColorIdx);
                                    }
                                }, 200);

                                // Notify the main activity
                                mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_SAVE_QUEUE,
                                                                    new PlayerListItem("", "", null));
                            }
                        }
                        else
                        {
                            // Notify the main activity
                            mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_SAVE_QUEUE,
                                                                new PlayerListItem("", "", null));
                        }
                    }
                });
            }
            else // This fragment is not the listen queue tab so hide the queue controller
            {
                // Hide it
                LinearLayout mQueueController = mView.findViewById(R.id.queueController);
                // Every tab other than the listen queue hides the controller bar, so the layout's
                // default visibility does not matter for those tabs.
                mQueueController.setVisibility(View.GONE);
            }

            // Add listener for the button
            Button btnSignIn = mView.findViewById(R.id.emptyTracksContentButton);
            // The empty-tab button is wired in every tab, but handleEmptyTab only makes it visible
            // for a logged-out user outside the listen queue tab.
            btnSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Notify the main activity
                    mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_INTERACTIVE_SIGNIN,
                                                        new PlayerListItem("", "", null));
                }
            });
        }
        return mView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Fails fast when the host does not implement the listener, since every click handler
        // calls mListener without a null check.
        if (context instanceof OnListFragmentInteractionListener)
        {
            mListener = (OnListFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                                               + " must implement OnListFragmentInteractionListener");
        }
    }
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // onAttach(Context) is not called on pre API 23 versions of Android
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            if (activity instanceof OnListFragmentInteractionListener)
            {
                mListener = (OnListFragmentInteractionListener) activity;
            }
            else
            {
                throw new RuntimeException(activity.toString()
                                                   + " must implement OnListFragmentInteractionListener");
            }
        }

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropped to avoid holding the activity after detach; any delayed callback or click after
        // this point that uses mListener would throw.
        mListener = null;
    }

    /**
     * UI update point that happens after onCreateView
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // mTabIndex is an ordinal of TabType, so it must lie in 0..values().length-1 or
        // values()[mTabIndex] throws ArrayIndexOutOfBoundsException; the same lookup in
        // onCreateView and handleEmptyTab has the same precondition.
        UserInfoContainer.TabType tabType = UserInfoContainer.TabType.values()[mTabIndex];

        // Track tab change in Firebase
        Bundle         bundle = new Bundle();
        // Tab types not listed log SELECT_CONTENT with an empty bundle instead of skipping the
        // event.
        switch (tabType)
        {
            case eFAV_TRACKS_TABTYPE   :
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Fav_Tracks_" + UserInfoContainer.currUId);
                break;
            case eHISTORY_TABTYPE      :
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "History_" + UserInfoContainer.currUId);
                break;
            case eLISTEN_QUEUE_TABTYPE :
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Queue_" + UserInfoContainer.currUId);
                break;
            default                    :
                break;
        }
        // mFirebaseAnalytics is set only in onCreateView, so this relies on onResume always
        // following onCreateView.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void setFontFamily(Typeface fontFamily)
    {
        mFontFamily = fontFamily;
    }

    public TrackItemRecyclerViewAdapter getAdapter()
    {
        return mViewAdapter;
    }

    /**
     * Shows the empty-tab view if this tab has no items, otherwise hides it
     */
    public void handleEmptyTab()
    {
        // Needs both mView and mViewAdapter, so calling it before onCreateView, or when trackList
        // was not a RecyclerView, throws NullPointerException.
        RelativeLayout emptyTabView   = mView.findViewById(R.id.emptyTracksContentHolder);
        if (mViewAdapter.getItemArrSize() == 0)
        {
            // Show the empty tab view
            emptyTabView.setVisibility(View.VISIBLE);

            Button btnSignIn = mView.findViewById(R.id.emptyTracksContentButton);
            // Always hide the sign-in button in the listen queue tab
            if (UserInfoContainer.isLoggeIn ||
                UserInfoContainer.TabType.values()[mTabIndex] == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE)
            {
                // Hide sign-in button
                btnSignIn.setVisibility(View.GONE);
            }
            else
            {
                // Show sign-in button
                btnSignIn.setVisibility(View.VISIBLE);
            }

            // Set the caption accordingly
            TextView tracksContentCaption = mView.findViewById(R.id.emptyTracksContentCaption);
            if (UserInfoContainer.TabType.values()[mTabIndex] == UserInfoContainer.TabType.eFAV_TRACKS_TABTYPE)
            {
                tracksContentCaption.setText("No favorite tracks yet");
            }
            else if (UserInfoContainer.TabType.values()[mTabIndex] == UserInfoContainer.TabType.eHISTORY_TABTYPE)
            {
                tracksContentCaption.setText("No history yet");
            }
            else // Listen queue
            {
                tracksContentCaption.setText("Listen queue is empty");

                // Hide the queue controller bar if it's shown
                LinearLayout mQueueController = mView.findViewById(R.id.queueController);
                mQueueController.setVisibility(View.GONE);
            }
        }
        else
        {
            // Hide it
            emptyTabView.setVisibility(View.GONE);

            // Brings the controller bar back once the queue has items again, undoing the hide done
            // on the empty path.
            if (UserInfoContainer.TabType.values()[mTabIndex] == UserInfoContainer.TabType.eLISTEN_QUEUE_TABTYPE)
            {
                // Show it
                LinearLayout mQueueController = mView.findViewById(R.id.queueController);
                mQueueController.setVisibility(View.VISIBLE);
            }
        }
    }
    public void scrollToPosition(int position)
    {
        mLinearLayoutManager.scrollToPosition(position);
        // Rebinds every row after the scroll, so visible rows redraw with whatever state the
        // adapter keys on the position, at the cost of a full rebind.
        mViewAdapter.notifyDataSetChanged();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener
    {
        void onListFragmentInteraction(UserInfoContainer.UserAction userAction, PlayerListItem item);
    }
}
