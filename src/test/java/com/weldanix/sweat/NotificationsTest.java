/*
 * Exercises the notifications tab. It checks which server rows become notification rows and in
 * what order, where a tapped row leads, and how a round of queries ends when every query fails. It
 * also covers following back and unfollowing from a follow row. Setup creates three users and an
 * installation for the second. Each test then seeds workouts, comments and Follow rows, signs in,
 * opens the tab and waits until the fragment's loading round is over.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class NotificationsTest extends AppTest {

    private JSONObject anna;
    private JSONObject bob;
    private JSONObject carl;

    @Before
    public void signIn() throws Exception {
        anna = LocalServer.createUser("anna", "secret1", "Anna Smith");
        bob = LocalServer.createUser("bob", "secret1", "Bob Jones");
        carl = LocalServer.createUser("carl", "secret1", "Carl Berg");
        LocalServer.installation("bob");
    }

    /**
     * Creates a Comment that points at its owner and workout. The commentID is built from the
     * date, so dates must differ within a test, and taggedUsers starts empty, so tags are added
     * afterwards.
     */
    private JSONObject comment(JSONObject owner, String ownerID, JSONObject workout, String workoutID, String text, String date) throws Exception {
        return LocalServer.create("Comment", new JSONObject().put("commentID", "c" + date).put("commentText", text)
                .put("commentOwnerID", ownerID).put("commentWorkoutID", workoutID).put("commentDate", date)
                .put("commentOwner", LocalServer.pointer("_User", owner.getString("objectId")))
                .put("commentWorkout", LocalServer.pointer("Workout", workout.getString("objectId")))
                .put("taggedUsers", new JSONArray()));
    }

    private static NotificationsFragment openNotifications(MainActivity main) throws Exception {
        main.findViewById(R.id.notificationTabButton).performClick();
        NotificationsFragment notifications = main.notificationsFragment;
        // The wait takes check back at 0, together with a filled array, as the loading round being
        // over.
        LocalServer.waitFor(() -> notifications.nAdapter != null && notifications.check == 0
                && notifications.notificationsArray != null && !notifications.notificationsArray.isEmpty());
        return notifications;
    }

    private static View row(NotificationsFragment notifications, int position) throws Exception {
        RecyclerView list = (RecyclerView) notifications.rootView.findViewById(R.id.notificationsRecyclerView);
        // Scrolling first makes the RecyclerView bind a holder for that position, which it only
        // does for rows on screen.
        list.scrollToPosition(position);
        LocalServer.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theFiveKindsOfRowComeNewestFirstAndOpenTheirWorkoutOrUser() throws Exception {
        // Expected rows, newest first by date: a workout tagging the signed-in user (Tagged, 500);
        // a comment on her workout (Comment, 600); a comment after hers on another workout
        // (Comment Also, 700); a follow of her (Follow, 800); and a comment tagging her (Comment
        // Tagged, 900). Her own comment at 300 and the untagged workout at 150 make no row.
        JSONObject bobs = LocalServer.create("Workout", LocalServer.workout(bob, "bob", "wb", "Bob's run", 500)
                .put("workoutTaggedFriends", new JSONArray().put("anna")));
        JSONObject annas = LocalServer.create("Workout", LocalServer.workout(anna, "anna", "wa", "Anna's row", 100));
        JSONObject carls = LocalServer.create("Workout", LocalServer.workout(carl, "carl", "wc", "Carl's lift", 150));
        comment(carl, "carl", annas, "wa", "Nice", "600");
        comment(anna, "anna", bobs, "wb", "Me too", "300");
        comment(carl, "carl", bobs, "wb", "And me", "700");
        LocalServer.follow(bob, "bob", anna, "anna");
        // The Follow row's date is set after creation so that the follow sorts at 800.
        LocalServer.request("PUT", "/classes/Follow/" + LocalServer.find("Follow", new JSONObject()).getJSONObject(0).getString("objectId"),
                new JSONObject().put("followSinceDate", "800"));
        JSONObject tagging = comment(carl, "carl", carls, "wc", "Thanks @anna", "900");
        // The tag is added by update because the helper always writes an empty taggedUsers list.
        LocalServer.request("PUT", "/classes/Comment/" + tagging.getString("objectId"),
                new JSONObject().put("taggedUsers", new JSONArray().put("anna")));
        ParseUser.logIn("anna@example.com", "secret1");

        MainActivity main = MainPagesTest.openMain(new Intent());
        NotificationsFragment notifications = openNotifications(main);
        List<String> rows = new ArrayList<>();
        for (NotificationObject row : notifications.notificationsArray) {
            rows.add(row.notificationType + " " + row.notificationUsername + " " + row.notificationDate);
        }
        assertEquals("[Comment Tagged Carl Berg 900, Follow Bob Jones 800, Comment Also Carl Berg 700, "
                + "Comment Carl Berg 600, Tagged Bob Jones 500]", rows.toString());

        // Row 3 is the 600 comment on her own workout and opens that workout; row 1 is the follow
        // and opens the follower's profile.
        row(notifications, 3).findViewById(R.id.notificationCellLayout).performClick();
        assertEquals("Anna's row", next(main, WorkoutTable.class).passedWorkoutObject.workoutTitle);
        row(notifications, 1).findViewById(R.id.notificationCellLayout).performClick();
        assertEquals("bob", next(main, IndividualUser.class).passedUserObject.userID);
        Thread.sleep(300);
        assertEquals(0, LocalServer.find("Workout", new JSONObject().put("workoutID", "wa")).getJSONObject(0).getInt("viewCount"));
    }

    @Test
    public void queriesThatFailStillEndTheRoundAndItsSpinner() throws Exception {
        ParseUser.logIn("anna@example.com", "secret1");
        // The session was ended elsewhere, so each of the round's queries fails.
        LocalServer.request("DELETE", "/purge/_Session", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.notificationTabButton).performClick();
        NotificationsFragment notifications = main.notificationsFragment;
        // Even with every query failing, the spinner is hidden and the empty-state background is
        // shown.
        LocalServer.waitFor(() -> notifications.notificationsProgressBar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, notifications.notificationsBackgroundImage.getVisibility());
    }

    @Test
    public void followingBackAndUnfollowingFromAFollowRow() throws Exception {
        LocalServer.follow(bob, "bob", anna, "anna");
        LocalServer.follow(anna, "anna", carl, "carl");
        LocalServer.request("PUT", "/users/" + anna.getString("objectId"),
                new JSONObject().put("userFollowingList", new JSONArray().put("carl")).put("followingCount", 1));
        ParseUser.logIn("anna@example.com", "secret1");
        MainActivity main = MainPagesTest.openMain(new Intent());
        NotificationsFragment notifications = openNotifications(main);
        // The stored list and the Follow rows both name carl: he is kept once.
        for (int i = 0; i < 40; i++) {
            LocalServer.waitFor(() -> true);
            Thread.sleep(25);
            // Checking repeatedly over about a second catches a late load that adds the third user
            // a second time.
            assertEquals(1, java.util.Collections.frequency(notifications.userFollowingArray, "carl"));
        }

        // Row 0 is the only notification, the follow, and following back writes a Follow row and
        // sends a push.
        row(notifications, 0).findViewById(R.id.notificationFollowBack).performClick();
        LocalServer.waitFor(() -> LocalServer.find("Follow", new JSONObject().put("fromUserID", "anna").put("toUserID", "bob")).length() == 1);
        List<JSONObject> pushes = new ArrayList<>();
        // takePushes drains what has arrived, so batches are gathered until at least one push is
        // seen; addAll returns false on an empty batch.
        LocalServer.waitFor(() -> pushes.addAll(LocalServer.takePushes()) || !pushes.isEmpty());
        assertEquals("Anna Smith followed you!", pushes.get(0).getJSONObject("data").getString("alert"));

        View button = row(notifications, 0).findViewById(R.id.notificationFollowBack);
        // The button is re-enabled once the follow is saved, and the next tap asks for
        // confirmation before removing the row.
        LocalServer.waitFor(button::isEnabled);
        button.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServer.waitFor(() -> button.isEnabled()
                && LocalServer.find("Follow", new JSONObject().put("fromUserID", "anna").put("toUserID", "bob")).length() == 0);
        assertFalse(notifications.userFollowingArray.contains("bob"));
    }
}
