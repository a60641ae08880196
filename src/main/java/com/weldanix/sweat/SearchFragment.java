/*
 * Shows a two-pane search screen, picked by a radio group: one pane lists users from Parse, the
 * other is a feed of recent public workouts. onCreateView inflates the view, sets up the tracker
 * and the feed list, and starts the feed query. setUserVisibleHint(true) then wires the search
 * box, the filter spinner and scroll paging, and it relies on rootView and mActivity already being
 * set. getRecommended pages filtered users 20 at a time into recommendedUsersArray, guarded by the
 * shared updating flag and recommendedRound. Typed text is debounced for 500 ms and handed to
 * searchString, which shows its matches in the same RecyclerView.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the view state and the Parse query callbacks for both panes; every callback updates these
 * fields on the UI thread.
 */
public class SearchFragment extends Fragment {

    Spinner spinner;
    RadioGroup segment;
    public Activity mActivity;

    RecyclerView searchRecyclerView;
    RecyclerView discoverRecyclerView;

    UserRecyclerAdapter rAdapter;
    UserRecyclerAdapter searchAdapter;
    DiscoverRecyclerAdapter discoverAdapter;

    ProgressBar searchProgressBar;
    ProgressBar searchIndicator;

    /**
     * This field is only cleared here; searchString builds its results in a local list of the same
     * name.
     */
    public ArrayList<UserObject> searchResultsArray = new ArrayList<>();
    /**
     * Replaced by a new list each time the fragment becomes visible; the size of this list is the
     * skip offset for the next recommendation page.
     */
    public ArrayList<UserObject> recommendedUsersArray;

    public ArrayList<WorkoutObject> discoverArray = new ArrayList<>();

    /**
     * Starts empty and is replaced by the current user's "userFollowingList" whenever that field
     * is present, so users already followed are excluded from recommendations.
     */
    public ArrayList<String> userFollowingArray = new ArrayList<>();

    MyApplication myApplicationPointer;

    public SwipeRefreshLayout discoverRefresh;

    SearchView search;

    View rootView;
    Tracker mTracker;

    /**
     * True from the moment getRecommended starts a query until its callback runs; while it is set,
     * scroll paging and repeat calls do nothing.
     */
    boolean updating;
    // Raised on each filter choice, so answers for an earlier filter are dropped.
    int recommendedRound;

    /**
     * Creates the fragment with an empty argument bundle; no arguments are read back anywhere in
     * this class.
     */
    public static SearchFragment newInstance() {

        SearchFragment fragment = new SearchFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Does all the search-pane wiring each time the fragment becomes visible, so listeners and the
     * recommended list are rebuilt on every visit.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {

            discoverRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.discoverRefresh);
            discoverRefresh.setColorSchemeResources(R.color.sweatLightBlue, R.color.sweatDarkBlue);

            discoverRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is hidden right after the query starts rather than when it
                    // finishes, because the feed callback does not touch discoverRefresh.
                    getDiscoverArray(rootView);
                    discoverRefresh.setRefreshing(false);
                }
            });

            ParseUser.getCurrentUser().fetchIfNeededInBackground();

            // A fresh list here means the first getRecommended call has skip 0.
            recommendedUsersArray = new ArrayList<>();

            searchRecyclerView = (RecyclerView) rootView.findViewById(R.id.search_recycler_view);
            searchRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
            searchRecyclerView.hasFixedSize();

            searchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (!updating) {

                        LinearLayoutManager layoutManager = (LinearLayoutManager) searchRecyclerView.getLayoutManager();
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        // Loads the next page once the last visible row is within three of the
                        // end, but only after more than 16 users are loaded. For example, with 20
                        // users loaded and row 18 visible, 18 > 17 holds, so getRecommended runs
                        // with skip 20.
                        if (lastVisibleItem > recommendedUsersArray.size() -3 && recommendedUsersArray.size() != 0 && !updating && recommendedUsersArray.size() > 16) {

                            getRecommended();
                        }
                    }
                }
            });

            search = (SearchView) rootView.findViewById(R.id.search_search_bar);
            // The SearchView's inner icon, plate, text and close button have no public R
            // constants, so their framework ids are looked up by name.
            int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView v = (ImageView) search.findViewById(searchImgId);
            v.setImageResource(R.drawable.search_white);

            int searchPlateId = search.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            View searchPlateView = search.findViewById(searchPlateId);
            if (searchPlateView != null) {
                searchPlateView.setBackgroundColor(Color.TRANSPARENT);
            }

            int id = search.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView textView = (TextView) search.findViewById(id);
            textView.setTextColor(Color.WHITE);

            int searchCloseButtonId = mActivity.getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeButton = (ImageView) search.findViewById(searchCloseButtonId);
            // Resets the pane to the recommendation view: it empties the list, starts page one
            // with skip 0, empties the search box and shows the filter controls again. The new
            // adapter wraps recommendedUsersArray itself, so the rows arriving from that query
            // fill the list it shows.
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    recommendedUsersArray.clear();
                    getRecommended();
                    search.setQuery("", false);
                    search.clearFocus();
                    search.setIconified(true);
                    searchResultsArray.clear();
                    spinner.setVisibility(View.VISIBLE);
                    segment.setVisibility(View.VISIBLE);
                    rAdapter = new UserRecyclerAdapter(mActivity, userFollowingArray, recommendedUsersArray, myApplicationPointer, "search");
                    searchRecyclerView.setAdapter(rAdapter);
                }
            });

            spinner = (Spinner) rootView.findViewById(R.id.spinner);

            spinner.setPrompt("Follower Count");

            // The adapter reports one fewer item than it holds, so the last "Follower Count" entry
            // is never drawn in the dropdown and serves only as the closed spinner's hint.
            final ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(
                    mActivity, android.R.layout.simple_spinner_dropdown_item) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // getCount() is one less than the stored size, so getItem(getCount()) is the
                    // last added entry: with 8 entries added it is index 7.
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                    return v;
                }

                @Override
                public int getCount() {
                    return super.getCount() - 1; // Don't display last item. It is used as hint.
                }

            };

            // Positions 0 to 6 match the branches in getRecommended; positions 0 and 7 add no
            // filter, so both give the plain follower-count order.
            adapterSpinner.add("Follower Count");
            adapterSpinner.add("Same Sports");
            adapterSpinner.add("Nearby");
            adapterSpinner.add("Elites");
            adapterSpinner.add("Similar Age");
            adapterSpinner.add("Male");
            adapterSpinner.add("Female");
            adapterSpinner.add("Follower Count"); //hint for spinner

            adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    search.clearFocus();
                    // Clearing before the call makes the new filter start at skip 0.
                    recommendedUsersArray.clear();
                    // The new filter runs even while the last one's query is in flight.
                    recommendedRound++;
                    // Without this reset, an earlier query still in flight would make
                    // getRecommended return at once; that query's callback is then ignored through
                    // the round check.
                    updating = false;
                    getRecommended();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                    if (search.hasFocus()) {
                        search.clearFocus();
                    }
                }
            });

            spinner.setAdapter(adapterSpinner);
            // Selects the hidden hint entry at index 7, which getRecommended treats as unfiltered.
            spinner.setSelection(adapterSpinner.getCount());

            final RelativeLayout searchLayout = (RelativeLayout) rootView.findViewById(R.id.searchLayout);
            final RelativeLayout discoverLayout = (RelativeLayout) rootView.findViewById(R.id.discoverLayout);
            searchLayout.setVisibility(View.VISIBLE);
            discoverLayout.setVisibility(View.INVISIBLE);

            segment = (RadioGroup) rootView.findViewById(R.id.searchRadioSegments);
            // The searchSegment button shows the user pane; any other checked id shows the
            // discover feed.
            segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.searchSegment)
                    {
                        searchLayout.setVisibility(View.VISIBLE);
                        discoverLayout.setVisibility(View.INVISIBLE);
                    }
                    else {
                        searchLayout.setVisibility(View.GONE);
                        discoverLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            ParseUser currentUser = ParseUser.getCurrentUser();

            // Loaded here so the adapters built before getRecommended re-reads the user still mark
            // the users already followed.
            if (currentUser.get("userFollowingList") != null) {
                userFollowingArray = (ArrayList<String>) currentUser.get("userFollowingList");
            }

            search.setQueryHint(mActivity.getString(R.string.search_for_users));
            // Brings back the filter controls and calls getRecommended without clearing the list,
            // so it fetches the page after the users already shown.
            search.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    searchIndicator.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);
                    segment.setVisibility(View.VISIBLE);
                    getRecommended();
                    return true;
                }
            });

            // Both submit and each text change go through the same debounce: the pending timer is
            // cancelled and a new 500 ms task is scheduled, so only the text present after a pause
            // is searched.
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {

                    // delaySearchString is shared by every scheduled task, so a task that still
                    // fires searches the newest text, not the text from when it was scheduled.
                    if (query != "") {
                        delaySearchString = query;
                        //search as user types, once the input has paused for 0.5 sec
                        timer.cancel();
                        // A cancelled Timer cannot schedule again, so each change needs a new
                        // Timer.
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // TimerTask runs on the timer's background thread, and
                                // searchString touches views, so the work is posted to the UI
                                // thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Code here will run in UI thread
                                        searchString(delaySearchString, rootView);
                                    }
                                });
                            }
                        }, DELAY);
                    }

                    // Returning false leaves the SearchView's default handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    if (newText != "") {
                        delaySearchString = newText;
                        //search as user types, once the input has paused for 0.5 sec
                        timer.cancel();
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Code here will run in UI thread
                                        searchString(delaySearchString, rootView);
                                    }
                                });
                            }
                        }, DELAY);
                    }

                    return false;
                }


            });
        }

    }

    /**
     * Runs before the fragment is shown. It sets rootView, mActivity and the progress bars, which
     * the visibility wiring and the query callbacks use later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(
                R.layout.search_fragment, container, false);

        updating = false;

        // A separate instance used only as a helper for the following list and for converting
        // Parse objects; the tracker comes from the activity's real application object.
        myApplicationPointer = new MyApplication();

        //setup loading bar
        searchProgressBar = (ProgressBar) rootView.findViewById(R.id.searchProgressBar);
        // Tints the indeterminate spinner drawable with a fixed ARGB colour using MULTIPLY
        // blending.
        searchProgressBar.getIndeterminateDrawable().setColorFilter(
                0xFF3399FF, PorterDuff.Mode.MULTIPLY);

        mActivity = getActivity();

        searchIndicator = (ProgressBar) rootView.findViewById(R.id.searchActivityIndicator);
        searchIndicator.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.MULTIPLY);
        searchIndicator.setVisibility(View.GONE);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        //track page view
        mTracker.setScreenName("Search");
        // Sends one screen view hit each time the view is created.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        discoverRecyclerView = (RecyclerView) rootView.findViewById(R.id.discoverRecyclerView);
        discoverRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        discoverRecyclerView.hasFixedSize();

        //Load Workouts
        getDiscoverArray(rootView);

        return rootView;
    }

    /**
     * Debounce delay in milliseconds for query text.
     */
    private final long DELAY = 500;
    public String delaySearchString;
    /**
     * Replaced with a new Timer on each text event, once the old one is cancelled.
     */
    private Timer timer=new Timer();

    /**
     * Builds the recommended-users query from the spinner position and shows the results in
     * searchRecyclerView, after the users already in recommendedUsersArray (callers clear it to
     * start again). It does nothing while another recommendation query is in flight, unless a new
     * filter has been chosen since.
     */
    private void getRecommended () {

        // Re-entry is blocked until the callback clears updating; a filter change clears it early
        // and bumps recommendedRound.
        if (!updating) {
            updating = true;
            // Remembered so the callback can tell whether the spinner changed while this query was
            // running.
            final int round = recommendedRound;
            searchProgressBar.setVisibility(View.VISIBLE);

            myApplicationPointer.getUserFollowingList();

            // The stored user is used when it can't be fetched.
            ParseUser currentUser = ParseUser.getCurrentUser();
            // fetchIfNeeded blocks until the user is fetched. On ParseException the cached user
            // from the line above is kept and a background fetch is queued instead.
            try {
                currentUser = ParseUser.getCurrentUser().fetchIfNeeded();
            } catch (ParseException e1) {
                ParseUser.getCurrentUser().fetchIfNeededInBackground();
                e1.printStackTrace();
            }

            if (currentUser.get("userFollowingList") != null) {
                userFollowingArray = (ArrayList<String>) currentUser.get("userFollowingList");
            }

            ParseQuery<ParseUser> queryFinal = ParseUser.getQuery();

            // Excludes users already followed, users flagged fake and the current user.
            queryFinal.whereNotContainedIn("userID", userFollowingArray);
            queryFinal.whereNotEqualTo("isFake", 1);
            queryFinal.whereNotEqualTo("userID", ParseUser.getCurrentUser().get("userID"));

            queryFinal.orderByDescending("followerCount"); //orderBy
            queryFinal.setLimit(20);
            // The number of users already loaded becomes the offset, so with 40 users loaded the
            // query asks for rows 40 to 59 in follower order.
            final int skip = recommendedUsersArray.size();
            queryFinal.setSkip(skip); // skip the users you get already

            int position = spinner.getSelectedItemPosition();

            // Filters with missing profile data only show a toast and still run the query,
            // unfiltered by that field.
            if (position == 1) {

                if (ParseUser.getCurrentUser().get("interests") == null) {
                    Toast.makeText(mActivity, "Please choose some interests in your Settings/Choose Sports", Toast.LENGTH_LONG).show();
                }
                else {
                    queryFinal.whereContainedIn("interests", (ArrayList<String>)ParseUser.getCurrentUser().get("interests"));
                }
            }

            if (position == 2) {

                if (ParseUser.getCurrentUser().get("locationPoint") != null) {
                    // Limits results to users within 100 miles of the stored location point.
                    queryFinal.whereWithinMiles("locationPoint", (ParseGeoPoint) ParseUser.getCurrentUser().get("locationPoint"), 100);
                }
                else {
                    Toast.makeText(mActivity, "We do not have your location.", Toast.LENGTH_SHORT).show();
                }
            }

            // Matches userAccountLevel stored as the string "1", not a number.
            if (position == 3) {
                queryFinal.whereEqualTo("userAccountLevel", "1");
            }

            if (position == 4) {

                if (ParseUser.getCurrentUser().get("dateOfBirth") == null) {
                    Toast.makeText(mActivity, "Please enter your age in Settings/Edit Profile", Toast.LENGTH_LONG).show();
                }
                else {

                        Date userBirthdate = (Date) ParseUser.getCurrentUser().get("dateOfBirth");

                        // 1825 days is 5 × 365, so the window runs from 1825 days before to 1825
                        // days after the user's birth date, with both ends excluded because the
                        // comparisons are strict.
                        Calendar plusFive = Calendar.getInstance();
                        plusFive.setTime(userBirthdate);
                        plusFive.add(Calendar.DATE, 1825);
                        Date birthdatePlusFive = plusFive.getTime();

                        Calendar minusFive = Calendar.getInstance();
                        minusFive.setTime(userBirthdate);
                        minusFive.add(Calendar.DATE, -1825);
                        Date birthdateMinusFive = minusFive.getTime();

                        queryFinal.whereGreaterThan("dateOfBirth", birthdateMinusFive);
                        queryFinal.whereLessThan("dateOfBirth", birthdatePlusFive);
                }
            }

            // Positions 5 and 6 only check that the current user has a gender; the filter value is
            // fixed by the spinner position, not taken from that field.
            if (position == 5) {
                if (ParseUser.getCurrentUser().get("gender") == null) {
                    Toast.makeText(mActivity, "First, please tell us your gender in Settings/Edit Profile", Toast.LENGTH_LONG).show();
                }
                else {
                    queryFinal.whereEqualTo("gender", "Male");
                }
            }

            if (position == 6) {
                if (ParseUser.getCurrentUser().get("gender") == null) {
                    Toast.makeText(mActivity, "First, please tell us your gender in Settings/Edit Profile", Toast.LENGTH_LONG).show();
                }
                else {
                    queryFinal.whereEqualTo("gender", "Female");
                }
            }

            // CACHE_THEN_NETWORK can call done twice, once with cached rows and once with network
            // rows. This page's rows are cleared at the top of the callback so the second call does
            // not append duplicates.
            queryFinal.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            // Every change to recommendedUsersArray and the adapter happens in this callback,
            // which can run twice for one query.
            queryFinal.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> recommendedUsersList, ParseException e) {
                    // A stale callback from an older filter returns before changing updating,
                    // because the filter change has already reset it.
                    if (round != recommendedRound) return;

                    searchProgressBar.setVisibility(View.GONE);

                    if (e == null) {

                        // Cuts the list back to the rows that existed before this page. For
                        // example, with skip 20, a cached reply grows the list to 40, and the
                        // network reply first trims it to 20 before adding its rows.
                        recommendedUsersArray.subList(Math.min(skip, recommendedUsersArray.size()), recommendedUsersArray.size()).clear();

                        for (int i = 0; i < recommendedUsersList.size(); i++) {
                            ParseObject workoutOwner = recommendedUsersList.get(i);
                            UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(workoutOwner);

                            recommendedUsersArray.add(tempUser);
                        }
                        // An empty result shows the empty list's cell.
                        rAdapter = new UserRecyclerAdapter(mActivity, userFollowingArray, recommendedUsersArray, myApplicationPointer, "search");
                        // A new adapter is set on each reply rather than notifying the old one.
                        searchRecyclerView.setAdapter(rAdapter);
                    } else {
                        Log.d("score", "Error: " + e.getMessage());
                    }
                    // Cleared on error as well, so a failed page can be retried by scrolling or by
                    // picking a filter.
                    updating = false;
                }
            });
        }
    }

    /**
     * Searches users by userID or display name and replaces the list with the matches; an empty
     * string does nothing.
     */
    public void searchString(String searchString, View rootView) {

        if (!searchString.equals("")) {
            searchIndicator.setVisibility(View.VISIBLE);
            // A fresh list per call means each search replaces the rows shown instead of adding to
            // them.
            final ArrayList<UserObject> searchResultsArray = new ArrayList<>();

            ParseQuery<ParseUser> queryUserID = ParseUser.getQuery();
            ParseQuery<ParseUser> queryUsername = ParseUser.getQuery();

            // userID is matched on the text as typed, while the display name is matched against a
            // lowercase copy, so only the name part ignores case.
            queryUserID.whereContains("userID", searchString);
            queryUsername.whereContains("userDisplayNameLowercase", searchString.toLowerCase());

            List<ParseQuery<ParseUser>> queries = new ArrayList<>();
            queries.add(queryUserID);
            queries.add(queryUsername);

            // ParseQuery.or returns users matching either substring condition; sorting, the limit
            // and the fake-user filter are then applied to the combined query.
            ParseQuery<ParseUser> userSearchQuery = ParseQuery.or(queries);
            userSearchQuery.orderByDescending("followerCount");
            userSearchQuery.setLimit(1000);
            userSearchQuery.whereNotEqualTo("isFake", 1); //remove fake users
            userSearchQuery.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> recommendedUsersList, ParseException e) {
                    if (e == null) {

                        for (int i = 0; i < recommendedUsersList.size(); i++) {
                            ParseObject workoutOwner = recommendedUsersList.get(i);
                            UserObject tempUser = myApplicationPointer.getUserObjectFromParseObject(workoutOwner);

                            searchResultsArray.add(tempUser);
                        }
                        // Hides the filter controls while results are shown; closing the search or
                        // pressing its close button shows them again.
                        spinner.setVisibility(View.GONE);
                        segment.setVisibility(View.GONE);
                        searchIndicator.setVisibility(View.GONE);
                        searchAdapter = new UserRecyclerAdapter(mActivity, userFollowingArray, searchResultsArray, myApplicationPointer, "search");
                        searchRecyclerView.setAdapter(searchAdapter);

                    } else {

                        // On failure the current list stays as it is and only the controls and
                        // indicator are restored.
                        Log.d("score", "Error: " + e.getMessage());
                        searchIndicator.setVisibility(View.GONE);
                        spinner.setVisibility(View.VISIBLE);
                        segment.setVisibility(View.VISIBLE);

                    }
                }
            });
        }
    }

    /**
     * Loads the 20 newest public workouts that have media and shows those without video in the
     * discover list.
     */
    public void getDiscoverArray (View rootView) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Workout");

        // Skips workouts whose media URL is the string "0" and keeps only those whose privacy is
        // "0"; include fetches each owner in the same request.
        query.whereNotEqualTo("workoutMediaURL", "0");
        query.orderByDescending("workoutDate");
        query.whereEqualTo("workoutPrivacy", "0");
        query.include("workoutOwner");
        query.setLimit(20);
        // Tries the network first and falls back to cached rows only on failure, so the callback
        // runs once.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> workoutImageList, ParseException e) {
                if (e == null) {

                    // Cleared in place, not replaced, because the adapter holds this same list
                    // object.
                    discoverArray.clear();

                    for (int i = 0; i < workoutImageList.size(); i++) {

                        WorkoutObject temp = myApplicationPointer.getWorkoutObjectFromParseObject(workoutImageList.get(i));

                        // Videos are dropped after the limit is applied, so fewer than 20 items
                        // can be shown.
                        if (!temp.hasVideo) {
                            discoverArray.add(temp); //remove videos from results
                        }

                    }

                    // The adapter is created on the first reply; later replies refresh it, since
                    // it already wraps discoverArray.
                    if (discoverAdapter == null) {
                        discoverAdapter = new DiscoverRecyclerAdapter(mActivity, discoverArray);
                        discoverRecyclerView.setAdapter(discoverAdapter);
                    }
                    else {
                        discoverAdapter.notifyDataSetChanged();
                    }

                }

            }
        });
    }


}
