/*
 * Binds a list of CommentObject entries to RecyclerView rows showing linked comment text,
 * username, date and a rounded avatar. Each row gets one click listener, shared by four of its
 * views. Tapping a comment whose author's userID matches the current Parse user's offers to delete
 * it; tapping any other comment opens the author's IndividualUser screen. A delete looks the
 * comment up by "commentID", deletes it on the server, and only then removes it from the caller's
 * commentList and notifies the adapter. Links in the text are handled by a SocialActionHandler
 * made per view holder, and stripUnderlines rewrites URL spans so they draw without underlines.
 */
package com.weldanix.sweat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.weldanix.sweat.socialui.util.SocialActionHandler;
import com.weldanix.sweat.socialui.widget.SocialTextView;

import java.util.ArrayList;
import java.util.List;

public class CommentRecyclerAdapter extends RecyclerView.Adapter<CommentRecyclerAdapter.CommentViewHolder> {

    private Context mContext;
    /**
     * The caller's list itself, not a copy; rows are removed from it in place after a successful
     * delete.
     */
    private List<CommentObject> commentList;
    MyApplication application;
    /**
     * A rounded-corner (10 dp), non-oval transformation shared by every avatar load.
     */
    Transformation transformation;
    ArrayList<String> followingArray;
    Typeface ubuntuLight;
    Typeface ubuntuRegular;

    public CommentRecyclerAdapter(Context context, List<CommentObject> commentList) {
        this.transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(10)
                .oval(false)
                .build();
        this.commentList = commentList;
        this.mContext = context;
        this.followingArray = followingArray;
        this.application = application;
        this.ubuntuRegular = Typeface.createFromAsset(context.getAssets(),"fonts/Ubuntu-R.ttf");
        this.ubuntuLight = Typeface.createFromAsset(context.getAssets(),"fonts/Ubuntu-L.ttf");
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comment_cell, null);
        CommentViewHolder viewHolder = new CommentViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder viewHolder, final int i) {

        final CommentObject cellObject = commentList.get(i);

        // Alternating stripes by adapter position: even rows are light grey and odd rows white.
        // For example, rows 0 and 2 are grey and row 1 is white.
        if(i % 2 == 0){
            viewHolder.itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
        } else {
            viewHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // bind the data
        viewHolder.commentText.setText(cellObject.commentText);
        // stripUnderlines runs after linkify so it sees the spans the text holds by then. It casts
        // the text to Spannable, so the text must be spannable at that point.
        viewHolder.commentText.linkify(viewHolder.mHandler);
        stripUnderlines(viewHolder.commentText);

        viewHolder.commentUsername.setText(cellObject.attachedUserObject.username);
        // commentDate holds seconds since the epoch as a decimal string. It is parsed, multiplied
        // by 1000 and rounded to whole milliseconds; for example "12.3456" gives 12345.6 and then
        // 12346 ms. A non-numeric string throws NumberFormatException.
        viewHolder.commentDate.setText(DateFormat.format("MM/dd/yy", Math.round(Double.parseDouble(cellObject.commentDate) * 1000)));
        viewHolder.commentUsername.setTypeface(ubuntuRegular);
        viewHolder.commentText.setTypeface(ubuntuLight);
        viewHolder.commentDate.setTypeface(ubuntuLight);
        ColorDrawable myDrawable = new ColorDrawable(Color.parseColor("#808080"));
        // The grey placeholder shows until the image arrives. fit() with centerCrop() scales the
        // image to fill the view before the rounded corners are applied.
        Picasso.with(mContext).load(cellObject.attachedUserObject.userImageURL).fit().placeholder(myDrawable)
                .transform(transformation).centerCrop().into(viewHolder.commentOwnerImage);

        View.OnClickListener myOnClickListen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner check compares the current user's "userID" field with the comment
                // author's userID. A match opens the delete dialog; anything else opens the
                // author's profile.
                if(ParseUser.getCurrentUser().get("userID").equals(cellObject.attachedUserObject.userID)){
                    //You clicked your own, delete comment?
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Delete Comment?");
                    builder.setMessage("Do you really want to delete this comment?");
                    // Cancel does nothing beyond the dialog's own dismiss.
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setPositiveButton("Delete Comment", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //Delete Comment in Parse
                            ParseQuery queryCommentsDelete = ParseQuery.getQuery("Comment");
                            // The comment is found by its "commentID" field, not by its Parse
                            // object id.
                            queryCommentsDelete.whereEqualTo("commentID",cellObject.commentID);
                            queryCommentsDelete.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> commentListParse, com.parse.ParseException e) {
                                    // A comment already gone from the server counts as a failed
                                    // delete. Only the first match is deleted.
                                    if(e == null && !commentListParse.isEmpty()){
                                        ParseObject tempComment = commentListParse.get(0);
                                        tempComment.deleteInBackground(new DeleteCallback() {
                                            @Override
                                            public void done(com.parse.ParseException e1) {
                                                // The row is removed from the list and the view only
                                                // after the delete succeeds, at the position the
                                                // comment has now.
                                                if (e1 == null) {
                                                    int position = commentList.indexOf(cellObject);
                                                    commentList.remove(position);
                                                    CommentRecyclerAdapter.this.notifyItemRemoved(position);
                                                } else {
                                                    Toast.makeText(mContext.getApplicationContext(),"Error Deleting Comment!",Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        Toast.makeText(mContext.getApplicationContext(),"Error Deleting Comment!",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });

                    builder.show();
                } else {
                    // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK.
                    // CLEAR_TOP closes anything above an IndividualUser already in that task
                    // instead of stacking a new one.
                    Intent intent = new Intent(mContext.getApplicationContext(), IndividualUser.class);
                    intent.putExtra("passedUserObject", cellObject.attachedUserObject);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.getApplicationContext().startActivity(intent);
                }
            }
        };

        viewHolder.commentCellLayout.setOnClickListener(myOnClickListen);
        viewHolder.commentUsername.setOnClickListener(myOnClickListen);
        viewHolder.commentDate.setOnClickListener(myOnClickListen);
        viewHolder.commentText.setOnClickListener(myOnClickListen);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != commentList ? commentList.size() : 0);
    }

    /**
     * Caches one row's views plus a link handler that is created once per holder and reused on
     * every bind.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder {

        protected SocialTextView commentText;
        protected TextView commentUsername;
        protected TextView commentDate;
        protected ImageView commentOwnerImage;
        RelativeLayout commentCellLayout;

        SocialActionHandler mHandler;

        public CommentViewHolder(View view) {
            super(view);

            this.commentText = (SocialTextView) view.findViewById(R.id.commentText);
            this.commentUsername = (TextView) view.findViewById(R.id.commentUsername);
            this.commentDate = (TextView) view.findViewById(R.id.commentDate);
            this.commentOwnerImage = (ImageView) view.findViewById(R.id.commentUserImage);
            this.commentCellLayout = (RelativeLayout)view.findViewById(R.id.commentCellLayout);

            mHandler = new SocialActionHandler() {
                @Override
                public void handleHashtag(String hashtag) {

                }

                @Override
                public void handleMention(String mention) {

                    // Finds the user whose "userID" equals the mention text and whose "isFake" is
                    // not 1. On a query error nothing happens and no toast is shown.
                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    query.whereEqualTo("userID",mention);
                    query.whereNotEqualTo("isFake", 1);
                    query.findInBackground(new FindCallback<ParseUser>() {
                        @Override
                        public void done(List<ParseUser> objects, ParseException e) {
                            if (e == null) {
                                // Only the first match is opened; an empty result shows "User not
                                // found".
                                if (objects.size() > 0){
                                    ParseObject indvUser = objects.get(0);

                                    MyApplication myApplication = new MyApplication();

                                    Intent intent = new Intent(mContext, IndividualUser.class);
                                    UserObject temp = myApplication.getUserObjectFromParseObject(indvUser);
                                    intent.putExtra("passedUserObject", temp);
                                    // The current session token is passed along with the profile's
                                    // user object.
                                    intent.putExtra("sessionToken", ParseUser.getCurrentUser().getSessionToken());
                                    mContext.startActivity(intent);

                                } else {
                                 Toast.makeText(mContext,"User not found",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                }

                @Override
                public void handleEmail(String email) {

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email});
                    // The message/rfc822 type limits the chooser to apps that handle mail.
                    emailIntent.setType("message/rfc822");
                    mContext.startActivity(
                            Intent.createChooser(emailIntent, "Choose an Email client :"));

                }

                @Override
                public void handleUrl(String url) {

                    String newUrl;

                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        newUrl = "http://" + url;
                    else
                        newUrl = url;

                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(newUrl));
                    mContext.startActivity(intent);


                }
            };
        }


    }


    /**
     * Replaces each URLSpan with a URLSpanNoUnderline over the same start and end, keeping its
     * URL, with flags 0. The final setText applies the edited spannable to the view.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = (Spannable)textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Clicks behave as for URLSpan. Only drawing differs: the underline is turned off after the
     * default link styling is applied.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

}
