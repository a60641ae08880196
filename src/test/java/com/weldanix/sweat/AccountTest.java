/*
 * Tests session handling and password reset on the Login screen against the local Parse server,
 * which AppTest empties before each test. setUp puts anna on the server. Each test then either
 * signs in through ParseUser before Login is built, or drives Login's views. It checks which
 * activity Login starts, whether the current user is kept, or which toast and mail file the reset
 * produces. The reset test counts the files in the mail folder before and after, and reads the
 * newest one.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class AccountTest extends AppTest {

    /**
     * Folder where each mail sent is expected to appear as one JSON file; the reset test compares
     * its file count and reads the "to" field.
     */
    private static final File MAIL = new File("/tmp/sweat-parse/mail");

    @Before
    public void setUp() throws Exception {
        LocalServer.createUser("anna", "secret1", "Anna Smith");
    }

    @Test
    public void aSavedSessionShowsTheSplashAndOpensMainActivity() throws Exception {
        // Signing in before Login is built leaves a saved session, so Login is expected to skip
        // its form: no loginButton in the layout, and MainActivity as the next started activity.
        ParseUser.logIn("anna@example.com", "secret1");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertTrue(login.findViewById(R.id.loginButton) == null);
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aSavedUserWhoNeverChoseAUsernameGetsTheLoginScreen() throws Exception {
        // Posted straight to /users with only username, email and password, so this user lacks the
        // userID and profile fields that createUser sets; Login is expected to sign it out and
        // show the form.
        LocalServer.request("POST", "/users", new JSONObject().put("username", "half@example.com")
                .put("email", "half@example.com").put("password", "secret1"));
        ParseUser.logIn("half@example.com", "secret1");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertNull(ParseUser.getCurrentUser());
        assertTrue(login.findViewById(R.id.loginButton) != null);
    }

    @Test
    public void forgotPasswordSendsAResetMailAndIgnoresBlankInput() throws Exception {
        File[] before = MAIL.listFiles();
        // listFiles returns null while the folder doesn't exist, which counts as zero mails.
        int mailsBefore = before == null ? 0 : before.length;
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        login.findViewById(R.id.loginForgotPasswordButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.forgotPasswordEditText)).setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sleep lets any background request from the blank input finish before the main looper
        // is drained, so a missing toast means none was shown.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.loginForgotPasswordButton).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.forgotPasswordEditText)).setText("Anna@Example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Email successfully sent, please check junk/spam", ShadowToast.getTextOfLatestToast());
        File[] mails = MAIL.listFiles();
        assertEquals(mailsBefore + 1, mails.length);
        // listFiles gives no order, so the newest file is chosen by lastModified; on a tie the
        // first one listed is kept.
        File newest = mails[0];
        for (File mail : mails) {
            if (mail.lastModified() > newest.lastModified()) {
                newest = mail;
            }
        }
        assertEquals("anna@example.com", new JSONObject(new String(Files.readAllBytes(newest.toPath()), "UTF-8")).getString("to"));
    }
}
