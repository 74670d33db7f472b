/*
 * Shows one tab's playlist items in a vertical RecyclerView and forwards item actions to the
 * hosting activity through OnListFragmentInteractionListener. newInstance stores the tab index and
 * fragment type in the arguments, and onCreate reads them back. onCreateView passes them, along
 * with the listener set in onAttach and any font set through setFontFamily, to the adapter. When
 * the adapter holds no items, an empty-state panel with a sign-in button is shown. Each resume
 * logs a SELECT_CONTENT analytics event naming the tab and the current user.
 */
package com.pelmetia.pelmetia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class PlaylistItemFragment extends Fragment {

    private static final String ARG_TAB_INDEX = "column-count";
    private static final String ARG_FRAG_TYPE = "frag-type";
    /**
     * These defaults apply when the fragment was created without arguments; the index selects a
     * TabType by its ordinal.
     */
    private int mTabIndex = 1;
    private String mType = "TABS";
    private OnListFragmentInteractionListener mListener;
    private Typeface mFontFamily;
    private View mView;
    private FirebaseAnalytics mFirebaseAnalytics;
    PlaylistItemRecyclerViewAdapter mViewAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlaylistItemFragment() {
    }

    /**
     * tabIndex is an ordinal of TabType, so it must be a valid one.
     */
    public static PlaylistItemFragment newInstance(String type, int tabIndex) {
        PlaylistItemFragment fragment = new PlaylistItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_INDEX, tabIndex);
        args.putString(ARG_FRAG_TYPE, type);
        // The fragment manager recreates the fragment with the empty constructor, and because the
        // values are stored as arguments, onCreate can restore them.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mTabIndex = getArguments().getInt(ARG_TAB_INDEX);
            mType = getArguments().getString(ARG_FRAG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_playlist_item_list, container, false);
        // mListener and mFontFamily are read here, so the host must already be attached and
        // setFontFamily called beforehand for the font to reach the adapter.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity().getApplication());
        // If plList is not a RecyclerView, no adapter is created, getAdapter returns null and
        // handleEmptyTab is not run.
        if (mView.findViewById(R.id.plList) instanceof RecyclerView) {
            Context context = mView.findViewById(R.id.plList).getContext();
            RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.plList);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            mViewAdapter = new PlaylistItemRecyclerViewAdapter(context, mType, layoutManager, mTabIndex, mListener,
                    mFontFamily);
            recyclerView.setAdapter(mViewAdapter);
            // This runs after the adapter is set, so the empty panel reflects the adapter's
            // initial item count.
            handleEmptyTab();
            Button btn = (Button) mView.findViewById(R.id.emptyPlContentButton);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sign-in action carries a placeholder item with blank strings and a null
                    // third argument, since it concerns no particular playlist.
                    mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_INTERACTIVE_SIGNIN, new PlayerListItem("", "", null));

                }
            });
        }
        return mView;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here makes a host without the listener fail when the fragment attaches rather
        // than on the first click.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }
    
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and above only the Context overload assigns the listener, so this check runs
        // just on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //onAttach(Context) is not called on pre API 23 versions of Android and onAttach(Activity) is deprecated
            if (activity instanceof OnListFragmentInteractionListener) {
                mListener = (OnListFragmentInteractionListener) activity;
            } else {
                throw new RuntimeException(activity.toString()
                        + " must implement OnListFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops this fragment's reference to the host it was attached to.
        mListener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // mTabIndex must be a valid TabType ordinal or this lookup throws; for the home tab the
        // item id is "Home_" followed by UserInfoContainer.currUId, and tabs other than home and
        // playlists log the event with no ITEM_ID.
        UserInfoContainer.TabType tabType = UserInfoContainer.TabType.values()[mTabIndex];
        Bundle params = new Bundle();
        switch (tabType)
        {
            case eHOME_TABTYPE:
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "Home_" + UserInfoContainer.currUId);
                break;
            case ePLAYLISTS_TABTYPE:
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "Playlists_" + UserInfoContainer.currUId);
                break;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    public void setFontFamily (Typeface fontFamily)
    {
        mFontFamily = fontFamily;
    }

    public PlaylistItemRecyclerViewAdapter getAdapter()
    {
        return mViewAdapter;
    }

    /**
     * mView and mViewAdapter must already be set by onCreateView; the method sets the panel to
     * visible or gone on every call, so it can be run again whenever the item count changes.
     */
    public void handleEmptyTab() {
        RelativeLayout emptyLayout = (RelativeLayout) mView.findViewById(R.id.emptyPlContentHolder);
        if (mViewAdapter.getItemArrSize() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            Button btn = (Button) mView.findViewById(R.id.emptyPlContentButton);
            // Signed-in users see only the caption, because the button starts sign-in.
            if (UserInfoContainer.isLoggeIn)
                btn.setVisibility(View.GONE);
            else
                btn.setVisibility(View.VISIBLE);
            TextView caption = (TextView) mView.findViewById(R.id.emptyPlContentCaption);
            // Only the playlists tab changes the caption; other tabs keep the text defined in the
            // layout.
            if (UserInfoContainer.TabType.values()[mTabIndex] == UserInfoContainer.TabType.ePLAYLISTS_TABTYPE)
                caption.setText("No playlists created");
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * userAction says what happened, and item is the playlist it concerns or a blank
         * placeholder for sign-in.
         */
        void onListFragmentInteraction(UserInfoContainer.UserAction userAction, PlayerListItem item);
    }
}
