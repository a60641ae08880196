/*
 * Binds a list of notification records to RecyclerView rows, each showing the sender's name, text,
 * date, avatar, a type icon and a follow toggle. Tapping a row opens either the related workout or
 * the sender's profile, and for workouts owned by someone else it also calls the "addView" cloud
 * function. The toggle reads and changes followingArray, which is held by reference, so the caller
 * sees the same list. Following creates a Follow row and sends a push, while unfollowing deletes
 * matching Follow rows after a confirmation dialog. If that list is empty but the current user's
 * followingCount is not zero, binding schedules a full refresh one second later, until the list
 * has been filled.
 */
package com.weldanix.sweat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<NotificationObject> notificationList;
    /**
     * UserIDs the current user follows. They decide each toggle's icon, and add and remove calls
     * on this list change the caller's list too.
     */
    ArrayList<String> followingArray;

    Typeface ubuntuRegular;
    Typeface ubuntuLight;

    /**
     * Used here only to call unfollowUser before the Follow rows are deleted.
     */
    MyApplication application;

    /**
     * One transformation is shared by all rows. oval(false) keeps avatars rectangular with 15dp
     * rounded corners.
     */
    Transformation transformation = new RoundedTransformationBuilder()
            .cornerRadiusDp(15)
            .oval(false)
            .build();

    public NotificationsRecyclerAdapter(Context context, ArrayList<String> passedFollowingArray,
                                        List<NotificationObject> notificationList, MyApplication passedApplication) {

        this.notificationList = notificationList;
        mContext = context;

        followingArray = passedFollowingArray;
        application = passedApplication;

        // Both typefaces are read from assets once per adapter, so view holders reuse them instead
        // of loading fonts for every row.
        ubuntuRegular =  Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf");
        ubuntuLight =  Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-L.ttf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // With a null root, the layout attributes on the cell's root element are not applied by a
        // parent while inflating.
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.notifications_cell, null);

        NotificationsViewHolder heroHolder = new NotificationsViewHolder(view);
        return heroHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolde, int i) {

        // The cast holds because onCreateViewHolder returns only NotificationsViewHolder
        // instances.
        final NotificationsViewHolder viewHolder = (NotificationsViewHolder) viewHolde;
        final NotificationObject cellObjectNotifications = notificationList.get(i);

        // Striped list
        if (i % 2 == 0) {
            // Even positions are grey and odd ones white, so position 0 is grey and 1 is white.
            // Both branches must set a color because holders are recycled.
            viewHolder.itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
        }
        else {
            viewHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        viewHolder.notificationName.setText(cellObjectNotifications.notificationUsername);
        viewHolder.notificationText.setText(cellObjectNotifications.notificationText);
        // The stored date is seconds since the epoch as a string, so it is scaled to milliseconds:
        // "1500000000.5" becomes 1500000000500. A non-numeric string makes parseDouble throw
        // NumberFormatException.
        viewHolder.notificationDate.setText(DateFormat.format("MM/dd/yy", Math.round(Double.parseDouble(cellObjectNotifications.notificationDate) * 1000)));

        // The grey placeholder shows until the image arrives. fit and centerCrop fill the view
        // before the rounded transformation is applied.
        Picasso.with(mContext)
                .load(cellObjectNotifications.attachedUserObject.userImageURL)
                .fit()
                .placeholder(new ColorDrawable(Color.parseColor("#808080")))
                .transform(transformation)
                .centerCrop()
                .into(viewHolder.notificationImage);

        // Tagged gets the tag icon, the three comment types get the bubble, and Follow shows the
        // toggle and removes the icon. Any other type sets neither view, so they keep what a
        // recycled holder last had.
        if (cellObjectNotifications.notificationType.equals("Tagged")) {
            // INVISIBLE keeps the toggle's space in the layout, whereas GONE would let
            // neighbouring views shift.
            viewHolder.followBack.setVisibility(View.INVISIBLE);

            viewHolder.notificationTypeImage.setVisibility(View.VISIBLE);
            viewHolder.notificationTypeImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tagged_friends_blue));
        }
        else if (cellObjectNotifications.notificationType.equals("Comment")) {
            viewHolder.followBack.setVisibility(View.INVISIBLE);

            viewHolder.notificationTypeImage.setVisibility(View.VISIBLE);
            viewHolder.notificationTypeImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sweat_bubble_solid));
        }
        else if (cellObjectNotifications.notificationType.equals("Comment Also")) {
            viewHolder.followBack.setVisibility(View.INVISIBLE);

            viewHolder.notificationTypeImage.setVisibility(View.VISIBLE);
            viewHolder.notificationTypeImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sweat_bubble_solid));
        }
        else if (cellObjectNotifications.notificationType.equals("Comment Tagged")) {
            viewHolder.followBack.setVisibility(View.INVISIBLE);

            viewHolder.notificationTypeImage.setVisibility(View.VISIBLE);
            viewHolder.notificationTypeImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sweat_bubble_solid));
        }
        else if (cellObjectNotifications.notificationType.equals("Follow")) {
            viewHolder.followBack.setVisibility(View.VISIBLE);

            viewHolder.notificationTypeImage.setVisibility(View.GONE);
        }

        // With a loaded list, the icon shows whether this sender is already followed.
        if (followingArray.size() != 0) {
            if (followingArray.contains(cellObjectNotifications.attachedUserObject.userID)) {
                viewHolder.followBack.setImageResource(R.drawable.following);
            }
            else {
                viewHolder.followBack.setImageResource(R.drawable.follow);
            }

            // The user's own row has no toggle: it is disabled and removed from the layout.
            if (cellObjectNotifications.attachedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
                viewHolder.followBack.setEnabled(false);
                viewHolder.followBack.setVisibility(View.GONE);
            } else {
                viewHolder.followBack.setEnabled(true);
            }
        }
        else {
            // An empty list while followingCount is nonzero means the following list has not
            // arrived yet. The toggle stays hidden, and a rebind of every row runs 1000 ms later.
            // This repeats on each bind for as long as the list stays empty.
            if (((int) ParseUser.getCurrentUser().get("followingCount")) != 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                }, 1000);

                viewHolder.followBack.setVisibility(View.INVISIBLE);
            }
            else {
                // The user follows nobody, so every other user's row offers the plain follow icon.
                viewHolder.followBack.setImageResource(R.drawable.follow);

                if (cellObjectNotifications.attachedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
                    viewHolder.followBack.setEnabled(false);
                    viewHolder.followBack.setVisibility(View.GONE);
                } else {
                    viewHolder.followBack.setEnabled(true);
                }
            }
        }

        viewHolder.notificationCellLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four workout-related types open the workout. Every other type, including
                // Follow, opens the sender's profile.
                if (cellObjectNotifications.notificationType.equals("Comment Also") || cellObjectNotifications.notificationType.equals("Comment") ||
                        cellObjectNotifications.notificationType.equals("Tagged") || cellObjectNotifications.notificationType.equals("Comment Tagged")) {

                    // The intent is built from the application context but is started through
                    // mContext.
                    Intent intent = new Intent(mContext.getApplicationContext(), WorkoutTable.class);
                    intent.putExtra("passedWorkoutObject", cellObjectNotifications.attachedWorkoutObject);
                    mContext.startActivity(intent);

                    HashMap<String,String> params = new HashMap<String,String>();
                    params.put("workoutID", cellObjectNotifications.attachedWorkoutObject.workoutID);

                    // A view is counted only when the workout belongs to another user. The cloud
                    // function's result is ignored.
                    if (!cellObjectNotifications.attachedWorkoutObject.attachedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
                        ParseCloud.callFunctionInBackground("addView", params, new FunctionCallback<String>() {
                            public void done(String mapObject, ParseException e) {

                            }
                        });
                    }
                }
                else {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an
                    // Activity.
                    Intent intent = new Intent(mContext, IndividualUser.class);
                    intent.putExtra("passedUserObject", cellObjectNotifications.attachedUserObject);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        });

        viewHolder.followBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot start a second request. It is enabled
                // again only on "No", after a successful unfollow query, or after a follow lookup
                // that finds the user.
                viewHolder.followBack.setEnabled(false);

                // Membership in followingArray chooses the path: a followed user gets the unfollow
                // dialog, and anyone else is followed directly.
                if (followingArray.contains(cellObjectNotifications.attachedUserObject.userID)) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("Unfollow User")
                            .setMessage("Are you sure?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The first argument is the target's userID and the second is
                                    // the current user's userID. This call is made before the
                                    // Follow rows are queried.
                                    application.unfollowUser(cellObjectNotifications.attachedUserObject.userID,
                                            ParseUser.getCurrentUser().get("userID").toString());

                                    // Finds Follow rows whose "from" pointer is the current user
                                    // and whose toUserID is this sender.
                                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
                                    query.whereEqualTo("from", ParseUser.getCurrentUser());
                                    query.whereEqualTo("toUserID", cellObjectNotifications.attachedUserObject.userID);
                                    query.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> userToFollowList, ParseException e) {
                                            if (e == null) {
                                                // Every Follow row from the current user to this
                                                // user is deleted in the background.
                                                for (int i = 0; i < userToFollowList.size(); i++) {
                                                    ParseObject followToDelete = userToFollowList.get(i);
                                                    followToDelete.deleteInBackground();
                                                }
                                                // The local list and icon change as soon as the
                                                // deletes are issued, without waiting for them to
                                                // finish.
                                                followingArray.remove(cellObjectNotifications.attachedUserObject.userID);
                                                viewHolder.followBack.setImageResource(R.drawable.follow);
                                                viewHolder.followBack.setEnabled(true);
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    viewHolder.followBack.setEnabled(true);
                                }
                            })
                            .show();
                }
                else {
                    // Looks up the target's user record by userID, skipping records whose isFake
                    // is 1, because the Follow row needs the user object itself.
                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    query.whereEqualTo("userID", cellObjectNotifications.attachedUserObject.userID);
                    query.whereNotEqualTo("isFake", 1);
                    query.findInBackground(new FindCallback<ParseUser>() {
                        @Override
                        public void done(List<ParseUser> userToFollowList, ParseException e) {
                            if (e == null) {
                                // If no user matches, nothing is saved and the toggle stays
                                // disabled.
                                if (userToFollowList.size() != 0) {
                                    ParseObject follow = new ParseObject("Follow");

                                    // Anyone can read the Follow row, but only the follower and
                                    // the followed user can change or delete it.
                                    ParseACL acl = new ParseACL();
                                    acl.setPublicReadAccess(true);
                                    acl.setPublicWriteAccess(false);
                                    acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                                    acl.setWriteAccess(userToFollowList.get(0), true);

                                    follow.setACL(acl);
                                    follow.put("from", ParseUser.getCurrentUser());
                                    follow.put("to", userToFollowList.get(0));
                                    // Stored as whole seconds in a string, the same unit that
                                    // onBindViewHolder parses for notification dates.
                                    follow.put("followSinceDate", String.valueOf(System.currentTimeMillis() / 1000L));
                                    follow.put("fromUserID", ParseUser.getCurrentUser().get("userID"));
                                    follow.put("toUserID", userToFollowList.get(0).get("userID"));

                                    // The push is sent from the save callback whether or not the
                                    // save reported an error.
                                    follow.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // Targets every installation tagged with the followed
                                            // user's userID, with a message built from the current
                                            // user's display name.
                                            ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                                            pushQuery.whereEqualTo("userID", cellObjectNotifications.attachedUserObject.userID);

                                            ParsePush push = new ParsePush();
                                            push.setQuery(pushQuery);
                                            push.setMessage(ParseUser.getCurrentUser().get("userDisplayName") + " followed you!");
                                            push.sendInBackground();
                                        }
                                    });

                                    // The list and icon are updated right after saveInBackground
                                    // is called, before the save completes, so later taps on this
                                    // row take the unfollow path.
                                    followingArray.add(cellObjectNotifications.attachedUserObject.userID);

                                    viewHolder.followBack.setImageResource(R.drawable.following);
                                    viewHolder.followBack.setEnabled(true);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per notification. The list is held by reference, so the caller must notify the
        // adapter after changing it.
        return notificationList.size();
    }

    /**
     * An inner class so it can read the adapter's typefaces. It caches the cell's views so that
     * binding does not repeat findViewById.
     */
    class NotificationsViewHolder extends RecyclerView.ViewHolder {
        TextView notificationName;
        TextView notificationText;
        TextView notificationDate;
        ImageView notificationImage;
        ImageView notificationTypeImage;
        ImageView followBack;
        RelativeLayout notificationCellLayout;

        public NotificationsViewHolder(View view) {
            super(view);
            notificationName = (TextView) view.findViewById(R.id.notificationName);
            notificationText = (TextView) view.findViewById(R.id.notificationText);
            notificationDate = (TextView) view.findViewById(R.id.notificationDate);
            notificationImage = (ImageView) view.findViewById(R.id.notificationImage);
            notificationTypeImage = (ImageView) view.findViewById(R.id.notificationTypeImage);
            followBack = (ImageView) view.findViewById(R.id.notificationFollowBack);
            notificationCellLayout = (RelativeLayout) view.findViewById(R.id.notificationCellLayout);

            // Fonts are set once when the holder is created, and binding later changes only text
            // and images.
            notificationName.setTypeface(ubuntuRegular);
            notificationText.setTypeface(ubuntuLight);
            notificationDate.setTypeface(ubuntuLight);
        }
    }
}
