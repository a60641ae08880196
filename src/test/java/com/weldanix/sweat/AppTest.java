package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A test of the app as its host runs it: a new MyApplication per test against the local server,
 * emptied before each test. The libraries that MyApplication sets up once per process keep static
 * state, which is cleared after each test so that the next application can set them up again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void emptyServer() throws Exception {
        LocalServer.reset();
        // The host's part: the normal permissions in the manifest are granted at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        // The device is online, as the app found it when it started.
        android.net.ConnectivityManager network = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // Parse's offline queue was made before the permissions were granted here, which on a
        // device come with the install: it is made again on first use.
        setStatic("com.parse.Parse", "eventuallyQueue", null);
        // This host has no Play services, so their advertising-id service can't be bound.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @After
    public void clearLibraries() throws Exception {
        // Windows left open would go on drawing in the next test, after its libraries are cleared.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
        // Requests the test left running would end against the next test's libraries, and a user
        // they fetched or saved would be signed in there: they are let finish first.
        Field network = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
        network.setAccessible(true);
        for (int idle = 0, tries = 0; idle < 3 && tries < 200; tries++) {
            Thread.sleep(25);
            idle = busy(bolts.Task.BACKGROUND_EXECUTOR) || busy(network.get(null)) ? 0 : idle + 1;
        }
        setStatic("com.parse.Parse", "eventuallyQueue", null);
        Method corePlugins = Class.forName("com.parse.ParseCorePlugins").getDeclaredMethod("getInstance");
        corePlugins.setAccessible(true);
        Object plugins = corePlugins.invoke(null);
        Method reset = plugins.getClass().getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(plugins);
        Method pluginsReset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        pluginsReset.setAccessible(true);
        pluginsReset.invoke(null);
        setStatic("com.parse.ParseFacebookUtils", "isInitialized", false);
        setStatic("com.parse.ParseFacebookUtils", "controller", null);
        setStatic("com.facebook.login.LoginManager", "instance", null);
        setStatic("com.squareup.picasso.Picasso", "singleton", null);
        setStatic("io.branch.referral.Branch", "branchReferral_", null);
        setStatic("com.facebook.FacebookSdk", "sdkInitialized", false);
        setStatic("hotchemi.android.rate.AppRate", "singleton", null);
    }

    /** Waits for the activity to start another, checks its class and creates it as the host would. */
    static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
        LocalServer.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void waitForToast(final String text) throws Exception {
        LocalServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the shown view with that text anywhere in the activity's window, as a sheet's button. */
    static void tapText(Activity activity, String text) throws Exception {
        LocalServer.waitFor(() -> true);
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
    }

    static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean busy(Object executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    private static void setStatic(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
