/*
 * Robolectric tests of the search tab, run against the local test server. They cover the
 * recommended-users list with its paging and filter spinner, text search over users, the Discover
 * feed of workouts, and following from a user row. signIn seeds three users, two of them with
 * follower counts, and signs in as anna, so the tests see bob and dana as the others. openSearch
 * switches to the tab and blocks until the first recommended page has loaded. Assertions then read
 * the fragment's fields and the server's rows directly.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.SearchView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTest {

    /**
     * bob's server row, kept because the Discover test creates workouts owned by him.
     */
    private JSONObject bob;

    @Before
    public void signIn() throws Exception {
        JSONObject anna = LocalServer.createUser("anna", "secret1", "Anna Smith");
        LocalServer.request("PUT", "/users/" + anna.getString("objectId"), new JSONObject().put("gender", "Female"));
        bob = LocalServer.createUser("bob", "secret1", "Bob Jones");
        LocalServer.request("PUT", "/users/" + bob.getString("objectId"), new JSONObject().put("followerCount", 50).put("gender", "Male"));
        JSONObject dana = LocalServer.createUser("dana", "secret1", "Dana Jonsson");
        LocalServer.request("PUT", "/users/" + dana.getString("objectId"), new JSONObject().put("followerCount", 40).put("gender", "Female"));
        // Sets up an installation for bob; the follow test below expects a push addressed to him.
        LocalServer.installation("bob");
        ParseUser.logIn("anna@example.com", "secret1");
    }

    private static SearchFragment openSearch(MainActivity main) throws Exception {
        main.findViewById(R.id.searchTabButton).performClick();
        SearchFragment search = main.searchFragment;
        // Waiting on updating as well as on a non-empty list keeps a test from acting while the
        // first load is still writing to the array.
        LocalServer.waitFor(() -> search.recommendedUsersArray != null && !search.recommendedUsersArray.isEmpty() && !search.updating);
        return search;
    }

    /**
     * Collects userID values in list order, so a page can be compared as a plain string such as
     * "[bob, dana]".
     */
    private static List<String> ids(List<UserObject> users) {
        List<String> ids = new ArrayList<>();
        for (UserObject user : users) {
            ids.add(user.userID);
        }
        return ids;
    }

    @Test
    public void recommendedUsersPageOnScrollAndFollowTheFilters() throws Exception {
        // These 22 users plus bob and dana make 24 users besides anna, more than the 20 the first
        // page holds, so scrolling has a second page to fetch.
        for (int i = 0; i < 22; i++) {
            LocalServer.createUser(String.format("user%02d", i), "secret1", "User " + i);
        }
        SearchFragment search = openSearch(MainPagesTest.openMain(new Intent()));
        assertEquals(20, search.recommendedUsersArray.size());
        // bob and dana, the only users given follower counts (50 and 40), come first.
        assertEquals("[bob, dana]", ids(search.recommendedUsersArray).subList(0, 2).toString());

        RecyclerView list = (RecyclerView) search.rootView.findViewById(R.id.search_recycler_view);
        // Showing position 19, the last of the 20 loaded rows, makes the list fetch the next page;
        // the 4 remaining users bring it to 24.
        list.scrollToPosition(19);
        LocalServer.waitFor(() -> search.recommendedUsersArray.size() == 24 && !search.updating);
        // The set holds as many ids as the list, so the second page added no user twice.
        assertEquals(24, new java.util.HashSet<>(ids(search.recommendedUsersArray)).size());

        // Spinner position 6 leaves dana as the only match.
        search.spinner.setSelection(6);
        LocalServer.waitFor(() -> ids(search.recommendedUsersArray).equals(java.util.Arrays.asList("dana")) && !search.updating);
        // A filter picked while the last one's query is in flight is the one shown.
        AdapterView.OnItemSelectedListener filter = search.spinner.getOnItemSelectedListener();
        // Calling the listener by hand after each setSelection starts the position 5 query and
        // then the position 6 query straight away, so the first is still in flight when the second
        // is asked for.
        search.spinner.setSelection(5);
        filter.onItemSelected(search.spinner, null, 5, 5);
        search.spinner.setSelection(6);
        filter.onItemSelected(search.spinner, null, 6, 6);
        LocalServer.waitFor(() -> ids(search.recommendedUsersArray).equals(java.util.Arrays.asList("dana")) && !search.updating);
        // The pause gives a late answer to the position 5 query time to arrive; the check below
        // fails if that answer replaced the position 6 list.
        Thread.sleep(500);
        LocalServer.waitFor(() -> true);
        assertEquals("[dana]", ids(search.recommendedUsersArray).toString());
        search.spinner.setSelection(4);
        // Position 4 needs the signed-in user's age, which anna has not set, so the app shows this
        // toast instead of filtering.
        waitForToast("Please enter your age in Settings/Edit Profile");
        // The list falls back to a first page of 20 unfiltered users.
        LocalServer.waitFor(() -> search.recommendedUsersArray.size() == 20 && !search.updating);

        search.spinner.setSelection(3);
        // Nobody is an elite: the list shows its one empty cell, not the rows shown before.
        LocalServer.waitFor(() -> search.recommendedUsersArray.isEmpty() && !search.updating && list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.userCellUsername) == null);
    }

    @Test
    public void searchingFindsUsersByIdOrName() throws Exception {
        SearchFragment search = openSearch(MainPagesTest.openMain(new Intent()));
        RecyclerView list = (RecyclerView) search.rootView.findViewById(R.id.search_recycler_view);
        ((SearchView) search.rootView.findViewById(R.id.search_search_bar)).setQuery("JON", false);
        // "JON" matches Bob Jones and Dana Jonsson but not Anna Smith, so matching ignores case;
        // setQuery without submitting is enough, as the search runs while the text changes.
        LocalServer.waitFor(() -> findText(list, "Dana Jonsson") != null && findText(list, "Bob Jones") != null);
        // Exactly two rows means no other user matched.
        assertEquals(2, list.getAdapter().getItemCount());
        ((SearchView) search.rootView.findViewById(R.id.search_search_bar)).setQuery("dan", false);
        // "dan" narrows the results to dana alone.
        LocalServer.waitFor(() -> list.getAdapter().getItemCount() == 1 && findText(list, "Dana Jonsson") != null);
    }

    @Test
    public void discoverShowsPublicPhotoWorkoutsAndARowOpensOne() throws Exception {
        // Of bob's three workouts, only this one is public and has a media URL; the second has no
        // media, and the third is marked private with workoutPrivacy "1".
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "wp", "Photo run", 300).put("workoutMediaURL", "http://localhost/p.jpg"));
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "wt", "Text run", 400));
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "wq", "Private photo", 500)
                .put("workoutMediaURL", "http://localhost/q.jpg").put("workoutPrivacy", "1"));
        MainActivity main = MainPagesTest.openMain(new Intent());
        SearchFragment search = openSearch(main);
        RadioGroup segments = (RadioGroup) search.rootView.findViewById(R.id.searchRadioSegments);
        // The second segment switches the tab from the users list to Discover.
        segments.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, search.rootView.findViewById(R.id.discoverLayout).getVisibility());
        // A single item shows that the text-only workout and the private one were left out.
        LocalServer.waitFor(() -> search.discoverArray.size() == 1);
        assertEquals("Photo run", search.discoverArray.get(0).workoutTitle);
        RecyclerView list = (RecyclerView) search.rootView.findViewById(R.id.discoverRecyclerView);
        LocalServer.waitFor(() -> list.getChildCount() == 1);
        // Tapping the row opens WorkoutTable with the tapped workout passed to it.
        list.getChildAt(0).findViewById(R.id.discoverCellLayout).performClick();
        assertEquals("wp", next(main, WorkoutTable.class).passedWorkoutObject.workoutID);
    }

    @Test
    public void followingAndUnfollowingFromAUserRow() throws Exception {
        SearchFragment search = openSearch(MainPagesTest.openMain(new Intent()));
        RecyclerView list = (RecyclerView) search.rootView.findViewById(R.id.search_recycler_view);
        LocalServer.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Row 0 is bob, the first recommended user.
        View button = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.userCellFollowButton);
        button.performClick();
        LocalServer.waitFor(() -> LocalServer.find("Follow", new JSONObject().put("fromUserID", "anna").put("toUserID", "bob")).length() == 1);
        List<JSONObject> pushes = new ArrayList<>();
        // addAll returns true only when new pushes were taken, so the wait keeps collecting until
        // at least one has arrived.
        LocalServer.waitFor(() -> pushes.addAll(LocalServer.takePushes()) || !pushes.isEmpty());
        assertEquals("Anna Smith followed you!", pushes.get(0).getJSONObject("data").getString("alert"));
        // anna's own userFollowingList on the server now holds bob alone.
        LocalServer.waitFor(() -> LocalServer.find("_User", new JSONObject().put("userID", "anna")).getJSONObject(0)
                .getJSONArray("userFollowingList").toString().equals("[\"bob\"]"));

        // The button is disabled while a follow is being saved, so the second tap waits until it
        // is usable again.
        LocalServer.waitFor(button::isEnabled);
        // On a followed user the tap asks for confirmation first; the positive button below
        // confirms the unfollow.
        button.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServer.waitFor(() -> button.isEnabled()
                && LocalServer.find("Follow", new JSONObject().put("fromUserID", "anna")).length() == 0);
        // The fragment's local following list drops bob as well, not only the server's rows.
        assertTrue(!search.userFollowingArray.contains("bob"));
    }
}
