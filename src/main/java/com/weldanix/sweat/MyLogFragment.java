/*
 * Shows the signed-in user's own log: a header with avatar, blurred background, name, location,
 * linkified bio and navigation buttons, above a paged list of that user's workouts loaded from
 * Parse. onCreateView inflates the views, builds the user object from the current Parse user and
 * starts the first feed load. When the tab becomes visible, setUserVisibleHint reloads the feed,
 * fills the header, loads images with Picasso and pushes fresh workout, follower and following
 * counts to cloud functions. updateFeed fetches workouts 100 at a time into myLogFeedArray, which
 * the parallax adapter reads directly, and a scroll listener requests the next page near the end,
 * with feedUpdating keeping requests from overlapping. The toolbar share button offers a copied
 * Branch short link, a Facebook share dialog or a Twitter send intent.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.weldanix.sweat.socialui.util.SocialActionHandler;
import com.weldanix.sweat.socialui.widget.SocialTextView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.BranchShortLinkBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements View.OnClickListener so the avatar and the four header buttons share one onClick,
 * which tells them apart by view id.
 */
public class MyLogFragment extends Fragment implements View.OnClickListener{

    public ImageButton followerButton;
    public ImageButton followingButton;
    public ImageButton calendarButton;
    public ImageButton starButton;
    ImageButton followButton;

    /**
     * The user whose log is shown. It is set in onCreateView from the current Parse user, and
     * updatePicture and setUserInfo replace it again with a copy built from the cached current
     * user.
     */
    public UserObject passedUserObject;
    public MyApplication myApplication;

    /**
     * Inflated in onCreateView and handed to the parallax adapter as its scrolling header, so
     * every header widget is looked up inside it rather than in rootViewMyLog.
     */
    public View headerView;

    RecyclerView feedRecyclerView;

    /**
     * Set while a page request is in flight so the scroll listener does not start duplicate loads.
     * updateFeed clears it only when a page returns rows, and setUserVisibleHint resets it.
     */
    boolean feedUpdating;
    boolean followingUpdating;
    boolean followersUpdating;

    public ArrayList<String> userFollowingArray = new ArrayList<String>();

    /**
     * Receives the avatar bitmap for the blurred header background. It is held in a field because
     * Picasso keeps only a weak reference to targets, and a local target could be collected before
     * the load finishes.
     */
    private Target loadtarget;

    View rootViewMyLog;
    ParallaxRecyclerAdapter<WorkoutObject> rAdapter;
    public Activity mActivity;
    ImageView userImage;
    Typeface ubuntuRegular;
    Typeface ubuntuLight;
    SocialTextView userBio;
    TextView userLocation;
    TextView username;
    Drawable taggedFriends;
    Drawable location;
    Drawable photo;
    Drawable video;
    SocialActionHandler mHandler;

    Tracker mTracker;

    /**
     * The adapter is built over this same list instance, so updateFeed edits it in place and then
     * notifies the adapter instead of swapping in a new list.
     */
    final ArrayList<WorkoutObject> myLogFeedArray = new ArrayList<WorkoutObject>();

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static MyLogFragment newInstance(int sectionNumber) {
        MyLogFragment fragment = new MyLogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the host activity as the Context for loaders, dialogs, toasts and intents,
        // including callbacks that run after background work finishes.
        mActivity = activity;

    }

    /**
     * The body runs only when the tab becomes visible. It reads rootViewMyLog, headerView,
     * myApplication and passedUserObject, which are set in onCreateView, so a true hint must
     * arrive after the view exists. Each visit reloads the first page, rebinds the header and
     * sends the count refreshes again.
     */
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // A skip of 0 makes updateFeed replace the whole list instead of appending to it.
            updateFeed(0); // what to do when this tab visible

            // Sends a screen view hit named "Log Self" through the application's analytics tracker
            // on each visible switch.
            mTracker = myApplication.getDefaultTracker();
            mTracker.setScreenName("Log Self");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // The typefaces are loaded before setUserInfo below, which applies ubuntuRegular to
            // the name, location and bio. ubuntuLight is handed to each feed cell when the adapter
            // creates it.
            ubuntuRegular = Typeface.createFromAsset(mActivity.getAssets(),
                    "fonts/Ubuntu-R.ttf");

            ubuntuLight = Typeface.createFromAsset(mActivity.getAssets(),
                    "fonts/Ubuntu-L.ttf");

            final Toolbar toolbar = (Toolbar) rootViewMyLog.findViewById(R.id.toolbar_my_log);

            ImageButton shareButton = (ImageButton) toolbar.findViewById(R.id.myLogShare);
            shareButton.setImageResource(R.drawable.ic_action_sweat_share_white);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the three-option share sheet built in showShare.
                    showShare();
                }
            });

            ImageButton settingsButton = (ImageButton) toolbar.findViewById(R.id.myLogSettings);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, Settings.class);
                    // Starts the settings screen with request code 1 so its result can be
                    // recognised.
                    startActivityForResult(intent,1);
                }
            });

            // Loaded once here and reused by every bound feed cell as the tagged-friends, photo,
            // video and location markers.
            taggedFriends = mActivity.getResources().getDrawable(R.drawable.tagged_friends_blue);
            photo = mActivity.getResources().getDrawable(R.drawable.photo_blue);
            video = mActivity.getResources().getDrawable(R.drawable.play_android);
            location = mActivity.getResources().getDrawable(R.drawable.location_blue);

            TextView banner = (TextView) headerView.findViewById(R.id.myLogBanner);

            // The banner shows only when the stored count is above ten. For example, 12 reads
            // "Workouts (12)", while 10 or fewer hide it.
            if (passedUserObject.userWorkoutCount>10) {
                banner.setText(String.format("Workouts (%d)",passedUserObject.userWorkoutCount));
            } else {
                banner.setVisibility(View.GONE);

            }

            Typeface ubuntuRegular = Typeface.createFromAsset(mActivity.getAssets(),
                    "fonts/Ubuntu-R.ttf");

            banner.setTypeface(ubuntuRegular);

            // Clears all three flags so paging can resume, including after an earlier empty page
            // left feedUpdating set.
            feedUpdating = false;
            followersUpdating = false;
            followingUpdating = false;

            followerButton = (ImageButton) headerView.findViewById(R.id.myLogFollowerButton);
            followingButton = (ImageButton) headerView.findViewById(R.id.myLogFollowingButton);
            calendarButton = (ImageButton) headerView.findViewById(R.id.myLogCalendarButton);
            starButton = (ImageButton) headerView.findViewById(R.id.myLogStarButton);
            followButton = (ImageButton) headerView.findViewById(R.id.myLogFollowButton);

            // Hidden every time this header is set up.
            followButton.setVisibility(View.GONE);

            // Runs after the typefaces and headerView are ready. It may replace passedUserObject
            // with a fresh copy of the current user before the image loads below read it.
            setUserInfo();

            userImage = (ImageView) headerView.findViewById(R.id.myLogImage);

            if (passedUserObject != null) {

                // Rounds the avatar corners by 25dp rather than cutting it to an oval.
                final Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(25f).oval(false)
                        .build();

                // This load only feeds loadtarget, whose onBitmapLoaded blurs the picture into the
                // header background. The second load below fills the avatar view itself.
                Picasso.with(mActivity.getApplicationContext())
                        .load(passedUserObject.userImageURL)
                        .into(loadtarget);

                // Tries the disk or memory cache only, through NetworkPolicy.OFFLINE. On a miss,
                // onError retries with the network allowed and shows the placeholder drawable if
                // that also fails.
                Picasso.with(mActivity.getApplicationContext())
                        .load(passedUserObject.userImageURL)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .transform(transformation)
                        .resize(700, 700)
                        .centerCrop()
                        .into(userImage, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                Picasso.with(mActivity.getApplicationContext())
                                        .load(passedUserObject.userImageURL)
                                        .error(R.drawable.placeholder_photo)
                                        .resize(700, 700)
                                        .centerCrop()
                                        .transform(transformation)
                                        .into(userImage, new Callback() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onError() {
                                                Log.v("Picasso", "Could not fetch image");
                                            }
                                        });
                            }
                        });
            }

            // Each of the three count queries runs in the background and, on success, passes the
            // count to a cloud function that updates the stored value. Errors in either step are
            // dropped, and nothing here touches the UI.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Workout");
            // Counts every Workout row owned by this user with no privacy filter, so private
            // workouts are included.
            query.whereEqualTo("workoutOwnerID", passedUserObject.userID);
            // The cloud call receives the user ID and the fresh count as parameters, and its
            // string result is ignored.
            query.countInBackground(new CountCallback() {
                public void done(int count, ParseException e) {
                    if (e == null) {
                        // Update the stored workout count
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("userID", passedUserObject.userID);
                        params.put("workoutCount", count);
                        ParseCloud.callFunctionInBackground("updateWorkoutCount", params, new FunctionCallback<String>() {
                            public void done(String success, ParseException e) {

                            }
                        });
                    }
                }
            });

            // Count follows
            ParseQuery<ParseObject> queryFollowersCount = ParseQuery.getQuery("Follow");
            // Followers are Follow rows pointing to this user through toUserID.
            queryFollowersCount.whereEqualTo("toUserID",passedUserObject.userID);
            queryFollowersCount.countInBackground(new CountCallback() {
                public void done(int count, ParseException e) {
                    if (e == null) {
                        // Update the stored follower count
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("userID", passedUserObject.userID);
                        params.put("followerCount", count);
                        ParseCloud.callFunctionInBackground("updateFollowerCount", params, new FunctionCallback<String>() {
                            public void done(String success, ParseException e) {

                            }
                        });
                    }
                }
            });

            // Following is counted from the other side, as Follow rows whose fromUserID is this
            // user.
            ParseQuery<ParseObject> queryFollowingCount = ParseQuery.getQuery("Follow");
            queryFollowingCount.whereEqualTo("fromUserID",passedUserObject.userID);
            queryFollowingCount.countInBackground(new CountCallback() {
                public void done(int count, ParseException e) {
                    if (e == null) {
                        // Update the stored following count
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("userID", passedUserObject.userID);
                        params.put("followingCount", count);
                        ParseCloud.callFunctionInBackground("updateFollowingCount", params, new FunctionCallback<String>() {
                            public void done(String success, ParseException e) {

                            }
                        });
                    }
                }
            });

            // All these header targets go to this fragment's onClick, which switches on the view
            // id.
            starButton.setOnClickListener(this);
            followerButton.setOnClickListener(this);
            followingButton.setOnClickListener(this);
            calendarButton.setOnClickListener(this);
            // This is the same view as userImage, so a tap on the avatar opens the full-screen
            // popup through onClick.
            ImageView userImageButton = (ImageView) headerView.findViewById(R.id.myLogImage);
            userImageButton.setOnClickListener(this);

            // Refreshes passedUserObject from the current user and loads the avatar again.
            updatePicture();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootViewMyLog = inflater.inflate(R.layout.my_log_fragment, container, false);

        // The header is inflated with attachToRoot false, so it is not added to any parent here.
        // setParallaxHeader attaches it later in updateFeed.
        headerView = inflater.inflate(R.layout.my_log_header_fragment, feedRecyclerView, false);

        //Set up AppState

        myApplication = (MyApplication) getActivity().getApplication();

        // fetchInBackground refreshes the current user asynchronously. The conversion on the next
        // line therefore uses the fields the cached user already holds and does not wait for the
        // fetch.
        ParseUser parseObject = ParseUser.getCurrentUser();
        parseObject.fetchInBackground();

        passedUserObject = myApplication.getUserObjectFromParseObject(parseObject);

        loadtarget= new Target(){

            @Override
            public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
                //put a blur on the image
                Blur blur = new Blur();
                // Blur receives the activity and the loaded bitmap, and its result becomes the
                // header background.
                Bitmap blurredBitmap = blur.blur(mActivity, b);

                //show the blurred bitmap as the header background
                Drawable d = new BitmapDrawable(mActivity.getResources(),blurredBitmap);
                // Alpha 100 on the 0–255 scale, which is roughly 39 percent.
                d.setAlpha(100);// make the background image less opaque
                headerView.setBackgroundDrawable(d);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Uses a vertical linear layout, and the scroll listener below drives paging from the last
        // visible position.
        feedRecyclerView = (RecyclerView) rootViewMyLog.findViewById(R.id.my_log_feed_recycler_view);
        feedRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        feedRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Positions are checked only while no request is in flight.
                if (!feedUpdating) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) feedRecyclerView.getLayoutManager();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Loads the next page once the last visible position is within 15 of the end
                    // of the loaded list. For example, with 100 rows loaded, position 86 (86 > 85)
                    // requests rows from skip 100. An empty list never triggers paging and relies
                    // on updateFeed(0) instead.
                    if (lastVisibleItem >
                            (myLogFeedArray.size() - 15)
                            && myLogFeedArray.size() != 0
                            && !feedUpdating) {
                        // Set before the request so further scroll events during the load cannot
                        // start a second one.
                        feedUpdating = true;
                        updateFeed(myLogFeedArray.size());

                    }
                }
            }
        });

        // The first load as the view is created. The first successful result builds the adapter
        // and attaches the header, and setUserVisibleHint loads again when the tab is shown.
        updateFeed(0);

        return rootViewMyLog;
    }

    /**
     * Shows a cancelable action sheet whose buttons are handled by index in onOtherButtonClick: 0
     * copies a Branch short link, 1 shares to Facebook and 2 sends to the Twitter app.
     */
    public void showShare() {

        // Built from the current Parse user for the Twitter text and image. The Facebook path
        // builds its own copy in shareToFacebook.
        final UserObject signedInUser = myApplication.getUserObjectFromParseObject(ParseUser.getCurrentUser());

        ActionSheet.createBuilder(mActivity, getFragmentManager())
                .setCancelButtonTitle("Cancel")
                .setOtherButtonTitles("Copy Share URL","Share to Facebook", "Share to Twitter")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if (index == 0) { // User Taps on "Copy Share URL"

                            // The link carries the current user's ID as both referrer and target
                            // profile, plus the display name, all read directly from the Parse
                            // user's fields.
                            BranchShortLinkBuilder shortUrlBuilder = new BranchShortLinkBuilder(mActivity)
                                    .addParameters("referringUserID", (String) ParseUser.getCurrentUser().get("userID"))
                                    .addParameters("referringUsername", (String) ParseUser.getCurrentUser().get("userDisplayName"))
                                    .addParameters("userID", (String) ParseUser.getCurrentUser().get("userID"))
                            ;

                            // Link generation is asynchronous. An error produces only a toast and
                            // a log entry, while success places the URL on the clipboard as plain
                            // text labelled "url".
                            shortUrlBuilder.generateShortUrl(new Branch.BranchLinkCreateListener() {
                                @Override
                                public void onLinkCreate(String url, BranchError error) {
                                    if (error != null) {
                                        Toast.makeText(mActivity, "Error", Toast.LENGTH_SHORT).show();
                                        Log.e("Branch Error", "Branch create short url failed. Caused by -" + error.getMessage());
                                    } else {
                                        ClipboardManager clipboard = (ClipboardManager)
                                                mActivity.getSystemService(mActivity.CLIPBOARD_SERVICE);
                                        // Replaces whatever primary clip was on the clipboard.
                                        ClipData clip = ClipData.newPlainText("url", url);
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(mActivity, "URL Copied To Clipboard", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                        } else if (index == 1) { // User Taps on "Share To Facebook
                            // Shares directly only when the Parse user is already linked to
                            // Facebook; otherwise it asks the user to log in first.
                            if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                                shareToFacebook();
                            } else {
                                new AlertDialog.Builder(mActivity)
                                        .setTitle(R.string.not_logged_in_alert)
                                        .setMessage(R.string.confirm_login)
                                        .setPositiveButton(R.string.log_in_now, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Links the account with the publish_actions
                                                // permission. The callback checks isLinked instead
                                                // of the exception and shares only if the link now
                                                // exists, so a failed or cancelled link ends
                                                // quietly.
                                                ParseFacebookUtils.linkWithPublishPermissionsInBackground(ParseUser.getCurrentUser(), mActivity, Arrays.asList("publish_actions"), new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException ex) {
                                                        if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                                                            shareToFacebook();
                                                        }
                                                    }
                                                });
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // We don't care
                                            }
                                        })
                                        .show();
                            }

                        } else if (index == 2) { // User Taps on "Share To Twitter
                            // Uses the same link parameters as the copy option.
                            BranchShortLinkBuilder shortUrlBuilder = new BranchShortLinkBuilder(mActivity)
                                    .addParameters("referringUserID", (String) ParseUser.getCurrentUser().get("userID"))
                                    .addParameters("referringUsername", (String) ParseUser.getCurrentUser().get("userDisplayName"))
                                    .addParameters("userID", (String) ParseUser.getCurrentUser().get("userID"))
                            ;

                            shortUrlBuilder.generateShortUrl(new Branch.BranchLinkCreateListener() {
                                @Override
                                public void onLinkCreate(final String url, BranchError error) {
                                    // On error this option only shows a toast and logs, like the
                                    // copy option.
                                    if(error == null) {
                                        // Builds a send intent with the profile text and the short
                                        // URL, puts the avatar URL in EXTRA_STREAM and types it as
                                        // image/jpeg, then aims it directly at the Twitter app.
                                        final Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                                        tweetIntent.putExtra(Intent.EXTRA_TEXT, "Check out "+ signedInUser.username + "'s profile on #WeldaNix\n" + url);
                                        tweetIntent.setType("image/jpeg");
                                        tweetIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(signedInUser.userImageURL));


                                        PackageManager packManager = mActivity.getPackageManager();
                                        // Lists every default-category activity that accepts the
                                        // send intent. The loop takes the first one whose package
                                        // starts with com.twitter.android and pins the intent to
                                        // that class, so no chooser appears.
                                        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent,  PackageManager.MATCH_DEFAULT_ONLY);

                                        boolean resolved = false;
                                        for(ResolveInfo resolveInfo: resolvedInfoList){
                                            if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")){
                                                tweetIntent.setClassName(
                                                        resolveInfo.activityInfo.packageName,
                                                        resolveInfo.activityInfo.name );
                                                resolved = true;
                                                break;
                                            }
                                        }
                                        // If no Twitter activity matched, the share ends with a
                                        // toast and does not fall back to another app.
                                        if(resolved){
                                            startActivity(tweetIntent);
                                        }else{
                                            Toast.makeText(mActivity, "Twitter app isn't found", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(mActivity, "Error", Toast.LENGTH_SHORT).show();
                                        Log.e("Branch Error", "Branch create short url failed. Caused by -" + error.getMessage());
                                    }

                                }
                            });
                        }
                    }
                }).show();
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Forwards activity results to ParseFacebookUtils so its Facebook login flow receives the
     * result of the login screen.
     */
    public class MyActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads one page of up to 100 of the user's workouts, newest first by workoutDate, starting at
     * skipCount, and merges it into myLogFeedArray. The first successful result also creates the
     * adapter and attaches the header.
     */
    public void updateFeed(final int skipCount) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Workout");
        query.whereEqualTo("workoutOwnerID", passedUserObject.userID);
        query.orderByDescending("workoutDate");
        // Fetches the pointed-to workoutOwner object with each row in the same request.
        query.include("workoutOwner");
        // The scroll listener passes the loaded list size as the next skip, so while each page
        // comes back full the pages start at 0, 100, 200 and so on.
        query.setLimit(100);
        query.setSkip(skipCount);
        // CACHE_THEN_NETWORK can run the callback twice, once with cached rows and once with
        // network rows. The clear in the callback keeps the second result from stacking on the
        // first.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

        // When the log belongs to someone else, workouts whose workoutPrivacy is "1" are left out.
        // The owner sees all of them.
        if (!passedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
            query.whereNotEqualTo("workoutPrivacy", "1");
        }

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> myLogWorkoutList, ParseException e) {
                // For example, a page with skip 100 clears nothing when 100 rows are loaded. When
                // the network copy of that page arrives after the cached copy, the list holds 200,
                // so rows 100 to 199 are dropped and refilled. Math.min keeps the range valid when
                // the list is shorter than the skip.
                if (e == null) {
                    // The rows from skipCount on are replaced, so a skip of 0 is a full reload and
                    // any other skip puts its page after the rows already loaded.
                    myLogFeedArray.subList(Math.min(skipCount, myLogFeedArray.size()), myLogFeedArray.size()).clear();
                    // The query was successful.
                    for (int i = 0; i < myLogWorkoutList.size(); i++) {

                        ParseObject workout = myLogWorkoutList.get(i);

                        // Each Parse row becomes a WorkoutObject through the application helper
                        // and is appended in server order.
                        WorkoutObject temp = myApplication.getWorkoutObjectFromParseObject(workout);

                        myLogFeedArray.add(temp);

                    }

                    // The adapter and parallax header are created only on the first successful
                    // load. Later loads reuse the adapter and only notify it.
                    if (rAdapter==null) {

                        // Set up list view
                        rAdapter = new ParallaxRecyclerAdapter<WorkoutObject>(myLogFeedArray) {

                            @Override
                            public void onBindViewHolderImpl(final RecyclerView.ViewHolder viewHolde, ParallaxRecyclerAdapter<WorkoutObject> adapter, int i) {

                                // With an empty list, the single placeholder cell shows the
                                // no-post image. The cast must match the holder created in
                                // onCreateViewHolderImpl, which makes the same size test.
                                if (myLogFeedArray.size()==0) {
                                    NoImageViewHolder viewHolder = (NoImageViewHolder) viewHolde;
                                    viewHolder.noImageView.setBackgroundResource(R.drawable.no_post_my_log);
                                } else {
                                    MyLogViewHolder viewHolder = (MyLogViewHolder)viewHolde;

                                    // Indexes myLogFeedArray directly, so the row order matches
                                    // the list order built in the find callback.
                                    final WorkoutObject feedItem = myLogFeedArray.get(i);

                                    // Alternates row shades: even positions are light gray #eeeeee
                                    // and odd positions are white.
                                    if (i % 2 == 0) {
                                        viewHolder.itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
                                    } else {
                                        viewHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
                                    }

                                    viewHolder.workoutTitle.setText(feedItem.workoutTitle);

                                    viewHolder.workoutTeaser.setText(feedItem.workoutDescription);

                                    // workoutUploadDate is a string of seconds, possibly
                                    // fractional. It is scaled to milliseconds and rounded, so
                                    // "1.5" becomes 1500, and then shown as MM/dd/yy.
                                    viewHolder.workoutDate.setText(DateFormat.format("MM/dd/yy", Math.round(Double.parseDouble(feedItem.workoutUploadDate)*1000)));

                                    // Only exactly 1 is singular: 0 shows "0 Comments" and 1 shows
                                    // "1 Comment". The view count below follows the same rule.
                                    if (feedItem.workoutCommentCount !=1) {
                                        viewHolder.commentCount.setText(String.valueOf(feedItem.workoutCommentCount) + " Comments");
                                    } else {
                                        viewHolder.commentCount.setText(String.valueOf(feedItem.workoutCommentCount) + " Comment");
                                    }

                                    if (feedItem.workoutViewCount !=1) {
                                        viewHolder.viewCount.setText(String.format("%d Views",feedItem.workoutViewCount));
                                    } else {
                                        viewHolder.viewCount.setText(String.format("%d View",feedItem.workoutViewCount));
                                    }

                                    // Set onClickListener to pass in newly created object
                                    viewHolder.feedLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(mActivity, WorkoutTable.class);
                                            intent.putExtra("passedWorkoutObject", feedItem);
                                            mActivity.startActivity(intent);

                                            // Add to viewCount
                                            HashMap<String, String> params = new HashMap<String, String>();
                                            params.put("workoutID", feedItem.workoutID);

                                            if (!feedItem.attachedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {

                                                ParseCloud.callFunctionInBackground("addView", params, new FunctionCallback<String>() {
                                                    public void done(String success, ParseException e) {
                                                    }
                                                });
                                            }

                                        }
                                    });

                                    // Fills up to three icon slots, from option3 leftward, based
                                    // on the workout's extras: media (video wins over photo),
                                    // tagged friends and location. A location of "0" means none,
                                    // and an empty first tag means no tags, so
                                    // workoutTaggedFriends must hold at least one entry. For
                                    // example, a photo plus a location puts the photo in option3
                                    // and the location in option2.
                                    if (!feedItem.workoutTaggedFriends.get(0).equals("") && !feedItem.hasImage && !feedItem.hasVideo && feedItem.workoutLocation.equals("0")) {
                                        viewHolder.option3.setImageDrawable(taggedFriends);
                                        viewHolder.option1.setImageDrawable(null);
                                        viewHolder.option2.setImageDrawable(null);
                                    } else if ((feedItem.hasImage || feedItem.hasVideo) && feedItem.workoutLocation.equals("0") && feedItem.workoutTaggedFriends.get(0).equals("")) {
                                        if (feedItem.hasVideo) {
                                            viewHolder.option3.setImageDrawable(video);
                                        } else {
                                            viewHolder.option3.setImageDrawable(photo);
                                        }

                                        viewHolder.option1.setImageDrawable(null);
                                        viewHolder.option2.setImageDrawable(null);
                                    } else if ((feedItem.hasImage || feedItem.hasVideo) && feedItem.workoutLocation.equals("0") && !feedItem.workoutTaggedFriends.get(0).equals("")) {
                                        if (feedItem.hasVideo) {
                                            viewHolder.option3.setImageDrawable(video);
                                        } else {
                                            viewHolder.option3.setImageDrawable(photo);
                                        }
                                        viewHolder.option2.setImageDrawable(taggedFriends);
                                        viewHolder.option1.setImageDrawable(null);
                                    } else if ((feedItem.hasImage || feedItem.hasVideo) && !feedItem.workoutLocation.equals("0") && feedItem.workoutTaggedFriends.get(0).equals("")) {
                                        if (feedItem.hasVideo) {
                                            viewHolder.option3.setImageDrawable(video);
                                        } else {
                                            viewHolder.option3.setImageDrawable(photo);
                                        }
                                        viewHolder.option2.setImageDrawable(location);
                                        viewHolder.option1.setImageDrawable(null);
                                    } else if (!feedItem.workoutLocation.equals("0") && !feedItem.hasImage && !feedItem.hasVideo && feedItem.workoutTaggedFriends.get(0).equals("")) {
                                        viewHolder.option3.setImageDrawable(location);
                                        viewHolder.option1.setImageDrawable(null);
                                        viewHolder.option2.setImageDrawable(null);
                                    } else if (!feedItem.hasImage && !feedItem.hasVideo && !feedItem.workoutLocation.equals("0") && !feedItem.workoutTaggedFriends.get(0).equals("")) {
                                        viewHolder.option3.setImageDrawable(taggedFriends);
                                        viewHolder.option2.setImageDrawable(location);
                                        viewHolder.option1.setImageDrawable(null);
                                    } else if ((feedItem.hasImage || feedItem.hasVideo) && !feedItem.workoutLocation.equals("0") && !feedItem.workoutTaggedFriends.get(0).equals("")) {
                                        if (feedItem.hasVideo) {
                                            viewHolder.option3.setImageDrawable(video);
                                        } else {
                                            viewHolder.option3.setImageDrawable(photo);
                                        }
                                        viewHolder.option2.setImageDrawable(taggedFriends);
                                        viewHolder.option1.setImageDrawable(location);
                                    } else {
                                        viewHolder.option3.setImageDrawable(null);
                                        viewHolder.option2.setImageDrawable(null);
                                        viewHolder.option1.setImageDrawable(null);
                                    }

                                    // Any privacy value other than "0" shows the lock icon.
                                    if (feedItem.workoutPrivacy.equals("0")) {
                                        viewHolder.privateLock.setVisibility(View.GONE);
                                    } else {
                                        viewHolder.privateLock.setVisibility(View.VISIBLE);
                                    }

                                }
                            }

                            // Chooses the holder type from the list size at creation time rather
                            // than from the view type argument, matching the test in
                            // onBindViewHolderImpl.
                            @Override
                            public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter<WorkoutObject> adapter, int i) {
                                if (myLogFeedArray.size()==0) {
                                    return new NoImageViewHolder(LayoutInflater.from(viewGroup.getContext())
                                            .inflate(R.layout.no_results_cell, viewGroup, false));
                                } else {
                                    return new MyLogViewHolder(LayoutInflater.from(viewGroup.getContext())
                                            .inflate(R.layout.my_log_feed_cell, viewGroup, false), ubuntuLight);
                                }
                            }



                            // Reports one item when the list is empty so the placeholder cell
                            // appears, and otherwise one per workout. For example, 0 workouts
                            // gives 1 and 37 workouts gives 37.
                            @Override
                            public int getItemCountImpl(ParallaxRecyclerAdapter<WorkoutObject> adapter) {
                                if (myLogFeedArray.size()==0) {
                                    return 1;
                                } else {
                                    return myLogFeedArray.size();
                                }
                            }
                        };

                        // Attaches the header so it scrolls with a parallax effect above the rows,
                        // then installs the adapter on the list.
                        rAdapter.setParallaxHeader(headerView,feedRecyclerView);
                        feedRecyclerView.setAdapter(rAdapter);

                    } else {

                        // The list was changed in place, so a full refresh shows both the added
                        // rows and the replaced rows.
                        rAdapter.notifyDataSetChanged();

                    }

                    // An empty page leaves feedUpdating set, so the scroll listener stops
                    // requesting pages until setUserVisibleHint clears the flag. A non-empty page
                    // reopens paging.
                    if (myLogWorkoutList.size()>0) {
                        feedUpdating = false;
                    }

                } else {

                    // Something went wrong.
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Replaces passedUserObject with a fresh object from the current Parse user, then loads the
     * avatar. It tries the cache first, then the network with the placeholder as the error image,
     * rounding the corners and center-cropping to 700×700.
     */
    public void updatePicture() {

        passedUserObject = ((MyApplication) mActivity.getApplication()).getUserObjectFromParseObject(ParseUser.getCurrentUser());

        if (passedUserObject != null) {

            final Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(25f).oval(false)
                    .build();

            Picasso.with(mActivity.getApplicationContext())
                    .load(passedUserObject.userImageURL)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .transform(transformation)
                    .resize(700, 700)
                    .centerCrop()
                    .into(userImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            Picasso.with(mActivity.getApplicationContext())
                                    .load(passedUserObject.userImageURL)
                                    .error(R.drawable.placeholder_photo)
                                    .resize(700, 700)
                                    .centerCrop()
                                    .transform(transformation)
                                    .into(userImage, new Callback() {
                                        @Override
                                        public void onSuccess() {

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

    /**
     * Opens a popup showing the avatar across the screen width, anchored to the header image.
     * userImage is disabled while the popup is open so repeated taps cannot stack popups, and only
     * the dismiss button enables it again.
     */
    private void loadPhoto(ImageView imageView, int scaledWidth, int measuredHeight) {

        userImage.setEnabled(false);

        //Get the inflater for the pop up layout
        LayoutInflater layoutInflater = (LayoutInflater) this.mActivity.getBaseContext()
                .getSystemService(this.mActivity.LAYOUT_INFLATER_SERVICE);
        //The inflated pop up view
        final View popupView = layoutInflater.inflate(R.layout.full_screen_image, null);
        //The image to load into the new pop up
        final ImageView fullscreenImage = (ImageView) popupView.findViewById(R.id.fullimage);

        // Uses the same cache-first, then network, loading as the avatar, but without the
        // rounded-corner transformation.
        Picasso.with(mActivity.getApplicationContext())
                .load(passedUserObject.userImageURL)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .resize(700, 700)
                .centerCrop()
                .into(fullscreenImage, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        Picasso.with(mActivity.getApplicationContext())
                                .load(passedUserObject.userImageURL)
                                .error(R.drawable.placeholder_photo)
                                .resize(700, 700)
                                .centerCrop()
                                .into(fullscreenImage, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        Log.v("Picasso", "Could not fetch image");
                                    }
                                });

                    }
                });

        // Sets the minimum height to the display width, so the image area is at least as tall as
        // the screen is wide.
        fullscreenImage.setMinimumHeight(this.mActivity.getWindowManager().getDefaultDisplay().getWidth());

        //Create a pop up with the pop up view
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        //The dismiss button closes the pop up
        Button dismissButton = (Button) popupView.findViewById(R.id.fullScreenDismiss);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                userImage.setEnabled(true);
            }
        });

        //Show the pop up
        popupWindow.showAsDropDown(userImage, 50, -30);
    }


    /**
     * Fills the header text. For the signed-in user, the object is refreshed from the current
     * user, the bio is linkified with mention, email and URL handlers, underlines are stripped and
     * the Ubuntu typeface is applied. For anyone else, the text is set plainly in local views.
     */
    public void setUserInfo() {

        if (passedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {

            passedUserObject = ((MyApplication) mActivity.getApplication()).getUserObjectFromParseObject(ParseUser.getCurrentUser());

            if (passedUserObject != null) {

                // The signed-in branch stores these views in the fields, while the other branch
                // uses locals.
                username = (TextView) headerView.findViewById(R.id.myLogName);
                username.setText(passedUserObject.username);

                userLocation = (TextView) headerView.findViewById(R.id.myLogLocation);
                userLocation.setText(passedUserObject.userLocation);

                // Hashtag taps do nothing. Mentions, emails and URLs each start an activity from
                // this fragment.
                mHandler = new SocialActionHandler() {
                    @Override
                    public void handleHashtag(String hashtag) {

                    }

                    @Override
                    public void handleMention(String mention) {

                        // Treats a mention as a userID and excludes users whose isFake is 1. The
                        // first match opens IndividualUser with the user object and the current
                        // session token, no match shows a toast, and a query error is dropped.
                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                        query.whereEqualTo("userID",mention);
                        query.whereNotEqualTo("isFake", 1);
                        query.findInBackground(new FindCallback<ParseUser>() {
                            @Override
                            public void done(List<ParseUser> objects, com.parse.ParseException e) {
                                if (e == null) {
                                    if (objects.size()>0) {
                                        ParseObject user = objects.get(0);

                                        Intent intent = new Intent(mActivity, IndividualUser.class);
                                        UserObject temp = myApplication.getUserObjectFromParseObject(user);
                                        intent.putExtra("passedUserObject", temp);
                                        intent.putExtra("sessionToken",ParseUser.getCurrentUser().getSessionToken());
                                        startActivity(intent);

                                    } else {
                                        Toast.makeText(mActivity, "User not found", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }
                        });

                    }

                    @Override
                    public void handleEmail(String email) {
                        // The message/rfc822 type limits the chooser to apps that handle email,
                        // with the address passed as a one-element array.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                        emailIntent.setType("message/rfc822");
                        startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                    }

                    @Override
                    public void handleUrl(String url) {
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                        startActivity(intent);
                    }
                };

                userBio = (SocialTextView) headerView.findViewById(R.id.myLogBio);
                userBio.setText(passedUserObject.userBio);
                // stripUnderlines runs after linkify and works on whatever URLSpans the bio text
                // holds at that point.
                userBio.linkify(mHandler);
                stripUnderlines(userBio);

                userBio.setTypeface(ubuntuRegular);
                userLocation.setTypeface(ubuntuRegular);
                username.setTypeface(ubuntuRegular);

                // The elite badge is only ever hidden here, so its visible state comes from the
                // layout.
                if (!passedUserObject.isElite) {
                    ImageView eliteBadge = (ImageView) headerView.findViewById(R.id.myLogInfoElite);
                    eliteBadge.setVisibility(View.GONE);
                }

            }

        } else {

            // The other user's bio is set as plain text with no link handling or typeface change.
            TextView username = (TextView) headerView.findViewById(R.id.myLogName);
            username.setText(passedUserObject.username);

            TextView userLocation = (TextView) headerView.findViewById(R.id.myLogLocation);
            userLocation.setText(passedUserObject.userLocation);

            TextView userBio = (TextView) headerView.findViewById(R.id.myLogBio);
            userBio.setText(passedUserObject.userBio);

            // Hide the elite badge for non-elite users
            if (!passedUserObject.isElite) {
                ImageView eliteBadge = (ImageView) headerView.findViewById(R.id.myLogInfoElite);
                eliteBadge.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches header taps by view id. The three list buttons open FollowLists with listType
        // Followers, Starred or Following, and the calendar button passes the loaded workouts.
        switch (v.getId()) {

            case R.id.myLogImage:

                loadPhoto(userImage, mActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth(),mActivity.getWindowManager().getDefaultDisplay().getHeight());

                break;

            case R.id.myLogFollowerButton: {

                Intent intent = new Intent(mActivity,FollowLists.class);
                intent.putStringArrayListExtra("userFollowingArray", userFollowingArray);
                intent.putExtra("passedUserObject",passedUserObject);
                intent.putExtra("listType","Followers");
                startActivity(intent);

            }

            break;

            case R.id.myLogCalendarButton: {

                Intent intent = new Intent(mActivity,CalendarView.class);
                // Passes only the workouts loaded so far, which may not be the full history if
                // paging has not reached the end.
                intent.putParcelableArrayListExtra("feedArray", myLogFeedArray);
                intent.putStringArrayListExtra("userFollowingArray", userFollowingArray);
                intent.putExtra("passedUserObject",passedUserObject);
                startActivity(intent);


            }

            break;

            case R.id.myLogStarButton: {

                Intent intent = new Intent(mActivity,FollowLists.class);
                intent.putStringArrayListExtra("userFollowingArray", userFollowingArray);
                intent.putExtra("passedUserObject",passedUserObject);
                intent.putExtra("listType", "Starred");
                startActivity(intent);

            }

            break;

            case R.id.myLogFollowingButton: {

                Intent intent = new Intent(mActivity,FollowLists.class);
                intent.putStringArrayListExtra("userFollowingArray", userFollowingArray);
                intent.putExtra("passedUserObject",passedUserObject);
                intent.putExtra("listType", "Following");
                startActivity(intent);

            }

            break;

        }

    }

    /**
     * Shows a blocking progress dialog and builds a Branch short link to the signed-in user's
     * profile. The dialog is hidden on both outcomes, and on success Facebook's share dialog opens
     * with a link card titled with the username and using the avatar as its image.
     */
    public void shareToFacebook() {

        final UserObject signedInUser = myApplication.getUserObjectFromParseObject(ParseUser.getCurrentUser());

        final ProgressDialog mDialog = new ProgressDialog(mActivity);
        mDialog.setMessage(getString(R.string.sharing_to_facebook_dialog));
        // The dialog cannot be cancelled, so it stays until the link callback hides it on either
        // branch.
        mDialog.setCancelable(false);
        mDialog.show();

        BranchShortLinkBuilder shortUrlBuilder = new BranchShortLinkBuilder(mActivity)
                .addParameters("referringUserID", (String) ParseUser.getCurrentUser().get("userID"))
                .addParameters("referringUsername", (String) ParseUser.getCurrentUser().get("userDisplayName"))
                .addParameters("userID",signedInUser.userID)
        ;

        shortUrlBuilder.generateShortUrl(new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(final String url, BranchError error) {
                if (error != null) {
                    // Only the error path shows a toast; on success the share dialog replaces the
                    // progress dialog.
                    mDialog.hide();
                    Toast.makeText(mActivity, "Error", Toast.LENGTH_SHORT).show();
                    Log.e("Branch Error", "Branch create short url failed. Caused by -" + error.getMessage());
                } else {
                    mDialog.hide();
                    Log.i("Branch", "Got a Branch URL " + url);
                    Uri linkUri = Uri.parse(url);

                    ShareDialog shareDialog = new ShareDialog(mActivity);
                    CallbackManager callbackManager = CallbackManager.Factory.create();

                    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                        }

                        @Override
                        public void onCancel() {
                            // do nothing
                        }

                        @Override
                        public void onError(FacebookException e) {
                        }
                    });

                    // The card uses the short URL as its target and the avatar URL as its picture.
                    ShareLinkContent noPhotoContent = new ShareLinkContent.Builder()
                            .setContentTitle(signedInUser.username + " on Sweat!")
                            .setContentDescription("Follow " + signedInUser.username + "!")
                            .setContentUrl(linkUri)
                            .setImageUrl(Uri.parse(signedInUser.userImageURL))
                            .build();

                    shareDialog.show(noPhotoContent);
                }
            }
        });

    }

    /**
     * A URLSpan subclass that keeps the base link drawing but turns the underline off.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override public void updateDrawState(TextPaint ds) {
            // The base call sets the link colour and underline first, and the underline is then
            // cleared.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Replaces every URLSpan in the text with a URLSpanNoUnderline covering the same range and
     * URL, using flags 0. The cast requires the view's text to already be a Spannable.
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
        // Setting the text again makes the view redraw with the swapped spans.
        textView.setText(s);
    }
}
