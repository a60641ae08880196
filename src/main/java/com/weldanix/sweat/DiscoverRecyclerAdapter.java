/*
 * Lists workouts in a RecyclerView, one row for each WorkoutObject in the list passed to the
 * constructor. Each row shows the owner's name, the workout title and a square picture, plus an
 * Elite badge when the owner has that status. The constructor loads the fonts and the badge
 * drawable, each new view holder stores the default display on the adapter, and onBindViewHolder
 * uses that display's width to size the picture. Pictures are looked up first in Picasso's cache
 * only and fetched from the network on a miss. Tapping a row opens the WorkoutTable screen with
 * the workout and, when the workout belongs to another user, calls a Parse cloud function to
 * record a view.
 */
package com.weldanix.sweat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.HashMap;
import java.util.List;

// Recycler view adapter listing workouts to discover
public class DiscoverRecyclerAdapter extends RecyclerView.Adapter<DiscoverRecyclerAdapter.DiscoverViewHolder> {
    /**
     * Read by position in onBindViewHolder; a null list gives zero rows.
     */
    private List<WorkoutObject> discoverList;
    private Context mContext;
    MyApplication application;

    Typeface ubuntuRegular;
    Typeface ubuntuLight;
    /**
     * Set by each view holder's constructor, so it exists before the first bind; its width sizes
     * every picture.
     */
    Display display;
    /**
     * Loaded once and shared by every row that shows the badge.
     */
    Drawable elite;
    WindowManager wm;
    Transformation transformation = new RoundedTransformationBuilder()
            .cornerRadiusDp(15)
            .oval(false)
            .build();

    public DiscoverRecyclerAdapter(Context context, List<WorkoutObject> discoverList) {
        this.discoverList = discoverList;
        this.mContext = context;

        // Load typefaces
        this.ubuntuRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf");
        this.ubuntuLight = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-L.ttf");
        this.elite = mContext.getResources().getDrawable(R.drawable.sweat_elite); // Load Elite badge icon
    }
    // Main view holder class DiscoverRecyclerAdapter
    class DiscoverViewHolder extends RecyclerView.ViewHolder {
        TextView ownerName;
        TextView workoutTitle;
        ImageView workoutImage;
        LinearLayout discoverCellLayout;
        ImageView badge;

        public DiscoverViewHolder(final View itemView) {
            super(itemView);
            ownerName = (TextView)itemView.findViewById(R.id.discoverOwner);
            workoutTitle = (TextView)itemView.findViewById(R.id.discoverTitle);
            workoutImage = (ImageView)itemView.findViewById(R.id.discoverImage);
            discoverCellLayout = (LinearLayout)itemView.findViewById(R.id.discoverCellLayout);
            badge = (ImageView)itemView.findViewById(R.id.discoverEliteBadge);

            // Define device dimensions for image view sizing
            wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();

            ownerName.setTypeface(ubuntuRegular); workoutTitle.setTypeface(ubuntuRegular);
        }
    }
    @Override
    public DiscoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the explicit parameters below give each row the list's
        // full width and a height that wraps its content.
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.discover_cell, null);

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(lp);

        DiscoverViewHolder viewHolder = new DiscoverViewHolder(itemView);
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(final DiscoverViewHolder discoverViewHolder, int position) {
        // Final so that the click listener and the Picasso callbacks can capture it.
        final WorkoutObject cellObject = discoverList.get(position);

        // Alternating cell colors for better readability
        if (position % 2 == 0) discoverViewHolder.itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
        else discoverViewHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));

        discoverViewHolder.ownerName.setText(cellObject.attachedUserObject.username);
        discoverViewHolder.workoutTitle.setText(cellObject.workoutTitle);

        // Picasso to asynchronously fetch cell picture
        Picasso.with(mContext)
                .load(cellObject.workoutMediaURL)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .resize(display.getWidth(), display.getWidth())
                .centerCrop()
                .into(discoverViewHolder.workoutImage, new Callback() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onError() {
                        // After a cache miss or failure, loads again with the default network
                        // policy and shows the placeholder if that load also fails.
                        Picasso.with(mContext)
                                .load(cellObject.workoutMediaURL)
                                .error(R.drawable.placeholder_photo)
                                .resize(display.getWidth(), display.getWidth())
                                .centerCrop()
                                .into(discoverViewHolder.workoutImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                    }
                                    @Override
                                    public void onError() {
                                        // A second failure is only logged; the placeholder set by
                                        // error() stays in the view.
                                        Log.v("Picasso", "Could not fetch image");
                                    }
                                });
                    }
                });

        discoverViewHolder.discoverCellLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WorkoutTable receives the whole workout as a Parcelable under
                // "passedWorkoutObject", so WorkoutObject must stay Parcelable and the key must
                // match the one the reader uses.
                Intent intent = new Intent(mContext, WorkoutTable.class);

                Bundle b = new Bundle();
                WorkoutObject temp = cellObject;
                b.putParcelable("passedWorkoutObject", temp);
                intent.putExtras(b);

                mContext.startActivity(intent);

                // The cloud function is sent only the workout's ID.
                HashMap<String, String> params = new HashMap<>();
                params.put("workoutID", temp.workoutID);
                // If user views someone else's workout then addView Cloud code is executed
                if (!cellObject.attachedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))){
                    ParseCloud.callFunctionInBackground("addView", params, new FunctionCallback<String>() {
                        @Override
                        public void done(String mapObject, ParseException e) {
                            // Nothing needs to be done
                        }
                    });
                }
            }
        });

        // If user has Elite status then badge will appear
        if (cellObject.attachedUserObject.isElite) {
            // Cleared in the else branch because holders are recycled; without that, a row for a
            // non-Elite owner could keep the badge from an earlier Elite row.
            discoverViewHolder.badge.setImageDrawable(elite);
        } else discoverViewHolder.badge.setImageDrawable(null);
    }
    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing an exception.
        return (null != discoverList ? discoverList.size() : 0);
    }
}
