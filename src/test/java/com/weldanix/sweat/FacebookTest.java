/*
 * Checks what the app asks the Facebook SDK for from three places: the Login button, Settings, and
 * a workout's share sheet. Each test taps the button, then hands the activity to
 * requestedPermissions. That helper waits for the next started activity, checks that it is
 * FacebookActivity, and reads the permission set from its "request" extra by reflection. The
 * Settings and share tests sign anna in first, and the share test also makes bob and one of his
 * workouts.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** Facebook's service can't be reached here: these check what the app asks the Facebook SDK for. */
public class FacebookTest extends AppTest {

    /** The SDK's login activity that the screen asked for, and the permissions it asks for. */
    private static Set<String> requestedPermissions(Activity from) throws Exception {
        // waitFor runs the main looper, so a start posted from a callback still arrives; after 20
        // seconds it fails with an AssertionError.
        LocalServer.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", intent.getComponent().getClassName());
        // The request's class offers getPermissions only by reflection here, so it is made
        // accessible before the call.
        Object request = intent.getParcelableExtra("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        // Copying into a TreeSet lets equals compare by content whatever Set type the SDK returns;
        // the cast is unchecked.
        return new TreeSet<>((Set<String>) permissions.invoke(request));
    }

    @Test
    public void theLoginButtonAsksToSignInWithTheProfilePermissions() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.loginFacebookButton).performClick();
        // The exact set is compared, so a missing or an extra read permission fails the test.
        assertEquals(new TreeSet<>(Arrays.asList("email", "user_location", "user_birthday", "user_hometown",
                "user_about_me", "public_profile")), requestedPermissions(login));
    }

    @Test
    public void settingsLinksTheAccountWithPublishPermissionAndInvitesOnlyThroughFacebooksApp() throws Exception {
        // Settings needs a signed-in user, so anna is made and logged in before the activity is
        // built.
        LocalServer.createUser("anna", "secret1", "Anna Smith");
        ParseUser.logIn("anna@example.com", "secret1");
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.settingsFacebookButton).performClick();
        // Linking from Settings must ask for publish_actions alone, with no read permissions.
        assertEquals(new TreeSet<>(Arrays.asList("publish_actions")), requestedPermissions(settings));
        settings.findViewById(R.id.settingsInviteFacebookFriendsButton).performClick();
        // Always true, so this only runs the main looper once for 25 ms, letting anything the
        // invite tap posted run before the checks.
        LocalServer.waitFor(() -> true);
        // Facebook's app isn't on this host, so the SDK can't show its invite dialog and the tap
        // does nothing.
        assertFalse(com.facebook.share.widget.AppInviteDialog.canShow());
        // Null means the invite tap started no activity, neither the SDK's nor another.
        assertNull(shadowOf(settings).peekNextStartedActivity());
    }

    @Test
    public void sharingAWorkoutToFacebookFirstAsksToLinkTheAccount() throws Exception {
        org.json.JSONObject bob = LocalServer.createUser("bob", "secret1", "Bob Jones");
        LocalServer.createUser("anna", "secret1", "Anna Smith");
        // Bob owns workout "wb", so anna shares a workout that isn't hers.
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "wb", "Bob's run", 200));
        ParseUser.logIn("anna@example.com", "secret1");
        WorkoutTable table = WorkoutTest.open("wb");
        table.findViewById(R.id.workout_menu_toolbar).performClick();
        // tapText searches the whole window, because the share entry sits in a sheet over the
        // activity rather than in its layout.
        tapText(table, "Share to Facebook");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Anna has no linked Facebook account, so sharing first shows a dialog whose positive
        // button reads log_in_now.
        assertEquals(table.getString(R.string.log_in_now), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only contains is checked: publish_actions must be asked for, whatever else comes with
        // it.
        assertTrue(requestedPermissions(table).contains("publish_actions"));
    }
}
