/*
 * Builds the current Parse user's notification feed from five background queries: workouts that
 * tag the user, comments on the user's own workouts, other people's comments on workouts the user
 * also commented on, users following the user, and comments that tag the user. Each query's
 * callback appends NotificationObjects to a shared temporary list and bumps a shared counter.
 * checkCompletion shows the list only after all five have answered, sorted newest first, and a
 * round number lets a refresh discard answers from an earlier round. A separate paged Follow query
 * fills userFollowingArray, which is handed to the list adapter.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A support-library Fragment. onCreateView must have run and set rootView before
 * setUserVisibleHint(true) can find the refresh layout.
 */
public class  NotificationsFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the section number.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Set in onAttach. Used for the layout manager, string resources, the application object and
     * the adapters.
     */
    public Activity mActivity;
    RecyclerView notificationsRecyclerView;

    /**
     * Replaced by a fresh list at the start of each getNotifications round and filled by that
     * round's callbacks. It becomes notificationsArray only when the round completes.
     */
    ArrayList<NotificationObject> tempNotificationsArray;
    public ArrayList<NotificationObject> notificationsArray;

    public View rootView;

    ProgressBar notificationsProgressBar;
    ImageView notificationsBackgroundImage;

    /**
     * Cleared each time the fragment becomes visible.
     */
    public ArrayList<String> completedActions = new ArrayList<>();

    SwipeRefreshLayout notificationRefresh;

    /**
     * Number of the current round's five queries that have answered. It is reset to 0 when a round
     * starts and when checkCompletion acts.
     */
    int check;
    // Counts the rounds of getNotifications, so only the latest round's answers are used.
    int round;

    /**
     * userIDs of the users the current user follows. It is seeded from the user's
     * userFollowingList field, topped up by updateUserFollowingArray without duplicates, and
     * passed to every adapter built here.
     */
    public ArrayList<String> userFollowingArray = new ArrayList<>();

    /**
     * Factory that stores the section number in the fragment's arguments before returning it.
     */
    public static NotificationsFragment newInstance(int sectionNumber) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Analytics tracker taken from the application each time the fragment becomes visible.
     */
    Tracker mTracker;

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            MyApplication application = (MyApplication) getActivity().getApplication();
            mTracker = application.getDefaultTracker();
            // Set screen name.
            mTracker.setScreenName("Notifications");
            // Send a screen view.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            ParseUser currentUser = ParseUser.getCurrentUser();
            // The list is only replaced when the user field is set; otherwise the current list is
            // kept. The cast expects the stored value to be an ArrayList of strings.
            if (currentUser.get("userFollowingList") != null) {
                userFollowingArray = (ArrayList<String>) currentUser.get("userFollowingList");
            }
            // Starts paging at offset 0. IDs already present are skipped, so the seeded list and
            // the query results merge without duplicates.
            updateUserFollowingArray(0);

            // Keeps this fragment instance across configuration changes of the host Activity.
            setRetainInstance(true);

            completedActions.clear();

            // Looked up through rootView, so this depends on onCreateView having inflated the
            // layout.
            notificationRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.notificationRefresh);
            notificationRefresh.setColorSchemeResources(R.color.sweatLightBlue, R.color.sweatDarkBlue);
            notificationRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh re-runs both loads. getNotifications starts a new round, so
                    // answers still pending from the old round are ignored.
                    updateUserFollowingArray(0);
                    getNotifications();
                    // The spinner is stopped straight away, while the background queries are still
                    // running; it does not track them.
                    notificationRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * A MyApplication created with new, used here for its conversion helpers that turn
     * ParseObjects into WorkoutObject and UserObject.
     */
    MyApplication myApplicationPointer;

    /**
     * Inflates the layout and hides the empty-state image until a round finishes. It tints the
     * progress bar, prepares the RecyclerView and blanks the toolbar's right button, then starts
     * the first round.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.notifications_fragment, container, false);
        myApplicationPointer = new MyApplication();

        notificationsBackgroundImage = (ImageView) rootView.findViewById(R.id.notificationsBackroundImage);
        notificationsBackgroundImage.setVisibility(View.GONE);

        notificationsProgressBar = (ProgressBar) rootView.findViewById(R.id.notificationsProgressBar);

        // Opaque ARGB colour. MULTIPLY mode tints the indeterminate spinner with it.
        int sweatLightBlueColor = 0xFF3399FF;
        notificationsProgressBar.getIndeterminateDrawable().setColorFilter(sweatLightBlueColor, PorterDuff.Mode.MULTIPLY);



        notificationsRecyclerView = (RecyclerView) rootView.findViewById(R.id.notificationsRecyclerView);

        notificationsRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        notificationsRecyclerView.hasFixedSize();

        // Starts as an empty list, so an adapter built by updateUserFollowingArray before the
        // first round completes has a list to show.
        notificationsArray = new ArrayList<>();

        Toolbar mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_notifications);
        ImageButton rightSideImageButton = (ImageButton) mToolbar.findViewById(R.id.main_right_toolbar);
        // A transparent colour resource as the image leaves the right toolbar button blank.
        rightSideImageButton.setImageResource(android.R.color.transparent);

        // The progress bar stays visible until checkCompletion sees all five answers of this
        // round.
        getNotifications();
        return rootView;
    }

    /**
     * Built either by the first successful following-list page or by checkCompletion, which
     * replaces it at the end of every round.
     */
    NotificationsRecyclerAdapter nAdapter;

    /**
     * Sends all five queries at once. Each callback returns early if a newer round has begun;
     * otherwise it appends its notifications on success and always increments check. Answers can
     * arrive in any order, and the final sort makes the result independent of that order.
     */
    public void getNotifications()
    {
        tempNotificationsArray = new ArrayList<>();
        check = 0;
        // Round 1 comes from onCreateView, and a refresh makes round 2. A round-1 answer arriving
        // after that sees 1 != 2 and returns without touching check or the new list.
        final int thisRound = ++round;

        //tagged workout
        ParseQuery<ParseObject> queryTaggedFriends = ParseQuery.getQuery("Workout");
        // For an array field, whereEqualTo matches rows whose workoutTaggedFriends array contains
        // the user's userID.
        queryTaggedFriends.whereEqualTo("workoutTaggedFriends", ParseUser.getCurrentUser().get("userID"));
        // include returns the workoutOwner pointer filled in with the same response, so its fields
        // can be read without another fetch.
        queryTaggedFriends.include("workoutOwner");
        queryTaggedFriends.setLimit(100);
        queryTaggedFriends.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> taggedFriendsList, ParseException e) {
                // A later round has started, so this answer is dropped.
                if (thisRound != round) return;
                if (e == null)
                {
                    for(int i = 0; i < taggedFriendsList.size(); i++)
                    {
                        if (taggedFriendsList.get(i) != null)
                        {
                            // The workout is converted first, but it is only used when an owner is
                            // present; workouts without an owner give no notification.
                            WorkoutObject temp = myApplicationPointer.getWorkoutObjectFromParseObject(taggedFriendsList.get(i));

                            //get user
                            if (taggedFriendsList.get(i).get("workoutOwner") != null)
                            {
                                ParseObject workoutOwner = (ParseObject) taggedFriendsList.get(i).get("workoutOwner");

                                UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(workoutOwner);
                                temp.attachedUserObject = tempUser;

                                //add notification
                                NotificationObject tempNotificationTagged = new NotificationObject();
                                // Dates are kept as strings; checkCompletion sorts every
                                // notification by comparing them as text.
                                tempNotificationTagged.notificationDate = temp.workoutDate;
                                tempNotificationTagged.notificationLinkID = temp.workoutID;
                                tempNotificationTagged.notificationType = "Tagged";
                                tempNotificationTagged.notificationUsername = tempUser.username;
                                tempNotificationTagged.notificationText = mActivity.getString(R.string.tagged_workout);
                                tempNotificationTagged.notificationImageURL = tempUser.userImageURL;
                                tempNotificationTagged.attachedUserObject = tempUser;
                                tempNotificationTagged.attachedWorkoutObject = temp;
                                tempNotificationsArray.add(tempNotificationTagged);
                            }
                        }

                    }
                }
                // A failed query counts too, so the round still completes.
                check++;
                checkCompletion();
            }
        });

        //notification own workout - commented
        ParseQuery<ParseObject> innerQueryComments = ParseQuery.getQuery("Workout");
        // Inner query selecting the current user's own workouts.
        innerQueryComments.whereEqualTo("workoutOwnerID", ParseUser.getCurrentUser().get("userID"));
        ParseQuery<ParseObject> queryComments = ParseQuery.getQuery("Comment");
        // Keeps comments whose commentWorkoutID equals the workoutID of some workout from the
        // inner query, that is, comments on the user's own workouts.
        queryComments.whereMatchesKeyInQuery("commentWorkoutID", "workoutID", innerQueryComments);
        // Leaves out the user's own comments, so users are not notified about themselves.
        queryComments.whereNotEqualTo("commentOwnerID", ParseUser.getCurrentUser().get("userID"));
        queryComments.include("commentOwner");
        queryComments.include("commentWorkout");
        // The dotted include also fills in the owner of the included workout.
        queryComments.include("commentWorkout.workoutOwner");
        queryComments.setLimit(100);
        // Newest first, so the 100-row limit keeps the most recent comments.
        queryComments.orderByDescending("commentDate");
        queryComments.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> commentsList, ParseException e) {
                if (thisRound != round) return;
                if (e == null)
                {
                    for (int i = 0; i < commentsList.size(); i++)
                    {
                        if (commentsList.get(i).get("commentWorkout") != null)
                        {
                            //workout of owner
                            ParseObject workoutParse = (ParseObject) commentsList.get(i).get("commentWorkout");
                            WorkoutObject workoutTemp = myApplicationPointer.getWorkoutObjectFromParseObject(workoutParse);

                            //get commenter details
                            if (commentsList.get(i).get("commentOwner") != null)
                            {
                                ParseObject workoutOwner = (ParseObject) commentsList.get(i).get("commentOwner");
                                UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(workoutOwner);
                                // These workouts belong to the current user, so the current user
                                // is attached as the workout's user. This call goes through the
                                // Activity's real application object.
                                workoutTemp.attachedUserObject = ((MyApplication) mActivity.getApplication()).getUserObjectFromParseObject(ParseUser.getCurrentUser());

                                //add notification
                                NotificationObject tempNotificationTagged = new NotificationObject();
                                // Dated by the comment, not by the workout.
                                tempNotificationTagged.notificationDate = (String) commentsList.get(i).get("commentDate");
                                tempNotificationTagged.notificationLinkID = (String) workoutTemp.workoutID;
                                tempNotificationTagged.notificationType = "Comment";
                                tempNotificationTagged.notificationUsername = tempUser.username;
                                tempNotificationTagged.notificationText = mActivity.getString(R.string.comment_workout);
                                tempNotificationTagged.notificationImageURL = tempUser.userImageURL;
                                tempNotificationTagged.attachedUserObject = tempUser;
                                tempNotificationTagged.attachedWorkoutObject = workoutTemp;
                                tempNotificationsArray.add(tempNotificationTagged);
                            }
                        }
                    }
                }
                check++;
                checkCompletion();
            }
        });

        //notification which you already commented on
        ParseQuery<ParseObject> innerQueryCommentsAlso = ParseQuery.getQuery("Comment");
        // Inner query holding up to 1000 of the user's most recent comments. Only their
        // commentWorkoutID values are used.
        innerQueryCommentsAlso.whereEqualTo("commentOwnerID", ParseUser.getCurrentUser().get("userID"));
        innerQueryCommentsAlso.orderByDescending("commentDate");
        innerQueryCommentsAlso.setLimit(1000);
        ParseQuery<ParseObject> queryCommentsAlsoFinal = ParseQuery.getQuery("Comment");
        // Returns anyone's comments on workouts the user has commented on, including the user's
        // own, newest first and capped at 100.
        queryCommentsAlsoFinal.whereMatchesKeyInQuery("commentWorkoutID", "commentWorkoutID", innerQueryCommentsAlso);
        // Only comments with both pointers set are returned.
        queryCommentsAlsoFinal.whereExists("commentOwner");
        queryCommentsAlsoFinal.whereExists("commentWorkout");
        queryCommentsAlsoFinal.include("commentOwner");
        queryCommentsAlsoFinal.include("commentWorkout");
        queryCommentsAlsoFinal.include("commentWorkout.workoutOwner");
        queryCommentsAlsoFinal.orderByDescending("commentDate");
        queryCommentsAlsoFinal.setLimit(100);
        queryCommentsAlsoFinal.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> commentsAlsoList, ParseException e) {
                if (thisRound != round) return;
                if (e == null)
                {
                    // Workout IDs on which the user's own comment has already been passed in this
                    // loop. Because rows come in descending commentDate order, each workout only
                    // yields comments newer than the user's latest comment there. For example,
                    // workout W has comments by B, then the user, then C (newest first): B is
                    // notified, the user's row adds W, and C is skipped.
                    ArrayList<String> commentsAlsoIDS = new ArrayList<String>();
                    for (int i = 0; i < commentsAlsoList.size(); i++) {
                        if (commentsAlsoList.get(i).get("commentWorkout") != null) {
                            //workout of owner
                            ParseObject workoutParse = (ParseObject) commentsAlsoList.get(i).get("commentWorkout");
                            //ignore if workout belongs to current user
                            if (!workoutParse.get("workoutOwnerID").equals(ParseUser.getCurrentUser().get("userID"))) {
                                WorkoutObject workoutTemp = myApplicationPointer.getWorkoutObjectFromParseObject(workoutParse);

                                //get commenter details
                                if (commentsAlsoList.get(i).get("commentOwner") != null) {
                                    ParseObject commentOwner = (ParseObject) commentsAlsoList.get(i).get("commentOwner");
                                    UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(commentOwner);

                                    // The workout owner is required because the notification text
                                    // names them.
                                    if (workoutParse.get("workoutOwner") != null)
                                    {
                                        ParseObject workoutOwner = (ParseObject) workoutParse.get("workoutOwner");
                                        UserObject workoutOwnerUser = myApplicationPointer.getUserObjectFromParseObject(workoutOwner);
                                        workoutTemp.attachedUserObject = workoutOwnerUser;

                                        // The user's own comment creates no notification; it only
                                        // marks the workout so older comments on it are skipped.
                                        if (tempUser.userID.equals(ParseUser.getCurrentUser().get("userID")))
                                        {
                                            //Your comment on contact's workout
                                            if (!commentsAlsoIDS.contains(workoutTemp.workoutID))
                                            {
                                                commentsAlsoIDS.add(workoutTemp.workoutID);
                                            }
                                        }
                                        else if (!tempUser.userID.equals(ParseUser.getCurrentUser().get("userID")))
                                        {
                                            //other comments on contact's workout
                                            if (!commentsAlsoIDS.contains(workoutTemp.workoutID))
                                            {
                                                //add notification
                                                NotificationObject tempNotificationCommentAlso = new NotificationObject();
                                                tempNotificationCommentAlso.notificationDate = (String) commentsAlsoList.get(i).get("commentDate");
                                                tempNotificationCommentAlso.notificationLinkID = (String) workoutTemp.workoutID;
                                                tempNotificationCommentAlso.notificationType = "Comment Also";
                                                tempNotificationCommentAlso.notificationUsername = tempUser.username;
                                                // The text is built in code rather than from a
                                                // resource; an owner named sam gives "also commented
                                                // on sam's workout."
                                                tempNotificationCommentAlso.notificationText = String.format("also commented on %s's workout.", workoutOwnerUser.username);
                                                tempNotificationCommentAlso.notificationImageURL = tempUser.userImageURL;
                                                tempNotificationCommentAlso.attachedUserObject = tempUser;
                                                tempNotificationCommentAlso.attachedWorkoutObject = workoutTemp;
                                                tempNotificationsArray.add(tempNotificationCommentAlso);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                check++;
                checkCompletion();
            }
        });

        //notification follows
        ParseQuery<ParseObject> queryFollows = ParseQuery.getQuery("Follow");
        // Finds Follow rows whose "to" pointer is the current user, so each row is one follower.
        queryFollows.whereEqualTo("to", ParseUser.getCurrentUser());
        queryFollows.include("from");
        queryFollows.orderByDescending("followSinceDate");
        queryFollows.setLimit(100);
        queryFollows.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> followList, ParseException e) {
                if (thisRound != round) return;
                if (e == null)
                {
                    for (int i = 0; i < followList.size(); i++)
                    {
                        if (followList.get(i).get("from") != null)
                        {
                            ParseObject  followingUser= (ParseObject) followList.get(i).get("from");
                            UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(followingUser);

                            //add notification
                            NotificationObject tempNotificationTagged = new NotificationObject();
                            tempNotificationTagged.notificationDate = (String) followList.get(i).get("followSinceDate");
                            // The link ID here is the follower's userID rather than a workout ID,
                            // and no workout is attached.
                            tempNotificationTagged.notificationLinkID = (String) followingUser.get("userID");
                            tempNotificationTagged.notificationType = "Follow";
                            tempNotificationTagged.notificationUsername = tempUser.username;
                            tempNotificationTagged.notificationText = mActivity.getString(R.string.followed_you);
                            tempNotificationTagged.notificationImageURL = tempUser.userImageURL;
                            tempNotificationTagged.attachedUserObject = tempUser;
                            tempNotificationsArray.add(tempNotificationTagged);
                        }
                    }
                }
                check++;
                checkCompletion();
            }
        });

        //notification comment tagged
        ParseQuery<ParseObject> queryCommentsTagged = ParseQuery.getQuery("Comment");
        // Leaves out comments written by the user.
        queryCommentsTagged.whereNotEqualTo("commentOwnerID", ParseUser.getCurrentUser().get("userID"));
        // Matches comments whose taggedUsers array contains the user's userID.
        queryCommentsTagged.whereEqualTo("taggedUsers", ParseUser.getCurrentUser().get("userID"));
        queryCommentsTagged.include("commentOwner");
        queryCommentsTagged.include("commentWorkout");
        queryCommentsTagged.include("commentWorkout.workoutOwner");
        queryCommentsTagged.setLimit(100);
        queryCommentsTagged.orderByDescending("commentDate");
        queryCommentsTagged.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> commentsList, ParseException e) {
            if (thisRound != round) return;
            if (e == null)
            {
                for (int i = 0; i < commentsList.size(); i++)
                {
                    if (commentsList.get(i).get("commentWorkout") != null)
                    {
                        //workout of owner
                        ParseObject workoutParse = (ParseObject) commentsList.get(i).get("commentWorkout");
                        WorkoutObject workoutTemp = myApplicationPointer.getWorkoutObjectFromParseObject(workoutParse);

                        //get commenter details
                        if (commentsList.get(i).get("commentOwner") != null) {
                            ParseObject commentOwner = (ParseObject) commentsList.get(i).get("commentOwner");
                            UserObject commentOwnerUserObject = myApplicationPointer.getUserObjectFromParseObject(commentOwner);

                                //add notification
                                NotificationObject tempNotificationTagged = new NotificationObject();
                                tempNotificationTagged.notificationDate = (String) commentsList.get(i).get("commentDate");
                                tempNotificationTagged.notificationLinkID = (String) workoutTemp.workoutID;
                                tempNotificationTagged.notificationType = "Comment Tagged";
                                tempNotificationTagged.notificationUsername = commentOwnerUserObject.username;
                                // Fixed English text, unlike the resource strings used by the
                                // other notification types.
                                tempNotificationTagged.notificationText = "Tagged you in a comment.";
                                tempNotificationTagged.notificationImageURL = commentOwnerUserObject.userImageURL;
                                tempNotificationTagged.attachedUserObject = commentOwnerUserObject;
                                tempNotificationTagged.attachedWorkoutObject = workoutTemp;
                                tempNotificationsArray.add(tempNotificationTagged);
                        }
                    }

                }
            }
            check++;
            checkCompletion();
            }
        });
    }

    /**
     * Runs after every query answer but only acts once the counter reaches five, so the list
     * appears once per round.
     */
    public void checkCompletion()
    {
        // all five notification queries have finished
        if (check >= 5)
        {
            notificationsProgressBar.setVisibility(View.GONE);
            // Resetting check keeps one round's count apart from the next, which also starts from
            // 0.
            check = 0;

            //sort notifications by date, newest first
            Collections.sort(tempNotificationsArray, new Comparator<NotificationObject>() {
                @Override
                public int compare(NotificationObject s1, NotificationObject s2) {
                    // The arguments are swapped to sort newest first. Strings compare character by
                    // character, so the order is chronological only for formats whose text order
                    // matches time order, such as fixed-width year-first strings.
                    return s2.notificationDate.compareToIgnoreCase(s1.notificationDate);
                }
            });

            // The completed list becomes the displayed one. The next round builds a new temporary
            // list, so this one is not appended to afterwards.
            notificationsArray = tempNotificationsArray;

            // With no notifications, the empty-state image replaces the list.
            if (notificationsArray.size() == 0)
            {
                notificationsBackgroundImage.setVisibility(View.VISIBLE);
            }
            else
            {
                notificationsBackgroundImage.setVisibility(View.GONE);
            }

            // A fresh adapter is built each round with the sorted list and the current following
            // IDs.
            nAdapter = new NotificationsRecyclerAdapter(mActivity, userFollowingArray, notificationsArray, myApplicationPointer);
            notificationsRecyclerView.setAdapter(nAdapter);
        }
    }

    /**
     * Loads the IDs of everyone the user follows, 1000 Follow rows per page, calling itself with a
     * larger skip while full pages keep coming. It has no round check, and each successful page
     * either creates the adapter or refreshes the existing one.
     */
    public void updateUserFollowingArray(final int skipCount)
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
        query.whereEqualTo("from", ParseUser.getCurrentUser());
        query.include("to");
        query.setLimit(1000);
        query.setSkip(skipCount);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> followingUsersList, ParseException e) {

                if (e == null) {

                    //loop through users which the current user follows
                    for (int i = 0; i < followingUsersList.size(); i++) {
                        if (followingUsersList.get(i).get("to") != null) {
                            //add the followed user's ID
                            ParseObject user = (ParseObject) followingUsersList.get(i).get("to");
                            // Each ID is added only once, even if it was seeded from the user
                            // field or appeared on an earlier page.
                            if (!userFollowingArray.contains((String) user.get("userID")))
                            {
                                userFollowingArray.add((String) user.get("userID"));
                            }
                        }
                    }

                    //if previous results size = skip limit size means more objects available
                    if (followingUsersList.size() % 1000 == 0 && followingUsersList.size() != 0) {
                        // With 2500 follows: skip 0 returns 1000, skip 1000 returns 1000, and skip
                        // 2000 returns 500, which stops the paging. With exactly 2000, a last
                        // request returns 0 rows and the size check stops it.
                        updateUserFollowingArray(skipCount + followingUsersList.size());
                    }

                    //initialize adapter only if query returns without errors
                    if (nAdapter == null) {
                        // If no round has finished yet, the adapter is built with the empty
                        // notificationsArray from onCreateView.
                        nAdapter = new NotificationsRecyclerAdapter(mActivity, userFollowingArray, notificationsArray, myApplicationPointer);
                        notificationsRecyclerView.setAdapter(nAdapter);
                    }
                    else {
                        // Lets the existing adapter pick up the IDs just added to the shared
                        // following list.
                        nAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
}
