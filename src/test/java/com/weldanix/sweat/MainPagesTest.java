/*
 * Tests MainActivity's pages with anna signed in and following bob. signIn records the follow both
 * as a Follow row and as "bob" in anna's userFollowingList, then logs in. openMain builds the
 * activity, gives it window focus and waits until feedFragment exists and its progress bar is
 * gone, so each test starts from a loaded first page. Tests seed workouts through LocalServer and
 * read the activity's fields directly: mViewPager, feedFragment and its feedArray. They check the
 * tab highlight, the feed's rows and order, paging, the empty banner and launch extras.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainPagesTest extends AppTest {

    /**
     * Rows returned by createUser; their objectId feeds the pointers in Follow and Workout rows.
     */
    private JSONObject anna;
    private JSONObject bob;

    @Before
    public void signIn() throws Exception {
        anna = LocalServer.createUser("anna", "secret1", "Anna Smith");
        bob = LocalServer.createUser("bob", "secret1", "Bob Jones");
        LocalServer.follow(anna, "anna", bob, "bob");
        LocalServer.request("PUT", "/users/" + anna.getString("objectId"),
                new JSONObject().put("userFollowingList", new JSONArray().put("bob")));
        ParseUser.logIn("anna@example.com", "secret1");
    }

    static MainActivity openMain(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        // feedFragment is checked for null first, since it may not exist yet on the first passes.
        LocalServer.waitFor(() -> main.feedFragment != null && main.feedFragment.progressBar.getVisibility() == View.GONE);
        return main;
    }

    /**
     * Titles in feedArray order, so that assertEquals on the list also checks the sort.
     */
    private static List<String> titles(FeedFragment feed) {
        List<String> titles = new ArrayList<>();
        for (WorkoutObject workout : feed.feedArray) {
            titles.add(workout.workoutTitle);
        }
        return titles;
    }

    @Test
    public void tabsAndSwipesChangeThePageAndTheHighlight() throws Exception {
        MainActivity main = openMain(new Intent());
        main.findViewById(R.id.searchTabButton).performClick();
        // The assertions fix the page order: search is page 3, upload page 2 and notifications
        // page 1. The active tab's text is #3399FF and the others are #808080.
        assertEquals(3, main.mViewPager.getCurrentItem());
        assertEquals(Color.parseColor("#3399FF"), ((TextView) main.findViewById(R.id.searchTabText)).getCurrentTextColor());
        assertEquals(Color.parseColor("#808080"), ((TextView) main.findViewById(R.id.feedTabText)).getCurrentTextColor());
        main.findViewById(R.id.uploadTabButton).performClick();
        assertEquals(2, main.mViewPager.getCurrentItem());
        // Setting the page on the pager stands in for a swipe, so the highlight must follow a page
        // change and not only a tab tap.
        main.mViewPager.setCurrentItem(1);
        assertEquals(Color.parseColor("#3399FF"), ((TextView) main.findViewById(R.id.notificationTabText)).getCurrentTextColor());
        assertEquals(Color.parseColor("#808080"), ((TextView) main.findViewById(R.id.searchTabText)).getCurrentTextColor());
    }

    @Test
    public void theFeedShowsOwnAndFollowedWorkoutsNewestFirstAndRefreshes() throws Exception {
        JSONObject carl = LocalServer.createUser("carl", "secret1", "Carl");
        LocalServer.create("Workout", LocalServer.workout(anna, "anna", "w1", "Mine", 100));
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "w2", "Bob's", 300));
        LocalServer.create("Workout", LocalServer.workout(carl, "carl", "w3", "Carl's", 400));
        // Bob's w4 is private ("1"), so even a followed user's workout is left out.
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "w4", "Bob's secret", 500).put("workoutPrivacy", "1"));
        MainActivity main = openMain(new Intent());
        // Two rows are expected: anna's w1 (date 100) and bob's public w2 (300). Carl isn't
        // followed and w4 is private; newest first puts 300 before 100.
        LocalServer.waitFor(() -> main.feedFragment.feedArray.size() == 2);
        assertEquals(java.util.Arrays.asList("Bob's", "Mine"), titles(main.feedFragment));

        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "w5", "Bob's new", 600));
        // The refresh listener sits in SwipeRefreshLayout's private mListener field; calling
        // onRefresh on it does what a pull would, without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.feedFragment.feedRefresh)).onRefresh();
        LocalServer.waitFor(() -> titles(main.feedFragment).contains("Bob's new"));
        // A page asked for after the cached first page arrives too; it must not double a row.
        Thread.sleep(500);
        // Drains whatever the late page posted during the sleep before the final order is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Three rows, newest first by date: 600, 300, 100, each exactly once.
        assertEquals(java.util.Arrays.asList("Bob's new", "Bob's", "Mine"), titles(main.feedFragment));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Bob's 35 workouts are dated 1000 to 1034, so "Run 34" is the newest and "Run 0" the
        // oldest.
        for (int i = 0; i < 35; i++) {
            LocalServer.create("Workout", LocalServer.workout(bob, "bob", "w" + i, "Run " + i, 1000 + i));
        }
        MainActivity main = openMain(new Intent());
        // The first page holds 30 rows, which leaves 5 for the next page.
        LocalServer.waitFor(() -> main.feedFragment.feedArray.size() == 30);
        RecyclerView list = (RecyclerView) main.feedFragment.getView().findViewById(R.id.feed_recycler_view);
        RecyclerView.Adapter<?> rows = list.getAdapter();
        // Scrolling to index 29, the last loaded row, should trigger loading the next page.
        list.scrollToPosition(29);
        LocalServer.waitFor(() -> main.feedFragment.feedArray.size() == 35);
        // Index 34 is the oldest row (date 1000), so the sort holds across the page boundary.
        assertEquals("Run 0", main.feedFragment.feedArray.get(34).workoutTitle);
        // The page is added to the list shown, which keeps its place.
        assertSame(rows, list.getAdapter());
    }

    @Test
    public void anEmptyFeedShowsTheInviteBanner() throws Exception {
        MainActivity main = openMain(new Intent());
        // Neither user has workouts here, so the feed is empty and the background image should
        // show.
        LocalServer.waitFor(() -> main.feedFragment.backgroundImage.getVisibility() == View.VISIBLE);
        RecyclerView list = (RecyclerView) main.feedFragment.getView().findViewById(R.id.feed_recycler_view);
        // The empty list still has one row, the invite banner.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void launchExtrasOpenThatWorkoutOrUser() throws Exception {
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "w2", "Bob's", 300));
        MainActivity main = openMain(new Intent().putExtra("workoutID", "w2"));
        // A workoutID extra makes MainActivity open that workout's WorkoutTable once the feed has
        // loaded.
        WorkoutTable workout = next(main, WorkoutTable.class);
        assertEquals("Bob's", ((TextView) workout.findViewById(R.id.workoutTitle)).getText().toString());
        // Opened again, with the first answer cached, the workout opens once.
        MainActivity twice = openMain(new Intent().putExtra("workoutID", "w2"));
        next(twice, WorkoutTable.class);
        Thread.sleep(500);
        // After the sleep, the looper runs once so that a second start caused by the network
        // answer would be recorded; null proves the workout opened only once.
        LocalServer.waitFor(() -> true);
        assertNull(shadowOf(twice).getNextStartedActivity());

        MainActivity again = openMain(new Intent().putExtra("userID", "bob"));
        // A userID extra opens IndividualUser for bob, whose header shows his display name from
        // createUser.
        IndividualUser user = next(again, IndividualUser.class);
        assertEquals("Bob Jones", ((TextView) user.headerView.findViewById(R.id.myLogName)).getText().toString());
    }
}
