/*
 * RecyclerView row holder for the log feed. It looks up the row's title, teaser, date, three
 * option icons, view and comment counts, lock icon and layout once, when the holder is created, so
 * binding code can reuse the views without searching the view tree again.
 */
package com.weldanix.sweat;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

//view holder class for the myLog section
class MyLogViewHolder extends RecyclerView.ViewHolder {

    //initialise all of the elements of a log element
    protected TextView workoutTitle;
    protected TextView workoutTeaser;
    protected TextView workoutDate;
    protected ImageView option1;
    protected ImageView option2;
    protected ImageView option3;
    protected TextView commentCount;
    protected TextView viewCount;
    protected ImageView privateLock;
    protected RelativeLayout feedLayout;

    /**
     * The item layout must contain these IDs; a missing text view leaves its field null, and the
     * setTypeface calls below then throw. Only the text views get the passed typeface, while the
     * icons and the layout keep their inflated look.
     */
    public MyLogViewHolder(View itemView, Typeface ubuntulight) {
        super(itemView);
        workoutTitle = (TextView) itemView.findViewById(R.id.myLogFeedTitle);
        workoutTeaser = (TextView) itemView.findViewById(R.id.myLogFeedTeaser);
        workoutDate = (TextView) itemView.findViewById(R.id.myLogFeedDate);
        option1 = (ImageView) itemView.findViewById(R.id.myLogFeedOption1);
        option2 = (ImageView) itemView.findViewById(R.id.myLogFeedOption2);
        option3 = (ImageView) itemView.findViewById(R.id.myLogFeedOption3);
        viewCount = (TextView) itemView.findViewById(R.id.myLogFeedViews);
        commentCount = (TextView) itemView.findViewById(R.id.myLogFeedCommentCount);
        privateLock = (ImageView) itemView.findViewById(R.id.myLogFeedPrivate);
        feedLayout = (RelativeLayout) itemView.findViewById(R.id.myLogFeedLayout);

        //set the typeface so all of the textviews match
        workoutTitle.setTypeface(ubuntulight);
        workoutTeaser.setTypeface(ubuntulight);
        workoutDate.setTypeface(ubuntulight);
        commentCount.setTypeface(ubuntulight);
        viewCount.setTypeface(ubuntulight);
    }
}
