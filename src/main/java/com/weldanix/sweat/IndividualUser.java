/*
 * Shows another user's profile header above their workouts that aren't private, in a list whose
 * header scrolls with a parallax effect, and lets the signed-in user follow or unfollow them.
 * onCreate reads the passed UserObject and fills the header through setUserInfo. It then builds
 * the adapter over feedArray and calls updateFeed, whose background query refills feedArray and
 * refreshes the adapter. The header's buttons meet in onClick. Follow and unfollow go through
 * follow and confirmUnfollow, which change the server data, the shared followingArray and the
 * button image. The other buttons open the calendar or follower screens with the feed, the
 * following list and the user passed along.
 */
package com.weldanix.sweat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.squareup.picasso.Picasso;
import com.weldanix.sweat.socialui.util.SocialActionHandler;
import com.weldanix.sweat.socialui.widget.SocialTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Another user's log, started with the extra "passedUserObject": their picture, name, bio and
 * counts above their public workouts, with a button to follow or unfollow them.
 */
public class IndividualUser extends FragmentActivity implements View.OnClickListener {

    /**
     * Set once from the launching Intent. The header, the feed query, the follow calls and the
     * extras sent to other screens all read it.
     */
    UserObject passedUserObject;
    MyApplication myApplication;
    View headerView;
    ImageButton followButton;
    /**
     * Holds the IDs the signed-in user follows. follow and confirmUnfollow change it in place and
     * hand it to MyApplication, and onClick passes it on to the next screen.
     */
    ArrayList<String> followingArray;
    /**
     * The adapter holds this same list, so updateFeed refills it in place and only notifies the
     * adapter; a new list object would leave the adapter showing the old one.
     */
    final ArrayList<WorkoutObject> feedArray = new ArrayList<WorkoutObject>();
    ParallaxRecyclerAdapter<WorkoutObject> rAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_log_fragment);
        myApplication = (MyApplication) getApplication();
        // This must be read before setUserInfo and updateFeed, which both use it.
        passedUserObject = getIntent().getParcelableExtra("passedUserObject");

        myApplication.getDefaultTracker().setScreenName("Log Other");
        myApplication.getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());

        // The log's share button is the back button here, and settings are the signed-in user's own.
        ImageButton backButton = (ImageButton) findViewById(R.id.myLogShare);
        backButton.setImageResource(R.drawable.back_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.myLogSettings).setVisibility(View.GONE);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_log_feed_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Inflated against the RecyclerView for its layout params but not attached; the adapter
        // places it as the parallax header.
        headerView = LayoutInflater.from(this).inflate(R.layout.my_log_header_fragment, recyclerView, false);
        setUserInfo();

        rAdapter = new ParallaxRecyclerAdapter<WorkoutObject>(feedArray) {
            @Override
            public void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolder, ParallaxRecyclerAdapter<WorkoutObject> adapter, int i) {
                // With no workouts the adapter reports one item, and that single row shows the
                // no-posts image instead of a workout.
                if (feedArray.size() == 0) {
                    ((NoImageViewHolder) viewHolder).noImageView.setBackgroundResource(R.drawable.no_post_my_log);
                    return;
                }
                MyLogViewHolder holder = (MyLogViewHolder) viewHolder;
                final WorkoutObject feedItem = feedArray.get(i);
                // Rows alternate grey and white, with row 0 grey and row 1 white.
                holder.itemView.setBackgroundColor(Color.parseColor(i % 2 == 0 ? "#eeeeee" : "#ffffff"));
                holder.workoutTitle.setText(feedItem.workoutTitle);
                holder.workoutTeaser.setText(feedItem.workoutDescription);
                // workoutUploadDate holds seconds as a decimal string; multiplied by 1000 and
                // rounded it gives milliseconds, so "12.5" becomes 12500.
                holder.workoutDate.setText(DateFormat.format("MM/dd/yy", Math.round(Double.parseDouble(feedItem.workoutUploadDate) * 1000)));
                // The singular form is used only for exactly one: 1 gives "1 Comment" and 0 gives
                // "0 Comments". The view count follows the same rule.
                holder.commentCount.setText(feedItem.workoutCommentCount + (feedItem.workoutCommentCount != 1 ? " Comments" : " Comment"));
                holder.viewCount.setText(feedItem.workoutViewCount + (feedItem.workoutViewCount != 1 ? " Views" : " View"));
                // The lock stays hidden because the query in updateFeed leaves out workouts whose
                // privacy is "1".
                holder.privateLock.setVisibility(View.GONE);
                holder.feedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(IndividualUser.this, WorkoutTable.class);
                        intent.putExtra("passedWorkoutObject", feedItem);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter<WorkoutObject> adapter, int i) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                // The holder type uses the same empty check as the binder, so the two must agree
                // on feedArray's size.
                if (feedArray.size() == 0) {
                    return new NoImageViewHolder(inflater.inflate(R.layout.no_results_cell, viewGroup, false));
                }
                return new MyLogViewHolder(inflater.inflate(R.layout.my_log_feed_cell, viewGroup, false), null);
            }

            @Override
            public int getItemCountImpl(ParallaxRecyclerAdapter<WorkoutObject> adapter) {
                // The count is never 0, because an empty feed still yields the one placeholder
                // row.
                return feedArray.size() == 0 ? 1 : feedArray.size();
            }
        };
        rAdapter.setParallaxHeader(headerView, recyclerView);
        recyclerView.setAdapter(rAdapter);
        // Called after the adapter exists, because its callback calls notifyDataSetChanged on
        // rAdapter.
        updateFeed();
    }

    /**
     * Fills the header from passedUserObject and wires its buttons; the saved list is only the
     * signed-in user's own, so its button is hidden.
     */
    private void setUserInfo() {
        ((TextView) headerView.findViewById(R.id.myLogName)).setText(passedUserObject.username);
        ((TextView) headerView.findViewById(R.id.myLogLocation)).setText(passedUserObject.userLocation);
        SocialTextView userBio = (SocialTextView) headerView.findViewById(R.id.myLogBio);
        userBio.setText(passedUserObject.userBio);
        // Each tapped link in the bio reaches one of these four handlers; hashtags do nothing
        // here.
        userBio.linkify(new SocialActionHandler() {
            @Override
            public void handleHashtag(String hashtag) {
            }

            @Override
            public void handleMention(String mention) {
                // The mention text, without its "@", is matched against userID, and rows whose
                // isFake is 1 are left out.
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.whereEqualTo("userID", mention);
                query.whereNotEqualTo("isFake", 1);
                query.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> objects, ParseException e) {
                        // The first match opens a new IndividualUser for that user, and no match
                        // shows a toast. A query error does nothing.
                        if (e == null && objects.size() > 0) {
                            Intent intent = new Intent(IndividualUser.this, IndividualUser.class);
                            intent.putExtra("passedUserObject", myApplication.getUserObjectFromParseObject(objects.get(0)));
                            startActivity(intent);
                        } else if (e == null) {
                            Toast.makeText(IndividualUser.this, "User not found", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void handleEmail(String email) {
                // Sends to a mail app through a chooser; the message/rfc822 type asks for apps
                // that handle email.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
            }

            @Override
            public void handleUrl(String url) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
            }
        });
        // The elite badge shows only for elite users.
        if (!passedUserObject.isElite) {
            headerView.findViewById(R.id.myLogInfoElite).setVisibility(View.GONE);
        }
        TextView banner = (TextView) headerView.findViewById(R.id.myLogBanner);
        // The count banner appears only above ten workouts: 11 shows "Workouts (11)", while 10
        // hides the banner.
        if (passedUserObject.userWorkoutCount > 10) {
            banner.setText(String.format("Workouts (%d)", passedUserObject.userWorkoutCount));
        } else {
            banner.setVisibility(View.GONE);
        }

        // The picture is cropped to 700 by 700 with rounded corners, and a failed load shows the
        // placeholder.
        Picasso.with(this)
                .load(passedUserObject.userImageURL)
                .error(R.drawable.placeholder_photo)
                .resize(700, 700)
                .centerCrop()
                .transform(new RoundedTransformationBuilder().cornerRadiusDp(25f).oval(false).build())
                .into((ImageView) headerView.findViewById(R.id.myLogImage));

        // These three buttons share onClick, which tells them apart by view ID.
        headerView.findViewById(R.id.myLogFollowerButton).setOnClickListener(this);
        headerView.findViewById(R.id.myLogFollowingButton).setOnClickListener(this);
        headerView.findViewById(R.id.myLogCalendarButton).setOnClickListener(this);
        headerView.findViewById(R.id.myLogStarButton).setVisibility(View.GONE);

        // Read from the signed-in user's record. A missing list becomes an empty one, so the
        // contains and add calls below work.
        followingArray = (ArrayList<String>) ParseUser.getCurrentUser().get("userFollowingList");
        if (followingArray == null) {
            followingArray = new ArrayList<String>();
        }
        followButton = (ImageButton) headerView.findViewById(R.id.myLogFollowButton);
        // The follow button is hidden on the signed-in user's own profile. Otherwise its image
        // shows whether that user already follows this one.
        if (passedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setImageResource(followingArray.contains(passedUserObject.userID) ? R.drawable.following : R.drawable.follow);
            followButton.setOnClickListener(this);
        }
    }

    /** Loads the user's workouts that aren't private, newest first. */
    private void updateFeed() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Workout");
        query.whereEqualTo("workoutOwnerID", passedUserObject.userID);
        query.whereNotEqualTo("workoutPrivacy", "1");
        query.orderByDescending("workoutDate");
        // include fetches each workout's owner in the same request, and the limit caps the feed at
        // 100 workouts.
        query.include("workoutOwner");
        query.setLimit(100);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> workouts, ParseException e) {
                // On an error the list keeps its old contents.
                if (e == null) {
                    // The list is cleared first, so a reload replaces the feed rather than adding
                    // to it.
                    feedArray.clear();
                    for (ParseObject workout : workouts) {
                        feedArray.add(myApplication.getWorkoutObjectFromParseObject(workout));
                    }
                    rAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myLogFollowButton:
                // Disabled so a second tap can't start another request; follow's callback and both
                // dialog buttons enable it again.
                followButton.setEnabled(false);
                // The local list decides the action: a user already followed brings up the
                // unfollow prompt, and anyone else is followed at once.
                if (followingArray.contains(passedUserObject.userID)) {
                    confirmUnfollow();
                } else {
                    follow();
                }
                break;
            // The calendar gets the feed as loaded so far, along with the following list and the
            // user.
            case R.id.myLogCalendarButton: {
                Intent intent = new Intent(this, CalendarView.class);
                intent.putParcelableArrayListExtra("feedArray", feedArray);
                intent.putStringArrayListExtra("userFollowingArray", followingArray);
                intent.putExtra("passedUserObject", passedUserObject);
                startActivity(intent);
                break;
            }
            // Only the follower and following buttons reach this branch, and listType tells
            // FollowLists which list to show.
            default: {
                Intent intent = new Intent(this, FollowLists.class);
                intent.putStringArrayListExtra("userFollowingArray", followingArray);
                intent.putExtra("passedUserObject", passedUserObject);
                intent.putExtra("listType", v.getId() == R.id.myLogFollowerButton ? "Followers" : "Following");
                startActivity(intent);
            }
        }
    }

    /** Saves a Follow row from the signed-in user to this user, as a user row's follow button does. */
    private void follow() {
        // Looks up the user record that the Follow row needs as its pointer and ACL target. No
        // match, or an error, only re-enables the button.
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("userID", passedUserObject.userID);
        query.whereNotEqualTo("isFake", 1);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> users, ParseException e) {
                if (e != null || users.size() == 0) {
                    followButton.setEnabled(true);
                    return;
                }
                ParseObject follow = new ParseObject("Follow");
                // Anyone may read the row, but only the two users in it may change or delete it.
                ParseACL acl = new ParseACL();
                acl.setPublicReadAccess(true);
                acl.setPublicWriteAccess(false);
                acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                acl.setWriteAccess(users.get(0), true);
                follow.setACL(acl);
                follow.put("from", ParseUser.getCurrentUser());
                follow.put("to", users.get(0));
                // Stored as seconds since the epoch in a string, the same unit as the upload dates
                // read above.
                follow.put("followSinceDate", String.valueOf(System.currentTimeMillis() / 1000L));
                follow.put("fromUserID", ParseUser.getCurrentUser().get("userID"));
                follow.put("toUserID", passedUserObject.userID);
                // The push to the followed user goes out from the save's callback.
                follow.saveInBackground(new com.parse.SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The push targets each installation registered with the followed user's
                        // userID.
                        ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                        pushQuery.whereEqualTo("userID", passedUserObject.userID);
                        ParsePush push = new ParsePush();
                        push.setQuery(pushQuery);
                        push.setMessage(ParseUser.getCurrentUser().get("userDisplayName") + " followed you!");
                        push.sendInBackground();
                    }
                });
                // These run right after the save is started, not when it finishes, so the button
                // and the list show the follow at once.
                followingArray.add(passedUserObject.userID);
                myApplication.setUserFollowingList(followingArray);
                followButton.setImageResource(R.drawable.following);
                followButton.setEnabled(true);
            }
        });
    }

    private void confirmUnfollow() {
        new AlertDialog.Builder(this)
                .setTitle("Unfollow User")
                .setMessage("Are you sure?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // unfollowUser takes the followed user's ID first and the signed-in user's
                        // ID second. The list and the button change right after the call.
                        myApplication.unfollowUser(passedUserObject.userID, ParseUser.getCurrentUser().get("userID").toString());
                        followingArray.remove(passedUserObject.userID);
                        myApplication.setUserFollowingList(followingArray);
                        followButton.setImageResource(R.drawable.follow);
                        followButton.setEnabled(true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // Declining changes nothing and only re-enables the button.
                    public void onClick(DialogInterface dialog, int which) {
                        followButton.setEnabled(true);
                    }
                })
                .show();
    }
}
