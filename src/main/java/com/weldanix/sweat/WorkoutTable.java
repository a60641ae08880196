/*
 * Shows one workout that arrives as a parcelable intent extra and lets the viewer act on it.
 * onCreate binds the workout's fields to the views and starts two Parse queries: one loads its
 * comments into the RecyclerView, and one counts whether the workout is in the current user's
 * "starred" relation. The toolbar menu button opens one of two action sheets, chosen by whether
 * the current user owns the workout. The owner's sheet offers edit, share and delete; everyone
 * else gets save or unsave, report and share. passedWorkoutObject must be set before any other
 * step reads it. isWorkoutStarred and commentArray are filled later by background callbacks.
 * Returning from AddComment with request code 999 and RESULT_OK reloads the comments.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.devbrackets.android.exomedia.EMVideoView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.weldanix.sweat.socialui.util.SocialActionHandler;
import com.weldanix.sweat.socialui.widget.SocialTextView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.BranchShortLinkBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements MediaPlayer.OnPreparedListener so that onPrepared can start playback as soon as a
 * video workout's media has loaded.
 */
public class WorkoutTable extends FragmentActivity implements MediaPlayer.OnPreparedListener {
    
    /**
     * Analytics tracker taken from the application object; onCreate sends one "Workout" screen
     * view each time the activity is created.
     */
    Tracker mTracker;
    
    EMVideoView emVideoView;
    ExoPlayer player;
    /**
     * The workout being shown, read from the "passedWorkoutObject" extra in onCreate. Nearly every
     * method and callback reads it, so it must be assigned before anything else runs.
     */
    WorkoutObject passedWorkoutObject;
    /**
     * An instance built with new, separate from getApplication(); this class uses it only for its
     * helpers that turn Parse objects into UserObject and CommentObject values.
     */
    MyApplication myApplicationPointer;
    /**
     * Comments for this workout in ascending commentDate order. The list is handed to the adapter
     * and to AddComment, and getWorkoutAndComments clears and refills it.
     */
    ArrayList<CommentObject> commentArray;
    RecyclerView commentRecyclerView;
    /**
     * Replaced with a new adapter each time the comments load, instead of being notified of
     * changes.
     */
    CommentRecyclerAdapter cAdapter;
    
    LinearLayout mainLayout;
    
    Typeface ubuntuLight;
    Typeface ubuntuBold;
    Typeface ubuntuRegular;
    Typeface ubuntuMedium;
    
    /**
     * Chooses the "Save" or "Unsave" label in showMenuOther. It stays false until the count query
     * in onCreate succeeds, and starUnstar updates it after adding or removing the relation.
     */
    public boolean isWorkoutStarred;
    
    /**
     * Recreated on every Facebook share, so it holds only the dialog of the latest share.
     */
    public ShareDialog shareDialog;
    
    
    /**
     * True when the workout owner's userID equals the current user's "userID" field. The menu
     * button uses it to pick showMenuSelf or showMenuOther.
     */
    public boolean isSignedInUser;
    
    
    
    /**
     * Sets up the screen in a fixed order: layout and analytics, then the intent extra, then the
     * background comment and starred queries, then click handlers, then text and fonts, then the
     * optional location, tagged-friends, image and video sections, and last the ownership flag.
     * The click handlers only run after onCreate returns, so the flag is set before any menu tap.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.workout_fragment);
        
        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        
        mTracker.setScreenName("Workout");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        
        mainLayout = (LinearLayout) findViewById(R.id.workoutMainLinear);
        commentArray = new ArrayList<>();
        
        // Used by the comment and tagged-friends callbacks to convert Parse results into app model
        // objects.
        myApplicationPointer = new MyApplication();
        
        commentRecyclerView =(RecyclerView) findViewById(R.id.workoutCommentRecyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        commentRecyclerView.setLayoutManager(llm);
        commentRecyclerView.hasFixedSize();
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_workout);
        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.workout_back_toolbar);
        
        backButton.setImageResource(R.drawable.back_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        
        // The launching intent must carry extras; getExtras() returns null when there are none,
        // and this chained call would then throw before anything is shown.
        passedWorkoutObject = (WorkoutObject) this.getIntent().getExtras().getParcelable("passedWorkoutObject");
        
        // Starts the comment query at once; its callback runs later and fills whatever list
        // commentArray refers to at that moment.
        getWorkoutAndComments();
        
        // The save or unsave label starts from whether the workout is in the user's "starred"
        // relation.
        ParseQuery<ParseObject> starredQuery = ParseUser.getCurrentUser().getRelation("starred").getQuery();
        starredQuery.whereEqualTo("workoutID", passedWorkoutObject.workoutID);
        // Success sets the flag from the count, and any count above zero means starred, so 0 gives
        // false and 1 gives true. On error the flag keeps its default of false.
        starredQuery.countInBackground(new CountCallback() {
            public void done(int count, ParseException e) {
                if (e == null) {
                    isWorkoutStarred = count > 0;
                }
            }
        });
        
        
        RelativeLayout commentLayout = (RelativeLayout) findViewById(R.id.workoutCommentLayout);
        // Tapping the comment area opens AddComment with the workout and the current comment list.
        commentLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(WorkoutTable.this, AddComment.class);
                intent.putExtra("passedWorkoutObject", passedWorkoutObject);
                intent.putParcelableArrayListExtra("commentList", commentArray);
                // Request code 999 is the value onActivityResult checks before reloading the
                // comments.
                startActivityForResult(intent, 999);
            }
        });
        
        LinearLayout userLayout = (LinearLayout) findViewById(R.id.workoutUserLayout);
        userLayout.setOnClickListener(new LinearLayout.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(WorkoutTable.this, IndividualUser.class);
                intent.putExtra("passedUserObject", passedWorkoutObject.attachedUserObject);
                // FLAG_ACTIVITY_NEW_TASK starts the profile screen as a new task instead of on top
                // of this activity in the current one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        
        LinearLayout taggedFriendsLayout = (LinearLayout) findViewById(R.id.workoutTaggedFriendsLayout);
        taggedFriendsLayout.setOnClickListener(new LinearLayout.OnClickListener() {
            public void onClick(View v) {
                
                // Collects the tagged users as UserObjects so that TaggedFriendsView can receive
                // them as one extra.
                final ArrayList<UserObject> taggedUsers = new ArrayList<>();
                
                ParseUser tempUser = new ParseUser();
                ParseQuery userQuery = tempUser.getQuery();
                // Matches every user whose userID appears in the workout's tagged-friends list.
                userQuery.whereContainedIn("userID", passedWorkoutObject.workoutTaggedFriends);
                userQuery.findInBackground(new FindCallback<ParseUser>() {
                    public void done(List<ParseUser> usersList, ParseException e) {
                        // TaggedFriendsView opens only when the query succeeds; on error the tap
                        // does nothing visible.
                        if (e == null) {
                            
                            for (int i = 0; i < usersList.size(); i++) {
                                UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(usersList.get(i));
                                taggedUsers.add(tempUser);
                            }
                            Intent intent = new Intent(WorkoutTable.this, TaggedFriendsView.class);
                            intent.putExtra("userList", taggedUsers);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
                
            }
        });
        
        
        TextView workoutDate = (TextView) findViewById(R.id.workoutDate);
        TextView workoutTime = (TextView) findViewById(R.id.workoutTime);
        TextView workoutViews = (TextView) findViewById(R.id.workoutViews);
        
        // workoutDate holds seconds as a decimal string. Multiplying by 1000 and rounding gives
        // milliseconds, so "12.3456" becomes 12346 ms. A string that isn't numeric throws
        // NumberFormatException here.
        workoutDate.setText(android.text.format.DateFormat.format("MM/dd/yy", Math.round(Double.parseDouble(passedWorkoutObject.workoutDate) * 1000.0)));
        // Formats the same timestamp a second time, as a 12-hour clock time with an AM/PM marker.
        workoutTime.setText(android.text.format.DateFormat.format("hh:mm aa", Math.round(Double.parseDouble(passedWorkoutObject.workoutDate) * 1000.0)));
        
        // Picks singular or plural: 0 shows "0 Views", 1 shows "1 View" and 2 shows "2 Views".
        if (passedWorkoutObject.workoutViewCount != 1) {
            workoutViews.setText(String.format("%d Views", passedWorkoutObject.workoutViewCount));
        } else {
            workoutViews.setText(String.format("%d View", passedWorkoutObject.workoutViewCount));
        }
        
        TextView username = (TextView) findViewById(R.id.workoutUsername);
        username.setText(passedWorkoutObject.attachedUserObject.username);
        
        
        TextView workoutTitle = (TextView) findViewById(R.id.workoutTitle);
        
        
        workoutTitle.setText(passedWorkoutObject.workoutTitle);
        
        // The four typefaces are loaded from the app's font assets once per onCreate and then
        // applied to the text views below.
        ubuntuLight = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-L.ttf");
        ubuntuBold = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-B.ttf");
        ubuntuMedium = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-M.ttf");
        ubuntuRegular = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");

        TextView addCommentText = (TextView) findViewById(R.id.workoutAddComment);
        addCommentText.setTypeface(ubuntuLight);
        
        workoutDate.setTypeface(ubuntuLight);
        workoutTime.setTypeface(ubuntuLight);
        workoutViews.setTypeface(ubuntuLight);


        
        SocialTextView workoutDescription = (SocialTextView) findViewById(R.id.workoutDescription);
        username.setTypeface(ubuntuBold);
        workoutTitle.setTypeface(ubuntuMedium);
        workoutDescription.setTypeface(ubuntuLight);
        
        
        
        // The handler must exist before workoutDescription.linkify is called, because linkify
        // receives it to route taps on mentions, emails and links.
        mHandler = new SocialActionHandler() {
            
            @Override public void handleHashtag(final String hashtag) {
                // Hashtag taps are ignored on this screen.
            }
            
            // Looks up the tapped mention as a userID and leaves out users whose isFake field
            // equals 1. The first match opens its profile, no match shows a toast, and a query
            // error does nothing.
            @Override public void handleMention(final String mention) {
                
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.whereEqualTo("userID", mention);
                query.whereNotEqualTo("isFake", 1);
                query.findInBackground(new FindCallback<ParseUser>() {
                    public void done(List<ParseUser> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() > 0 ) {
                                ParseObject user = objects.get(0);
                                // A new MyApplication is built here only to use its
                                // Parse-to-UserObject conversion.
                                MyApplication myApplication = new MyApplication();
                                
                                Intent intent = new Intent(WorkoutTable.this, IndividualUser.class);
                                
                                UserObject temp = myApplication.getUserObjectFromParseObject(user);
                                
                                intent.putExtra("passedUserObject", temp);
                                // Passes the current session token along with the user so that the
                                // profile screen has it.
                                intent.putExtra("sessionToken", ParseUser.getCurrentUser().getSessionToken());
                                
                                startActivity(intent);
                            } else {
                                Toast.makeText(WorkoutTable.this, "User not found", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
            
            // Sends a single-recipient email. The message/rfc822 type makes the chooser list mail
            // apps.
            @Override public void handleEmail(final String email) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                String[] recipients = {email};
                emailIntent.putExtra(Intent.EXTRA_EMAIL,recipients);
                
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                
            }
            
            @Override public void handleUrl(final String url) {
                String finalUrl = url;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    finalUrl = "http://" + finalUrl;
                }
                
                Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(finalUrl));
                startActivity(i);
                
            }
        };
        
        // Order matters here: the text is set first, linkify then adds its spans, and
        // stripUnderlines rewrites whatever URLSpans the text holds afterwards.
        workoutDescription.setText(passedWorkoutObject.workoutDescription);
        workoutDescription.linkify(mHandler);
        stripUnderlines(workoutDescription);
        
        

        ImageView workoutImage = (ImageView) findViewById(R.id.workoutImage);
        LinearLayout workoutTaggedFriendsLayout = (LinearLayout) findViewById(R.id.workoutTaggedFriendsLayout);
        LinearLayout workoutLocationLayout = (LinearLayout) findViewById(R.id.workoutLocationLayout);
        LinearLayout workoutImageLayout = (LinearLayout) findViewById(R.id.workoutImageLayout);
        
        
        
        // The value "0" means the workout has no location, and the location row is then removed
        // from the layout.
        if (!passedWorkoutObject.workoutLocation.equals("0")) {
            workoutLocationLayout.setVisibility(View.VISIBLE);
            TextView workoutLocation = (TextView) findViewById(R.id.workoutLocationText);
            workoutLocation.setText(passedWorkoutObject.workoutLocation);
            workoutLocation.setTypeface(ubuntuLight);
        } else {
            workoutLocationLayout.setVisibility(View.GONE);
        }
        
        // Expects at least one entry in workoutTaggedFriends, because get(0) throws on an empty
        // list. A first entry of "" means nobody is tagged; otherwise the IDs are joined as "a, b,
        // c".
        if (!passedWorkoutObject.workoutTaggedFriends.get(0).equals("")) {
            workoutTaggedFriendsLayout.setVisibility(View.VISIBLE);
            TextView workoutTaggedFriends = (TextView) findViewById(R.id.workoutTaggedFriendsText);
            workoutTaggedFriends.setText(TextUtils.join(", ", passedWorkoutObject.workoutTaggedFriends));
            workoutTaggedFriends.setTypeface(ubuntuLight);
        } else {
            workoutTaggedFriendsLayout.setVisibility(View.GONE);
        }

        // A still image is shown only when there is a media URL (not "0") and the workout is not a
        // video. The image area is made square to the screen width: on a 1080-pixel-wide screen it
        // gets a minimum height of 1080 and the image is resized and centre-cropped to 1080×1080.
        if (!passedWorkoutObject.workoutMediaURL.equals("0") && !passedWorkoutObject.hasVideo) {
            workoutImageLayout.setVisibility(View.VISIBLE);
            
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels;
            workoutImageLayout.setMinimumHeight(width);
            
            // A light-grey rectangle stands in until the image has downloaded.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(Color.LTGRAY);
            
            Picasso.with(this)
                    .load(passedWorkoutObject.workoutMediaURL)
                    .resize(width, width)
                    .placeholder(gradientDrawable)
                    .centerCrop()
                    .into(workoutImage);
        } else {
            // INVISIBLE rather than GONE, so the layout still keeps space for the image area.
            workoutImageLayout.setVisibility(View.INVISIBLE);
        }
        
        
        ImageView workoutOwnerImage = (ImageView) findViewById(R.id.workoutUserImage);
        
        ImageButton workoutMenuItem = (ImageButton) findViewById(R.id.workout_menu_toolbar);
        // The menu picks its sheet from isSignedInUser, which is assigned at the end of onCreate,
        // before any tap can be delivered.
        workoutMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isSignedInUser) {
                    showMenuSelf();
                } else {
                    showMenuOther();
                }
            }
        });
        
        // Rounds the owner's avatar corners by 10dp without making it oval; a mid-grey placeholder
        // shows while it loads.
        Transformation transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(10)
                .oval(false)
                .build();
        
        Picasso.with(this)
                .load(passedWorkoutObject.attachedUserObject.userImageURL)
                .fit()
                .placeholder(new ColorDrawable(Color.parseColor("#808080")))
                .transform(transformation)
                .centerCrop()
                .into(workoutOwnerImage);
        
        
        emVideoView = (EMVideoView) findViewById(R.id.video_play_activity_video_view);
        
        // For video workouts the media URL is the video source, and registering this activity as
        // the prepared listener lets onPrepared start playback. For other workouts the video view
        // is removed.
        if (passedWorkoutObject.hasVideo) {
            emVideoView.setOnPreparedListener(WorkoutTable.this);
            emVideoView.setVideoURI(Uri.parse(passedWorkoutObject.workoutMediaURL));
        } else {
            emVideoView.setVisibility(View.GONE);
        }


        // Compares the owner's userID with the current user's "userID" field; the result decides
        // which action sheet the menu button opens.
        if (passedWorkoutObject.attachedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
            isSignedInUser = true;
        } else {
            isSignedInUser = false;
        }
        
        
        // Replaces the list created earlier in onCreate. The comment callback reads the field when
        // it fires, so it fills this new list.
        commentArray = new ArrayList<>();
        
    }
    
    SocialActionHandler mHandler;
    
    /**
     * Inflates the owner's or the viewer's menu resource using the same ownership test as
     * isSignedInUser.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        if (passedWorkoutObject.attachedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.workout_self_bar, menu);
        } else {
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.workout_other_bar, menu);
        }
        
        
        
        return super.onCreateOptionsMenu(menu);
    }
    
    
    /**
     * Releases the player when one has been assigned, so no player stays open while the activity
     * is paused.
     */
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.release();
        }
    }
    
    
    
    protected void onResume() {
        super.onResume();
    }
    
    protected void onStop() {
        super.onStop();
    }
    
    protected void onDestroy() {
        super.onDestroy();
        
    }
    
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Back reports RESULT_CANCELED. In this class only a completed delete returns RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }
    
    /**
     * Items titled "Sweat", and items with no title, close the screen with RESULT_CANCELED. The
     * "Edit" and "Delete" titles lead to no action here. Returning true marks every item as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle() != null) {
            if (item.getTitle().equals("Sweat")) {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
            
            
            
            if (item.getTitle().equals("Edit")) {
                
            }
            
            if (item.getTitle().equals("Delete")) {
                
            }
            
            
            
        } else {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
        return true;
        
    }
    
    /**
     * Fetches this workout's Comment objects by commentWorkoutID, oldest first.
     * include("commentOwner") brings each comment's owner object back in the same query, so the
     * conversion can read it without another fetch. On error only a log line is written, and the
     * list and adapter keep their earlier contents.
     */
    public void getWorkoutAndComments() {
        
        ParseQuery<ParseObject> queryComment = ParseQuery.getQuery("Comment");
        queryComment.whereEqualTo("commentWorkoutID", passedWorkoutObject.workoutID);
        queryComment.include("commentOwner");
        queryComment.orderByAscending("commentDate");
        queryComment.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> commentList, ParseException e) {
                if (e == null) {
                    
                    // Clearing first keeps a reload after AddComment from showing each comment
                    // twice.
                    commentArray.clear();
                    
                    for (int i = 0; i < commentList.size(); i++)  {
                        CommentObject temp = myApplicationPointer.getCommentObjectFromParseObject(commentList.get(i));
                        commentArray.add(temp);
                    }
                    // Building a new adapter on the refilled list makes the RecyclerView show the
                    // new data.
                    cAdapter = new CommentRecyclerAdapter(WorkoutTable.this, commentArray);
                    
                    commentRecyclerView.setAdapter(cAdapter);
                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
        
    }

    
    
    /**
     * Runs when a started activity returns. Forwarding to ParseFacebookUtils lets the Facebook
     * linking started in shareToFacebook finish. A result for request 999 with RESULT_OK means
     * AddComment returned successfully, so the comments are queried again.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        
        if ((requestCode == 999) && ((resultCode == Activity.RESULT_OK)))  {
            getWorkoutAndComments();
        }
        
    }
    
    
    
    /**
     * Toggles the workout in the current user's "starred" relation. A count of 0 means it is not
     * saved yet, so the Workout object is looked up by workoutID and added; any higher count
     * removes it instead. Both paths take the first matching Workout, so at least one must exist.
     */
    public void starUnstar() {
        
        ParseRelation<ParseObject> relation = ParseUser.getCurrentUser().getRelation("starred");
        ParseQuery query = relation.getQuery();
        
        query.whereEqualTo("workoutID", passedWorkoutObject.workoutID);
        
        query.countInBackground(new CountCallback() {
            public void done(int count, ParseException e) {
                if (e == null) {
                    if (count == 0) {
                        final ParseQuery queryWorkout = ParseQuery.getQuery("Workout");
                        queryWorkout.whereEqualTo("workoutID", passedWorkoutObject.workoutID);
                        queryWorkout.findInBackground(new FindCallback<ParseObject>() {
                            public void done(List<ParseObject> workoutList, ParseException e) {
                                if (e == null) {
                                    final ParseUser currentUser = ParseUser.getCurrentUser();
                                    ParseRelation<ParseObject> relation = currentUser.getRelation("starred");
                                    relation.add(workoutList.get(0));
                                    // The flag becomes true only once the save callback runs,
                                    // whatever error that callback receives.
                                    currentUser.saveInBackground(new SaveCallback() {
                                        public void done(ParseException ex) {
                                            isWorkoutStarred = true;
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        final ParseQuery queryWorkout = ParseQuery.getQuery("Workout");
                        queryWorkout.whereEqualTo("workoutID", passedWorkoutObject.workoutID);
                        queryWorkout.findInBackground(new FindCallback<ParseObject>() {
                            public void done(List<ParseObject> workout, ParseException e) {
                                if (e == null) {
                                    final ParseUser currentUser = ParseUser.getCurrentUser();
                                    ParseRelation<ParseObject> relation = currentUser.getRelation("starred");
                                    relation.remove(workout.get(0));
                                    // Here the flag is cleared right after the save starts,
                                    // without waiting for it to finish.
                                    currentUser.saveInBackground();
                                    isWorkoutStarred = false;
                                }
                            }
                        });
                    }
                }
            }
        });
    }
    
    /**
     * Opens EditWorkout with the same workout. No result is requested, so this screen keeps
     * showing the values it was given.
     */
    public void editWorkout() {
        
        Intent intent = new Intent(WorkoutTable.this, EditWorkout.class);
        intent.putExtra("passedWorkoutObject", passedWorkoutObject);
        startActivity(intent);
        
    }
    
    /**
     * Asks for confirmation and then deletes in stages: find the Workout by workoutID, delete it,
     * find its comments, delete them, and finish with RESULT_OK. A failed query or delete shows a
     * toast. If no Workout matches, the dialog closes and nothing else happens.
     */
    public void deleteWorkout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Workout?");
        builder.setMessage("Do you really want to delete this workout?");
        
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                
            }
        });
        
        builder.setPositiveButton("Delete Workout", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ParseQuery queryWorkoutDelete = ParseQuery.getQuery("Workout");
                queryWorkoutDelete.whereEqualTo("workoutID", passedWorkoutObject.workoutID);
                queryWorkoutDelete.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> workoutList, ParseException e) {
                        if (e == null) {
                            if (workoutList.size() != 0) {
                                ParseObject workout = workoutList.get(0);
                                workout.deleteInBackground(new DeleteCallback() {
                                    public void done(ParseException e) {
                                        // The comments are only deleted once the workout is gone.
                                        if (e != null) {
                                            Toast.makeText(getApplicationContext(), "Error Deleting Workout", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        ParseQuery queryCommentsDelete = ParseQuery.getQuery("Comment");
                                        queryCommentsDelete.whereEqualTo("commentWorkoutID", passedWorkoutObject.workoutID);
                                        queryCommentsDelete.findInBackground(new FindCallback<ParseObject>() {
                                            public void done(List<ParseObject> commentList,
                                                             ParseException e) {
                                                if (e == null) {
                                                    for (int i = 0; i < commentList.size(); i++) {
                                                        ParseObject tempComment = commentList.get(i);
                                                        try {
                                                            // delete() blocks until it finishes. A failure on
                                                            // one comment is only printed, so the loop goes on
                                                            // and the screen still finishes.
                                                            tempComment.delete();
                                                        } catch (ParseException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                    }
                                                    
                                                    Intent returnIntent = new Intent();
                                                    // Together with RESULT_OK, the extra "result" = 1
                                                    // tells the caller that the workout no longer
                                                    // exists.
                                                    returnIntent.putExtra("result",1);
                                                    setResult(Activity.RESULT_OK,returnIntent);
                                                    finish();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), "Error Deleting Workout", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Error Deleting Workout", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        
        //Create the dialog box and show it
        builder.show();
        
    }
    
    /**
     * The owner's action sheet. Image-only workouts (no video, media URL not "0") get an extra
     * "Share to Instagram" button. That shifts "Delete Workout" from index 3 to index 4, so each
     * listener's index checks must match its title list.
     */
    public void showMenuSelf() {
        
        if (!passedWorkoutObject.hasVideo && !passedWorkoutObject.workoutMediaURL.equals("0")) {
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("Cancel")
                    .setOtherButtonTitles("Edit Workout", "Share to Facebook", "Share to Twitter", "Share to Instagram", "Delete Workout")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}
                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            if (index == 0) {
                                editWorkout();
                            } else if (index == 1) {
                                shareToFacebook();
                            } else if (index == 2) {
                                shareToTwitter();
                            } else if (index == 3) {
                                shareToInstagram();
                            } else if (index == 4) {
                                deleteWorkout();
                            }
                        }
                    }).show();
        } else {
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("Cancel")
                    .setOtherButtonTitles("Edit Workout", "Share to Facebook", "Share to Twitter", "Delete Workout")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}
                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            if (index == 0) {
                                editWorkout();
                            } else if (index == 1) {
                                shareToFacebook();
                            } else if (index == 2) {
                                shareToTwitter();
                            } else if (index == 3) {
                                deleteWorkout();
                            }
                        }
                    }).show();
        }
    }
    
    
    /**
     * The viewer's action sheet. The first button's label comes from isWorkoutStarred at the
     * moment the sheet opens, and the same index selects starUnstar either way. As in
     * showMenuSelf, Instagram appears only for image-only workouts.
     */
    public void showMenuOther() {
        
        String starredText = new String();
        
        if (isWorkoutStarred) {
            starredText = "Unsave this Workout";
        } else {
            starredText = "Save this workout";
        }
        
        if (!passedWorkoutObject.hasVideo && !passedWorkoutObject.workoutMediaURL.equals("0")) {
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("Cancel")
                    .setOtherButtonTitles(starredText, "Report Offensive Content", "Share to Facebook", "Share to Twitter", "Share to Instagram")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}
                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            if (index == 0) {
                                starUnstar();
                            } else if (index == 1) {
                                Intent email = new Intent(Intent.ACTION_SEND);
                                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@workoutapp.example"});
                                email.putExtra(Intent.EXTRA_SUBJECT, "Offensive Content");
                                // The report body carries the workout ID, title and description,
                                // so whoever receives the report can identify the post.
                                email.putExtra(Intent.EXTRA_TEXT, "Workout ID:" + passedWorkoutObject.workoutID + "\n\n Workout Title:" + passedWorkoutObject.workoutTitle + "\n\n Workout Text:" + passedWorkoutObject.workoutDescription);
                                //need this to prompts email client only
                                email.setType("message/rfc822");
                                startActivity(Intent.createChooser(email, "Choose an Email client :"));
                            } else if (index == 2) {
                                shareToFacebook();
                            } else if (index == 3) {
                                shareToTwitter();
                            } else if (index == 4) {
                                shareToInstagram();
                            }
                        }
                    }).show();
        } else {
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("Cancel")
                    .setOtherButtonTitles(starredText, "Report Offensive Content", "Share to Facebook", "Share to Twitter")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {}
                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            if (index == 0) {
                                starUnstar();
                            } else if (index == 1) {
                                Intent email = new Intent(Intent.ACTION_SEND);
                                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@workoutapp.example"});
                                email.putExtra(Intent.EXTRA_SUBJECT, "Offensive Content");
                                email.putExtra(Intent.EXTRA_TEXT, "Workout ID:" + passedWorkoutObject.workoutID + "\n\n Workout Title:" + passedWorkoutObject.workoutTitle + "\n\n Workout Text:" + passedWorkoutObject.workoutDescription);
                                //need this to prompts email client only
                                email.setType("message/rfc822");
                                startActivity(Intent.createChooser(email, "Choose an Email client :"));
                            } else if (index == 2) {
                                shareToFacebook();
                            } else if (index == 3) {
                                shareToTwitter();
                            }
                        }
                    }).show();
        }
    }
    
    /**
     * Shares through the Facebook share dialog. If the current user has no linked Facebook
     * account, a dialog offers to link one with publish permissions. Otherwise a progress dialog
     * covers the creation of a Branch short link, and the link is then shared with the title and
     * description. The media URL is added as the preview image only when it is not "0".
     */
    public void shareToFacebook() {
        
        if (!ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
            new AlertDialog.Builder(this)
            .setTitle(R.string.not_logged_in_alert)
            .setMessage(R.string.confirm_login)
            .setPositiveButton(R.string.log_in_now,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(final DialogInterface dialog, final int which) {
                                       ParseFacebookUtils.linkWithPublishPermissionsInBackground(ParseUser.getCurrentUser(), WorkoutTable.this, Arrays.asList("publish_actions"), new SaveCallback() {
                                           @Override
                                           public void done(final ParseException ex) {
                                               // After linking, the method calls itself again; now
                                               // that the account is linked, it takes the sharing
                                               // branch. If the link attempt ended unlinked,
                                               // nothing more happens.
                                               if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                                                   shareToFacebook();
                                               }
                                           }
                                       });
                                   }
                               })
            .setNegativeButton(R.string.cancel,
                               new DialogInterface.OnClickListener() {
                                   public void onClick(final DialogInterface dialog,
                                                       final int which) {
                                       // User cancelled the dialog
                                   }
                               })
            .show();
        } else {
            
            
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setMessage("Sharing To Facebook...");
            mDialog.setCancelable(false);
            mDialog.show();
            
            // The short link carries the sharing user's ID and display name and the workout ID.
            BranchShortLinkBuilder shortUrlBuilder = new BranchShortLinkBuilder(this)
                    .addParameters("referringUserID", (String) ParseUser.getCurrentUser().get("userID"))
                    .addParameters("referringUsername", (String) ParseUser.getCurrentUser().get("userDisplayName"))
                    .addParameters("workoutID", passedWorkoutObject.workoutID);
            if (!passedWorkoutObject.workoutMediaURL.equals("0")) {
                shortUrlBuilder.generateShortUrl(new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        if (error != null) {
                            // The progress dialog is hidden on both the error and success paths,
                            // before the toast or the share dialog appears.
                            mDialog.hide();
                            Toast.makeText(WorkoutTable.this, "Error", Toast.LENGTH_SHORT).show();
                            Log.e("Branch Error", "Branch create short url failed. Caused by -" +   error.getMessage());
                        } else {
                            
                            
                            mDialog.hide();
                            Log.i("Branch", "Got a Branch URL " + url);
                            Uri linkUri = Uri.parse(url);
                            
                            shareDialog = new ShareDialog(WorkoutTable.this);
                            // The callback manager lives only in this callback and the registered
                            // callbacks are empty, so the outcome of the share is not acted on.
                            CallbackManager callbackManager = CallbackManager.Factory.create();
                            
                            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                                @Override
                                public void onSuccess(Sharer.Result result) {
                                    
                                }
                                
                                @Override
                                public void onCancel() {
                                    
                                }
                                
                                @Override
                                public void onError(FacebookException e) {
                                    
                                }
                            });
                            
                            ShareLinkContent noPhotoContent = new ShareLinkContent.Builder()
                                    .setContentTitle(passedWorkoutObject.workoutTitle)
                                    .setContentDescription(passedWorkoutObject.workoutDescription)
                                    .setContentUrl(linkUri)
                                    .setImageUrl(Uri.parse(passedWorkoutObject.workoutMediaURL))
                                    .build();
                            shareDialog.show(noPhotoContent);
                        }
                    }
                });
            } else {
                shortUrlBuilder.generateShortUrl(new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        if (error != null) {
                            mDialog.hide();
                            Toast.makeText(WorkoutTable.this, "Error", Toast.LENGTH_SHORT).show();
                            Log.e("Branch Error", "Branch create short url failed. Caused by -" +   error.getMessage());
                        } else {
                            
                            
                            mDialog.hide();
                            Log.i("Branch", "Got a Branch URL " + url);
                            Uri linkUri = Uri.parse(url);
                            
                            shareDialog = new ShareDialog(WorkoutTable.this);
                            CallbackManager callbackManager = CallbackManager.Factory.create();
                            
                            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                                @Override
                                public void onSuccess(Sharer.Result result) {
                                    
                                }
                                
                                @Override
                                public void onCancel() {
                                    
                                }
                                
                                @Override
                                public void onError(FacebookException e) {
                                    
                                }
                            });
                            
                            ShareLinkContent noPhotoContent = new ShareLinkContent.Builder()
                                    .setContentTitle(passedWorkoutObject.workoutTitle)
                                    .setContentDescription(passedWorkoutObject.workoutDescription)
                                    .setContentUrl(linkUri)
                                    .build();
                            shareDialog.show(noPhotoContent);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Creates a Branch short link and hands it, with a message and the media URL as a stream, to
     * the installed Twitter app. Among the activities that can handle the intent, the first one
     * whose package name starts with com.twitter.android is targeted explicitly; if there is none,
     * a toast says the app was not found.
     */
    public void shareToTwitter() {
        
        BranchShortLinkBuilder shortUrlBuilder = new BranchShortLinkBuilder(this)
                .addParameters("referringUserID", (String) ParseUser.getCurrentUser().get("userID"))
                .addParameters("referringUsername", (String) ParseUser.getCurrentUser().get("userDisplayName"))
                .addParameters("workoutID", passedWorkoutObject.workoutID);
        shortUrlBuilder.generateShortUrl(new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    
                    Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                    // The text reads "Check out <username>'s workout on #WeldaNix", then the title
                    // on its own line, then the short link on a third line.
                    tweetIntent.putExtra(Intent.EXTRA_TEXT, "Check out " + passedWorkoutObject.attachedUserObject.username + "'s workout on #WeldaNix" + "\n" + passedWorkoutObject.workoutTitle  + "\n" + url);
                    
                    tweetIntent.setType("image/jpeg");
                    tweetIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(passedWorkoutObject.workoutMediaURL));
                    
                    PackageManager packManager = getPackageManager();
                    List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent,  PackageManager.MATCH_DEFAULT_ONLY);
                    
                    boolean resolved = false;
                    for(ResolveInfo resolveInfo: resolvedInfoList){
                        // Matching on the package prefix and setting the class name makes the
                        // share skip the system chooser.
                        if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")){
                            tweetIntent.setClassName(
                                                     resolveInfo.activityInfo.packageName,
                                                     resolveInfo.activityInfo.name );
                            resolved = true;
                            break;
                        }
                    }
                    if(resolved){
                        startActivity(tweetIntent);
                    }else{
                        Toast.makeText(WorkoutTable.this, "Twitter app isn't found", Toast.LENGTH_LONG).show();
                    }
                    
                    
                    Intent share = new Intent(Intent.ACTION_SEND);
                    
                } else {
                    Toast.makeText(WorkoutTable.this, "Error", Toast.LENGTH_SHORT).show();
                    Log.e("Branch Error", "Branch create short url failed. Caused by -" +   error.getMessage());
                }
            }
        });
    }

    /**
     * Called once the video has loaded. It is registered only for video workouts in onCreate, so
     * playback starts by itself.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        emVideoView.start();
    }
    
    
    
    /**
     * Builds a branded copy of the workout image and opens Instagram with it. The image is
     * downloaded, the app icon is drawn over it, the result is stored in MediaStore, and the
     * caption text is copied to the clipboard because it is not passed in the share. Any
     * IOException during the download is only printed.
     */
    public void shareToInstagram() {
        
        try{
            
            // Permitting everything on this thread lets the HTTP download below run on the UI
            // thread without StrictMode stopping it.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            
            // Create the new Intent using the 'Send' action.
            String type = "image/*";
            String filename = "/myPhoto.jpg";
            String mediaPath = Environment.getExternalStorageDirectory() + filename;
            Intent share = new Intent(Intent.ACTION_SEND);
            // Set the MIME type
            share.setType(type);

            
            HttpURLConnection connection = (HttpURLConnection) new URL(passedWorkoutObject.workoutMediaURL)
                        .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            
            
            Bitmap ib = BitmapFactory.decodeResource(getResources(),
                                                     R.drawable.app_icon_large);
            // decodeResource may return an immutable bitmap, so a mutable ARGB_8888 copy is made
            // to be scaled.
            Bitmap myBitmap = ib.copy(Bitmap.Config.ARGB_8888, true);
            
            Bitmap realImg = BitmapFactory.decodeStream(input);
            // The blank canvas bitmap has the downloaded image's exact width, height and pixel
            // config, so the image is copied across without scaling.
            Bitmap finalImage = Bitmap.createBitmap(realImg.getWidth(), realImg.getHeight(), realImg.getConfig());
            
            // The icon becomes a square with sides of 20% of the image height. For a
            // 1000-pixel-high image that is 200×200, whatever the image width.
            Bitmap sFinal =    Bitmap.createScaledBitmap(myBitmap, (int) Math.round(realImg.getHeight()*0.2),(int) Math.round(realImg.getHeight()*0.2), false);
            
            Canvas canvas = new Canvas(finalImage);
            canvas.drawBitmap(realImg, new Matrix(), null);
            // The icon is drawn at the left edge, 75% of the way down. In the 1000-pixel example
            // it covers rows 750 to 949.
            canvas.drawBitmap(sFinal, 0, Math.round(realImg.getHeight()*0.75), null);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            finalImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            
            
            // insertImage saves the composed bitmap to the device gallery under the workout title
            // and returns its content URI as a string, which is then sent as the share stream.
            String path = android.provider.MediaStore.Images.Media.insertImage(
                                                                               getContentResolver(), finalImage, passedWorkoutObject.workoutTitle, null);
            
            Uri uri = Uri.parse(path);
            
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            
            ClipData clip;
            
            // Descriptions longer than 150 characters are cut to their first 150, so a
            // 200-character description keeps 150. Both branches append "..." and the closing
            // line, even when nothing was cut.
            if (passedWorkoutObject.workoutDescription.length() >150) {
                clip = ClipData.newPlainText("label", passedWorkoutObject.workoutTitle + "\r\r" + passedWorkoutObject.workoutDescription.substring(0,150) + "... \r\rSee more on #WeldaNix");
            } else {
                clip = ClipData.newPlainText("label", passedWorkoutObject.workoutTitle + "\r\r" + passedWorkoutObject.workoutDescription + "... \r\rSee more on #WeldaNix");
            }
            
            clipboard.setPrimaryClip(clip);
            
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TEXT, "YOUR TEXT TO SHARE IN INSTAGRAM");
            
            // Limiting the intent to the Instagram package means the chooser lists only
            // Instagram's share targets.
            share.setPackage("com.instagram.android");
            Toast.makeText(this, "Workout Text Copied to Clipboard!", Toast.LENGTH_SHORT).show();
            startActivity(Intent.createChooser(share, "Share to"));
            
            
            
            File file = new File(path);
            boolean deleted = file.delete();
            
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * A URLSpan that keeps the base class's click handling and link colour but turns off the
     * underline after the base drawing state has been applied.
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
    
    /**
     * Swaps each URLSpan in the view's text for a URLSpanNoUnderline over the same range, so links
     * still work but show no underline. The text must already be a Spannable, or the cast throws
     * ClassCastException. With no spans, the loop does nothing and the text is simply set again.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = (Spannable)textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            // The old span is removed before the new one is set, so each range ends up with
            // exactly one link span.
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        // Setting the text again makes the view redraw with the replaced spans.
        textView.setText(s);
    }
    
    
    
    
}
