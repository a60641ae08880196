package com.weldanix.sweat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the workouts of the current user and of the users they follow.
 */
public class FeedFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Public, so code outside the fragment can reach the refresh control.
     */
    public SwipeRefreshLayout feedRefresh;

    /** Our application pointer. */
    MyApplication myApplicationPointer;

    Tracker mTracker;
    RecyclerView feedRecyclerView;


    /** We use this to hold an array of workout objects that represent our feed. */
    public ArrayList<WorkoutObject> feedArray;

    /** Our recycler adapter that handles showing our workout list. */
    FeedRecyclerAdapter rAdapter;


    /** This is a pointer to the main activity. */
    public MainActivity mainActivity;
    public Activity mActivity;

    /**
     * Guards against overlapping page loads. It is set before a page request and cleared only in a
     * successful callback. After a failed page query it stays true, and no further pages load
     * until one succeeds.
     */
    public boolean updating;

    TextView unreadCount;
    ImageView backgroundImage;


    ProgressBar progressBar;
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static FeedFragment newInstance(int sectionNumber) {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.feed_fragment, container, false);

        MyApplication application = ((MyApplication)getActivity().getApplication());
        mTracker = application.getDefaultTracker();

        mTracker.setScreenName("Feed");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        backgroundImage = (ImageView) rootView.findViewById(R.id.feedBackroundImage);
        backgroundImage.setVisibility(View.GONE);

        myApplicationPointer = new MyApplication();

        myApplicationPointer.getUserFollowingList();
        // Casting the attached activity assumes this fragment only lives inside MainActivity.
        mainActivity = (MainActivity)mActivity;
        mainActivity.feedFragmentTag = getTag();

        ParseUser.getCurrentUser().fetchIfNeededInBackground();

        //Keeps the fragment state between orientation changes
        setRetainInstance(true);

        feedRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.feedRefresh);
        feedRefresh.setColorSchemeResources(R.color.sweatLightBlue, R.color.sweatDarkBlue);

        feedRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing reloads from the first page. The spinner is stopped at once rather
                // than when the query returns.
                updateFeed(0);
                feedRefresh.setRefreshing(false);
            }
        });

        feedArray = new ArrayList<>();
        updating = false;

        //FEED LISTVIEW vvvvv

        feedRecyclerView = (RecyclerView) rootView.findViewById(R.id.feed_recycler_view);

        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(mActivity);
        feedRecyclerView.setLayoutManager(layoutManager);
        feedRecyclerView.hasFixedSize();

        feedRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (updating == false) {

                    LinearLayoutManager mLayoutManager =
                            (LinearLayoutManager) feedRecyclerView.getLayoutManager();
                    int pastVisiblesItems = mLayoutManager.findLastVisibleItemPosition();

                    //Loads the next page when the user nears the end of the list.
                    if (pastVisiblesItems > feedArray.size()-8 &&
                            feedArray.size() != 0 &&
                            !updating)
                    {
                        updating = true;
                        updateFeed(feedArray.size());
                    }

                }
            }
        });

        // The first page loads as soon as the view is built.
        updateFeed(0);

        progressBar = (ProgressBar) rootView.findViewById(R.id.feed_activity_indicator);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF3399FF, PorterDuff.Mode.MULTIPLY);


        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_feed);

        return rootView;
    }

    /** Loads the feed workouts, skipping the first skipCount results. */
    public void updateFeed(final int skipCount) {
        // To determine which workouts to show on the feed view, we query the Workout class
        // of the database, for objects owned by us or by a user in our list of follows,
        // excluding private ones.  It sorts it by upload date as well.


        ParseQuery<ParseObject> queryFollowWorkoutsSelf = ParseQuery.getQuery("Workout");
        // Matches on the user's "userID" field, the same key that userFollowingList entries are
        // compared against.
        queryFollowWorkoutsSelf.whereEqualTo("workoutOwnerID", ParseUser.getCurrentUser().get("userID"));
        ArrayList<String> list = (ArrayList<String>)
                ParseUser.getCurrentUser().get("userFollowingList");
        ParseQuery<ParseObject> queryFollowWorkouts;

        // A null following list means only the user's own workouts are queried. Otherwise the own
        // query is OR'd with the followed-owners query.
        if (list != null) {
            queryFollowWorkouts = ParseQuery.getQuery("Workout");
            queryFollowWorkouts.whereContainedIn("workoutOwnerID", list);

            List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();

            queries.add(queryFollowWorkouts);
            queries.add(queryFollowWorkoutsSelf);

            queryFollowWorkouts = ParseQuery.or(queries);
        }

        else {
            queryFollowWorkouts = queryFollowWorkoutsSelf;

        }

        // Set after the OR, so the privacy filter and paging apply to the combined query.
        queryFollowWorkouts.whereNotEqualTo("workoutPrivacy", "1");
        //The .limit sets max amount of data to pull, and setskip skips ahead [from zero index] to get new data.
        queryFollowWorkouts.setLimit(30);
        queryFollowWorkouts.setSkip(skipCount);
        queryFollowWorkouts.include("workoutOwner");
        queryFollowWorkouts.orderByDescending("workoutUploadDate");
        // With CACHE_THEN_NETWORK the callback can run twice, once from the cache and again from
        // the network.
        queryFollowWorkouts.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

        queryFollowWorkouts.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> feedList, ParseException e) {
                if (e == null) {
                    progressBar.setVisibility(View.GONE);
                    // Each answer replaces the rows from skipCount on. That keeps a cached and a
                    // network answer for one page, or a page asked for after a stale cached page 0,
                    // from doubling the list.
                    feedArray.subList(Math.min(skipCount, feedArray.size()), feedArray.size()).clear();

                    for (int i = 0; i < feedList.size(); i++) {
                        WorkoutObject temp = myApplicationPointer.
                                getWorkoutObjectFromParseObject(feedList.get(i));

                        feedArray.add(temp);
                    }

                    if (feedArray.size() == 0) {
                        backgroundImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        backgroundImage.setVisibility(View.GONE);
                    }

                    // The adapter is built once for each list view, over feedArray. Later pages
                    // only notify it, so the list keeps its scroll position.
                    if (feedRecyclerView.getAdapter() == null) {
                        rAdapter = new FeedRecyclerAdapter(mActivity, feedArray, "feed");
                        feedRecyclerView.setAdapter(rAdapter);
                    } else {
                        rAdapter.notifyDataSetChanged();
                    }

                    updating = false;
                } else {
                    Log.d("Feed Query", "Error: " + e.getMessage());
                    // A failed page can be asked for again by scrolling.
                    updating = false;
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);

        switch (requestCode) {

            // Request code 1 with an OK result reloads the feed from the first page.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    setUserVisibleHint(true);
                    updateFeed(0);
                }
                break;

            default:
                break;
        }


    }


}
