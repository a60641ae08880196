/*
 * Shows one user's workouts on a month calendar, a week strip with the list of one day's workouts,
 * and a search over that user's workouts. onCreate reads the passed user and an initial workout
 * list from the Intent, then updateDates replaces that list with a Parse query result and calls
 * updateCalendar to underline days in the month view. Tapping a day switches to week mode, where
 * the week picker's listeners rebuild day marks and a fresh list adapter. selectedDate and
 * currentMonthIndex are shared state and must move together: one picks the month whose workouts
 * are underlined, the other picks the month displayed. Typing in the search bar restarts a 600 ms
 * Timer whose task runs searchString, which ORs three Parse queries into searchResultsArray.
 */
package com.weldanix.sweat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.marcohc.robotocalendar.RobotoCalendarView;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;

import solar.blaz.date.week.WeekDatePicker;

/**
 * Implements RobotoCalendarListener, so the month view reports day taps to onDateSelected and its
 * arrow taps to onRightButtonClick and onLeftButtonClick.
 */
public class CalendarView extends FragmentActivity implements RobotoCalendarView.RobotoCalendarListener {

    Typeface ubuntuLight;
    /**
     * Offset in months from today's month. updateCalendar adds it to the current date to choose
     * the displayed month, the arrows change it by one, and the toolbar back button resets it to
     * 0.
     */
    private int currentMonthIndex;
    /**
     * Workouts whose date falls in this date's month get underlined by updateCalendar. It is set
     * by day taps in either picker, shifted one month by each arrow, and reset to today by the
     * back button.
     */
    public Date selectedDate;
    /**
     * Backing list of searchAdapter. It is cleared and refilled in place on each search, so the
     * one adapter instance sees new rows after notifyDataSetChanged.
     */
    public ArrayList<WorkoutObject> searchResultsArray = new ArrayList<WorkoutObject>();
    public UserObject passedUserObject;
    /**
     * Latest non-empty query text. The timer task reads this field when it fires, not the text
     * present when it was scheduled, so a search always uses the newest text.
     */
    public String delaySearchString;
    private Calendar currentCalendar;
    /**
     * Icons shared by every row of the day-list adapter; the search adapter loads its own copies
     * from resources on each bind.
     */
    Drawable location, video, taggedFriends, photo;
    /**
     * Created with new in onCreate and used only to turn Parse rows into WorkoutObject instances
     * through getWorkoutObjectFromParseObject.
     */
    MyApplication myApplicationPointer;
    public ArrayList<String> userFollowingArray;
    /**
     * True while the week strip and day list are showing. The toolbar back button reads it to
     * choose between returning to the month view and finishing.
     */
    Boolean isWeekSelected;

    /**
     * Debounce interval: the search runs only after the query text has stayed unchanged for this
     * long.
     */
    private final long DELAY = 600; // in ms
    /**
     * Replaced on every keystroke, because a java.util.Timer that has been cancelled cannot
     * schedule new tasks.
     */
    public Timer timer = new Timer();

    RobotoCalendarView dayPickerView;
    WeekDatePicker weekDatePicker;
    /**
     * Starts as the "feedArray" Intent extra, then updateDates clears and refills the same list
     * object. All three date-matching loops and updateCalendar iterate it.
     */
    ArrayList<WorkoutObject> myLogFeedArray;

    TextView selectedDateString;

    RecyclerView calendarRecyclerView;
    RecyclerView searchRecyclerView;
    ParallaxRecyclerAdapter calendarAdapter;
    ParallaxRecyclerAdapter searchAdapter;
    ImageView backgroundImage;
    SearchView searchView;

    Tracker mTracker;

    /**
     * Builds the screen in a fixed order: views and Intent extras first, then the asynchronous
     * refresh through updateDates, then the week picker listeners, the month view and the search
     * bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar);

        backgroundImage = (ImageView) findViewById(R.id.calendarBackgroundImage);
        // Hidden until an adapter binds an empty list, which then shows it behind the no-results
        // cell.
        backgroundImage.setVisibility(View.GONE);
        searchView = (SearchView) findViewById(R.id.calendar_search_bar);
        // The search bar starts collapsed to its icon.
        searchView.setIconified(true);

        ubuntuLight = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-L.ttf");

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // The screen name is set on the tracker before the hit is sent, so the screen view is
        // recorded under "Calendar".
        mTracker.setScreenName("Calendar");

        // Build and send a screenview.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        selectedDateString = (TextView) findViewById(R.id.calendar_date_string);
        weekDatePicker = (WeekDatePicker) findViewById(R.id.calendar_week_picker);
        // Initial workout list carried in from the caller; the server copy fetched by updateDates
        // later overwrites its contents.
        myLogFeedArray = getIntent().getParcelableArrayListExtra("feedArray");
        userFollowingArray = getIntent().getStringArrayListExtra("userFollowingArray");
        // The screen opens in month mode; onDateSelected switches to week mode.
        isWeekSelected = false;

        // The week picker listeners are registered further down, so this first selection of today
        // does not run the day-list code below.
        weekDatePicker.selectDay(LocalDate.now());

        ImageButton backButton = (ImageButton) findViewById(R.id.calendar_back_toolbar);
        backButton.setImageResource(R.drawable.back_icon);
        // In week mode this restores the month view at today's month. Otherwise it closes the
        // activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWeekSelected) {
                    dayPickerView.setVisibility(View.VISIBLE);
                    weekDatePicker.setVisibility(View.INVISIBLE);
                    selectedDateString.setVisibility(View.INVISIBLE);
                    calendarRecyclerView.setVisibility(View.INVISIBLE);
                    isWeekSelected = false;
                    // Index 0 plus today's calendar gives the current month. updateCalendar below
                    // recomputes the same calendar from the index and redraws the marks for it.
                    currentMonthIndex = 0;
                    currentCalendar = Calendar.getInstance(Locale.getDefault());
                    currentCalendar.add(Calendar.MONTH, currentMonthIndex);
                    // The underlines follow selectedDate's month, so it goes back to this month too.
                    selectedDate = currentCalendar.getTime();
                    dayPickerView.initializeCalendar(currentCalendar);
                    weekDatePicker = (WeekDatePicker) findViewById(R.id.calendar_week_picker);
                    updateCalendar();
                } else {
                    finish();
                }
            }
        });

        // Only its conversion helper is used, in updateDates and searchString.
        myApplicationPointer = new MyApplication();

        calendarRecyclerView = (RecyclerView) findViewById(R.id.calendarRecyclerView);
        calendarRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        calendarRecyclerView.hasFixedSize();

        searchRecyclerView = (RecyclerView) findViewById(R.id.calendar_search_recycler_view);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchRecyclerView.hasFixedSize();

        // Loaded once here and reused by every row bound in the day list.
        taggedFriends = getResources().getDrawable(R.drawable.tagged_friends_blue);
        photo = getResources().getDrawable(R.drawable.photo_blue);
        video = getResources().getDrawable(R.drawable.play_android);
        location = getResources().getDrawable(R.drawable.location_blue);

        // The user whose workouts are queried and shown. updateDates and searchString compare its
        // userID with the current Parse user to decide whether private workouts are included.
        passedUserObject = getIntent().getParcelableExtra("passedUserObject");

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Today's date, so the first underlines cover the current month.
        selectedDate = calendar.getTime();
        // Starts the background fetch. Its callback replaces myLogFeedArray and redraws the month
        // marks.
        updateDates();

        // Runs when the strip moves to another week. It re-marks the month view and puts
        // indicators on strip days that have workouts, using the date it is given as the reference
        // day.
        weekDatePicker.setOnWeekChangedListener(new WeekDatePicker.OnWeekChanged() {
            @Override
            public void onItemSelected(LocalDate date) {
                // Turns the 1-based month and full year of LocalDate into the deprecated Date
                // constructor's 0-based month and years-since-1900, at local midnight. For example
                // 2016-03-14 becomes Date(116, 2, 14).
                Date tempSelected = new Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth());
                ArrayList<WorkoutObject> dayWorkoutList = new ArrayList<WorkoutObject>();
                for (int i = 0; i < myLogFeedArray.size(); i++) {
                    // workoutDate is a string of epoch seconds, possibly with a fraction. It is
                    // rounded, cast to int and later multiplied by 1000 for milliseconds, so
                    // "1458000000.6" becomes 1458000001 seconds.
                    long dateLong = Long.valueOf((int) Math.round(Double.valueOf(myLogFeedArray.get(i).workoutDate)));
                    Date temp = new Date(dateLong * 1000);
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(temp);
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(tempSelected);
                    // Compared field by field in the default time zone, so two instants fall on
                    // the same day when their local year, month and day match.
                    boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                            cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                            cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
                    if (sameDay) {
                        dayWorkoutList.add(myLogFeedArray.get(i));
                    }
                    // Keeps the hidden month view underlined for the reference month, so it is
                    // ready when the user goes back to it.
                    boolean sameMonth = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                            cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
                    // The same instant as a LocalDate in the system zone, which is the type
                    // setDateIndicator takes.
                    LocalDate dateLocal = Instant.ofEpochMilli(temp.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
                    if (sameMonth) {
                        dayPickerView.markFirstUnderlineWithStyle(RobotoCalendarView.BLUE_COLOR, temp);
                    }
                    // Only the day-of-year numbers are compared. A workout on day 100 with the
                    // reference on day 95 passes, because 93 <= 95 <= 107.
                    boolean withinWeek = cal2.get(Calendar.DAY_OF_YEAR) >= (cal1.get(Calendar.DAY_OF_YEAR) - 7) &&
                            cal2.get(Calendar.DAY_OF_YEAR) <= (cal1.get(Calendar.DAY_OF_YEAR) + 7);
                    if (withinWeek) {
                        weekDatePicker.setDateIndicator(dateLocal, true);
                    }
                }
            }
        });

        // Runs when a day is tapped on the strip, and may also run from onDateSelected's call to
        // selectDay. It updates selectedDate and the header, repeats the marking pass, and builds
        // a new adapter holding that day's workouts.
        weekDatePicker.setOnDateSelectedListener(new WeekDatePicker.OnDateSelected() {
            @Override
            public void onDateSelected(LocalDate date) {
                // Same LocalDate-to-Date conversion as in the week listener, so selectedDate holds
                // local midnight of the tapped day.
                selectedDate = new Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth());
                ArrayList<WorkoutObject> dayWorkoutList = new ArrayList<WorkoutObject>();
                // Uses the default locale, giving headers such as "Mon, 14 Mar 2016". This differs
                // from the MM/dd/yyyy text the month view writes.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy");
                selectedDateString.setText(format.format(selectedDate));
                for (int i = 0; i < myLogFeedArray.size(); i++) {
                    long dateLong = Long.valueOf((int) Math.round(Double.valueOf(myLogFeedArray.get(i).workoutDate)));
                    Date temp = new Date(dateLong * 1000);
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(temp);
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(selectedDate);
                    // The workouts on the tapped day are collected into dayWorkoutList, which the
                    // adapter below captures.
                    boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                            cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                            cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
                    if (sameDay) {
                        dayWorkoutList.add(myLogFeedArray.get(i));
                    }
                    boolean sameMonth = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                            cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
                    if (sameMonth) {
                        dayPickerView.markFirstUnderlineWithStyle(RobotoCalendarView.BLUE_COLOR, temp);
                    }
                    boolean withinWeek = cal2.get(Calendar.DAY_OF_YEAR) >= (cal1.get(Calendar.DAY_OF_YEAR) - 7) &&
                            cal2.get(Calendar.DAY_OF_YEAR) <= (cal1.get(Calendar.DAY_OF_YEAR) + 7);
                    if (withinWeek) {
                        LocalDate dateLocal = Instant.ofEpochMilli(temp.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
                        weekDatePicker.setDateIndicator(dateLocal, true);
                    }
                }
                // A new adapter is built on each tap. An empty day still reports one item, so a
                // single no-results cell is created and bound.
                calendarAdapter = new ParallaxRecyclerAdapter<WorkoutObject>(dayWorkoutList) {
                    @Override
                    public void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolde, ParallaxRecyclerAdapter<WorkoutObject> adapter, int i) {
                        // The empty case only reveals the background image. The NoImageViewHolder
                        // is left as inflated.
                        if (dayWorkoutList.size() == 0) {
                            backgroundImage.setVisibility(View.VISIBLE);
                        } else {
                            backgroundImage.setVisibility(View.GONE);
                            MyLogViewHolder viewHolder = (MyLogViewHolder) viewHolde;
                            final WorkoutObject feedItem = dayWorkoutList.get(i);
                            // Rows alternate grey and white, with even positions grey.
                            if (i % 2 == 0) {
                                viewHolder.itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
                            } else {
                                viewHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
                            }

                            viewHolder.workoutTitle.setText(feedItem.workoutTitle);
                            viewHolder.workoutTeaser.setText(feedItem.workoutDescription);

                            // workoutUploadDate is epoch seconds as a string. It is scaled to
                            // milliseconds and rounded before DateFormat turns it into a
                            // two-digit-year date.
                            viewHolder.workoutDate.setText(DateFormat.format("MM/dd/yy", Math.round(Double.parseDouble(feedItem.workoutUploadDate) * 1000)));

                            // Only a count of exactly 1 takes the singular label, so 0 shows "0
                            // Comments".
                            if (feedItem.workoutCommentCount != 1) {
                                viewHolder.commentCount.setText(String.valueOf(feedItem.workoutCommentCount) + " Comments");
                            } else {
                                viewHolder.commentCount.setText(String.valueOf(feedItem.workoutCommentCount) + " Comment");
                            }

                            if (feedItem.workoutViewCount != 1) {
                                viewHolder.viewCount.setText(String.format("%d Views", feedItem.workoutViewCount));
                            } else {
                                viewHolder.viewCount.setText(String.format("%d View", feedItem.workoutViewCount));
                            }

                            // A tap opens WorkoutTable with this workout. The view count goes up
                            // through the "addView" cloud function only when someone other than
                            // the owner opens it.
                            viewHolder.feedLayout.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    Intent intent = new Intent(CalendarView.this, WorkoutTable.class);
                                    intent.putExtra("passedWorkoutObject", feedItem);
                                    startActivity(intent);

                                    //View Incrementation via CloudCode
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("workoutID", feedItem.workoutID);
                                    // The owner's userID is compared with the "userID" field of
                                    // the logged-in Parse user. The function result and any error
                                    // are ignored.
                                    if (!feedItem.attachedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
                                        ParseCloud.callFunctionInBackground("addView", params, new FunctionCallback<String>() {
                                            @Override
                                            public void done(String mapObject, ParseException e)

                                            {
                                            }
                                        });
                                    }
                                }
                            });

                            // Three attributes can show as icons: tagged friends (first list entry
                            // not empty), media (hasImage or hasVideo) and location (not "0").
                            // Slot option3 gets the first, option2 the second and option1 the
                            // third, in the order media, tagged, location. Video wins over photo.
                            // The list of tagged friends is expected to hold at least one entry.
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
                            } else if (!feedItem.workoutLocation.equals("0") && !feedItem.hasImage && !feedItem.hasVideo && feedItem.workoutTaggedFriends.get(0).equals("")) {
                                viewHolder.option3.setImageDrawable(location);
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
                            } else if (!feedItem.hasImage && !feedItem.hasVideo && !feedItem.workoutLocation.equals("0") && !feedItem.workoutTaggedFriends.get(0).equals("")) {
                                viewHolder.option3.setImageDrawable(taggedFriends);
                                viewHolder.option2.setImageDrawable(location);
                                viewHolder.option1.setImageDrawable(null);
                            } else if ((feedItem.hasImage || feedItem.hasVideo) && !feedItem.workoutLocation.equals("0") && feedItem.workoutTaggedFriends.get(0).equals("")) {
                                if (feedItem.hasVideo) {
                                    viewHolder.option3.setImageDrawable(video);
                                } else {
                                    viewHolder.option3.setImageDrawable(photo);
                                }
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

                            // "0" means public and hides the lock; any other privacy value shows
                            // it.
                            if (feedItem.workoutPrivacy.equals("0")) {
                                viewHolder.privateLock.setVisibility(View.GONE);
                            } else {
                                viewHolder.privateLock.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter<WorkoutObject> adapter, int i) {
                        // The cell layout depends on whether the list is empty, not on the
                        // position or view type passed in.
                        return dayWorkoutList.size() == 0 ? new NoImageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.no_results_cell, viewGroup, false)) : new MyLogViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_log_feed_cell, viewGroup, false), ubuntuLight);
                    }

                    @Override
                    public int getItemCountImpl(ParallaxRecyclerAdapter<WorkoutObject> adapter) {
                        // One item for the no-results cell when empty, otherwise one per workout.
                        return dayWorkoutList.size() == 0 ? 1 : dayWorkoutList.size();
                    }
                };
                // The adapter gets a blank View as its parallax header.
                calendarAdapter.setParallaxHeader(new View(CalendarView.this), calendarRecyclerView);
                calendarRecyclerView.setAdapter(calendarAdapter);
            }
        });

        // The month view reports taps and arrow presses back to this activity through the listener
        // interface.
        dayPickerView = (RobotoCalendarView) findViewById(R.id.pickerView);
        dayPickerView.setRobotoCalendarListener(this);
        currentMonthIndex = 0;
        currentCalendar = Calendar.getInstance(Locale.getDefault());
        currentCalendar.add(Calendar.MONTH, currentMonthIndex);
        dayPickerView.initializeCalendar(currentCalendar);
        // Highlights today in the month that was just initialized.
        dayPickerView.markDayAsCurrentDay(currentCalendar.getTime());
        // Draws underlines from the Intent list straight away, before the server fetch returns.
        updateCalendar();

        searchRecyclerView = (RecyclerView) findViewById(R.id.calendar_search_recycler_view);
        searchView = (SearchView) findViewById(R.id.calendar_search_bar);

        // Looks up the platform SearchView's internal text field by its framework id so its text
        // can be shown in white. This relies on the SearchView containing a view with that id.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) searchView.findViewById(id);
        textView.setTextColor(Color.WHITE);

        // The close button is taken from the SearchView by its framework id and given its own
        // handler. The handler clears the query, drops focus, collapses the bar and empties the
        // list behind searchAdapter.
        int searchCloseButtonId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) searchView.findViewById(searchCloseButtonId);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setQuery("", false);
                searchView.clearFocus();
                searchView.setIconified(true);
                searchResultsArray.clear();
            }
        });

        searchView.setQueryHint(getString(R.string.search_for_users));
        // Returning true tells SearchView the close was handled, which skips its default clearing
        // and collapsing. Only the results list is hidden here.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchRecyclerView.setVisibility(View.INVISIBLE);
                return true;
            }
        });
        // Submit and every text change go through the same debounce. An empty query only hides the
        // results and leaves any pending timer running.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty text hides the results list without starting a search.
                if (query.equals("")) {
                    searchRecyclerView.setVisibility(View.INVISIBLE);
                } else {
                    searchRecyclerView.setVisibility(View.VISIBLE);
                    // Brings the results list in front of the calendar views, which share the
                    // layout with it.
                    searchRecyclerView.bringToFront();
                    delaySearchString = query;
                    // The pending search is cancelled and a new one is scheduled, so quick typing
                    // leads to one query 600 ms after the last change.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            searchString(delaySearchString);
                        }
                    }, DELAY);
                }
                // Returning false lets SearchView also carry out its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Empty text hides the results list without starting a search.
                if (query.equals("")) {
                    searchRecyclerView.setVisibility(View.INVISIBLE);
                } else {
                    searchRecyclerView.setVisibility(View.VISIBLE);
                    searchRecyclerView.bringToFront();
                    delaySearchString = query;
                    // The same cancel-and-reschedule step as on submit. The task reads
                    // delaySearchString when it fires.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            searchString(delaySearchString);
                        }
                    }, DELAY);
                }
                // Returning false leaves the SearchView's default handling of the text change in
                // place.
                return false;
            }
        });
    }

    /**
     * Any options menu item is treated as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Always closes the activity, even in week mode, unlike the toolbar back button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Redraws the month view for today plus currentMonthIndex, then underlines every workout in
     * selectedDate's month. With today in March and an index of 1, April is shown, and the arrows
     * have also moved selectedDate into April, so April's workouts are underlined.
     */
    private void updateCalendar() {
        currentCalendar = Calendar.getInstance(Locale.getDefault());
        currentCalendar.add(Calendar.MONTH, currentMonthIndex);
        dayPickerView.initializeCalendar(currentCalendar);

        for (int i = 0; i < myLogFeedArray.size(); i++) {
            // Same seconds-to-Date conversion as in the week listeners.
            long dateLong = Long.valueOf((int) Math.round(Double.valueOf(myLogFeedArray.get(i).workoutDate)));
            Date temp = new Date(dateLong * 1000);
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(selectedDate);
            cal2.setTime(temp);
            boolean sameMonth = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
            if (sameMonth) {
                dayPickerView.markFirstUnderlineWithStyle(RobotoCalendarView.BLUE_COLOR, temp);
            }
        }
    }

    /**
     * Fetches every Workout row of the passed user, with the owner pointer included, and rebuilds
     * myLogFeedArray before redrawing the month marks. Rows with privacy "1" are excluded unless
     * the viewer owns them.
     */
    public void updateDates() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Workout");
        query.whereEqualTo("workoutOwnerID", passedUserObject.userID);
        if (!passedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
            query.whereNotEqualTo("workoutPrivacy", "1");
        }
        query.include("workoutOwner");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> myLogWorkoutList, ParseException e) {
                // On failure only a debug log is written, and the earlier list and marks stay as
                // they were.
                if (e == null) {
                    // The list is cleared in place because the listeners and updateCalendar hold
                    // on to this same object.
                    myLogFeedArray.clear();
                    for (int i = 0; i < myLogWorkoutList.size(); i++) {
                        ParseObject workout = myLogWorkoutList.get(i);
                        WorkoutObject temp = myApplicationPointer.getWorkoutObjectFromParseObject(workout);
                        // A row with a workoutImage file gets its URL copied into workoutMediaURL.
                        // Rows without one keep whatever the converter set.
                        if (workout.get("workoutImage") != null) {
                            ParseFile fileObject = (ParseFile) workout.get("workoutImage");
                            temp.workoutMediaURL = fileObject.getUrl();
                        }
                        myLogFeedArray.add(temp);
                    }
                    // Redraws the month marks from the refreshed list.
                    updateCalendar();
                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * A day tap on the month view switches to week mode. It shows that day in MM/dd/yyyy and hands
     * the day to the week picker.
     */
    @Override
    public void onDateSelected(Date date) {
        isWeekSelected = true;
        dayPickerView.setVisibility(View.INVISIBLE);
        weekDatePicker.setVisibility(View.VISIBLE);
        selectedDateString.setVisibility(View.VISIBLE);
        calendarRecyclerView.setVisibility(View.VISIBLE);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        selectedDateString.setText(format.format(date));
        // Stored before the week picker is told about the day, so the month marks follow the
        // tapped day's month.
        selectedDate = date;
        dayPickerView.markDayAsSelectedDay(date);
        // Date to LocalDate in the system zone, the type WeekDatePicker expects.
        LocalDate local = Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        weekDatePicker.selectDay(local);
    }

    /**
     * The index and selectedDate both advance one month, so updateCalendar displays and underlines
     * the same month. Calendar.add clamps the day, so Jan 31 becomes Feb 28 or Feb 29.
     */
    @Override
    public void onRightButtonClick() {
        currentMonthIndex++;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        calendar.add(Calendar.MONTH, 1);
        selectedDate = calendar.getTime();
        updateCalendar();
    }

    /**
     * Mirror of the right arrow: both the index and selectedDate move back one month. Mar 31
     * becomes Feb 28 or Feb 29.
     */
    @Override
    public void onLeftButtonClick() {
        currentMonthIndex--;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        calendar.add(Calendar.MONTH, -1);
        selectedDate = calendar.getTime();
        updateCalendar();
    }

    /**
     * Runs on the Timer's thread. It only builds queries and calls findInBackground, whose
     * callback refills and redraws the results.
     */
    public void searchString(String searchString) {
        if (!searchString.equals("")) {
            // The search text is matched literally, not as a pattern
            String regex = ".*\\b" + Pattern.quote(delaySearchString) + ".*";
            // The title, description and location queries share the same filters: owned by the
            // passed user, owner pointer present, location not "0", and privacy "1" excluded for
            // other viewers. So only workouts with a location can appear in results.
            ParseQuery<ParseObject> queryTitle = ParseQuery.getQuery("Workout");
            queryTitle.whereEqualTo("workoutOwnerID", passedUserObject.userID);
            queryTitle.whereExists("workoutOwner");
            // The "i" option makes the match case-insensitive, and the \b requires the text to
            // start at a word boundary. "run" matches "Morning Run" and "running" but not "rerun".
            queryTitle.whereMatches("workoutTitle", regex, "i");
            queryTitle.whereNotEqualTo("workoutLocation", "0");
            if (!passedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
                queryTitle.whereNotEqualTo("workoutPrivacy","1");
            }
            ParseQuery<ParseObject> queryDescription = ParseQuery.getQuery("Workout");
            queryDescription.whereEqualTo("workoutOwnerID", passedUserObject.userID);
            queryDescription.whereExists("workoutOwner");
            queryDescription.whereMatches("workoutDescription", regex, "i");
            queryDescription.whereNotEqualTo("workoutLocation", "0");
            if (!passedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
                queryDescription.whereNotEqualTo("workoutPrivacy","1");
            }
            ParseQuery<ParseObject> queryLocation = ParseQuery.getQuery("Workout");
            queryLocation.whereEqualTo("workoutOwnerID", passedUserObject.userID);
            queryLocation.whereExists("workoutOwner");
            queryLocation.whereMatches("workoutLocation", regex, "i");
            queryLocation.whereNotEqualTo("workoutLocation", "0");
            if (!passedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
                queryLocation.whereNotEqualTo("workoutPrivacy","1");
            }
            List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
            queries.add(queryTitle);
            queries.add(queryDescription);
            queries.add(queryLocation);
            // Combines the three queries with OR, so a workout matching in more than one field
            // comes back once. The owner pointer is included and the newest workoutDate comes
            // first.
            ParseQuery<ParseObject> queryFinal = ParseQuery.or(queries);
            queryFinal.include("workoutOwner");
            queryFinal.orderByDescending("workoutDate");
            queryFinal.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> feedList, ParseException e) {
                    if (e == null) {
                        // Refilled in place so an existing searchAdapter only needs
                        // notifyDataSetChanged.
                        searchResultsArray.clear();
                        for (int i = 0; i < feedList.size(); i++) {
                            WorkoutObject temp = myApplicationPointer.getWorkoutObjectFromParseObject(feedList.get(i));
                            searchResultsArray.add(temp);
                        }
                        // The adapter and its header are built on the first successful search
                        // only. Later searches reuse it over the same list.
                        if (searchAdapter == null) {
                            searchAdapter = new ParallaxRecyclerAdapter<WorkoutObject>(searchResultsArray) {
                                @Override
                                public void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolde, ParallaxRecyclerAdapter<WorkoutObject> adapter, int i) {
                                    // With no matches the count is 1 and this shows the background
                                    // image behind the no-results cell.
                                    if (searchResultsArray.size() == 0) {
                                        backgroundImage.setVisibility(View.VISIBLE);
                                    } else {
                                        backgroundImage.setVisibility(View.GONE);
                                        MyLogViewHolder viewHolder = (MyLogViewHolder) viewHolde;
                                        final WorkoutObject feedItem = searchResultsArray.get(i);
                                        // Same alternating grey and white rows as the day list.
                                        if (i % 2 == 0) {
                                            viewHolder.itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
                                        } else {
                                            viewHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
                                        }

                                        viewHolder.workoutTitle.setText(feedItem.workoutTitle);
                                        viewHolder.workoutTeaser.setText(feedItem.workoutDescription);

                                        // Upload date in epoch seconds, scaled to milliseconds and
                                        // shown as MM/dd/yy.
                                        viewHolder.workoutDate.setText(DateFormat.format("MM/dd/yy", Math.round(Double.parseDouble(feedItem.workoutUploadDate) * 1000)));
                                        viewHolder.commentCount.setText(String.valueOf(feedItem.workoutCommentCount) + " Comments");
                                        viewHolder.viewCount.setText(String.format("%d Views", feedItem.workoutViewCount));

                                        // Same behavior as a day-list row: open WorkoutTable, and
                                        // call "addView" only when the viewer is not the owner.
                                        viewHolder.feedLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                Intent intent = new Intent(CalendarView.this, WorkoutTable.class);
                                                intent.putExtra("passedWorkoutObject", feedItem);
                                                startActivity(intent);

                                                //View Incrementation via CloudCode
                                                HashMap<String, String> params = new HashMap<String, String>();
                                                params.put("workoutID", feedItem.workoutID);
                                                if (!feedItem.attachedUserObject.userID.equals(ParseUser.getCurrentUser().get("userID"))) {
                                                    ParseCloud.callFunctionInBackground("addView", params, new FunctionCallback<String>() {
                                                        @Override
                                                        public void done(String mapObject, ParseException e)

                                                        {
                                                        }
                                                    });
                                                }
                                            }
                                        });

                                        // In search results, media is detected by workoutMediaURL
                                        // differing from "0", rather than by hasImage or hasVideo.
                                        // A recycled row starts without the icons of its last bind.
                                        viewHolder.option1.setImageDrawable(null);
                                        viewHolder.option2.setImageDrawable(null);
                                        viewHolder.option3.setImageDrawable(null);
                                        // Same slot order as the day list: media, then tagged
                                        // friends, then location, filling option3, option2,
                                        // option1. Rows with no attribute keep the cleared slots.
                                        if (!feedItem.workoutTaggedFriends.get(0).equals("") && feedItem.workoutMediaURL.equals("0") && feedItem.workoutLocation.equals("0")) {
                                            viewHolder.option3.setImageDrawable(getResources().getDrawable(R.drawable.tagged_friends_blue));
                                        } else if (!feedItem.workoutMediaURL.equals("0") && feedItem.workoutLocation.equals("0") && feedItem.workoutTaggedFriends.get(0).equals("")) {
                                            if (feedItem.hasVideo) {
                                                viewHolder.option3.setImageDrawable(getResources().getDrawable(R.drawable.play_android));
                                            } else {
                                                viewHolder.option3.setImageDrawable(getResources().getDrawable(R.drawable.photo_blue));
                                            }
                                        } else if (!feedItem.workoutLocation.equals("0") && feedItem.workoutMediaURL.equals("0") && feedItem.workoutTaggedFriends.get(0).equals("")) {
                                            viewHolder.option3.setImageDrawable(getResources().getDrawable(R.drawable.location_blue));
                                        } else if (!feedItem.workoutMediaURL.equals("0") && feedItem.workoutLocation.equals("0") && !feedItem.workoutTaggedFriends.get(0).equals("")) {
                                            if (feedItem.hasVideo) {
                                                viewHolder.option3.setImageDrawable(getResources().getDrawable(R.drawable.play_android));
                                            } else {
                                                viewHolder.option3.setImageDrawable(getResources().getDrawable(R.drawable.photo_blue));
                                            }
                                            viewHolder.option2.setImageDrawable(getResources().getDrawable(R.drawable.tagged_friends_blue));
                                        } else if (feedItem.workoutMediaURL.equals("0") && !feedItem.workoutLocation.equals("0") && !feedItem.workoutTaggedFriends.get(0).equals("")) {
                                            viewHolder.option3.setImageDrawable(getResources().getDrawable(R.drawable.tagged_friends_blue));
                                            viewHolder.option2.setImageDrawable(getResources().getDrawable(R.drawable.location_blue));
                                        } else if (!feedItem.workoutMediaURL.equals("0") && !feedItem.workoutLocation.equals("0") && feedItem.workoutTaggedFriends.get(0).equals("")) {
                                            if (feedItem.hasVideo) {
                                                viewHolder.option3.setImageDrawable(getResources().getDrawable(R.drawable.play_android));
                                            } else {
                                                viewHolder.option3.setImageDrawable(getResources().getDrawable(R.drawable.photo_blue));
                                            }
                                            viewHolder.option2.setImageDrawable(getResources().getDrawable(R.drawable.location_blue));
                                        } else if (!feedItem.workoutMediaURL.equals("0") && !feedItem.workoutLocation.equals("0") && !feedItem.workoutTaggedFriends.get(0).equals("")) {
                                            if (feedItem.hasVideo) {
                                                viewHolder.option3.setImageDrawable(getResources().getDrawable(R.drawable.play_android));
                                            } else {
                                                viewHolder.option3.setImageDrawable(getResources().getDrawable(R.drawable.photo_blue));
                                            }
                                            viewHolder.option2.setImageDrawable(getResources().getDrawable(R.drawable.tagged_friends_blue));
                                            viewHolder.option1.setImageDrawable(getResources().getDrawable(R.drawable.location_blue));
                                        }

                                        // "0" means public and hides the lock; any other value
                                        // shows it.
                                        if (feedItem.workoutPrivacy.equals("0")) {
                                            viewHolder.privateLock.setVisibility(View.GONE);
                                        } else {
                                            viewHolder.privateLock.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                                @Override
                                public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter<WorkoutObject> adapter, int i) {
                                    // The cell type depends on whether the results are empty, as
                                    // in the day list.
                                    return searchResultsArray.size() == 0 ? new NoImageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.no_results_cell, viewGroup, false)) : new MyLogViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_log_feed_cell, viewGroup, false), ubuntuLight);
                                }

                                @Override
                                public int getItemCountImpl(ParallaxRecyclerAdapter<WorkoutObject> adapter) {
                                    // One item for the no-results cell when empty.
                                    return searchResultsArray.size() == 0 ? 1 : searchResultsArray.size();
                                }
                            };
                            // The results list gets the same blank header view as the day list.
                            searchAdapter.setParallaxHeader(new View(CalendarView.this), searchRecyclerView);
                            searchRecyclerView.setAdapter(searchAdapter);
                        } else {
                            // Later searches only signal that the shared list changed.
                            searchAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A failed query leaves the previous results on screen and only logs the
                        // message.
                        Log.d("score", "Error: " + e.getMessage());
                    }
                }
            });
        }
    }

}
