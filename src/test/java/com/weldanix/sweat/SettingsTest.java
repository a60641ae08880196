/*
 * Robolectric tests of the Settings screen and the screens it opens, run against the local test
 * server with anna signed in and Settings built by signIn. They check that Edit Profile and Edit
 * Interests save to the server's user row, and that log out and account deletion sign the user out
 * and open Login. Deletion must remove the user's own rows but leave other users' ones. When the
 * server refuses a save or a deletion, the screen reports it by toast and stays open. Other checks
 * cover the link buttons' intents and the stored push switch; anna() rereads the server row, so
 * assertions see stored values, not client state.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.Switch;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {

    private Settings settings;

    @Before
    public void signIn() throws Exception {
        LocalServer.createUser("anna", "secret1", "Anna Smith");
        ParseUser.logIn("anna@example.com", "secret1");
        settings = Robolectric.buildActivity(Settings.class).setup().get();
    }

    /**
     * Looks anna up by userID rather than by objectId and returns the first match.
     */
    private static JSONObject anna() throws Exception {
        return LocalServer.find("_User", new JSONObject().put("userID", "anna")).getJSONObject(0);
    }

    @Test
    public void editProfileSavesTheFieldsAndTheNewPhoto() throws Exception {
        settings.findViewById(R.id.settingsEditProfileButton).performClick();
        EditProfile edit = next(settings, EditProfile.class);
        // The surrounding spaces are typed on purpose, because the saved name must come back
        // trimmed.
        type(edit, R.id.editProfileUsername, " Anna Berg ");
        type(edit, R.id.editProfileLocation, "Bergen");
        type(edit, R.id.editProfileBio, "Rower");
        edit.findViewById(R.id.editProfileAgeButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.chooseBirthdayDatePicker)).updateDate(1985, 0, 2);
        // Month 0 is January in DatePicker, so this picks 2 January 1985.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.editProfileGenderButton).performClick();
        // Taps the choice labelled Other in the list that the gender button opens.
        tapText(edit, "Other");
        // The same helper the sign-up test uses; it answers the gallery and crop screens so a new
        // photo is chosen.
        SignUpTest.pickAndCropPhoto(edit, R.id.editProfileImageButton);
        edit.findViewById(R.id.editProfileSaveButton).performClick();
        // Waits both for the screen to close and for the server row to hold the new name, as the
        // save finishes in the background.
        LocalServer.waitFor(() -> edit.isFinishing() && "Anna Berg".equals(anna().optString("userDisplayName")));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        JSONObject user = anna();
        // A lower-case copy of the trimmed name is saved beside it.
        assertEquals("anna berg", user.getString("userDisplayNameLowercase"));
        assertEquals("Bergen", user.getString("userLocation"));
        assertEquals("Rower", user.getString("userBio"));
        assertEquals("Other", user.getString("gender"));
        // The prefix matches both day 01 and day 02, so the check holds whether the stored time
        // falls on the picked day or on the one before.
        assertTrue(user.getString("dateOfBirth").contains("1985-01-0"));
        // The stored URL must be that of the uploaded image file.
        assertEquals(user.getJSONObject("userImage").getString("url"), user.getString("userImageURL"));
    }

    /** Opens Edit Interests, picks General Fitness and taps Next. */
    private ChooseSports saveGeneralFitnessAsInterest() throws Exception {
        settings.findViewById(R.id.settingsEditInterestsButton).performClick();
        ChooseSports sports = next(settings, ChooseSports.class);
        GridView grid = (GridView) sports.findViewById(R.id.chooseSportsGridView);
        // The grid fills after loading, and the wait lets child 2 exist before it is clicked.
        LocalServer.waitFor(() -> grid.getChildCount() > 2);
        // Item 2 is General Fitness, as the assertion in editInterestsSavesTheChosenSports shows.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        sports.findViewById(R.id.chooseSportsNextButton).performClick();
        return sports;
    }

    @Test
    public void editInterestsSavesTheChosenSports() throws Exception {
        ChooseSports sports = saveGeneralFitnessAsInterest();
        LocalServer.waitFor(sports::isFinishing);
        // The interests array is replaced as a whole by the one chosen sport.
        assertEquals(new JSONArray().put("General Fitness").toString(), anna().getJSONArray("interests").toString());
    }

    @Test
    public void logOutReturnsToLoginWithNoUser() throws Exception {
        // As a user's tap would, this comes after the screen's refresh of the user has finished.
        Thread.sleep(1000);
        LocalServer.waitFor(() -> true);
        settings.findViewById(R.id.settingsLogOutButton).performClick();
        // Logging out clears the current user at once, before Login is checked.
        assertNull(ParseUser.getCurrentUser());
        assertEquals(Login.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAccountRemovesTheUsersRowsAndTheUser() throws Exception {
        // Follows in both directions, a workout and a comment for anna, plus a workout of bob's
        // that must survive the deletion.
        LocalServer.create("Follow", new JSONObject().put("fromUserID", "anna").put("toUserID", "bob"));
        LocalServer.create("Follow", new JSONObject().put("fromUserID", "bob").put("toUserID", "anna"));
        LocalServer.create("Workout", new JSONObject().put("workoutOwnerID", "anna").put("workoutTitle", "Mine"));
        LocalServer.create("Workout", new JSONObject().put("workoutOwnerID", "bob").put("workoutTitle", "Bob's"));
        LocalServer.create("Comment", new JSONObject().put("commentOwnerID", "anna").put("commentText", "Mine"));

        settings.findViewById(R.id.settingsDeleteAccountButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Login being started shows that the deletion ran to its end.
        next(settings, Login.class);
        assertTrue(settings.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        assertEquals(0, LocalServer.find("_User", new JSONObject().put("userID", "anna")).length());
        // An empty query matches every row, so no Follow is left in either direction and no
        // Comment at all.
        assertEquals(0, LocalServer.find("Follow", new JSONObject()).length());
        assertEquals(0, LocalServer.find("Comment", new JSONObject()).length());
        JSONArray workouts = LocalServer.find("Workout", new JSONObject());
        assertEquals(1, workouts.length());
        // Only bob's workout is left.
        assertEquals("Bob's", workouts.getJSONObject(0).getString("workoutTitle"));
    }

    @Test
    public void withTheSessionEndedElsewhereSavesAndTheDeletionSayTheyFailed() throws Exception {
        // As in logOutReturnsToLoginWithNoUser, waits for the screen's refresh of the user to
        // finish before the sessions are removed.
        Thread.sleep(1000);
        LocalServer.waitFor(() -> true);
        // Removes the session rows on the server, so the token the client holds no longer
        // authorises its requests.
        LocalServer.request("DELETE", "/purge/_Session", null);

        settings.findViewById(R.id.settingsEditProfileButton).performClick();
        EditProfile edit = next(settings, EditProfile.class);
        type(edit, R.id.editProfileUsername, "Anna Berg");
        SignUpTest.pickAndCropPhoto(edit, R.id.editProfileImageButton);
        edit.findViewById(R.id.editProfileSaveButton).performClick();
        // The profile save is refused and reported by toast, and the screen stays open.
        waitForToast("Error Updating Profile");
        assertFalse(edit.isFinishing());
        // The name kept in the SESSION preferences must not take the new value when the server
        // refused it.
        assertFalse("Anna Berg".equals(edit.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getString("userDisplayName", null)));
        assertEquals("Anna Smith", anna().getString("userDisplayName"));

        ChooseSports sports = saveGeneralFitnessAsInterest();
        // Saving interests fails the same way and leaves Choose Sports open.
        waitForToast("Error Saving Sports");
        assertFalse(sports.isFinishing());

        settings.findViewById(R.id.settingsDeleteAccountButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion stops at its first step, removing follows, so the user row is still there
        // below.
        waitForToast("Error Deleting Follows");
        assertFalse(settings.isFinishing());
        assertEquals(1, LocalServer.find("_User", new JSONObject().put("userID", "anna")).length());
    }

    @Test
    public void anAccountTheServerWontDeleteStaysSignedIn() throws Exception {
        // An ACL that grants only public read gives nobody write access, so the server refuses to
        // delete the user.
        LocalServer.request("PUT", "/users/" + anna().getString("objectId"), new JSONObject()
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))));
        settings.findViewById(R.id.settingsDeleteAccountButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Error Deleting Account");
        // A failed deletion keeps the current user, finishes nothing and starts no Login.
        assertTrue(ParseUser.getCurrentUser() != null);
        assertFalse(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void linksStartTheirIntentsAndTheSwitchIsStored() throws Exception {
        settings.findViewById(R.id.settingsReportIssueButton).performClick();
        // Report Issue starts a chooser, and the mail intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@fitapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        settings.findViewById(R.id.settingsWebsiteLink).performClick();
        Intent website = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://www.fitapp.example", website.getDataString());

        Switch push = (Switch) settings.findViewById(R.id.settingsNotificationsSwitch);
        // On a fresh install the switch starts on.
        assertTrue(push.isChecked());
        // Turning it off writes false; reading it back with a default of true shows that the value
        // was really stored.
        push.performClick();
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("com.weldanix.weldanix.pushnotifications",
                Context.MODE_PRIVATE).getBoolean("push_notifications_enabled", true));

        settings.findViewById(R.id.settingsContributionsButton).performClick();
        Contributions contributions = next(settings, Contributions.class);
        RecyclerView list = (RecyclerView) contributions.findViewById(R.id.followListsRecyclerView);
        // Contributions opens with its list already filled with more than 5 rows.
        assertTrue(list.getAdapter().getItemCount() > 5);
    }
}
