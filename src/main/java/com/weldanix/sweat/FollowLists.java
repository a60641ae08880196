/*
 * Activity that shows one of three lists for the user passed in the launching Intent, chosen by
 * the listType extra: that user's followers, the users they follow, or their saved workouts.
 * Followers and following are read from the Follow class in pages of 1000. Each page is appended
 * to userList and shown through UserRecyclerAdapter. Saved workouts come from the user's starred
 * relation and are shown through FeedRecyclerAdapter. Each follower or following page also
 * refreshes userFollowingArray, the userIDs the signed-in user follows, which is the list handed
 * to UserRecyclerAdapter.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class FollowLists extends MainActivity {
    FeedRecyclerAdapter rAdapter;
    RecyclerView feedRecyclerView;
    MyApplication myApplicationPointer;
    UserObject passedUserObject;
    ArrayList<String> userFollowingArray;
    String listType;
    UserRecyclerAdapter userAdapter;
    ArrayList<UserObject> userList;
    ArrayList<WorkoutObject> savedList;
    Tracker mTracker;
    ProgressBar initialLoad;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow_lists);
        // This instance is used only for its conversion helpers; the analytics tracker below comes
        // from the object returned by getApplication().
        myApplicationPointer = new MyApplication();
        passedUserObject = (UserObject)getIntent().getParcelableExtra("passedUserObject");
        userFollowingArray = getIntent().getStringArrayListExtra("userFollowingArray");
        // listType must be present, because equals is called on it below; any value other than
        // "Followers" or "Following" selects the saved-workouts branch.
        listType = getIntent().getStringExtra("listType");

        feedRecyclerView = (RecyclerView) findViewById(R.id.followListsRecyclerView);
        feedRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        feedRecyclerView.hasFixedSize();

        initialLoad = (ProgressBar) findViewById(R.id.followListsActivityIndicator);
        initialLoad.getIndeterminateDrawable().setColorFilter(0xFF3399FF, PorterDuff.Mode.MULTIPLY);

        // Filled by the follower and following pages, and kept across pages so that each page adds
        // to the rows already shown.
        userList = new ArrayList<UserObject>();

        //LEFT TOOLBAR
        ImageButton backButton;
        backButton = (ImageButton) findViewById(R.id.follow_lists_left_toolbar);
        backButton.setImageResource(R.drawable.back_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final TextView titleBar = (TextView) findViewById(R.id.follow_lists_title_text);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        if(listType.equals("Followers")) {
            updateFollowers(0);
            mTracker.setScreenName("Followers");
            // The count in the title comes from the passed user object, not from the rows fetched,
            // so it can differ from the number of rows shown.
            titleBar.setText(String.format("Followers (%s)", passedUserObject.userFollowerCount));

        } else if(listType.equals("Following")) {
            updateFollowing(0);
            mTracker.setScreenName("Following");
            titleBar.setText(String.format("Following (%s)", passedUserObject.userFollowingCount));

        } else {
            // RUNS ONLY FOR SAVED LISTS
            mTracker.setScreenName("Saved");
            savedList = new ArrayList<WorkoutObject>();
            // Looks up the passed user's ParseUser by userID and skips records whose isFake is 1.
            // If the query fails or finds no user, nothing further happens and the spinner stays
            // visible.
            ParseQuery<ParseUser> queryUser = ParseUser.getQuery();
            queryUser.whereEqualTo("userID",passedUserObject.userID);
            queryUser.whereNotEqualTo("isFake", 1);
            queryUser.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(final List<ParseUser> user, ParseException e) {
                    if (e == null) {
                        if (user.size() != 0) {
                            ParseRelation relation = user.get(0).getRelation("starred");
                            ParseQuery<ParseObject> query = relation.getQuery();
                            query.include("workoutOwner");
                            // Fetches at most 1000 saved workouts, newest workoutDate first.
                            // include loads each workoutOwner pointer together with the workout
                            // for the conversion step.
                            query.setLimit(1000);
                            query.orderByDescending("workoutDate");
                            query.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(final List<ParseObject> myLogWorkoutList, ParseException e) {
                                    if (e == null) {
                                        // Unlike the follower and following titles, this count is
                                        // the number of workouts actually fetched.
                                        titleBar.setText(String.format("Saved Workouts (%s)", myLogWorkoutList.size()));
                                        for (int i = 0; i < myLogWorkoutList.size(); i++) {
                                            ParseObject workout = myLogWorkoutList.get(i);
                                            WorkoutObject temp = myApplicationPointer.getWorkoutObjectFromParseObject(workout);
                                            savedList.add(temp);
                                        }
                                        initialLoad.setVisibility(View.GONE);
                                        // The adapter is built on the first result with type
                                        // "starred". If no workouts were saved,
                                        // FeedRecyclerAdapter shows its invite row instead.
                                        if (rAdapter == null) {
                                            rAdapter = new FeedRecyclerAdapter(FollowLists.this, savedList,"starred");
                                            feedRecyclerView.setAdapter(rAdapter);
                                        } else {
                                            rAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        // On failure the error is only logged, and the spinner
                                        // stays visible.
                                        Log.d("score", "Error: " + e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
        // Sent in onCreate, before any fetch completes, using the screen name set in the chosen
        // branch.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any menu item ends the screen with RESULT_OK and a "result" extra of 1, while the back
        // key below returns RESULT_CANCELED. This lets the calling activity tell the two exits
        // apart.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result",1);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
        return true;
    }
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }
    /**
     * These lifecycle overrides only call through to MainActivity and add no behaviour of their
     * own.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
    /**
     * Runs in the background: it queries the Follow rows whose from field is the signed-in user
     * and adds each target's userID to userFollowingArray, skipping rows with no target. The
     * contains check prevents duplicates when this runs once for every page. It changes the same
     * list object that is passed to UserRecyclerAdapter, but does not itself notify the adapter.
     */
    public void updateUserFollowingArray() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
        query.whereEqualTo("from", ParseUser.getCurrentUser());
        query.include("to");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> followingUsersList, ParseException e) {
                if (e == null) {
                    for(int i = 0; i< followingUsersList.size();i++) {
                        if(followingUsersList.get(i).get("to") != null ) {
                            ParseObject user = (ParseObject)followingUsersList.get(i).get("to");
                            if(!userFollowingArray.contains((String)user.get("userID"))) {
                                userFollowingArray.add((String)user.get("userID"));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the users that the passed user follows, most recent follow first, one page of up to
     * 1000 rows per call, starting after skipCount rows.
     */
    public void updateFollowing(final int skipCount) {
        updateUserFollowingArray();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
        query.whereEqualTo("fromUserID", passedUserObject.userID);
        query.include("to");
        query.orderByDescending("followSinceDate");
        query.setLimit(1000);
        query.setSkip(skipCount);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> followingUsersList, ParseException e) {
                if (e == null) {
                    for(int i = 0; i< followingUsersList.size();i++) {
                        // Rows whose to pointer is null are skipped, but they still count in the
                        // list size used to page forward, so the skip offset stays in step with
                        // the server's rows.
                        if (followingUsersList.get(i).get("to") != null) {
                            ParseObject workoutOwner = ((ParseObject) followingUsersList.get(i).get("to"));
                            UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(workoutOwner);
                            userList.add(tempUser);
                        }
                    }
                    // A full page may mean more rows follow. For example, 2350 follows give pages
                    // of 1000, 1000 and 350, with skips 0, 1000 and 2000, and the 350-row page
                    // ends the chain. With exactly 2000, the third call returns 0 rows, and the
                    // size check stops the chain.
                    if (followingUsersList.size() % 1000 == 0 && followingUsersList.size() != 0) {
                        initialLoad.setVisibility(View.GONE);
                        if (userAdapter == null) {
                            userAdapter = new UserRecyclerAdapter(FollowLists.this, userFollowingArray, userList, myApplicationPointer, "following");
                            feedRecyclerView.setAdapter(userAdapter);
                        } else {
                            userAdapter.notifyDataSetChanged();
                        }
                        // Each page creates the adapter or refreshes it before the next request,
                        // so rows appear as each page arrives.
                        updateFollowing(skipCount + followingUsersList.size());
                    } else {
                        initialLoad.setVisibility(View.GONE);
                        if (userAdapter == null) {
                            userAdapter = new UserRecyclerAdapter(FollowLists.this, userFollowingArray, userList, myApplicationPointer, "following");
                            feedRecyclerView.setAdapter(userAdapter);
                        } else {
                            userAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // On failure the error is only logged, no further page is requested, and the
                    // spinner stays visible if nothing had loaded yet.
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }
    /**
     * Mirrors updateFollowing, but matches rows whose toUserID is the passed user and reads the
     * from pointer. It builds the adapter with "followers" instead of "following".
     */
    public void updateFollowers(final int skipCount) {
        updateUserFollowingArray();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
        query.whereEqualTo("toUserID", passedUserObject.userID);
        query.include("from");
        query.setSkip(skipCount);
        query.orderByDescending("followSinceDate");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> followerUsersList, ParseException e) {
                if (e == null) {
                    for(int i = 0; i< followerUsersList.size();i++) {
                        if(followerUsersList.get(i).get("from") != null ) {
                            ParseObject workoutOwner = ((ParseObject) followerUsersList.get(i).get("from"));
                            UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(workoutOwner);
                            userList.add(tempUser);
                        }
                    }
                    // Uses the same paging rule as updateFollowing: only a non-empty page of
                    // exactly 1000 rows triggers the next request at skipCount plus that page's
                    // size.
                    if (followerUsersList.size() % 1000 == 0 && followerUsersList.size() != 0) {
                        initialLoad.setVisibility(View.GONE);
                        if (userAdapter == null) {
                            userAdapter = new UserRecyclerAdapter(FollowLists.this, userFollowingArray, userList, myApplicationPointer, "followers");
                            feedRecyclerView.setAdapter(userAdapter);
                        } else {
                            userAdapter.notifyDataSetChanged();
                        }
                        updateFollowers(skipCount + followerUsersList.size());
                    } else {
                        initialLoad.setVisibility(View.GONE);
                        if (userAdapter == null) {
                            userAdapter = new UserRecyclerAdapter(FollowLists.this, userFollowingArray, userList, myApplicationPointer, "followers");
                            feedRecyclerView.setAdapter(userAdapter);
                        } else {
                            userAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // Failures are only logged, and the chain of pages stops at this point.
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }
}
