/*
 * Runs the app's main screen: a five-page ViewPager of feed, notifications, upload, search and
 * personal-log fragments, switched by swiping or by a bottom bar of tab buttons whose icons and
 * label colors mark the current page. onCreate does the startup work in order: a location update
 * for the signed-in Parse user, the rating prompt, Facebook login callbacks, a Branch session, the
 * push installation record and, when Google Play services is present, push registration.
 * SectionsPagerAdapter creates each fragment lazily and keeps it in an activity field; after the
 * activity is rebuilt, onActivityResult and onResume recover the upload fragment through a tag
 * that onSaveInstanceState stores. onResume reads launch extras that ask to open a workout or a
 * user profile, then removes them from the intent so a later resume does not open the same screen
 * again.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.LocationCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Hosts the tab pager; the view and fragment fields below are filled in onCreate or by the adapter
 * and are shared by the click listeners, the page listener and the lifecycle callbacks.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The four labels, four icons and five buttons make up the bottom bar; each tab change
     * rewrites the icon and text color of all eight label and icon views together.
     */
    TextView feedText;
    TextView notificationText;
    TextView searchText;
    TextView myLogText;
    ImageView feedButtonImage;
    ImageView notificationButtonImage;
    ImageView searchButtonImage;
    ImageView myLogButtonImage;
    LinearLayout feedButton;
    LinearLayout notificationButton;
    ImageButton uploadButton;
    LinearLayout searchButton;
    LinearLayout myLogButton;
    Typeface ubuntuRegular;
    /**
     * Built in onCreate from the current Parse user by the application object; its userID is
     * written onto the push installation.
     */
    UserObject signedInUser;
    /**
     * Receives Facebook login results; onActivityResult forwards every activity result to it.
     */
    CallbackManager callbackManager;
    TabHost mTabHost;
    /**
     * Set by the adapter when page 2 is requested, or looked up by uploadFragmentTag after a
     * rebuild; onActivityResult hands image pick and crop results to it.
     */
    UploadFragment uploadFragment;
    /**
     * These fragment fields are the cache SectionsPagerAdapter.getItem reads, so each page reuses
     * one object once it exists.
     */
    FeedFragment feedFragment;
    SearchFragment searchFragment;
    MyLogFragment myLogFragment;
    NotificationsFragment notificationsFragment;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Written by the adapter for page 2, carried across recreation by onSaveInstanceState and
     * onRestoreInstanceState, and used to find the upload fragment again.
     */
    String uploadFragmentTag;
    String feedFragmentTag;
    @Override
    protected void onStop() {
        super.onStop();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final MyApplication myApplicationObject = (MyApplication)getApplication();
        // The first argument is the timeout in milliseconds, so the lookup waits up to 100 seconds
        // for a fix before the callback runs.
        ParseGeoPoint.getCurrentLocationInBackground(100000, new LocationCallback() {
            @Override
            public void done(final ParseGeoPoint parseGeoPoint, ParseException e) {
                // Nothing is stored when the lookup fails or nobody is signed in; otherwise the
                // point goes in the user's locationPoint field and saveEventually queues the save
                // to be sent once a connection is available.
                if (e == null && ParseUser.getCurrentUser() != null) {
                    ParseUser currentUser = ParseUser.getCurrentUser();
                    currentUser.put("locationPoint", parseGeoPoint);
                    currentUser.saveEventually();
                }
            }
        });
        mViewPager = (ViewPager)findViewById(R.id.pager);
        feedButton = (LinearLayout)findViewById(R.id.feedTabButton);
        notificationButton = (LinearLayout)findViewById(R.id.notificationTabButton);
        uploadButton = (ImageButton)findViewById(R.id.uploadTabButton);
        searchButton = (LinearLayout)findViewById(R.id.searchTabButton);
        myLogButton = (LinearLayout)findViewById(R.id.myLogTabButton);
        feedButtonImage = (ImageView)findViewById(R.id.feedTabImage);
        notificationButtonImage = (ImageView)findViewById(R.id.notificationTabImage);
        searchButtonImage = (ImageView)findViewById(R.id.searchTabImage);
        myLogButtonImage = (ImageView)findViewById(R.id.myLogTabImage);
        feedText = (TextView)findViewById(R.id.feedTabText);
        notificationText = (TextView)findViewById(R.id.notificationTabText);
        searchText = (TextView)findViewById(R.id.searchTabText);
        myLogText = (TextView)findViewById(R.id.myLogTabText);
        // The font is loaded from assets once and shared by all four tab labels.
        ubuntuRegular = Typeface.createFromAsset(this.getAssets(),  "fonts/Ubuntu-R.ttf");
        feedText.setTypeface(ubuntuRegular);
        notificationText.setTypeface(ubuntuRegular);
        searchText.setTypeface(ubuntuRegular);
        myLogText.setTypeface(ubuntuRegular);
        // The pager opens on page 0 and onPageSelected is not called for that first page, so the
        // bar is put in the feed-selected state here: blue feed icon and #3399FF feed label, grey
        // icons and #808080 labels for the rest.
        feedButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_feed_blue));
        notificationButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_bubble_grey_outline));
        searchButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_search_grey));
        myLogButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_my_log_grey_outline));
        feedText.setTextColor(Color.parseColor("#3399FF"));
        notificationText.setTextColor(Color.parseColor("#808080"));
        searchText.setTextColor(Color.parseColor("#808080"));
        myLogText.setTextColor(Color.parseColor("#808080"));


        // The prompt is allowed only after 10 days since install and 5 launches, and a later
        // reminder waits 2 days; monitor() records this launch before
        // showRateDialogIfMeetsConditions checks those thresholds.
        AppRate.with(this)
                .setInstallDays(10)
                .setLaunchTimes(5)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        // Logs the index of the dialog button the user pressed, tagged with the
                        // activity's class name.
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);
        // Picasso instance with a 20 MB memory cache
        int cacheSize = 20*1024*1024;
        // maxMemory() is in bytes, so dividing by 1024 gives kilobytes; a 256 MB heap gives
        // 262144, and a tenth of that is 26214.
        int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        int memoryCache = maxMemory / 10;
        // LruCache takes its size in bytes here, so 20*1024*1024 gives 20971520 bytes.
        Picasso picasso = new Picasso.Builder(this)
                .memoryCache(new LruCache(cacheSize))
                .build();

        // Runs before the CallbackManager and LoginManager calls below, which need the SDK to be
        // set up.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Registering with callbackManager is what lets the results forwarded from
        // onActivityResult reach these login callbacks.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
        // Branch object
        Branch branch = Branch.getInstance(getApplicationContext());
        // Passes the launch intent's data URI and this activity to Branch; when the session fails
        // to start, only the error message is logged.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error != null) {
                    Log.i("MyApp", error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
        // set user object
        signedInUser = new UserObject();
        signedInUser = myApplicationObject.getUserObjectFromParseObject(ParseUser.getCurrentUser());
        // create installation
        ParseInstallation parseInstallationInstance = ParseInstallation.getCurrentInstallation();
        // install subscription fields
        parseInstallationInstance.put("userID", signedInUser.userID);
        parseInstallationInstance.put("badge", 0);
        parseInstallationInstance.put("subscribed", true);
        parseInstallationInstance.put("isSubscribedToPush", "1");
        // The ACL grants no public read or write, and grants write access to the current user
        // alone.
        ParseACL parseACL = new ParseACL();
        parseACL.setPublicReadAccess(false);
        parseACL.setPublicWriteAccess(false);
        parseACL.setWriteAccess(ParseUser.getCurrentUser(), true);
        parseInstallationInstance.setACL(parseACL);
        // Saved asynchronously; onCreate goes on without waiting for the result.
        parseInstallationInstance.saveInBackground();
        // end subscription

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // With five pages, keeping up to 4 pages on each side of the current one keeps every page
        // created: even from page 0 the limit reaches page 4, so swiping destroys no page.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Maps the selected page to the highlighted tab: 0 feed, 1 notifications, 3
                // search, 4 personal log; each case sets all four icons and labels so no earlier
                // highlight is left behind.
                switch (position) {
                    case 0:
                        feedButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_feed_blue));
                        notificationButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_bubble_grey_outline));
                        searchButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_search_grey));
                        myLogButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_my_log_grey_outline));
                        feedText.setTextColor(Color.parseColor("#3399FF"));
                        notificationText.setTextColor(Color.parseColor("#808080"));
                        searchText.setTextColor(Color.parseColor("#808080"));
                        myLogText.setTextColor(Color.parseColor("#808080"));
                        break;
                    case 1:
                        feedButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_feed_grey));
                        notificationButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_bubble));
                        searchButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_search_grey));
                        myLogButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_my_log_grey_outline));
                        feedText.setTextColor(Color.parseColor("#808080"));
                        notificationText.setTextColor(Color.parseColor("#3399FF"));
                        searchText.setTextColor(Color.parseColor("#808080"));
                        myLogText.setTextColor(Color.parseColor("#808080"));
                        break;
                    // Page 2 is the upload page, reached through the image button, so none of the
                    // four labelled tabs is highlighted.
                    case 2:
                        feedButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_feed_grey));
                        notificationButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_bubble_grey_outline));
                        searchButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_search_grey));
                        myLogButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_my_log_grey_outline));
                        feedText.setTextColor(Color.parseColor("#808080"));
                        notificationText.setTextColor(Color.parseColor("#808080"));
                        searchText.setTextColor(Color.parseColor("#808080"));
                        myLogText.setTextColor(Color.parseColor("#808080"));
                        break;
                    case 3:
                        feedButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_feed_grey));
                        notificationButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_bubble_grey_outline));
                        searchButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_search_blue));
                        myLogButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_my_log_grey_outline));
                        feedText.setTextColor(Color.parseColor("#808080"));
                        notificationText.setTextColor(Color.parseColor("#808080"));
                        searchText.setTextColor(Color.parseColor("#3399FF"));
                        myLogText.setTextColor(Color.parseColor("#808080"));
                        break;
                    case 4:
                        feedButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_feed_grey));
                        notificationButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_bubble_grey_outline));
                        searchButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_search_grey));
                        myLogButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_my_log_blue_outline));
                        feedText.setTextColor(Color.parseColor("#808080"));
                        notificationText.setTextColor(Color.parseColor("#808080"));
                        searchText.setTextColor(Color.parseColor("#808080"));
                        myLogText.setTextColor(Color.parseColor("#3399FF"));
                        break;
                    default:
                        break;

                }

            }
        });
        // Moving to a different page with setCurrentItem also fires onPageSelected, which applies
        // the same colors; when the tapped tab is already current, no page event fires and these
        // lines alone set the state.
        feedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
                feedButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_feed_blue));
                notificationButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_bubble_grey_outline));
                searchButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_search_grey));
                myLogButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_my_log_grey_outline));
                feedText.setTextColor(Color.parseColor("#3399FF"));
                notificationText.setTextColor(Color.parseColor("#808080"));
                searchText.setTextColor(Color.parseColor("#808080"));
                myLogText.setTextColor(Color.parseColor("#808080"));


            }
        });
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
                feedButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_feed_grey));
                notificationButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_bubble));
                searchButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_search_grey));
                myLogButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_my_log_grey_outline));
                feedText.setTextColor(Color.parseColor("#808080"));
                notificationText.setTextColor(Color.parseColor("#3399FF"));
                searchText.setTextColor(Color.parseColor("#808080"));
                myLogText.setTextColor(Color.parseColor("#808080"));

            }
        });
        // Opens page 2 and greys all four labelled tabs, matching case 2 of the page listener.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(2);
                feedButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_feed_grey));
                notificationButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_bubble_grey_outline));
                searchButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_search_grey));
                myLogButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_my_log_grey_outline));
                feedText.setTextColor(Color.parseColor("#808080"));
                notificationText.setTextColor(Color.parseColor("#808080"));
                searchText.setTextColor(Color.parseColor("#808080"));
                myLogText.setTextColor(Color.parseColor("#808080"));

            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(3);
                feedButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_feed_grey));
                notificationButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_bubble_grey_outline));
                searchButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_search_blue));
                myLogButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_my_log_grey_outline));
                feedText.setTextColor(Color.parseColor("#808080"));
                notificationText.setTextColor(Color.parseColor("#808080"));
                searchText.setTextColor(Color.parseColor("#3399FF"));
                myLogText.setTextColor(Color.parseColor("#808080"));
            }
        });
        myLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(4);
                feedButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_feed_grey));
                notificationButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_bubble_grey_outline));
                searchButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_search_grey));
                myLogButtonImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.sweat_my_log_blue_outline));
                feedText.setTextColor(Color.parseColor("#808080"));
                notificationText.setTextColor(Color.parseColor("#808080"));
                searchText.setTextColor(Color.parseColor("#808080"));
                myLogText.setTextColor(Color.parseColor("#3399FF"));

            }
        });

        // Register for push when Google Play services is available
        if (checkPlayServices()) {
            // Push registration is started only when checkPlayServices reports success.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }
    /**
     * Returns true only when Google Play services reports SUCCESS. For a user-resolvable problem
     * it shows the services error dialog with request code 9000; for any other problem it logs and
     * finishes this activity. Both failure paths return false, so the caller skips push
     * registration.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        boolean success;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("MainActivity", "This device is not supported.");
                finish();
            }
            success = false;
        } else {
            success = true;
        }

        return success;
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the upload fragment's tag across recreation, since the uploadFragment field starts
        // out null in a new instance.
        outState.putString("uploadFragmentTag", uploadFragmentTag);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Called only with a non-null bundle, after onStart and before onResume, so the tag is
        // back in place when onResume looks the fragment up.
        uploadFragmentTag = savedInstanceState.getString("uploadFragmentTag");
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        // Every result goes to the Facebook callback manager first, whatever its request code.
        callbackManager.onActivityResult(requestCode, resultCode, intentData);
        // Crop.REQUEST_PICK with RESULT_OK passes the picked Uri to the upload page for a crop.
        // Crop.REQUEST_CROP passes its result to handleCrop whatever the result code. After the
        // activity is rebuilt, uploadFragment starts out null, so it is looked up again by the tag
        // saved in onSaveInstanceState.
        if (uploadFragment == null) {
            FragmentManager fragMan = getSupportFragmentManager();
            uploadFragment = (UploadFragment) fragMan.findFragmentByTag(uploadFragmentTag);
        }
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            uploadFragment.beginCrop(intentData.getData());
        }
        else if(requestCode == Crop.REQUEST_CROP){
            uploadFragment.handleCrop(resultCode, intentData);
        }



        switch (requestCode) {
            case 3:
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Every item is left to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

    }
    /**
     * FragmentPagerAdapter calls getItem only for positions that have no fragment in the fragment
     * manager yet; each case reuses the fragment held in the matching activity field, creating it
     * on first use and marking it retained so the instance survives configuration changes.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment returnFragment;
            switch (position) {
                case 0:
                    if (feedFragment == null) {
                        feedFragment = FeedFragment.newInstance(0);
                        feedFragment.setRetainInstance(true);
                    }
                    returnFragment = feedFragment;
                    break;
                case 1:
                    if (notificationsFragment == null) {
                        notificationsFragment = NotificationsFragment.newInstance(0);
                        notificationsFragment.setRetainInstance(true);
                    }
                    returnFragment = notificationsFragment;
                    break;
                case 2:
                    if (uploadFragment == null) {
                        uploadFragment = UploadFragment.newInstance(0);
                        uploadFragment.setRetainInstance(true);
                    }

                    // Copies the fragment's current tag into uploadFragmentTag, the value
                    // onSaveInstanceState stores and the lookups in onActivityResult and onResume
                    // use.
                    uploadFragmentTag = uploadFragment.getTag();
                    returnFragment = uploadFragment;
                    break;
                case 3:
                    if (searchFragment == null) {
                        searchFragment = SearchFragment.newInstance();
                        searchFragment.setRetainInstance(true);
                    }
                    returnFragment = searchFragment;
                    break;

                case 4:
                    if (myLogFragment == null) {
                        myLogFragment = MyLogFragment.newInstance(0);
                        myLogFragment.setRetainInstance(true);
                    }

                    returnFragment = myLogFragment;
                    break;
                default:

                    feedFragment = FeedFragment.newInstance(0);

                    feedFragment.setRetainInstance(true);
                    returnFragment = feedFragment;
                    break;
            }
            return returnFragment;
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no page keeps its position, so after
            // notifyDataSetChanged every page is destroyed and instantiated again.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Five pages, positions 0 to 4, the same indices the tab listeners pass to
            // setCurrentItem.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch(position){
                case 0: title = "";
                    break;
                case 1: title = "Notif";
                    break;
                case 2: title = "";
                    break;
                case 3: title = "Search";
                    break;
                case 4: title = "";
                    break;
            }

            return title;
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        // A rebuilt activity starts with null fragment fields, so they are looked up by tag; for
        // the upload page that tag was restored in onRestoreInstanceState, which runs before
        // onResume.
        FragmentManager fragMan = getSupportFragmentManager();
        if (feedFragment == null) {
            feedFragment = (FeedFragment) fragMan.findFragmentByTag(feedFragmentTag);
        }
        if (uploadFragment == null) {

            uploadFragment = (UploadFragment) fragMan.findFragmentByTag(uploadFragmentTag);
        }
        // Open a workout or user passed in the launch extras
        Bundle extras = this.getIntent().getExtras();
        // Extras come from the intent that launched the activity; each handled key is removed
        // below so the next onResume does not act on it again.
        if(extras != null){
            if(extras.getString("workoutID") != null)
            {

                // Looks for one workout with the given workoutID whose workoutPrivacy is not "1",
                // including the owner object so the workout's owner is filled in; sorting by
                // upload date picks the newest if several share the id.
                final ParseQuery<ParseObject> mainQuery = ParseQuery.getQuery("Workout");
                mainQuery.whereEqualTo("workoutID", extras.get("workoutID"));
                mainQuery.whereNotEqualTo("workoutPrivacy", "1");
                mainQuery.setLimit(1);
                mainQuery.include("workoutOwner");
                mainQuery.orderByDescending("workoutUploadDate");
                // NETWORK_ELSE_CACHE answers once, from the cache only when the network fails, so
                // the workout screen opens and the view is counted once.
                mainQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
                mainQuery.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> feedList, ParseException e) {
                        // An error or an empty result opens nothing and adds no view.
                        if (e == null && !feedList.isEmpty()) {
                            // Launch individual workout
                            MyApplication myApplicationObject = new MyApplication();
                            // Builds the passed workout from the first and only result and opens
                            // WorkoutTable with it.
                            WorkoutObject workout = myApplicationObject.getWorkoutObjectFromParseObject(feedList.get(0));
                            Intent intent = new Intent(MainActivity.this, WorkoutTable.class);
                            intent.putExtra("passedWorkoutObject", workout);
                            startActivity(intent);

                            // End individual workout

                            // Increase view
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("workoutID", workout.workoutID);
                            // The addView cloud function runs only when the workout owner's userID
                            // differs from the signed-in user's, so opening one's own workout adds
                            // no view.
                            if(!workout.attachedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
                                ParseCloud.callFunctionInBackground("addView", params, new FunctionCallback<String>() {
                                    public void done(String mapObject, ParseException e) {

                                    }
                                });
                            }
                            // End increase view
                        }
                    }
                });
                // Removed as soon as the query starts, not when it finishes; the query already
                // holds the id.
                this.getIntent().removeExtra("workoutID");
            }
            // IndividualUser
            if(extras.getString("userID") != null) {
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                // Only the user whose userID is the extra matches.
                query.whereEqualTo("userID", extras.getString("userID"));
                query.setLimit(1);
                query.findInBackground(new FindCallback<ParseUser>() {

                    @Override
                    public void done(final List<ParseUser> recommendedUsersList, ParseException e) {
                        // As with the workout, an error or an empty list opens nothing; otherwise
                        // the single matching user becomes the object passed to the profile
                        // screen.
                        if (e == null && !recommendedUsersList.isEmpty()) {
                            // Launch individual user
                            MyApplication myApplicationObject = new MyApplication();
                            UserObject passedUserObject = myApplicationObject.getUserObjectFromParseObject(recommendedUsersList.get(0));
                            Intent intent = new Intent(MainActivity.this, IndividualUser.class);
                            intent.putExtra("passedUserObject", passedUserObject);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // End individual user
                        }
                    }
                });
                // Cleared right after the query starts, as with workoutID.
                this.getIntent().removeExtra("userID");

            }
            // First Load After Signup

            if(extras.getString("firstLoadAfterSignup") != null)
            {
                // The flag is only cleared here; this method takes no other action on it.
                this.getIntent().removeExtra("firstLoadAfterSignup");
            }
            // End First Load
        }
    }
    @Override
    protected void onPause() {
        super.onPause();

    }
}
