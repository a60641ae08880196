/*
 * Fills a RecyclerView with user rows, or with one placeholder image when the user list is empty,
 * and connects each row's tap and follow button to the Parse backend. Each bind reads the shared
 * following list to choose the follow icon. A tap on that icon either confirms and deletes the
 * matching Follow objects, or looks up the target user, saves a new Follow object and sends a
 * push, then updates the same list in place. In "add comment" mode a row tap completes a mention
 * in the AddComment screen's text box; otherwise it opens the user's profile. Profile pictures
 * load from Picasso's cache first and fall back to the network.
 */
package com.weldanix.sweat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
 * The lists passed to the constructor are stored by reference, not copied, so the follow and
 * unfollow callbacks below change the same followingArray object the adapter was built with.
 */
public class UserRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows to show; when this list is empty the adapter switches to its one-cell placeholder mode.
     */
    private List<UserObject> userList;
    private Context mContext;
    /**
     * User IDs the current user follows. Each bind reads it to pick the follow or following icon,
     * and a successful follow change adds or removes an ID.
     */
    ArrayList<String> followingArray;
    /**
     * Used only for the unfollowUser call in the unfollow confirmation.
     */
    MyApplication application;

    /**
     * Mode string. It picks the placeholder image, and when it is "add comment" a row tap
     * completes a mention instead of opening a profile; that mode requires mContext to be an
     * AddComment.
     */
    String type;

    Typeface ubuntuRegular;
    Typeface ubuntuLight;

    public UserRecyclerAdapter(Context context, ArrayList<String> followingList, List<UserObject> userList, MyApplication application, String type) {
        this.userList = userList;
        this.mContext = context;
        this.followingArray = followingList;
        this.application = application;
        this.type = type;

        // Both fonts are loaded from assets once here and reused by every bind, rather than read
        // again for each row.
        ubuntuRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf");
        ubuntuLight = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-L.ttf");
    }

    @Override
    public int getItemViewType(int position) {
        // The empty list's cell is a different kind of holder, so it is never recycled as a row.
        return userList.size() == 0 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_cell, null);

        // The holder kind depends on whether the whole list is empty, not on the position. This
        // check must match the ones in getItemViewType, onBindViewHolder and getItemCount, or the
        // casts there fail.
        if (userList.size() == 0) {
            // Inflated against the parent with attachToRoot false, because RecyclerView attaches
            // the view itself.
            return new NoImageViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.no_results_cell, viewGroup, false));
        }
        else {
            return new UserViewHolder(view, viewGroup.getContext());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolde, int i) {

        // Same test as in getItemViewType, so this cast is only safe while both agree on the
        // list being empty.
        if (userList.size() == 0) {
            NoImageViewHolder viewHolder = (NoImageViewHolder)viewHolde;

            // Only the placeholder image differs by mode; "invite", "search" and any unknown type
            // all get the search image.
            switch (type) {
                case "followers":
                    viewHolder.noImageView.setBackgroundResource(R.drawable.no_followers);
                    break;
                case "following":
                    viewHolder.noImageView.setBackgroundResource(R.drawable.no_following);
                    break;
                case "search":
                    viewHolder.noImageView.setBackgroundResource(R.drawable.no_search);
                    break;
                case "invite":
                    viewHolder.noImageView.setBackgroundResource(R.drawable.no_search);
                    break;
                default:
                    viewHolder.noImageView.setBackgroundResource(R.drawable.no_search);
            }
        }
        else {
            UserViewHolder viewHolder = (UserViewHolder) viewHolde;
            // Position i indexes userList directly, which holds because getItemCount returns
            // userList.size() whenever the list is not empty.
            final UserObject cellObject = userList.get(i);


            // Rows alternate in colour: even positions 0, 2, 4 get light grey and odd ones get
            // white. Both branches set a colour, so a recycled row never keeps the stripe it had
            // before.
            if (i % 2 == 0) {
                viewHolder.itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
            }
            else {
                viewHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
            }


            //Setting all UI elements
            viewHolder.userCellUsername.setText(cellObject.username);
            viewHolder.userCellLocation.setText(cellObject.userLocation);
            viewHolder.userCellBio.setText(cellObject.userBio);

            viewHolder.userCellBio.setTypeface(ubuntuLight);
            viewHolder.userCellLocation.setTypeface(ubuntuRegular);
            viewHolder.userCellUsername.setTypeface(ubuntuRegular);

            //Allowing users to go to user profiles

            viewHolder.userCellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In this mode mContext is cast to AddComment. The text is kept up to and
                    // including index searchStartIndex, then the tapped user's ID and a space are
                    // appended; e.g. "nice @ja" with searchStartIndex 5 keeps "nice @" and adds
                    // the ID. The cursor then moves to the end and the search list is hidden.
                    if (type.equals("add comment")) {
                        ((AddComment) mContext).commentText.setText(((AddComment) mContext).commentText.getText().toString().substring(0, ((AddComment) mContext).searchStartIndex + 1) + cellObject.userID + " ");
                        ((AddComment) mContext).commentText.setSelection(((AddComment) mContext).commentText.getText().length());
                        ((AddComment) mContext).isSearching = false;
                        ((AddComment) mContext).searchListView.setVisibility(View.INVISIBLE);
                    } else {
                        // Opens the profile screen with the row's UserObject as a parcelable
                        // extra. FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext
                        // is not an Activity.
                        Intent intent = new Intent(mContext, IndividualUser.class);
                        intent.putExtra("passedUserObject", cellObject);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            });

            //Check to see if user currently is following
            //If user is already following
            //Setting follow button image
            if (followingArray.size() != 0) {
                if (followingArray.contains(cellObject.userID)) {
                    viewHolder.followButton.setImageResource (R.drawable.following);
                }
                else {
                    viewHolder.followButton.setImageResource (R.drawable.follow);
                }

                //Then initializing each user cell follow button on click listener
                if (cellObject.userID.equals((String) ParseUser.getCurrentUser().get("userID"))) {
                    viewHolder.followButton.setEnabled(false);
                    viewHolder.followButton.setVisibility(View.GONE);
                } else {
                    viewHolder.followButton.setEnabled(true);
                    viewHolder.followButton.setVisibility(View.VISIBLE);
                }

                viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Disabled at once so a second tap cannot start another request while one
                        // is pending. It is re-enabled by the success paths below or by choosing
                        // No.
                        viewHolder.followButton.setEnabled(false);

                        // The list, not the icon on screen, decides whether this tap means
                        // unfollow or follow.
                        if (followingArray.contains(cellObject.userID)) {
                            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // unfollowUser is called before the Follow objects are found,
                                    // so it does not depend on the query's result.
                                    application.unfollowUser(cellObject.userID, ParseUser.getCurrentUser().get("userID").toString());
                                    // Matches every Follow object from the current user to this
                                    // user ID, and all matches are deleted, so duplicate Follow
                                    // rows go together.
                                    final ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
                                    query.whereEqualTo("from", ParseUser.getCurrentUser());
                                    query.whereEqualTo("toUserID", cellObject.userID);

                                    query.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> userToFollowList, com.parse.ParseException e) {
                                            if (e == null) {
                                                for (int i = 0; i < userToFollowList.size(); i++) {
                                                    ParseObject followToDelete = userToFollowList.get(i);
                                                    // Deletes are started without waiting for them; the
                                                    // list and the icon update right away below rather
                                                    // than after the deletes finish.
                                                    followToDelete.deleteInBackground();
                                                }
                                                // Removes one occurrence of the ID from the shared
                                                // list that the next bind reads.
                                                followingArray.remove(cellObject.userID);
                                                MyApplication myApplication = new MyApplication();
                                                myApplication.setUserFollowingList(followingArray);
                                                viewHolder.followButton.setImageResource (R.drawable.follow);
                                                viewHolder.followButton.setEnabled(true);
                                            }
                                        }
                                    });
                                }
                            };

                            //Alert user that he or she is about to unfollow someone
                            new AlertDialog.Builder(mContext)
                                    .setTitle("Unfollow User")
                                    .setMessage("Are you sure?")
                                    .setPositiveButton("Yes", dialogListener)
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        // Choosing No only re-enables the button; nothing changes
                                        // on the server or in the list.
                                        public void onClick(DialogInterface dialog, int which) {
                                            viewHolder.followButton.setEnabled(true);
                                        }
                                    })
                                    .show();

                        }
                        else {
                            // Following begins by looking up the target ParseUser, because the
                            // Follow object's "to" pointer and its ACL need that object. Users
                            // with isFake equal to 1 are excluded, so they cannot be followed from
                            // here.
                            final ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.whereEqualTo("userID", cellObject.userID);
                            query.whereNotEqualTo("isFake", 1);

                            query.findInBackground(new FindCallback<ParseUser>() {
                                @Override
                                public void done(List<ParseUser> userToFollowList, com.parse.ParseException e) {
                                    // If the query fails or no user matches, nothing is saved and
                                    // the button stays disabled.
                                    if (e == null && userToFollowList.size() != 0){
                                        final ParseObject follow = new ParseObject("Follow");

                                        // Anyone may read the Follow object, but only the follower
                                        // and the followed user may write it, so either side can
                                        // later delete it.
                                        ParseACL acl = new ParseACL();
                                        acl.setPublicReadAccess(true);
                                        acl.setPublicWriteAccess(false);
                                        acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                                        acl.setWriteAccess(userToFollowList.get(0), true);

                                        follow.setACL(acl);

                                        follow.put("from", ParseUser.getCurrentUser());
                                        follow.put("to", userToFollowList.get(0));
                                        // Seconds since the epoch, stored as a string; e.g.
                                        // 1234567 ms divided by 1000L gives "1234".
                                        follow.put("followSinceDate", String.valueOf(System.currentTimeMillis()/1000L));

                                        // User IDs are stored next to the pointers so queries can
                                        // match on a plain ID, as the unfollow query on toUserID
                                        // does.
                                        follow.put("fromUserID", ParseUser.getCurrentUser().get("userID"));
                                        follow.put("toUserID", userToFollowList.get(0).get("userID"));

                                        // The save callback sends a push to every installation
                                        // whose userID matches the followed user; it does not
                                        // branch on e.
                                        follow.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(com.parse.ParseException e) {
                                                ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                                                pushQuery.whereEqualTo("userID", cellObject.userID);

                                                ParsePush push = new ParsePush();
                                                push.setQuery(pushQuery); // Set our Installation query
                                                push.setMessage(ParseUser.getCurrentUser().get("userDisplayName") + " followed you!");
                                                push.sendInBackground();
                                            }
                                        });

                                        // The list and icon update as soon as the save is started,
                                        // without waiting for it to finish.
                                        followingArray.add(cellObject.userID);
                                        MyApplication myApplication = new MyApplication();
                                        myApplication.setUserFollowingList(followingArray);
                                        viewHolder.followButton.setImageResource (R.drawable.following);
                                        viewHolder.followButton.setEnabled(true);
                                    }
                                }
                            });
                        }
                    }
                });
            }
            else {
                // Here the following list is empty but followingCount is nonzero. The button is
                // hidden and the whole adapter rebinds a second later. Each rebind that still
                // finds the list empty schedules another one, so this repeats until followingArray
                // has entries or followingCount reads 0.
                if (((Integer) ParseUser.getCurrentUser().get("followingCount")) != 0) {
                    // A Handler created with no arguments posts to the current thread's looper,
                    // which is the UI thread during binding.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            notifyDataSetChanged();
                        }
                    }, 1000);
                    viewHolder.followButton.setVisibility(View.INVISIBLE);
                }
                else {
                    // A following count of zero means every other user can be followed, so the
                    // follow icon shows. The listener below repeats the follow and unfollow flow
                    // of the branch above, because a follow made here adds to the same list.
                    viewHolder.followButton.setImageResource(R.drawable.follow);
                    if (cellObject.userID.equals((String) ParseUser.getCurrentUser().get("userID"))) {
                        viewHolder.followButton.setEnabled(false);
                        viewHolder.followButton.setVisibility(View.GONE);
                    } else {
                        viewHolder.followButton.setEnabled(true);
                        viewHolder.followButton.setVisibility(View.VISIBLE);
                    }
                    viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            viewHolder.followButton.setEnabled(false);

                            if (followingArray.contains(cellObject.userID)) {
                                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        application.unfollowUser(cellObject.userID, ParseUser.getCurrentUser().get("userID").toString());
                                        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
                                        query.whereEqualTo("from", ParseUser.getCurrentUser());
                                        query.whereEqualTo("toUserID", cellObject.userID);

                                        query.findInBackground(new FindCallback<ParseObject>() {
                                            @Override
                                            public void done(List<ParseObject> userToFollowList, com.parse.ParseException e) {
                                                if (e == null) {
                                                    for (int i = 0; i < userToFollowList.size(); i++) {
                                                        ParseObject followToDelete = userToFollowList.get(i);
                                                        followToDelete.deleteInBackground();
                                                    }
                                                    followingArray.remove(cellObject.userID);
                                                    viewHolder.followButton.setImageResource (R.drawable.follow);
                                                    viewHolder.followButton.setEnabled(true);
                                                    MyApplication myApplication = new MyApplication();
                                                    myApplication.setUserFollowingList(followingArray);
                                                }
                                            }});
                                    }
                                };

                                //Alert user that he or she is about to unfollow someone
                                new AlertDialog.Builder(mContext)
                                        .setTitle("Unfollow User")
                                        .setMessage("Are you sure?")
                                        .setPositiveButton("Yes", dialogListener)
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                viewHolder.followButton.setEnabled(true);
                                            }
                                        })
                                        .show();
                            }
                            else {
                                // Same lookup as above; an unknown ID or a user with isFake equal
                                // to 1 leaves the button disabled.
                                final ParseQuery<ParseUser> query = ParseUser.getQuery();
                                query.whereEqualTo("userID", cellObject.userID);
                                query.whereNotEqualTo("isFake", 1);

                                query.findInBackground(new FindCallback<ParseUser>() {
                                    @Override
                                    public void done(List<ParseUser> userToFollowList, com.parse.ParseException e) {
                                        if (e == null && userToFollowList.size() != 0) {
                                            final ParseObject follow = new ParseObject("Follow");

                                            ParseACL acl = new ParseACL();
                                            acl.setPublicReadAccess(true);
                                            acl.setPublicWriteAccess(false);
                                            acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                                            acl.setWriteAccess(userToFollowList.get(0), true);

                                            follow.setACL(acl);

                                            follow.put("from", ParseUser.getCurrentUser());
                                            follow.put("to", userToFollowList.get(0));
                                            follow.put("followSinceDate", String.valueOf(System.currentTimeMillis() / 1000L));

                                            follow.put("fromUserID", ParseUser.getCurrentUser().get("userID"));
                                            follow.put("toUserID", userToFollowList.get(0).get("userID"));

                                            follow.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(com.parse.ParseException e) {
                                                    ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                                                    pushQuery.whereEqualTo("userID", cellObject.userID);

                                                    ParsePush push = new ParsePush();
                                                    push.setQuery(pushQuery); // Set our Installation query
                                                    push.setMessage(ParseUser.getCurrentUser().get("userDisplayName") + " followed you!");
                                                    push.sendInBackground();
                                                }
                                            });

                                            // Once this adds an ID the list is no longer empty, so
                                            // the next bind takes the first branch for every row.
                                            followingArray.add(cellObject.userID);
                                            MyApplication myApplication = new MyApplication();
                                            myApplication.setUserFollowingList(followingArray);

                                            viewHolder.followButton.setImageResource(R.drawable.following);
                                            viewHolder.followButton.setEnabled(true);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Elite users get the badge image. For everyone else it is hidden with GONE, which
            // also removes the space it takes in the row.
            if (cellObject.isElite) {
                viewHolder.badge.setImageResource(R.drawable.sweat_elite);
            }
            else {
                viewHolder.badge.setVisibility(View.GONE);
            }

            //Settings profile images of users in list
            Picasso.with(mContext)
                    .load(cellObject.userImageURL)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .fit()
                    .centerCrop()
                    .transform(transformation)
                    .into(viewHolder.userCellImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        // A cache miss under NetworkPolicy.OFFLINE lands here. The image is then
                        // requested again with the default policy, which may use the network, and
                        // the same rounding and crop.
                        @Override
                        public void onError() {
                            //Try again online if cache failed
                            Picasso.with(mContext)
                                    .load(cellObject.userImageURL)
                                    .transform(transformation)
                                    .fit()
                                    .centerCrop()
                                    .into(viewHolder.userCellImage, new Callback() {
                                        // Both outcomes of the network retry only write a log line
                                        // under the Picasso tag.
                                        @Override
                                        public void onSuccess() {
                                            Log.v("Picasso", "Could not fetch image");
                                        }

                                        @Override
                                        public void onError() {
                                            Log.v("Picasso", "Could not fetch image");
                                        }
                                    });
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        // One cell is reported for an empty list so the placeholder can show; e.g. 0 users give 1
        // item and 3 users give 3.
        return (userList.size() == 0) ? 1 : userList.size();
    }

    /**
     * Shared by both Picasso requests: corners rounded by 15dp, not a full circle. As a field
     * initializer it is built when the adapter is constructed, before any bind.
     */
    Transformation transformation = new RoundedTransformationBuilder()
            .cornerRadiusDp(15)
            .oval(false)
            .build();


    /**
     * Looks up the row's child views once, so each bind only sets their contents instead of
     * searching the layout again.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {

        TextView userCellUsername;
        TextView userCellLocation;
        TextView userCellBio;
        ImageView followButton;
        ImageView userCellImage;
        ImageView badge;
        RelativeLayout userCellLayout;

        Context cellContext;

        public UserViewHolder(View view, final Context context) {

            super(view);

            // These IDs must exist in R.layout.user_cell, which onCreateViewHolder inflates for
            // this holder. A missing ID leaves its field null, and the first bind that uses it
            // fails.
            userCellUsername = (TextView)view.findViewById(R.id.userCellUsername);
            userCellLocation = (TextView)view.findViewById(R.id.userCellLocation);
            userCellBio = (TextView)view.findViewById(R.id.userCellBio);

            userCellImage = (ImageView)view.findViewById(R.id.userCellImage);
            followButton = (ImageView)view.findViewById(R.id.userCellFollowButton);
            badge = (ImageView)view.findViewById(R.id.userCellEliteBadge);
            userCellLayout = (RelativeLayout)view.findViewById(R.id.userCellLayout);

            cellContext = context;


        }
    }


}
