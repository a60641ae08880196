/*
 * Drives the My Log tab of MainActivity against the local server. It covers the signed-in user's
 * header and feed, paging, the follower and following lists, the calendar with its day view and
 * search, and another user's profile with follow and unfollow. Each test seeds rows on the server,
 * opens the main screen and clicks the tab. It then waits on fragment fields such as
 * myLogFeedArray, because loading happens in the background. The shared setup builds a small
 * follow graph and signs in before any screen opens.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.marcohc.robotocalendar.RobotoCalendarView;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

public class MyLogTest extends AppTest {

    private JSONObject anna;
    private JSONObject bob;

    @Before
    public void signIn() throws Exception {
        anna = LocalServer.createUser("anna", "secret1", "Anna Smith");
        bob = LocalServer.createUser("bob", "secret1", "Bob Jones");
        JSONObject carl = LocalServer.createUser("carl", "secret1", "Carl Berg");
        // The second user follows the signed-in one, and the signed-in one follows the third, so
        // each follow list has exactly one entry.
        LocalServer.follow(bob, "bob", anna, "anna");
        LocalServer.follow(anna, "anna", carl, "carl");
        // The user row's stored following list and count are also written by hand, alongside the
        // Follow row.
        LocalServer.request("PUT", "/users/" + anna.getString("objectId"),
                new JSONObject().put("userFollowingList", new JSONArray().put("carl")).put("followingCount", 1));
        ParseUser.logIn("anna@example.com", "secret1");
    }

    /**
     * Returns epoch seconds for noon on the given day, monthsBack months before now; for example,
     * seconds(1, 3) is noon on the 3rd of last month, which keeps the value well inside that day.
     */
    private static long seconds(int monthsBack, int day) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, -monthsBack);
        date.set(Calendar.DAY_OF_MONTH, day);
        date.set(Calendar.HOUR_OF_DAY, 12);
        return date.getTimeInMillis() / 1000;
    }

    /**
     * Waits for the adapter and a non-empty feed, so callers must put at least one workout on the
     * server first or the wait cannot be met.
     */
    private static MyLogFragment openMyLog(MainActivity main) throws Exception {
        main.findViewById(R.id.myLogTabButton).performClick();
        MyLogFragment log = main.myLogFragment;
        LocalServer.waitFor(() -> log.rAdapter != null && !log.myLogFeedArray.isEmpty());
        return log;
    }

    private static TextView dayCell(RobotoCalendarView grid, int day) {
        return (TextView) findText(grid, String.valueOf(day));
    }

    @Test
    public void myLogShowsTheUserTheirWorkoutsAndRecountedCounts() throws Exception {
        LocalServer.create("Workout", LocalServer.workout(anna, "anna", "w1", "Row", 100));
        // This workout is marked private with privacy "1" and has the later date, yet the owner's
        // own log still lists it.
        LocalServer.create("Workout", LocalServer.workout(anna, "anna", "w2", "Secret swim", 200).put("workoutPrivacy", "1"));
        MainActivity main = MainPagesTest.openMain(new Intent());
        MyLogFragment log = openMyLog(main);
        assertEquals("Anna Smith", ((TextView) log.headerView.findViewById(R.id.myLogName)).getText().toString());
        assertEquals("Bio of Anna Smith", ((TextView) log.headerView.findViewById(R.id.myLogBio)).getText().toString());
        LocalServer.waitFor(() -> log.myLogFeedArray.size() == 2);
        // The user row's counts are waited on until they match the seeded rows: two workouts, the
        // private one included, and one follow each way.
        LocalServer.waitFor(() -> {
            JSONObject me = LocalServer.find("_User", new JSONObject().put("userID", "anna")).getJSONObject(0);
            return me.optInt("workoutCount") == 2 && me.optInt("followerCount") == 1 && me.optInt("followingCount") == 1;
        });

        RecyclerView list = (RecyclerView) log.getView().findViewById(R.id.my_log_feed_recycler_view);
        LocalServer.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Position 0 is the header, so position 1 is the first workout row, the one with the later
        // date.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.myLogFeedLayout).performClick();
        assertEquals("Secret swim", next(main, WorkoutTable.class).passedWorkoutObject.workoutTitle);

        ImageView picture = (ImageView) log.headerView.findViewById(R.id.myLogImage);
        // Tapping the picture opens a full-screen popup and disables the picture until the popup's
        // dismiss view is tapped.
        picture.performClick();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertFalse(picture.isEnabled());
        popup.getContentView().findViewById(R.id.fullScreenDismiss).performClick();
        assertTrue(picture.isEnabled());
    }

    @Test
    public void aSecondPageLoadedAgainIsNotDoubled() throws Exception {
        // 105 workouts make one full page of 100 and a second page of 5.
        for (int i = 0; i < 105; i++) {
            LocalServer.create("Workout", LocalServer.workout(anna, "anna", "w" + i, "Row " + i, 1000 + i));
        }
        MainActivity main = MainPagesTest.openMain(new Intent());
        MyLogFragment log = openMyLog(main);
        RecyclerView list = (RecyclerView) log.getView().findViewById(R.id.my_log_feed_recycler_view);
        LocalServer.waitFor(() -> log.myLogFeedArray.size() == 100);
        // Scrolling to the end asks for the second page.
        list.scrollToPosition(100);
        LocalServer.waitFor(() -> log.myLogFeedArray.size() == 105);

        // Shown again, the log reloads its first page, and the list, still at its end, asks for the
        // second, which now comes from the cache and from the network.
        main.findViewById(R.id.feedTabButton).performClick();
        LocalServer.waitFor(() -> true);
        main.findViewById(R.id.myLogTabButton).performClick();
        // The sleeps with always-true waits let the reload and the second-page request finish
        // before counting; a count of 105 means no row was added twice.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(500);
            LocalServer.waitFor(() -> true);
        }
        assertEquals(105, log.myLogFeedArray.size());
    }

    @Test
    public void followersAndFollowingListTheirUsers() throws Exception {
        MainActivity main = MainPagesTest.openMain(new Intent());
        LocalServer.create("Workout", LocalServer.workout(anna, "anna", "w1", "Row", 100));
        MyLogFragment log = openMyLog(main);
        // Each button starts FollowLists, which should list the second user as follower and the
        // third as followed, as built in setup.
        log.headerView.findViewById(R.id.myLogFollowerButton).performClick();
        FollowLists followers = next(main, FollowLists.class);
        LocalServer.waitFor(() -> followers.userList.size() == 1);
        assertEquals("bob", followers.userList.get(0).userID);
        log.headerView.findViewById(R.id.myLogFollowingButton).performClick();
        FollowLists following = next(main, FollowLists.class);
        LocalServer.waitFor(() -> following.userList.size() == 1);
        assertEquals("carl", following.userList.get(0).userID);
    }

    @Test
    public void theCalendarMarksWorkoutDaysShowsADayAndSearches() throws Exception {
        // One workout falls on the 2nd of this month and another on the 3rd of last month, with a
        // picture URL and a location, so each month has one marked day.
        LocalServer.create("Workout", LocalServer.workout(anna, "anna", "w1", "Row", seconds(0, 2)));
        LocalServer.create("Workout", LocalServer.workout(anna, "anna", "w2", "Park lift", seconds(1, 3))
                .put("workoutMediaURL", "http://localhost/p.jpg").put("workoutLocation", "Park"));
        MainActivity main = MainPagesTest.openMain(new Intent());
        MyLogFragment log = openMyLog(main);
        LocalServer.waitFor(() -> log.myLogFeedArray.size() == 2);
        log.headerView.findViewById(R.id.myLogCalendarButton).performClick();
        CalendarView calendar = next(main, CalendarView.class);
        RobotoCalendarView grid = (RobotoCalendarView) calendar.findViewById(R.id.pickerView);
        // A marked day is a cell whose paint flags include the underline bit.
        LocalServer.waitFor(() -> (dayCell(grid, 2).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(0, dayCell(grid, 3).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);

        // "<" steps back one month, where the 3rd is the marked day.
        tapText(calendar, "<");
        assertTrue((dayCell(grid, 3).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        dayCell(grid, 3).performClick();
        RecyclerView day = (RecyclerView) calendar.findViewById(R.id.calendarRecyclerView);
        LocalServer.waitFor(() -> day.getAdapter() != null && day.getAdapter().getItemCount() == 2);
        LocalServer.waitFor(() -> findText(day, "Park lift") != null);

        // The back toolbar returns the grid to the current month and its marks.
        calendar.findViewById(R.id.calendar_back_toolbar).performClick();
        assertTrue((dayCell(grid, 2).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(0, dayCell(grid, 3).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);

        ((SearchView) calendar.findViewById(R.id.calendar_search_bar)).setQuery("lift", false);
        // "lift" matches only the second workout's title.
        LocalServer.waitFor(() -> calendar.searchResultsArray.size() == 1);
        RecyclerView found = (RecyclerView) calendar.findViewById(R.id.calendar_search_recycler_view);
        LocalServer.waitFor(() -> found.findViewHolderForAdapterPosition(1) != null);
        // Position 0 is again the header. The row's icons follow the workout: a picture icon for
        // the media URL, a location icon for the location, and no drawable in the first slot.
        MyLogViewHolder row = (MyLogViewHolder) found.findViewHolderForAdapterPosition(1);
        assertEquals("Park lift", row.workoutTitle.getText().toString());
        assertEquals(R.drawable.photo_blue, shadowOf(row.option3.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.location_blue, shadowOf(row.option2.getDrawable()).getCreatedFromResId());
        assertEquals(null, row.option1.getDrawable());
    }

    @Test
    public void anotherUsersProfileShowsTheirPublicWorkoutsAndFollows() throws Exception {
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "b1", "Bob's run", 100));
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "b2", "Bob's secret", 200).put("workoutPrivacy", "1"));
        LocalServer.installation("bob");
        WorkoutTable table = WorkoutTest.open("b1");
        table.findViewById(R.id.workoutUserLayout).performClick();
        IndividualUser user = next(table, IndividualUser.class);
        assertEquals("Bob Jones", ((TextView) user.headerView.findViewById(R.id.myLogName)).getText().toString());
        // Only the public workout shows on another user's profile; the private one is left out.
        LocalServer.waitFor(() -> user.feedArray.size() == 1);
        assertEquals("Bob's run", user.feedArray.get(0).workoutTitle);

        // The first tap writes a Follow row. The test waits for the button to be enabled again
        // before the second tap, which asks for confirmation and then removes the row.
        user.followButton.performClick();
        LocalServer.waitFor(() -> LocalServer.find("Follow", new JSONObject().put("fromUserID", "anna").put("toUserID", "bob")).length() == 1);
        LocalServer.waitFor(user.followButton::isEnabled);
        user.followButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServer.waitFor(() -> LocalServer.find("Follow", new JSONObject().put("fromUserID", "anna").put("toUserID", "bob")).length() == 0);
    }
}
