package com.weldanix.sweat;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
    }

    @After
    public void clearLibraries() throws Exception {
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
        setStatic("com.squareup.picasso.Picasso", "singleton", null);
    }

    private static void setStatic(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
