/*
 * Robolectric tests of the share actions: copying a profile link from My Log, and sharing a
 * workout to Twitter and to Instagram. signIn seeds anna and bob with one workout each and signs
 * in as anna, so every shared link names anna as the one sharing. The Twitter and Instagram tests
 * first make their targets reachable by registering a resolver entry or a content provider. They
 * then read the intents the app starts and the text it puts on the clipboard.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ShareTest extends AppTest {

    /**
     * bob's row, reused by the Instagram test to add a photo workout he owns.
     */
    private JSONObject bob;

    @Before
    public void signIn() throws Exception {
        JSONObject anna = LocalServer.createUser("anna", "secret1", "Anna Smith");
        bob = LocalServer.createUser("bob", "secret1", "Bob Jones");
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "wb", "Bob's run", 200));
        LocalServer.create("Workout", LocalServer.workout(anna, "anna", "wa", "Anna's row", 100));
        ParseUser.logIn("anna@example.com", "secret1");
    }

    @Test
    public void copyShareUrlPutsAProfileLinkOnTheClipboard() throws Exception {
        MainActivity main = MainPagesTest.openMain(new Intent());
        main.findViewById(R.id.myLogTabButton).performClick();
        MyLogFragment log = main.myLogFragment;
        // Waits until My Log has loaded its adapter before the share button is used.
        LocalServer.waitFor(() -> log.rAdapter != null);
        log.getView().findViewById(R.id.myLogShare).performClick();
        tapText(main, "Copy Share URL");
        waitForToast("URL Copied To Clipboard");
        Uri link = Uri.parse(((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // The link points at the local server's link path and carries the sharer's userID and
        // display name as query parameters.
        assertTrue(link.toString().startsWith("https://localhost:1338/branch/link"));
        assertEquals("anna", link.getQueryParameter("userID"));
        assertEquals("Anna Smith", link.getQueryParameter("referringUsername"));
    }

    @Test
    public void sharingAWorkoutToTwitterCarriesItsLink() throws Exception {
        // Registers an activity that answers ACTION_SEND for image/jpeg under the Twitter package,
        // so the app finds that target installed.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
        shadowOf(getApplicationPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"), twitter);

        MainPagesTest.openMain(new Intent());
        WorkoutTable table = WorkoutTest.open("wb");
        table.findViewById(R.id.workout_menu_toolbar).performClick();
        tapText(table, "Share to Twitter");
        // The share starts once its link has been built in the background; peek waits without
        // consuming the intent, which the next line takes.
        LocalServer.waitFor(() -> shadowOf(table).peekNextStartedActivity() != null);
        Intent share = shadowOf(table).getNextStartedActivity();
        assertEquals("com.twitter.android", share.getComponent().getPackageName());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Check out Bob Jones's workout"));
        // The link is the last line of the text, after the final newline.
        Uri link = Uri.parse(text.substring(text.lastIndexOf('\n') + 1));
        assertEquals("wb", link.getQueryParameter("workoutID"));
        // referringUserID is the viewer, anna, not bob, who owns the workout.
        assertEquals("anna", link.getQueryParameter("referringUserID"));
    }

    @Test
    public void sharingAPhotoToInstagramCopiesTheTextAndHandsOverThePicture() throws Exception {
        java.io.File photo = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A real 60 by 60 PNG is uploaded so that the workout's media URL points at a file the
        // server can serve.
        SignUpTest.writePicture(photo, 60, 60);
        String url = LocalServer.uploadFile("photo.png", java.nio.file.Files.readAllBytes(photo.toPath()));
        LocalServer.create("Workout", LocalServer.workout(bob, "bob", "wp", "Bob's photo", 300).put("workoutMediaURL", url));
        // Registers GalleryProvider under the authority "media", which the shared picture's URI
        // must use.
        org.robolectric.Robolectric.setupContentProvider(GalleryProvider.class, "media");

        WorkoutTable table = WorkoutTest.open("wp");
        table.findViewById(R.id.workout_menu_toolbar).performClick();
        tapText(table, "Share to Instagram");
        waitForToast("Workout Text Copied to Clipboard!");
        String copied = ((ClipboardManager) table.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with the title, then two carriage returns, then the workout text.
        assertTrue(copied.startsWith("Bob's photo\r\rBob's photo text"));
        // The started activity is a chooser, and the Instagram intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(table).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", share.getPackage());
        // The picture is handed over as a content URI of the media provider, not as a file path.
        assertEquals("media", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    private static android.content.pm.PackageManager getApplicationPackageManager() {
        return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
    }
}
