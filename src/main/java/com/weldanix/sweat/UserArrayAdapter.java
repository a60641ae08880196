/*
 * Builds the rows of a list of users: each row shows a user's name, location, bio, profile picture
 * and an elite badge, plus a button to follow or unfollow that user through Parse. getCount and
 * getView share the user list and the list of followed user IDs stored by the constructor, and an
 * empty user list becomes one full-height placeholder row whose image depends on the list type. A
 * tap on a row's button checks the shared ID list at that moment to choose between unfollowing
 * (confirm, then delete Follow objects) and following (find the user, save a Follow object, send a
 * push). On success each path updates the shared list and the button icon. While the ID list is
 * still empty but the current user's following count is not zero, rows hide the button and
 * schedule a redraw one second later.
 */
package com.weldanix.sweat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The superclass is given no items, so getCount and getView read userArray and followingArray
 * directly instead of the adapter's own storage.
 */
public class UserArrayAdapter extends ArrayAdapter {
    /*
        Instance variables
     */
    private final Context context; // Context of activity - used to render array
    /**
     * Only the reference is stored, so changes the caller makes to this list show up the next time
     * rows are drawn.
     */
    private ArrayList<UserObject> userArray; // List of users based on activity
    /**
     * Also stored by reference: the click handlers add and remove IDs in it, so the caller's list
     * changes as well. getView treats an empty list as not yet loaded and then falls back on the
     * current user's followingCount.
     */
    private ArrayList<String> followingArray; /* List of user Ids for following
                                    an empty list is not following array*/
    private MyApplication application;
    /**
     * Must not be null while userArray is empty, since equals is called on it; values other than
     * "Search", "Followers" and "Following" set no placeholder image.
     */
    private String listType; // Based on list type the empty-results image is chosen

    public UserArrayAdapter(Context context, String listType, int elementResId, ArrayList<UserObject> userArray,
                            ArrayList<String> followingArray, MyApplication application) {
        // Resource id 0 and no item list go to the superclass, which is why getCount is overridden
        // below.
        super(context,0);
        this.context = context;
        this.userArray = userArray;
        this.followingArray = followingArray;
        this.application = application;
        this.listType = listType;
    }

    /**
     * With 3 users it returns 3; with none it returns 1, so the list still draws the single
     * placeholder row that getView builds.
     */
    @Override
    public int getCount() {
        // If results return 0 results, have one cell to render empty results
        return userArray.size() == 0 ? 1 : userArray.size();
    }

    /**
     * convertView is never reused: each call inflates a new row and, for a user row, loads fonts,
     * attaches listeners and starts an image load from scratch.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If array empty, use empty cell
        if (userArray.size() == 0) {
            // With an empty list the only position is 0, so position is not consulted on this
            // path.
            rowView = inflater.inflate(R.layout.no_results_cell, parent, false);
            ImageView noImage = (ImageView) rowView.findViewById(R.id.noResultsImage);
            // Sets the placeholder image to the parent's current height so the single row fills
            // the visible list.
            noImage.getLayoutParams().height = parent.getHeight();
            // Based on list type, choose the image
            if(listType.equals("Search")) {
                noImage.setImageResource(R.drawable.no_search);
            } else if(listType.equals("Followers")) {
                noImage.setImageResource(R.drawable.no_followers);
            } else if(listType.equals("Following")) {
                noImage.setImageResource(R.drawable.no_following);
            }
        } else { // Use user cell if there is something to fill it
            rowView = inflater.inflate(R.layout.user_cell, parent, false);
            // position is below userArray.size() here because getCount returned that size. Odd
            // positions then get a light grey background and even ones white, so rows 0, 2 and 4
            // are white and rows 1, 3 and 5 grey.
            final UserObject cellObject = userArray.get(position);
            // Change background color
            if (position % 2 == 1)
                rowView.setBackgroundColor(Color.parseColor("#eeeeee"));
            else
                rowView.setBackgroundColor(Color.parseColor("#ffffff"));
            TextView userCellUsername = (TextView) rowView.findViewById(R.id.userCellUsername);
            TextView userCellLocation = (TextView) rowView.findViewById(R.id.userCellLocation);
            TextView userCellBio = (TextView) rowView.findViewById(R.id.userCellBio);
            final ImageView userCellImage = (ImageView) rowView.findViewById(R.id.userCellImage);
            // Set user data
            userCellUsername.setText(cellObject.username);
            userCellLocation.setText(cellObject.userLocation);
            userCellBio.setText(cellObject.userBio);

            // Set fonts
            Typeface ubuntuLight = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-L.ttf");
            // Both typefaces are created from the assets folder on every call for a user row.
            Typeface ubuntuRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf");
            userCellBio.setTypeface(ubuntuLight);
            userCellLocation.setTypeface(ubuntuRegular);
            userCellUsername.setTypeface(ubuntuRegular);

            // What follows depends on followingArray: with entries, the icon reflects membership;
            // when it is empty, the current user's followingCount decides between waiting for a
            // redraw and showing a plain follow icon.
            final ImageView followButton = (ImageView) rowView.findViewById(R.id.userCellFollowButton);
            // Once there are items to show, find the follow button and load ones we know
            if (followingArray.size() != 0) {
                if(followingArray.contains(cellObject.userID)) {
                    followButton.setImageResource(R.drawable.following);
                } else {
                    followButton.setImageResource(R.drawable.follow);
                }
                // The current user's own row hides the button with GONE, so it takes no space; the
                // listener is still attached below, but a GONE view receives no taps.
                if(cellObject.userID.equals((String) ParseUser.getCurrentUser().get("userID"))) {
                    followButton.setEnabled(false);
                    followButton.setVisibility(View.GONE);
                }
                // Set on click listener on the cell's follow button
                followButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Disabled at once so a second tap cannot start another request while this
                        // one runs; the Yes, No and query outcomes below each enable it again when
                        // they finish.
                        followButton.setEnabled(false); //disable clicks
                        // Already following
                        if (followingArray.contains(cellObject.userID)) {
                            // Membership is checked at tap time, so a follow made earlier from
                            // this same row leads here even if the row has not been redrawn.
                            new AlertDialog.Builder(context)
                                    .setTitle("Unfollow User")
                                    .setMessage("Are you sure?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        // unfollowUser receives the row user's ID first and the
                                        // current user's ID second, and it runs before the Follow
                                        // query, so it is called even if that query then fails.
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Decrement following counts for current users
                                            application.unfollowUser(cellObject.userID, ParseUser.getCurrentUser().get("userID").toString());
                                            // Matches Follow objects whose from pointer is the
                                            // current user and whose toUserID is this row's user;
                                            // more than one can match, and each match is deleted.
                                            ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
                                            query.whereEqualTo("from",ParseUser.getCurrentUser());
                                            query.whereEqualTo("toUserID",cellObject.userID);
                                            // Find follow object relationship for query
                                            query.findInBackground(new FindCallback<ParseObject>() {
                                                public void done(List<ParseObject> userToFollowList, ParseException e) {
                                                    if (e == null) {
                                                        for(int i = 0; i < userToFollowList.size(); i++) {
                                                            ParseObject followToDelete = userToFollowList.get(i);
                                                            // Deletes start without callbacks, so the local list
                                                            // and the icon are updated below without waiting for
                                                            // them to finish.
                                                            followToDelete.deleteInBackground();
                                                        }
                                                        // remove(Object) drops only the first equal string;
                                                        // a repeated ID would remain in the list.
                                                        followingArray.remove(cellObject.userID); // remove from follow array
                                                        followButton.setImageResource(R.drawable.follow); // set button
                                                        followButton.setEnabled(true); //re-enable button
                                                    }
                                                    else {
                                                        followButton.setEnabled(true); // the unfollow can be tried again
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            followButton.setEnabled(true);
                                        }
                                    }).show();
                        } else { // not already following
                            // Looks the row's user up by userID, leaving out users whose isFake is
                            // 1; the first match becomes the target of the new Follow object.
                            ParseQuery<ParseUser> query = ParseUser.getQuery(); //find user object in question
                            query.whereEqualTo("userID", cellObject.userID);
                            query.whereNotEqualTo("isFake", 1);
                            // Perfrom query
                            query.findInBackground(new FindCallback<ParseUser>() {
                                // An error or an empty result re-enables the button here; only a
                                // non-empty result goes on to create a Follow, and that path
                                // enables the button again itself.
                                public void done(final List<ParseUser> userToFollowList, ParseException e) {
                                    // With no user to follow, the button can be tapped again.
                                    if (e != null || userToFollowList.size() == 0) {
                                        followButton.setEnabled(true);
                                    }
                                    if (e == null) {
                                        if(userToFollowList.size() != 0) {
                                            ParseObject follow = new ParseObject("Follow");
                                            // The Follow object can be read by anyone but written
                                            // only by the follower and the followed user.
                                            ParseACL acl = new ParseACL();
                                            acl.setPublicReadAccess(true);
                                            acl.setPublicWriteAccess(false);
                                            acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                                            acl.setWriteAccess(userToFollowList.get(0), true);
                                            follow.setACL(acl);
                                            follow.put("from", ParseUser.getCurrentUser()); // set fields for follow
                                            follow.put("to", userToFollowList.get(0));
                                            // Stored as whole seconds since the Unix epoch, as a
                                            // string: for example 5,999 ms gives 5999 / 1000 = 5,
                                            // saved as "5".
                                            follow.put("followSinceDate", String.valueOf((System.currentTimeMillis()/1000L)));
                                            follow.put("fromUserID", ParseUser.getCurrentUser().get("userID"));
                                            follow.put("toUserID", userToFollowList.get(0).get("userID"));
                                            // The push is built only when the save callback fires
                                            // and targets every installation whose userID matches
                                            // this row's user; the text is the current user's
                                            // userDisplayName followed by " followed you!".
                                            follow.saveInBackground(new SaveCallback() {
                                                public void done(ParseException e) {
                                                    // notify followed user that they were followed
                                                    ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                                                    pushQuery.whereEqualTo("userID",cellObject.userID);
                                                    ParsePush push = new ParsePush();
                                                    push.setQuery(pushQuery);
                                                    push.setMessage(ParseUser.getCurrentUser().get("userDisplayName") + " followed you!");
                                                    push.sendInBackground();
                                                }
                                            });
                                            // The list and the icon change as soon as the save has
                                            // started, without waiting for its callback; once the
                                            // ID is in the list, later taps on this row take the
                                            // unfollow path.
                                            followingArray.add(cellObject.userID);
                                            followButton.setImageResource(R.drawable.following);
                                            followButton.setEnabled(true);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // following ones not loaded yet
                // User is following at least one person
                if (((Integer)ParseUser.getCurrentUser().get("followingCount")) != 0) {
                    // Redraw shortly, once the following list has had time to load
                    final Handler handler = new Handler();
                    // Reached only when followingCount is not 0 but followingArray is still empty.
                    // Each getView call here posts its own one-second callback, and
                    // notifyDataSetChanged redraws the visible rows, which posts again while the
                    // list stays empty; the cycle ends once IDs appear in the shared list.
                    final int delayTime = 1000;
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Inform data set that changed
                            notifyDataSetChanged();
                        }
                    },delayTime);
                    // INVISIBLE, unlike GONE, keeps the space the button takes in the row's layout
                    // while it is hidden.
                    followButton.setVisibility(View.INVISIBLE);
                } else { //not following anyone yet
                    // With followingCount at 0 the row starts as not followed, so the follow icon
                    // is shown without reading followingArray; the listener below still checks
                    // that list on each tap.
                    followButton.setImageResource(R.drawable.follow);
                    // Same rule as the branch above: the current user's own row gets no usable
                    // button.
                    if(cellObject.userID.equals((String) ParseUser.getCurrentUser().get("userID"))) {
                        followButton.setEnabled(false);
                        followButton.setVisibility(View.GONE);
                    }
                    // Set on click listener on the cell's follow button
                    followButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // This listener matches the one in the branch above, except that after
                            // each change it also passes followingArray to setUserFollowingList on
                            // a newly created MyApplication.
                            followButton.setEnabled(false); //disable clicks
                            // Already following
                            if (followingArray.contains(cellObject.userID)) {
                                new AlertDialog.Builder(context)
                                        .setTitle("Unfollow User")
                                        .setMessage("Are you sure?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Decrement following counts for current users
                                                application.unfollowUser(cellObject.userID, ParseUser.getCurrentUser().get("userID").toString());
                                                // Same Follow lookup as above: from the current user
                                                // to this row's user, with every match deleted.
                                                ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
                                                query.whereEqualTo("from",ParseUser.getCurrentUser());
                                                query.whereEqualTo("toUserID",cellObject.userID);
                                                // Find follow object relationship for query
                                                query.findInBackground(new FindCallback<ParseObject>() {
                                                    public void done(List<ParseObject> userToFollowList, ParseException e) {
                                                        if (e == null) {
                                                            for(int i = 0; i < userToFollowList.size(); i++) {
                                                                ParseObject followToDelete = userToFollowList.get(i);
                                                                followToDelete.deleteInBackground();
                                                            }
                                                            followingArray.remove(cellObject.userID); // remove from follow array
                                                            // Passes the same list object, now without this ID,
                                                            // to setUserFollowingList of a freshly constructed
                                                            // MyApplication rather than the application field.
                                                            MyApplication myApplication = new MyApplication();
                                                            myApplication.setUserFollowingList(followingArray);
                                                            followButton.setImageResource(R.drawable.follow); // set button
                                                            followButton.setEnabled(true); //re-enable button
                                                        }
                                                        else {
                                                            followButton.setEnabled(true); // the unfollow can be tried again
                                                        }
                                                    }
                                                });
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                followButton.setEnabled(true);
                                            }
                                        }).show();
                            } else { // not already following
                                // Same lookup as the first follow path: by userID, leaving out
                                // users whose isFake is 1.
                                ParseQuery<ParseUser> query = ParseUser.getQuery(); //find user object in question
                                query.whereEqualTo("userID", cellObject.userID);
                                query.whereNotEqualTo("isFake", 1);
                                // Perfrom query
                                query.findInBackground(new FindCallback<ParseUser>() {
                                    public void done(final List<ParseUser> userToFollowList, ParseException e) {
                                        // With no user to follow, the button can be tapped again.
                                        if (e != null || userToFollowList.size() == 0) {
                                            followButton.setEnabled(true);
                                        }
                                        if (e == null) {
                                            if(userToFollowList.size() != 0) {
                                                ParseObject follow = new ParseObject("Follow");
                                                ParseACL acl = new ParseACL();
                                                acl.setPublicReadAccess(true);
                                                acl.setPublicWriteAccess(false);
                                                acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                                                acl.setWriteAccess(userToFollowList.get(0), true);
                                                follow.setACL(acl);
                                                follow.put("from", ParseUser.getCurrentUser()); // set fields for follow
                                                follow.put("to", userToFollowList.get(0));
                                                // Epoch seconds as a string, worked out exactly as
                                                // in the branch above.
                                                follow.put("followSinceDate", String.valueOf((System.currentTimeMillis()/1000L)));
                                                follow.put("fromUserID", ParseUser.getCurrentUser().get("userID"));
                                                follow.put("toUserID", userToFollowList.get(0).get("userID"));
                                                follow.saveInBackground(new SaveCallback() {
                                                    public void done(ParseException e) {
                                                        // notify followed user that they were followed
                                                        ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                                                        pushQuery.whereEqualTo("userID",cellObject.userID);
                                                        ParsePush push = new ParsePush();
                                                        push.setQuery(pushQuery);
                                                        push.setMessage(ParseUser.getCurrentUser().get("userDisplayName") + " followed you!");
                                                        push.sendInBackground();
                                                    }
                                                });
                                                // After the first follow from this branch
                                                // followingArray is no longer empty, so rows drawn
                                                // afterwards take the first branch.
                                                followingArray.add(cellObject.userID);
                                                MyApplication myApplication = new MyApplication();
                                                myApplication.setUserFollowingList(followingArray);
                                                followButton.setImageResource(R.drawable.following);
                                                followButton.setEnabled(true);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }

            }
            //set elite badge if there
            ImageView badge = (ImageView) rowView.findViewById(R.id.userCellEliteBadge);
            // isElite shows the badge drawable; otherwise GONE removes the badge from the layout.
            if (cellObject.isElite)
                badge.setImageResource(R.drawable.sweat_elite);
            else
                badge.setVisibility(View.GONE);

            // Make corners rounded
            final Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(25).oval(false).build();
            // Load the profile image
            Picasso
                    .with(context)
                    .load(cellObject.userImageURL)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .resize(700, 700)
                    .centerCrop()
                    .transform(transformation)
                    .into(userCellImage, new Callback() {
                        // The first load uses NetworkPolicy.OFFLINE, so Picasso reads only its
                        // caches; the picture is scaled to 700 by 700 pixels, center-cropped and
                        // given corners rounded by 25dp.
                        @Override
                        public void onSuccess() {
                            // Image loaded successfully from offline
                        }

                        @Override
                        public void onError() {
                            // When no cached copy exists, the same URL is loaded again without the
                            // offline policy, so Picasso may fetch it over the network, with the
                            // same size, crop and rounded corners.
                            Picasso
                                    .with(context)
                                    .load(cellObject.userImageURL) //try to load from URL
                                    .transform(transformation)
                                    .resize(700, 700)
                                    .centerCrop()
                                    .into(userCellImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            Log.v("Picasso", "Could not fetch image");
                                        }

                                        // If the network load also fails, the image view keeps
                                        // what the inflated layout gave it, and only a verbose log
                                        // line is written.
                                        @Override
                                        public void onError() {
                                            Log.v("Picasso", "Could not fetch image");
                                        }
                                    });
                        }
                    });
        }

        // Either the placeholder or the user row is returned; the follow and image callbacks keep
        // references to this row's views and may change them after it has been returned.
        return rowView;
    }
}
