/*
 * Tests the email sign-in form. typeAndSignIn builds Login, fills the email and password fields
 * and taps loginButton. It returns the controller so that a test can step the activity's lifecycle
 * afterwards. A correct password is expected to start MainActivity, which is then built from that
 * same intent; a wrong one is expected to toast and start nothing. setUp puts anna on the server
 * before each test.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        LocalServer.createUser("anna", "secret1", "Anna Smith");
    }

    /**
     * Returns the controller rather than the activity so that a test can pause and resume the same
     * Login instance.
     */
    private ActivityController<Login> typeAndSignIn(String email, String password) {
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
        Login login = controller.get();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return controller;
    }

    @Test
    public void signingInOpensMainActivityWithItsFivePages() throws Exception {
        ActivityController<Login> controller = typeAndSignIn("anna@example.com", "secret1");
        final Login login = controller.get();
        // The sign-in answer comes back off the main thread, so the looper is run until Login
        // starts something.
        LocalServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // Built from the intent Login started, as the host would, so that any extras Login set
        // reach MainActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started).setup();
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());

        // The password is not kept; coming back to Login signs in again with the saved session.
        assertFalse(login.getSharedPreferences("SESSION", Context.MODE_PRIVATE).contains("userPassword"));
        // Stepping from pause back to resume shows the same Login again; with no password saved,
        // reaching MainActivity a second time can only come from the saved session.
        controller.pause().stop().restart().start().resume();
        LocalServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordSaysSo() throws Exception {
        final Login login = typeAndSignIn("anna@example.com", "wrong-password").get();
        LocalServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong Username or Password", ShadowToast.getTextOfLatestToast());
        // Null means Login started no activity after the failed sign-in.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
