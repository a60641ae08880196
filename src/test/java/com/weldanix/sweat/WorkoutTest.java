/*
 * Drives the workout screen, its editor, the comment screen and related lists against a local
 * server, checking both what the screens show and which rows and pushes the server ends up with.
 * Each test starts from three users and two workouts made in signIn: wa belongs to the signed-in
 * user anna, wb belongs to bob and is tagged with carl. Helpers open a workout the way a list row
 * does, walk the edit and tagging screens, confirm the latest alert dialog and collect pushes. The
 * app saves and loads in the background, so each check first waits until the server or an activity
 * field reaches the expected state.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.weldanix.sweat.socialui.widget.SocialTextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class WorkoutTest extends AppTest {

    /**
     * Server rows of the three users made in signIn, used as owners and pointers.
     */
    private JSONObject anna;
    private JSONObject bob;
    private JSONObject carl;

    @Before
    public void signIn() throws Exception {
        anna = LocalServer.createUser("anna", "secret1", "Anna Smith");
        bob = LocalServer.createUser("bob", "secret1", "Bob Jones");
        carl = LocalServer.createUser("carl", "secret1", "Carl Berg");
        // Only bob and carl get installation rows, so any push the tests collect can go only to
        // them.
        LocalServer.installation("bob");
        LocalServer.installation("carl");
        // The description holds a mention, an email address and a bare web address; the link test
        // relies on these three.
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "wb", "Bob's run", 200)
                .put("workoutDescription", "With @carl, mail bob@example.com or see www.example.org")
                .put("workoutTaggedFriends", new JSONArray().put("carl")));
        LocalServer.create("Workout", LocalServer.workout(anna, "anna", "wa", "Anna's row", 100));
        // Logs in after all rows exist, so the signed-in user is anna.
        ParseUser.logIn("anna@example.com", "secret1");
    }

    /** Opens a workout as a list row does: its row on the server, made into the app's object. */
    static WorkoutTable open(String workoutID) throws Exception {
        // Includes workoutOwner so the owner comes with the row; the app object is built from this
        // row.
        ParseObject row = ParseQuery.getQuery("Workout").whereEqualTo("workoutID", workoutID).include("workoutOwner").getFirst();
        WorkoutObject workout = ((MyApplication) RuntimeEnvironment.getApplication()).getWorkoutObjectFromParseObject(row);
        WorkoutTable table = Robolectric.buildActivity(WorkoutTable.class,
                new Intent().putExtra("passedWorkoutObject", workout)).setup().get();
        // The activity's setup returns before its comments adapter exists, so callers only get the
        // table once cAdapter is set.
        LocalServer.waitFor(() -> table.cAdapter != null);
        return table;
    }

    /**
     * Comment dates are stored as strings; the tests pass small numbers such as 301, 302 and 303
     * so that comments have a known order.
     */
    private JSONObject comment(String id, JSONObject owner, String ownerID, String workoutID, String text, long date) throws Exception {
        return LocalServer.create("Comment", new JSONObject().put("commentID", id).put("commentText", text)
                .put("commentOwnerID", ownerID).put("commentWorkoutID", workoutID).put("commentDate", String.valueOf(date))
                .put("commentOwner", LocalServer.pointer("_User", owner.getString("objectId"))));
    }

    /** Opens the editor of one of the signed-in user's workouts and taps Carl on its tagging screen. */
    private static EditWorkout editAndTapCarl(String workoutID) throws Exception {
        // Only works for the signed-in user's own workouts, since it relies on the menu offering
        // Edit Workout.
        WorkoutTable table = open(workoutID);
        table.findViewById(R.id.workout_menu_toolbar).performClick();
        tapText(table, "Edit Workout");
        EditWorkout edit = next(table, EditWorkout.class);
        edit.findViewById(R.id.uploadTaggedFriends).performClick();
        // The tagging intent is peeked rather than taken, so PostWorkoutTest.tag can still open
        // the activity it starts.
        Intent tagging = shadowOf(edit).peekNextStartedActivity();
        AddTaggedFriend tag = PostWorkoutTest.tag(edit, "car", "Carl Berg");
        // Hands the tagging screen's result back to the editor as if it had finished normally.
        shadowOf(edit).receiveResult(tagging, Activity.RESULT_OK, shadowOf(tag).getResultIntent());
        return edit;
    }

    /** Saves the editor and returns the workout's row on the server. */
    private static JSONObject save(EditWorkout edit, String workoutID) throws Exception {
        // The editor finishes once saving succeeds, so waiting for isFinishing waits for the save.
        edit.findViewById(R.id.uploadSave).performClick();
        LocalServer.waitFor(edit::isFinishing);
        return LocalServer.find("Workout", new JSONObject().put("workoutID", workoutID)).getJSONObject(0);
    }

    /**
     * Presses the positive button of the most recent alert dialog; calling it with no dialog shown
     * fails.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static List<JSONObject> pushes(int count) throws Exception {
        List<JSONObject> pushes = new ArrayList<>();
        // Each poll drains takePushes into the list, so pushes gather across polls and the wait
        // ends once at least count have arrived. For count 2: a poll taking one push leaves size 1
        // and keeps waiting; the next taking one more makes size 2 and ends it. A poll taking none
        // makes addAll false, yet the second test still checks the size.
        LocalServer.waitFor(() -> pushes.addAll(LocalServer.takePushes()) && pushes.size() >= count || pushes.size() >= count);
        return pushes;
    }

    @Test
    public void aFeedRowOpensTheWorkoutWithItsCommentsAndCountsAView() throws Exception {
        // Following is made on the server and in the user's own list, then the current user is
        // refetched so the app sees the new list.
        LocalServer.follow(anna, "anna", bob, "bob");
        LocalServer.request("PUT", "/users/" + anna.getString("objectId"),
                new JSONObject().put("userFollowingList", new JSONArray().put("bob")));
        ParseUser.getCurrentUser().fetch();
        comment("c1", bob, "bob", "wb", "First!", 300);
        MainActivity main = MainPagesTest.openMain(new Intent());
        RecyclerView feed = (RecyclerView) main.feedFragment.getView().findViewById(R.id.feed_recycler_view);
        // Waits for both workouts made in signIn to be in the feed's data and on screen before
        // tapping a row.
        LocalServer.waitFor(() -> feed.getChildCount() == 2 && main.feedFragment.feedArray.size() == 2);
        // The row at position 0 is expected to be bob's workout, as the title check below
        // confirms.
        feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.feedCellLayout).performClick();
        WorkoutTable table = next(main, WorkoutTable.class);
        LocalServer.waitFor(() -> table.commentArray.size() == 1);
        assertEquals("Bob's run", ((TextView) table.findViewById(R.id.workoutTitle)).getText().toString());
        assertEquals("First!", table.commentArray.get(0).commentText);
        // Opening the workout must raise its view count on the server to 1.
        LocalServer.waitFor(() -> LocalServer.find("Workout", new JSONObject().put("workoutID", "wb")).getJSONObject(0).getInt("viewCount") == 1);
    }

    @Test
    public void commentingOffersMatchingUsersSavesAndPushesTheOwnerAndTheTagged() throws Exception {
        WorkoutTable table = open("wb");
        table.findViewById(R.id.workoutCommentLayout).performClick();
        Intent adding = shadowOf(table).peekNextStartedActivity();
        AddComment add = next(table, AddComment.class);
        EditText text = (EditText) add.findViewById(R.id.addCommentText);
        shadowOf(add).setCurrentFocus(text);
        // Tapping upload with empty text must show no dialog at all.
        add.findViewById(R.id.addCommentUpload).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        // Characters are appended one at a time, as typing would, leaving "@Ca" in the field.
        for (String typed : new String[]{"@", "C", "a"}) {
            text.append(typed);
        }
        RecyclerView offered = (RecyclerView) add.findViewById(R.id.addCommentSearchListView);
        // Exactly one user must match the typed mention, and that row must show carl's name.
        LocalServer.waitFor(() -> offered.getChildCount() == 1 && findText(offered, "Carl Berg") != null);
        offered.getChildAt(0).findViewById(R.id.userCellLayout).performClick();
        // Picking the user replaces the typed "@Ca" with the user ID and a trailing space.
        assertEquals("@carl ", text.getText().toString());
        text.append("nice run");
        add.findViewById(R.id.addCommentUpload).performClick();
        // A progress dialog appears while uploading, so this waits for a different alert dialog,
        // which is then confirmed.
        LocalServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        confirm();

        JSONObject saved = LocalServer.find("Comment", new JSONObject()).getJSONObject(0);
        assertEquals("@carl nice run", saved.getString("commentText"));
        assertEquals("anna", saved.getString("commentOwnerID"));
        assertEquals("carl", saved.getJSONArray("taggedUsers").getString(0));
        List<String> alerts = new ArrayList<>();
        // Pushes are sorted before comparing because the order in which the two arrive is not
        // fixed.
        for (JSONObject push : pushes(2)) {
            alerts.add(push.getJSONObject("data").getString("alert") + " -> " + push.getJSONArray("installations").getJSONObject(0).getString("userID"));
        }
        java.util.Collections.sort(alerts);
        assertEquals("[Anna Smith commented on your workout! -> bob, Anna Smith tagged you in a comment! -> carl]", alerts.toString());
        // The workout's comment count on the server must become 1 once the comment is saved.
        LocalServer.waitFor(() -> LocalServer.find("Workout", new JSONObject().put("workoutID", "wb")).getJSONObject(0).getInt("commentCount") == 1);

        // Hands AddComment's result back to the table, which must then list the new comment.
        shadowOf(table).receiveResult(adding, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        LocalServer.waitFor(() -> table.commentArray.size() == 1);
    }

    @Test
    public void deletingOwnCommentsOneAfterAnotherRemovesEachFromListAndServer() throws Exception {
        comment("c1", anna, "anna", "wb", "one", 301);
        comment("c2", anna, "anna", "wb", "two", 302);
        comment("c3", anna, "anna", "wb", "three", 303);
        WorkoutTable table = open("wb");
        RecyclerView list = (RecyclerView) table.findViewById(R.id.workoutCommentRecyclerView);
        LocalServer.waitFor(() -> list.getChildCount() == 3);
        // Row views are taken before any delete, so the second tap uses the view that showed
        // "three" after the list has changed under it.
        View first = list.getChildAt(0);
        View last = list.getChildAt(2);
        first.findViewById(R.id.commentCellLayout).performClick();
        confirm();
        LocalServer.waitFor(() -> table.commentArray.size() == 2);
        last.findViewById(R.id.commentCellLayout).performClick();
        confirm();
        LocalServer.waitFor(() -> table.commentArray.size() == 1);
        // After deleting the first and third comments only "two" remains, both on screen and on
        // the server.
        assertEquals("two", table.commentArray.get(0).commentText);
        JSONArray left = LocalServer.find("Comment", new JSONObject());
        assertEquals(1, left.length());
        assertEquals("c2", left.getJSONObject(0).getString("commentID"));
    }

    @Test
    public void deletingACommentAlreadyGoneFromTheServerSaysSo() throws Exception {
        JSONObject gone = comment("c1", anna, "anna", "wb", "one", 301);
        WorkoutTable table = open("wb");
        RecyclerView list = (RecyclerView) table.findViewById(R.id.workoutCommentRecyclerView);
        LocalServer.waitFor(() -> list.getChildCount() == 1);
        // Deletes the comment on the server behind the app's back, so the app's delete must fail.
        LocalServer.request("DELETE", "/classes/Comment/" + gone.getString("objectId"), null);
        list.getChildAt(0).findViewById(R.id.commentCellLayout).performClick();
        confirm();
        waitForToast("Error Deleting Comment!");
        // A failed delete leaves the comment in the list.
        assertEquals(1, table.commentArray.size());
    }

    @Test
    public void editingOwnWorkoutSavesItAndPushesTheTagged() throws Exception {
        EditWorkout edit = editAndTapCarl("wa");
        ((EditText) edit.findViewById(R.id.workoutTitleEditText)).setText("Anna's long row");
        JSONObject saved = save(edit, "wa");
        assertEquals("Anna's long row", saved.getString("workoutTitle"));
        // The tag made on the tagging screen is saved with the workout, and carl gets one push
        // about it.
        assertEquals("carl", saved.getJSONArray("workoutTaggedFriends").getString(0));
        JSONObject push = pushes(1).get(0);
        assertEquals("Anna Smith tagged you in a workout!", push.getJSONObject("data").getString("alert"));
        assertEquals("carl", push.getJSONArray("installations").getJSONObject(0).getString("userID"));
    }

    @Test
    public void editingCanUntagEveryone() throws Exception {
        LocalServer.create("Workout", LocalServer.workout(anna, "anna", "wt", "Anna's tagged row", 150)
                .put("workoutTaggedFriends", new JSONArray().put("carl")));
        // This workout is already tagged with carl, so tapping carl again removes the only tag.
        EditWorkout edit = editAndTapCarl("wt");
        ImageButton tagButton = (ImageButton) edit.findViewById(R.id.uploadTaggedFriends);
        assertEquals(R.drawable.tagged_friends_blue, shadowOf(tagButton.getDrawable()).getCreatedFromResId());
        JSONObject saved = save(edit, "wt");
        // Untagging everyone saves a one-element array holding an empty string, not an empty
        // array.
        assertEquals("[\"\"]", saved.getJSONArray("workoutTaggedFriends").toString());
    }

    @Test
    public void savingAWorkoutDeletedMeanwhileSaysSo() throws Exception {
        EditWorkout edit = editAndTapCarl("wa");
        // Removes every workout on the server, so saving the edit must fail.
        LocalServer.request("DELETE", "/purge/Workout", null);
        edit.findViewById(R.id.uploadSave).performClick();
        waitForToast("Error Updating Workout");
        // A failed save leaves the editor open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aPhotoTakenWhileTheEditorWasRebuiltIsCropped() throws Exception {
        WorkoutTable table = open("wa");
        table.findViewById(R.id.workout_menu_toolbar).performClick();
        tapText(table, "Edit Workout");
        // The editor's intent is taken rather than launched through next, so the test builds the
        // editor itself with a controller it can recreate.
        Intent editing = shadowOf(table).getNextStartedActivity();
        ActivityController<EditWorkout> controller = Robolectric.buildActivity(EditWorkout.class, editing).setup();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registers an activity for the camera intent so the editor's request resolves.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Capture";
        shadowOf(table.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);
        // Registers GalleryProvider under the authority "media" so the editor can create the
        // photo's content Uri.
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        controller.get().findViewById(R.id.uploadPhoto).performClick();
        tapText(controller.get(), "Take Photo");
        // The Uri the editor passed to the camera as EXTRA_OUTPUT, which the crop step must later
        // use.
        Uri photo = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The camera app outlives the editor, which is rebuilt from its saved state.
        controller.recreate();
        EditWorkout edit = controller.get();
        // The result comes with null data, so the editor must find the photo's Uri from what it
        // kept across recreation.
        edit.onActivityResult(EditWorkout.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        Intent crop = shadowOf(edit).getNextStartedActivity();
        assertEquals(photo.getPath(), crop.getData().getPath());
    }

    @Test
    public void aWorkoutTheServerWontDeleteKeepsItsComments() throws Exception {
        JSONObject row = LocalServer.find("Workout", new JSONObject().put("workoutID", "wa")).getJSONObject(0);
        // Leaves the workout with public read access only, so the server refuses to delete it.
        LocalServer.request("PUT", "/classes/Workout/" + row.getString("objectId"), new JSONObject()
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))));
        comment("c1", bob, "bob", "wa", "Nice", 301);
        WorkoutTable table = open("wa");
        table.findViewById(R.id.workout_menu_toolbar).performClick();
        tapText(table, "Delete Workout");
        confirm();
        waitForToast("Error Deleting Workout");
        // Sleeps and then waits once more, so that any comment deletes started after the failure
        // have had time to run before the check.
        Thread.sleep(500);
        LocalServer.waitFor(() -> true);
        assertFalse(table.isFinishing());
        // The comment must survive because the workout itself was not deleted.
        assertEquals(1, LocalServer.find("Comment", new JSONObject()).length());
    }

    @Test
    public void deletingOwnWorkoutRemovesItAndItsComments() throws Exception {
        comment("c1", bob, "bob", "wa", "Nice", 301);
        // A comment on another workout must stay when wa is deleted.
        comment("c2", bob, "bob", "wb", "Mine stays", 302);
        WorkoutTable table = open("wa");
        table.findViewById(R.id.workout_menu_toolbar).performClick();
        tapText(table, "Delete Workout");
        confirm();
        LocalServer.waitFor(table::isFinishing);
        assertEquals(0, LocalServer.find("Workout", new JSONObject().put("workoutID", "wa")).length());
        JSONArray comments = LocalServer.find("Comment", new JSONObject());
        assertEquals(1, comments.length());
        assertEquals("c2", comments.getJSONObject(0).getString("commentID"));
    }

    @Test
    public void savingAnotherUsersWorkoutListsItAsStarredAndTheMenuThenOffersUnsave() throws Exception {
        WorkoutTable table = open("wb");
        table.findViewById(R.id.workout_menu_toolbar).performClick();
        tapText(table, "Save this workout");
        // Saving adds the workout to the user's starred relation on the server.
        LocalServer.waitFor(() -> ParseUser.getCurrentUser().getRelation("starred").getQuery().count() == 1);

        UserObject me = ((MyApplication) table.getApplication()).getUserObjectFromParseObject(ParseUser.getCurrentUser());
        // Opens the user's Starred list, with an empty following list, to check that the saved
        // workout shows there.
        FollowLists saved = Robolectric.buildActivity(FollowLists.class, new Intent()
                .putExtra("passedUserObject", me).putExtra("listType", "Starred")
                .putStringArrayListExtra("userFollowingArray", new ArrayList<String>())).setup().get();
        LocalServer.waitFor(() -> saved.savedList.size() == 1);
        assertEquals("Bob's run", saved.savedList.get(0).workoutTitle);

        WorkoutTable again = open("wb");
        // The menu offers the unsave item only once the screen knows the workout is starred.
        LocalServer.waitFor(() -> again.isWorkoutStarred);
        again.findViewById(R.id.workout_menu_toolbar).performClick();
        tapText(again, "Unsave this Workout");
        LocalServer.waitFor(() -> ParseUser.getCurrentUser().getRelation("starred").getQuery().count() == 0);
    }

    @Test
    public void reportingMailsTheWorkoutsIdTitleAndText() throws Exception {
        WorkoutTable table = open("wb");
        table.findViewById(R.id.workout_menu_toolbar).performClick();
        tapText(table, "Report Offensive Content");
        // The started intent is a chooser; the mail itself is its EXTRA_INTENT.
        Intent mail = shadowOf(table).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail text must hold the workout's ID, title and description.
        assertTrue(text.contains("wb") && text.contains("Bob's run") && text.contains("With @carl"));
    }

    @Test
    public void theTaggedRowListsTheTaggedUsers() throws Exception {
        WorkoutTable table = open("wb");
        // The tagged row shows the tagged user IDs as plain text, here just carl.
        assertEquals("carl", ((TextView) table.findViewById(R.id.workoutTaggedFriendsText)).getText().toString());
        table.findViewById(R.id.workoutTaggedFriendsLayout).performClick();
        TaggedFriendsView tagged = next(table, TaggedFriendsView.class);
        RecyclerView list = (RecyclerView) tagged.findViewById(R.id.followListsRecyclerView);
        LocalServer.waitFor(() -> findText(list, "Carl Berg") != null);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void linksInTheDescriptionOpenTheUserTheMailAndTheSite() throws Exception {
        WorkoutTable table = open("wb");
        SocialTextView description = (SocialTextView) table.findViewById(R.id.workoutDescription);
        Spannable text = (Spannable) description.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Three links are expected: the mention, the email address and the web address.
        assertEquals(3, links.length);
        // Spans are sorted by where they start, giving the mention, then the email, then the web
        // address.
        java.util.Arrays.sort(links, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));

        links[0].onClick(description);
        IndividualUser user = next(table, IndividualUser.class);
        assertEquals("carl", user.passedUserObject.userID);
        links[1].onClick(description);
        Intent mail = shadowOf(table).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        links[2].onClick(description);
        assertEquals("http://www.example.org", shadowOf(table).getNextStartedActivity().getDataString());
        // The links are clickable spans only, with no URLSpan left in the text.
        assertFalse(text.getSpans(0, text.length(), android.text.style.URLSpan.class).length > 0);
    }
}
