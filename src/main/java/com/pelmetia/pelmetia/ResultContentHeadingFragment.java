/*
 * Shows a header for the result item held in UserInfoContainer.mTrackResItem: its cover bitmap,
 * its name and three font-icon buttons. The play and queue buttons copy every track of the item
 * into the shared listen queue, rebuild the play order with createPerm and ask the hosting
 * activity through mListener to play a queue entry. The play button passes positions counting from
 * 0, and the queue button passes the queue's current size. The share button sends a plain-text
 * link through the system chooser. mListener is set in onAttach and cleared in onDetach, and the
 * analytics instance made in onCreateView is used again in onResume to log a screen view.
 */
package com.pelmetia.pelmetia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ResultContentHeadingFragment extends Fragment {

    /**
     * Takes no arguments because every displayed value is read from static UserInfoContainer
     * fields when the view is created, so the fragment keeps no arguments of its own to restore.
     */
    public static ResultContentHeadingFragment newInstance() {
        return new ResultContentHeadingFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ResultContentHeadingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Assigned in onCreateView and read in onResume, which runs after the view is created, so the
     * field is set before it is logged to.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_content_heading, container, false);

        // Needs the fragment to be attached, because getActivity() returns null otherwise.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getActivity().getApplication());

        ImageView headingImage = (ImageView) view.findViewById(R.id.resultHeadingImage);
        TextView headingName = (TextView) view.findViewById(R.id.resultHeadingName);
        final TextView headingPlayPlaylist = (TextView) view.findViewById(R.id.headingPlayPlaylist);
        final TextView headingQueuePlaylist = (TextView) view.findViewById(R.id.headingQueuePlaylist);
        final TextView headingShareContent = (TextView) view.findViewById(R.id.headingShareContent);

        // The typeface is loaded from assets each time the view is built, and the three label
        // strings set below render as icons only with this font.
        Typeface myTypeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/fontawesome.ttf");
        headingPlayPlaylist.setTypeface(myTypeface);
        headingPlayPlaylist.setText("\uf01d");
        headingQueuePlaylist.setTypeface(myTypeface);
        headingQueuePlaylist.setText("\uf055");
        headingShareContent.setTypeface(myTypeface);
        headingShareContent.setText("\uf1e1");

        // The play button's starting text colour is the value both the play and queue buttons go
        // back to after their 200 ms highlight, so the queue button is restored to this value
        // rather than its own.
        final int mOrigColorIdx = headingPlayPlaylist.getCurrentTextColor();

        // Looks up the large cover in the home, user-playlist and search caches in that order and
        // shows the first non-null bitmap. A cover found only in searchCache costs three lookups
        // plus a second search lookup to fetch it. When no cache has it, the second no-cover
        // bitmap is shown.
        if (UserInfoContainer.homeCache.getBigImage(UserInfoContainer.mTrackResItem.mResultsItem.cover) == null) {
            if (UserInfoContainer.userPlCache.getBigImage(UserInfoContainer.mTrackResItem.mResultsItem.cover) == null) {
                if (UserInfoContainer.searchCache.getBigImage(UserInfoContainer.mTrackResItem.mResultsItem.cover) == null) {
                    headingImage.setImageBitmap(UserInfoContainer.noCoverBitmaps[1]);
                } else {
                    headingImage.setImageBitmap(UserInfoContainer.searchCache.getBigImage(UserInfoContainer.mTrackResItem.mResultsItem.cover));
                }
            } else {
                headingImage.setImageBitmap(UserInfoContainer.userPlCache.getBigImage(UserInfoContainer.mTrackResItem.mResultsItem.cover));
            }
        } else {
            headingImage.setImageBitmap(UserInfoContainer.homeCache.getBigImage(UserInfoContainer.mTrackResItem.mResultsItem.cover));
        }

        headingName.setText(UserInfoContainer.mTrackResItem.mResultsItem.name);

        // Press feedback: the label turns tabColor, and a Handler created on the click's thread
        // restores the original colour 200 ms later.
        headingPlayPlaylist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headingPlayPlaylist.setTextColor(getResources().getColor(R.color.tabColor));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        headingPlayPlaylist.setTextColor(mOrigColorIdx);
                    }
                }, 200);

                // Passes i as the position, so the item's tracks are given positions 0, 1, 2 and
                // so on, unlike the queue button, which passes the queue's current size.
                for (int i = 0 ; i < UserInfoContainer.mTrackResItem.mTracksResArr.size() ; i++) {
                    UserInfoContainer.addListenQueue(i, UserInfoContainer.mTrackResItem.mTracksResArr.get(i).name,
                            UserInfoContainer.mTrackResItem.mTracksResArr.get(i).subName,
                            UserInfoContainer.mTrackResItem.mTracksResArr.get(i).cover, view.getContext());
                }

                UserInfoContainer.startUriExtractThread();
                // Tests the whole queue, not the item's track count, so an item with no tracks
                // still starts playback and shows the Playing toast when the queue already held
                // entries.
                if (UserInfoContainer.listenQueueArr.size() > 0) {
                    // Rebuilds the play order over the full new queue length, so any earlier order
                    // is discarded and queueIter restarts at 0.
                    UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(), UserInfoContainer.queueShuffle);
                    UserInfoContainer.queueIter = 0;
                    // playingQueueIdx is an index into listenQueueArr taken from the permutation,
                    // not the step position itself.
                    UserInfoContainer.playingQueueIdx = UserInfoContainer.listenQueueIndices.get(UserInfoContainer.queueIter);

                    // Plays the entry at the first step of the play order, which with shuffle on
                    // may not be the first inserted track. mListener is null after onDetach, so
                    // this path relies on the fragment still being attached.
                    mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_PLAY_TRACK, UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx));
                    Toast.makeText(view.getContext(), "Playing " + UserInfoContainer.mTrackResItem.mResultsItem.name, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(view.getContext(), "Playlist is empty - no tracks added", Toast.LENGTH_SHORT).show();
                }
            }
        });

        headingQueuePlaylist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headingQueuePlaylist.setTextColor(getResources().getColor(R.color.tabColor));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        headingQueuePlaylist.setTextColor(mOrigColorIdx);
                    }
                }, 200);

                // Recorded before any track is added, because only a queue that started empty
                // requests playback below.
                Boolean listenWasEmpty = false;
                if (UserInfoContainer.listenQueueArr.size() == 0) {
                    listenWasEmpty = true;
                }

                for (int i = 0 ; i < UserInfoContainer.mTrackResItem.mTracksResArr.size() ; i++) {
                    // The position is read from listenQueueArr.size() on every pass of the loop,
                    // not once before it.
                    UserInfoContainer.addListenQueue(UserInfoContainer.listenQueueArr.size(),
                            UserInfoContainer.mTrackResItem.mTracksResArr.get(i).name,
                            UserInfoContainer.mTrackResItem.mTracksResArr.get(i).subName,
                            UserInfoContainer.mTrackResItem.mTracksResArr.get(i).cover, view.getContext());
                }

                UserInfoContainer.startUriExtractThread();
                if (UserInfoContainer.listenQueueArr.size() > 0) {
                    // When the queue already held entries, queueIter keeps its old value and now
                    // steps through this newly built permutation.
                    UserInfoContainer.listenQueueIndices = UserInfoContainer.createPerm(UserInfoContainer.listenQueueArr.size(), UserInfoContainer.queueShuffle);

                    if (listenWasEmpty) {
                        UserInfoContainer.queueIter = 0;
                        UserInfoContainer.playingQueueIdx = UserInfoContainer.listenQueueIndices.get(UserInfoContainer.queueIter);

                        // Gives the same entry as the play button's lookup, read through
                        // listenQueueIndices at queueIter instead of through playingQueueIdx.
                        mListener.onListFragmentInteraction(UserInfoContainer.UserAction.eUSER_ACTION_PLAY_TRACK, UserInfoContainer.listenQueueArr.get(UserInfoContainer.listenQueueIndices.get(UserInfoContainer.queueIter)));
                    }

                    Toast.makeText(view.getContext(), UserInfoContainer.mTrackResItem.mResultsItem.name + " added to Listen Queue", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(view.getContext(), "Playlist is empty - no tracks added", Toast.LENGTH_SHORT).show();
                }
            }
        });

        headingShareContent.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");

                try {
                    // An empty subName makes a search link from the item name, and otherwise
                    // subName is sent as a playlist id. URLEncoder turns spaces into plus signs,
                    // so a name Top Hits is sent as Top+Hits.
                    if (UserInfoContainer.mTrackResItem.mResultsItem.subName.isEmpty()) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://tuneharbor.example/?type=search&p=1&q=" + URLEncoder.encode(UserInfoContainer.mTrackResItem.mResultsItem.name, "utf-8"));
                    } else {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://tuneharbor.example/?type=playlist&plid=" + URLEncoder.encode(UserInfoContainer.mTrackResItem.mResultsItem.subName, "utf-8"));
                    }
                    // The chooser starts only after encoding succeeds. UTF-8 is a charset every
                    // Java platform must support, so the catch below is not expected to run.
                    view.getContext().startActivity(Intent.createChooser(sendIntent, "Share via"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * The host activity that receives play requests, which the click handlers above dereference.
     */
    private OnListFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time, so a host that cannot take play requests fails at once instead of
        // on the first click.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        // Logs one SELECT_CONTENT event per resume, tagged with the current user id, so returning
        // to this screen counts again.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ResultsContent_" + UserInfoContainer.currUId);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Limited to platforms below API 23, so on newer ones only the Context overload above
        // assigns the listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (context instanceof OnListFragmentInteractionListener) {
                mListener = (OnListFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnListFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(UserInfoContainer.UserAction userAction, PlayerListItem playerListItem);
    }
}
