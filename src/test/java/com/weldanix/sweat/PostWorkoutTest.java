/*
 * Covers posting a workout from the upload tab. It tests the empty-field check, a gallery picture
 * with its crop, location, date, tagged friends, the privacy lock, a video pick, a crop that
 * arrives after the activity is rebuilt, and the AddTaggedFriend screen on its own. Setup signs in
 * with a second user who holds an installation, registers a gallery content provider for picked
 * files, and opens the upload tab. The test answers started activities such as the gallery, the
 * cropper and AddTaggedFriend by hand with receiveResult. It then reads posted rows back from the
 * local server.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;

import com.parse.ParseUser;
import com.soundcloud.android.crop.Crop;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PostWorkoutTest extends AppTest {

    private MainActivity main;
    private UploadFragment upload;

    @Before
    public void openUploadPage() throws Exception {
        LocalServer.createUser("anna", "secret1", "Anna Smith");
        LocalServer.createUser("bob", "secret1", "Bob Jones");
        LocalServer.installation("bob");
        ParseUser.logIn("anna@example.com", "secret1");
        // Picked and cropped files are served through this provider, so the app reads them by
        // content URI.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        main = MainPagesTest.openMain(new Intent());
        main.findViewById(R.id.uploadTabButton).performClick();
        upload = main.uploadFragment;
    }

    private void write(int id, String text) {
        EditText field = (EditText) upload.getView().findViewById(id);
        field.setText(text);
        // The host's part: the field typed in holds the activity's focus.
        shadowOf(main).setCurrentFocus(field);
    }

    /** In AddTaggedFriend, searches for the text, taps the user with that name, and comes back. */
    static AddTaggedFriend tag(Activity from, String search, String name) throws Exception {
        AddTaggedFriend tag = next(from, AddTaggedFriend.class);
        ((SearchView) tag.findViewById(R.id.addTaggedFriendSearch)).setQuery(search, false);
        ListView list = (ListView) tag.findViewById(R.id.addTaggedFriendListView);
        LocalServer.waitFor(() -> findText(list, name) != null);
        // The position is taken from the view that holds the name, so the tap hits the matching
        // user whatever the list order.
        int position = list.getPositionForView(findText(list, name));
        list.performItemClick(list.getChildAt(position), position, position);
        // Going back leaves the result intent that the caller passes on with receiveResult.
        tag.onBackPressed();
        return tag;
    }

    @Test
    public void postingSavesEveryFieldPushesTheTaggedAndShowsInTheFeed() throws Exception {
        // Saving with an empty title and description is refused with a toast.
        upload.getView().findViewById(R.id.uploadSave).performClick();
        waitForToast(main.getString(R.string.workout_cannot_be_empty));
        write(R.id.workoutTitleEditText, "Hill run");
        write(R.id.workoutDescriptionEditText, "Ten hills with @bob");

        upload.getView().findViewById(R.id.uploadPhoto).performClick();
        tapText(main, "Choose from Gallery");
        Intent pick = shadowOf(main).getNextStartedActivity();
        File picked = new File(main.getCacheDir(), "picked.png");
        // The picked picture is 40 by 30, and the crop result written below is square at 30 by 30.
        SignUpTest.writePicture(picked, 40, 30);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(GalleryProvider.uriOf(picked)));
        // The crop is started with an output URI that the test must fill, so the cropped picture
        // is written to that path before the crop result is returned.
        Intent crop = shadowOf(main).getNextStartedActivity();
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        SignUpTest.writePicture(new File(output.getPath()), 30, 30);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        upload.getView().findViewById(R.id.uploadLocation).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.locationEditText)).setText("Park");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        upload.getView().findViewById(R.id.uploadTime).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(2020, 5, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        upload.getView().findViewById(R.id.uploadTaggedFriends).performClick();
        // peek leaves the start intent queued for tag() and keeps it so it can be answered
        // afterwards.
        Intent tagging = shadowOf(main).peekNextStartedActivity();
        AddTaggedFriend tag = tag(main, "bo", "Bob Jones");
        shadowOf(main).receiveResult(tagging, Activity.RESULT_OK, shadowOf(tag).getResultIntent());

        upload.getView().findViewById(R.id.uploadSave).performClick();
        waitForToast("Workout Posted Successfully");

        JSONObject workout = LocalServer.find("Workout", new JSONObject()).getJSONObject(0);
        assertEquals("Hill run", workout.getString("workoutTitle"));
        assertEquals("Ten hills with @bob", workout.getString("workoutDescription"));
        assertEquals("anna", workout.getString("workoutOwnerID"));
        assertEquals("0", workout.getString("workoutPrivacy"));
        assertEquals("Park", workout.getString("workoutLocation"));
        assertEquals("bob", workout.getJSONArray("workoutTaggedFriends").getString(0));
        // The user is tagged through the list and also named with @ in the description, yet the
        // saved list holds a single entry.
        assertEquals(1, workout.getJSONArray("workoutTaggedFriends").length());
        Calendar date = Calendar.getInstance();
        // workoutDate is stored as seconds, so it is multiplied up to milliseconds.
        date.setTimeInMillis(Long.parseLong(workout.getString("workoutDate")) * 1000);
        assertEquals(2020, date.get(Calendar.YEAR));
        // DatePicker months count from zero and so does Calendar, so the 5 given to updateDate
        // reads back as 5.
        assertEquals(5, date.get(Calendar.MONTH));
        assertTrue(workout.getJSONObject("workoutImage").getString("url").startsWith(LocalServer.URL));

        List<JSONObject> pushes = new ArrayList<>();
        // takePushes drains pending pushes, so batches are gathered until one arrives; the tag
        // push goes to the second user's installation.
        LocalServer.waitFor(() -> pushes.addAll(LocalServer.takePushes()) || !pushes.isEmpty());
        assertEquals("Anna Smith tagged you in a workout!", pushes.get(0).getJSONObject("data").getString("alert"));
        assertEquals("bob", pushes.get(0).getJSONArray("installations").getJSONObject(0).getString("userID"));

        // After posting, the pager returns to the feed page, and the new workout is first in the
        // feed.
        assertEquals(0, main.mViewPager.getCurrentItem());
        LocalServer.waitFor(() -> !main.feedFragment.feedArray.isEmpty());
        assertEquals("Hill run", main.feedFragment.feedArray.get(0).workoutTitle);
    }

    @Test
    public void theLockPostsAPrivateWorkoutAndUntaggingEveryoneLeavesNoTags() throws Exception {
        upload.getView().findViewById(R.id.uploadTaggedFriends).performClick();
        Intent tagging = shadowOf(main).getNextStartedActivity();
        ArrayList<String> bob = new ArrayList<>(java.util.Arrays.asList("bob"));
        shadowOf(main).receiveResult(tagging, Activity.RESULT_OK, new Intent().putExtra("3", bob));
        upload.getView().findViewById(R.id.uploadTaggedFriends).performClick();
        tagging = shadowOf(main).getNextStartedActivity();
        // The tagged list comes back under the extra "3"; this second answer, a single empty
        // string, replaces the first, and the saved workout keeps that empty string.
        ArrayList<String> nobody = new ArrayList<>(java.util.Arrays.asList(""));
        shadowOf(main).receiveResult(tagging, Activity.RESULT_OK, new Intent().putExtra("3", nobody));

        // A private post given up with Cancel leaves the next post public until the lock is tapped.
        upload.getView().findViewById(R.id.uploadLock).performClick();
        upload.onOptionsItemSelected(new RoboMenuItem(R.id.uploadCancel));
        upload.getView().findViewById(R.id.uploadLock).performClick();
        write(R.id.workoutTitleEditText, "Secret");
        write(R.id.workoutDescriptionEditText, "Quiet run");
        // The keyboard was put away, so no field holds the focus when the post is done.
        shadowOf(main).setCurrentFocus(null);
        upload.getView().findViewById(R.id.uploadSave).performClick();
        waitForToast("Workout Posted Successfully");
        JSONObject workout = LocalServer.find("Workout", new JSONObject()).getJSONObject(0);
        assertEquals("1", workout.getString("workoutPrivacy"));
        assertEquals("", workout.getJSONArray("workoutTaggedFriends").getString(0));
        // The wait gives any push time to arrive; with only an empty string tagged, none is sent.
        Thread.sleep(500);
        assertTrue(LocalServer.takePushes().isEmpty());
    }

    @Test
    public void aCropThatEndsAfterTheScreenWasRebuiltReachesTheUploadPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity first = controller.get();
        first.findViewById(R.id.uploadTabButton).performClick();
        LocalServer.waitFor(() -> first.uploadFragment.getView() != null);
        File picked = new File(first.getCacheDir(), "picked.png");
        SignUpTest.writePicture(picked, 40, 30);
        // beginCrop is called directly with a file URI, skipping the gallery step.
        first.uploadFragment.beginCrop(Uri.fromFile(picked));
        // The crop's output path is read from the started intent and filled before the activity is
        // rebuilt.
        Uri output = shadowOf(first).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        SignUpTest.writePicture(new File(output.getPath()), 30, 30);

        // The host rebuilds the screen from its saved state and hands it the crop before resuming it.
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        ActivityController<MainActivity> rebuilt = Robolectric.buildActivity(MainActivity.class, new Intent())
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The result reaches the rebuilt activity, whose upload fragment must take the cropped
        // picture even though resume has not run yet.
        rebuilt.get().onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        rebuilt.resume();
        ImageButton photo = (ImageButton) rebuilt.get().uploadFragment.getView().findViewById(R.id.uploadPhoto);
        // The photo button's green camera drawable is the sign checked for a received crop.
        assertEquals(R.drawable.camera_upload_green, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aVideoFromTheGalleryIsPostedAsTheWorkoutsVideo() throws Exception {
        write(R.id.workoutTitleEditText, "Sprint clip");
        write(R.id.workoutDescriptionEditText, "Watch this");
        upload.getView().findViewById(R.id.uploadPhoto).performClick();
        tapText(main, "Choose from Gallery");
        File clip = new File(main.getCacheDir(), "clip.mp4");
        // The clip is 2048 zero bytes under an .mp4 name; unlike the picture path, it gets no crop
        // step before saving.
        java.nio.file.Files.write(clip.toPath(), new byte[2048]);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(GalleryProvider.uriOf(clip)));
        upload.getView().findViewById(R.id.uploadSave).performClick();
        waitForToast("Workout Posted Successfully");
        JSONObject workout = LocalServer.find("Workout", new JSONObject()).getJSONObject(0);
        assertTrue(workout.getJSONObject("workoutVideo").getString("url").startsWith(LocalServer.URL));
        // The file goes to workoutVideo, while workoutMediaURL stays "0".
        assertEquals("0", workout.getString("workoutMediaURL"));
    }

    @Test
    public void addTaggedFriendUntagsTheTappedUserAndIgnoresTheNoResultsRow() throws Exception {
        LocalServer.createUser("carl", "secret1", "Carl Berg");
        // The screen opens with two users already tagged, and tapping a tagged user removes that
        // user.
        Intent start = new Intent().putExtra("taggedFriendsArray", new ArrayList<>(java.util.Arrays.asList("carl", "bob")));
        AddTaggedFriend tag = Robolectric.buildActivity(AddTaggedFriend.class, start).setup().get();
        ListView list = (ListView) tag.findViewById(R.id.addTaggedFriendListView);
        LocalServer.waitFor(() -> findText(list, "Bob Jones") != null && findText(list, "Carl Berg") != null);
        int bob = list.getPositionForView(findText(list, "Bob Jones"));
        list.performItemClick(list.getChildAt(bob), bob, bob);

        ((SearchView) tag.findViewById(R.id.addTaggedFriendSearch)).setQuery("nobody-here", false);
        // A search with no match leaves a single row that is not a user; tapping it changes
        // nothing, so only the third user remains in the result.
        LocalServer.waitFor(() -> list.getAdapter().getCount() == 1 && findText(list, "Carl Berg") == null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        tag.onBackPressed();
        assertEquals(java.util.Arrays.asList("carl"), shadowOf(tag).getResultIntent().getStringArrayListExtra("3"));
    }
}
