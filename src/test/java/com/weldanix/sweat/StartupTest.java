/*
 * Checks what MainActivity and the push registration service leave on a local server once a user
 * is signed in. Before each test, signIn creates a user and logs in with its email and password.
 * The first test grants location access and feeds a position, then waits for the user's location,
 * a device installation row and one counted launch. The second test runs the registration service
 * directly after the installation row exists, then compares the stored device token with the one
 * InstanceID gives.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class StartupTest extends AppTest {

    @Before
    public void signIn() throws Exception {
        // The login below uses an email address, not the user ID passed here, so the test relies
        // on createUser giving the user that address.
        LocalServer.createUser("anna", "secret1", "Anna Smith");
        ParseUser.logIn("anna@example.com", "secret1");
    }

    @Test
    public void mainActivityStoresTheLocationAndInstallationAndCountsALaunch() throws Exception {
        // The host's part: the user allowed the location, and the device knows where it is.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is granted and the GPS provider enabled before MainActivity opens, so both
        // are already in place when it starts.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocations = shadowOf(locations);
        shadowLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = MainPagesTest.openMain(new Intent());
        // A fix is sent through every provider the manager lists, so whichever provider
        // MainActivity listens to receives it.
        for (String provider : locations.getAllProviders()) {
            Location here = new Location(provider);
            here.setLatitude(59.91);
            here.setLongitude(10.75);
            // The fix gets the current time rather than the default of zero.
            here.setTime(System.currentTimeMillis());
            shadowLocations.simulateLocation(here);
        }

        // Saving happens in the background, so the test continues only once the user's row has a
        // locationPoint, and the next line reads the row again to check it.
        LocalServer.waitFor(() -> LocalServer.find("_User", new JSONObject().put("userID", "anna")).getJSONObject(0).has("locationPoint"));
        JSONObject point = LocalServer.find("_User", new JSONObject().put("userID", "anna")).getJSONObject(0).getJSONObject("locationPoint");
        assertEquals(59.91, point.getDouble("latitude"), 0.001);
        LocalServer.waitFor(() -> LocalServer.find("_Installation", new JSONObject().put("userID", "anna")).length() == 1);
        // Opening MainActivity once must leave a launch count of exactly 1 in the rating
        // preferences.
        assertEquals(1, main.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0));
        // This host has no Play services: MainActivity shows Google's dialog about them.
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void registrationStoresThisInstallsPushTokenOnTheInstallation() throws Exception {
        MainPagesTest.openMain(new Intent());
        // Waits for the installation row first, so the service has a row to update.
        LocalServer.waitFor(() -> LocalServer.find("_Installation", new JSONObject().put("userID", "anna")).length() == 1);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class);
        // The service is built through Robolectric but its work is run by calling onHandleIntent
        // directly, on the test's thread.
        RegistrationIntentService service = Robolectric.buildIntentService(RegistrationIntentService.class, start).create().get();
        service.onHandleIntent(start);

        // Asks InstanceID again with the same sender ID and scope; the assertion below only holds
        // if this gives the same token the service stored.
        String token = InstanceID.getInstance(service).getToken(service.getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        JSONObject installation = LocalServer.find("_Installation", new JSONObject().put("userID", "anna")).getJSONObject(0);
        assertEquals(token, installation.getString("deviceToken"));
        assertEquals("gcm", installation.getString("pushType"));
        assertTrue(token.length() > 10);
    }
}
