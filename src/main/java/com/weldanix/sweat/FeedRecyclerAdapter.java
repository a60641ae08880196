/*
 * Shows a list of WorkoutObject entries as feed rows in a RecyclerView, or a single
 * Facebook-invite row when the list is empty. onCreateViewHolder inflates feed_cell, and
 * FeedViewHolder caches its child views and applies the Ubuntu typefaces that the adapter's
 * constructor loads once. onBindViewHolder then fills those views, loads the avatar through
 * Picasso with the shared rounded transformation, and sets the click listeners. Because holders
 * are recycled, each bind path sets or clears every view it touches, including the icons, badge,
 * background and listeners. getItemCount and onBindViewHolder both test the list size, so the
 * placeholder row appears exactly when the list is empty.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.HashMap;
import java.util.List;

public class FeedRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used by both Picasso requests in onBindViewHolder: corners are rounded by 15dp and the image
     * is not cropped to an oval.
     */
    Transformation transformation = new RoundedTransformationBuilder()
            .cornerRadiusDp(15)
            .oval(false)
            .build();
    private List<WorkoutObject> feedItemList;
    private Context mContext;
    /**
     * Loaded once in the constructor and read by FeedViewHolder's constructor, which can reach
     * them because it is a non-static inner class.
     */
    Typeface ubuntuRegular,ubuntuLight;
    String type;
    /**
     * Loaded once in the constructor, and the same Drawable instances are then set into the option
     * icons of every row that needs them.
     */
    Drawable taggedFriends,photo,video,location;
    int count;
    public FeedRecyclerAdapter(Context context, List<WorkoutObject> feedItemList,String type) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        ubuntuRegular =  Typeface.createFromAsset(context.getAssets(),  "fonts/Ubuntu-R.ttf");
        ubuntuLight = Typeface.createFromAsset(context.getAssets(),  "fonts/Ubuntu-L.ttf");
        this.type = type;
        // getDrawable with a single argument loads each icon from the app resources without a
        // theme.
        taggedFriends = mContext.getResources().getDrawable(R.drawable.tagged_friends_blue);
        photo = mContext.getResources().getDrawable(R.drawable.photo_blue);
        video = mContext.getResources().getDrawable(R.drawable.play_android);
        location = mContext.getResources().getDrawable(R.drawable.location_blue);
        count = 0;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every row, including the invite placeholder, uses the same feed_cell layout, so one
        // holder type serves both bind paths.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.feed_cell, null);

        return new FeedViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // This tests the list size, not the position: when the list is empty, getItemCount reports
        // 1, so position 0 is the only row bound here.
        if(feedItemList.size() == 0) {
            final FeedViewHolder feedViewHolder = (FeedViewHolder) viewHolder;
            feedViewHolder.usernameText.setText("Sweat is better with friends!");
            feedViewHolder.workoutTitle.setText("Click this banner to invite Facebook friends.");
            feedViewHolder.workoutTeaser.setText("Or click Search to find athletes.");
            // Cancels any avatar load still pending from a workout this recycled holder showed
            // before, so that load cannot overwrite the logo set next.
            Picasso.with(mContext).cancelRequest(feedViewHolder.feedUserImage);
            feedViewHolder.feedUserImage.setImageResource(R.drawable.facebook_logo);
            // Removes the profile-opening listener a recycled holder may still carry from a
            // workout row.
            feedViewHolder.feedUserImage.setOnClickListener(null);
            feedViewHolder.workoutDate.setText("");
            // Clears the alternating grey or white background that workout rows set.
            feedViewHolder.itemView.setBackground(null);
            feedViewHolder.feedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String link = "http://link.fitapp.example/facebook-invite";
                    String previewImage = "http://fitapp.example/app-facebook-post.png";

                    // When the invite dialog cannot be shown, the click does nothing.
                    if (AppInviteDialog.canShow()) {
                        AppInviteContent content = new AppInviteContent.Builder()
                                .setApplinkUrl(link)
                                .setPreviewImageUrl(previewImage)
                                .build();
                        // The cast requires the adapter to be built with an Activity as its
                        // context; FollowLists passes itself.
                        AppInviteDialog.show((Activity) mContext,content);
                    }
                }
            });
            // Clears the media, tag and location icons a recycled workout row may have left
            // behind.
            feedViewHolder.option3.setImageDrawable(null);
            feedViewHolder.option2.setImageDrawable(null);
            feedViewHolder.option1.setImageDrawable(null);
            feedViewHolder.badge.setVisibility(View.GONE);
            count ++;
        } else {
            final FeedViewHolder feedViewHolder = (FeedViewHolder) viewHolder;
            final WorkoutObject feedItem = feedItemList.get(i);
            // Rows alternate colours by position: rows 0, 2 and 4 are grey, rows 1, 3 and 5 are
            // white.
            if(i%2==0) {
                feedViewHolder.itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
            } else {
                feedViewHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            feedViewHolder.usernameText.setText(feedItem.attachedUserObject.username);
            feedViewHolder.workoutTitle.setText(feedItem.workoutTitle);
            feedViewHolder.workoutTeaser.setText(feedItem.workoutDescription);

            // workoutUploadDate holds seconds as a decimal string, scaled to milliseconds and
            // rounded; for example "1000.4" becomes 1000400 ms. A value that is not a number makes
            // parseDouble throw NumberFormatException.
            feedViewHolder.workoutDate.setText(DateFormat.format("MM/dd/yy", Math.round(Double.parseDouble(feedItem.workoutUploadDate) * 1000.0)));
            // The first attempt reads only from Picasso's caches. If that fails, onError repeats
            // the load with the network allowed and falls back to placeholder_photo.
            Picasso.with(mContext)
                    .load(feedItem.attachedUserObject.userImageURL)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .transform(transformation)
                    .fit()
                    .into(feedViewHolder.feedUserImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {

                        }
                        @Override
                        public void onError() {
                            Picasso.with(mContext)
                                    .load(feedItem.attachedUserObject.userImageURL)
                                    .error(R.drawable.placeholder_photo)
                                    .transform(transformation)
                                    .fit()
                                    .into(feedViewHolder.feedUserImage, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                        }
                                        @Override
                                        public void onError() {
                                            // Only logs; by this point the error drawable is
                                            // already shown in the avatar view.
                                            Log.v("Picasso","Could not fetch image");
                                        }
                                    });
                        }
                    });
            // A tap opens the workout screen and then reports a view to the cloud function.
            feedViewHolder.feedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, WorkoutTable.class);
                    intent.putExtra("passedWorkoutObject", feedItem);
                    mContext.startActivity(intent);
                    // To be sent to server
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("workoutID", feedItem.workoutID);
                    // A view is reported only when the workout's owner is not the signed-in user,
                    // compared by userID. The callback ignores both the result and any error.
                    if(!feedItem.attachedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
                        ParseCloud.callFunctionInBackground("addView", params, new FunctionCallback<String>() {
                            @Override
                            public void done(String mapObject, ParseException e) {
                            }

                        });
                    }
                }
            });
            // A tap on the avatar opens the profile of the workout's owner.
            feedViewHolder.feedUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext,IndividualUser.class);
                    final UserObject temp = feedItem.attachedUserObject;
                    intent.putExtra("passedUserObject", temp);
                    // Flag required when starting an activity from a non-activity context
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
            // Three things decide the row icons: media (image or video), a location other than
            // "0", and a first tagged-friend entry other than "". The seven branches cover each
            // combination that has at least one of them. They fill option3 first, then option2,
            // then option1, in the order media, tagged friends, location, and video wins over
            // photo. For example, an image with a location and no tags gives photo in option3 and
            // location in option2. Element 0 of workoutTaggedFriends is read in every branch, so
            // that list must hold at least one entry.
            if(!feedItem.workoutTaggedFriends.get(0).equals("") && !feedItem.hasImage && !feedItem.hasVideo && feedItem.workoutLocation.equals("0")) {
                feedViewHolder.option3.setImageDrawable(taggedFriends);
                feedViewHolder.option1.setImageDrawable(null);
                feedViewHolder.option2.setImageDrawable(null);
            } else if ((feedItem.hasImage || feedItem.hasVideo) && feedItem.workoutLocation.equals("0") && feedItem.workoutTaggedFriends.get(0).equals("")){
                if(feedItem.hasVideo) {
                    feedViewHolder.option3.setImageDrawable(video);
                } else {
                    feedViewHolder.option3.setImageDrawable(photo);
                }
                feedViewHolder.option1.setImageDrawable(null);
                feedViewHolder.option2.setImageDrawable(null);
            } else if (!feedItem.workoutLocation.equals("0") && !feedItem.hasImage && !feedItem.hasVideo && feedItem.workoutTaggedFriends.get(0).equals("")){
                feedViewHolder.option3.setImageDrawable(location);
                feedViewHolder.option1.setImageDrawable(null);
                feedViewHolder.option2.setImageDrawable(null);
            } else if ((feedItem.hasImage || feedItem.hasVideo) && feedItem.workoutLocation.equals("0") && !feedItem.workoutTaggedFriends.get(0).equals("")){
                if(feedItem.hasVideo) {
                    feedViewHolder.option3.setImageDrawable(video);
                } else {
                    feedViewHolder.option3.setImageDrawable(photo);
                }
                feedViewHolder.option2.setImageDrawable(taggedFriends);
                feedViewHolder.option1.setImageDrawable(null);
            } else if ((feedItem.hasImage || feedItem.hasVideo) && !feedItem.workoutLocation.equals("0") && feedItem.workoutTaggedFriends.get(0).equals("")){
                if(feedItem.hasVideo) {
                    feedViewHolder.option3.setImageDrawable(video);
                } else {
                    feedViewHolder.option3.setImageDrawable(photo);
                }
                feedViewHolder.option2.setImageDrawable(location);
                feedViewHolder.option1.setImageDrawable(null);
            } else if (!feedItem.workoutLocation.equals("0") && !feedItem.hasImage && !feedItem.hasVideo && !feedItem.workoutTaggedFriends.get(0).equals("")){
                feedViewHolder.option3.setImageDrawable(taggedFriends);
                feedViewHolder.option2.setImageDrawable(location);
                feedViewHolder.option1.setImageDrawable(null);
            } else if ((feedItem.hasImage || feedItem.hasVideo) && !feedItem.workoutLocation.equals("0") && !feedItem.workoutTaggedFriends.get(0).equals("")){
                if(feedItem.hasVideo) {
                    feedViewHolder.option3.setImageDrawable(video);
                } else {
                    feedViewHolder.option3.setImageDrawable(photo);
                }
                feedViewHolder.option2.setImageDrawable(taggedFriends);
                feedViewHolder.option1.setImageDrawable(location);
            } else {
                feedViewHolder.option3.setImageDrawable(null);
                feedViewHolder.option2.setImageDrawable(null);
                feedViewHolder.option1.setImageDrawable(null);
            }
            // The badge is hidden for users who are not elite, so a recycled holder never keeps
            // the badge from an earlier row.
            if(feedItem.attachedUserObject.isElite) {
                feedViewHolder.badge.setVisibility(View.VISIBLE);
                feedViewHolder.badge.setImageResource(R.drawable.sweat_elite);
            } else {
                feedViewHolder.badge.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public int getItemCount() {
        // Reports one row for an empty list so that the invite placeholder can be shown: 0 items
        // gives 1, and 5 items gives 5.
        return (feedItemList.size() == 0)? 1 : feedItemList.size();
    }

    /**
     * Holds the views of one feed_cell row, looked up once per holder instead of on every bind.
     */
    class FeedViewHolder extends RecyclerView.ViewHolder {
        protected ImageView feedUserImage;
        protected TextView usernameText;
        protected TextView workoutTitle;
        protected TextView workoutTeaser;
        protected TextView workoutDate;
        protected ImageView option1;
        protected ImageView option2;
        protected ImageView option3;
        protected ImageView badge;
        protected RelativeLayout feedLayout;

        public FeedViewHolder(View v) {
            super(v);
            feedUserImage = (ImageView)  v.findViewById(R.id.feedUserImage);
            usernameText = (TextView)  v.findViewById(R.id.feedName);
            workoutTitle = (TextView)  v.findViewById(R.id.feedTitle);
            workoutTeaser = (TextView)  v.findViewById(R.id.feedTeaser);
            workoutDate = (TextView) v.findViewById(R.id.feedDate);
            option1 = (ImageView) v.findViewById(R.id.feedOption1);
            option2 = (ImageView) v.findViewById(R.id.feedOption2);
            option3 = (ImageView) v.findViewById(R.id.feedOption3);
            badge = (ImageView) v.findViewById(R.id.feedEliteBadge);
            feedLayout = (RelativeLayout) v.findViewById(R.id.feedCellLayout);

            // The username uses the regular weight and the other texts the light weight, using the
            // Typefaces the adapter loaded.
            usernameText.setTypeface(ubuntuRegular);
            workoutTitle.setTypeface(ubuntuLight);
            workoutTeaser.setTypeface(ubuntuLight);
            workoutDate.setTypeface(ubuntuLight);
        }
    }
}
