/*
 * Robolectric test that walks the whole sign-up flow from Login through the email, password,
 * username, photo, sports and age/gender screens to MainActivity. Each screen is first given input
 * it must refuse, then valid input. The test then checks the user row on the server and logs in
 * again with the new credentials. Its static helpers are shared: pickAndCropPhoto answers the
 * gallery and crop screens that an activity starts, and writePicture writes the PNG files they
 * hand back, which SettingsTest and ShareTest also use.
 */
package com.weldanix.sweat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.GridView;

import com.parse.ParseFile;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

public class SignUpTest extends AppTest {

    @Test
    public void signingUpThroughEveryScreenStoresTheUserAndItsPhoto() throws Exception {
        LocalServer.createUser("taken", "secret1", "Taken User");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.loginEmail, "Taken@Example.com");
        login.findViewById(R.id.loginSignUpButton).performClick();
        next(login, SignUpEmail.class).findViewById(R.id.signupEmailNextButton).performClick();
        // The rejection shows the typed address was lowered before checking.
        waitForToast("Email already in use.");

        // The address typed at Login keeps its capitals; the one checked and stored is lower case.
        type(login, R.id.loginEmail, "New.Athlete@Example.com");
        login.findViewById(R.id.loginSignUpButton).performClick();
        SignUpEmail email = next(login, SignUpEmail.class);
        email.findViewById(R.id.signupEmailNextButton).performClick();

        SignUpPassword password = next(email, SignUpPassword.class);
        // Five characters are too few, while the eight of secret99 pass.
        type(password, R.id.signupPasswordText, "short");
        password.findViewById(R.id.signupPasswordNextButton).performClick();
        waitForToast("Passwords too short!");
        type(password, R.id.signupPasswordText, "secret99");
        password.findViewById(R.id.signupPasswordNextButton).performClick();

        SignUpUsername username = next(password, SignUpUsername.class);
        // The background tap must work while no field holds the focus.
        touchWithNoFocus(username, R.id.signupUsernameLayout);
        type(username, R.id.signupUsernameText, "taken");
        username.findViewById(R.id.signupUsernameNextButton).performClick();
        // The username check finds the user created at the start.
        waitForToast("Username already taken.");
        type(username, R.id.signupUsernameText, "newathlete");
        username.findViewById(R.id.signupUsernameNextButton).performClick();

        SignUpPhoto photo = next(username, SignUpPhoto.class);
        touchWithNoFocus(photo, R.id.signupPhotoLayout);
        pickAndCropPhoto(photo, R.id.signupAddPhotoButton);
        type(photo, R.id.signupLocationText, "Oslo");
        // The @ mention in the bio is stored exactly as typed.
        type(photo, R.id.signupBioText, "I run @taken");
        photo.findViewById(R.id.signupPhotoNextButton).performClick();
        // The name is required on this screen.
        waitForToast("Please enter a name!");
        // The spaces must be trimmed, both in the stored name and in its lower-case copy.
        type(photo, R.id.signupNameText, " New Athlete ");
        photo.findViewById(R.id.signupPhotoNextButton).performClick();

        ChooseSports sports = next(photo, ChooseSports.class);
        sports.findViewById(R.id.chooseSportsNextButton).performClick();
        // Next is refused until a sport has been chosen.
        waitForToast("Please choose at least one sport.");
        GridView grid = (GridView) sports.findViewById(R.id.chooseSportsGridView);
        LocalServer.waitFor(() -> grid.getChildCount() > 4);
        // Item 4 is Basketball, as the stored interests confirm below.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        sports.findViewById(R.id.chooseSportsNextButton).performClick();

        SignUpAgeGender ageGender = next(sports, SignUpAgeGender.class);
        ageGender.findViewById(R.id.signupAgeButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.chooseBirthdayDatePicker)).updateDate(1990, 4, 15);
        // DatePicker months count from 0, so 4 is May; the Calendar check below counts the same
        // way.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ageGender.findViewById(R.id.signupGenderButton).performClick();
        tapText(ageGender, "Female");
        ageGender.findViewById(R.id.signupAgeGenderSaveButton).performClick();
        // Reaching MainActivity means the user was saved.
        next(ageGender, MainActivity.class);

        JSONObject user = LocalServer.find("_User", new JSONObject().put("userID", "newathlete")).getJSONObject(0);
        // Stored in lower case, though typed with capitals at Login.
        assertEquals("new.athlete@example.com", user.getString("email"));
        assertEquals("New Athlete", user.getString("userDisplayName"));
        assertEquals("new athlete", user.getString("userDisplayNameLowercase"));
        assertEquals("Oslo", user.getString("userLocation"));
        assertEquals("I run @taken", user.getString("userBio"));
        assertEquals("Basketball", user.getJSONArray("interests").getString(0));
        assertEquals("Female", user.getString("gender"));
        Calendar birth = Calendar.getInstance();
        // Read from the client's current user as a Date, so year, month and day are compared in
        // the local calendar.
        birth.setTime(ParseUser.getCurrentUser().getDate("dateOfBirth"));
        assertEquals(Arrays.asList(1990, 4, 15), Arrays.asList(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH)));
        ParseFile image = ParseUser.getCurrentUser().getParseFile("userImage");
        assertTrue(image.getData().length > 0);
        // The URL field holds the uploaded file's own URL.
        assertEquals(image.getUrl(), user.getString("userImageURL"));

        ParseUser.logOut();
        // Logging in again with the lower-case address and the new password shows both were
        // stored.
        assertEquals("newathlete", ParseUser.logIn("new.athlete@example.com", "secret99").get("userID"));
    }

    /** Touches the screen's background while no field holds the focus, which hides no keyboard. */
    private static void touchWithNoFocus(Activity activity, int background) {
        // Clearing focus first makes the touch arrive with no focused view.
        shadowOf(activity).setCurrentFocus(null);
        // A single ACTION_DOWN at (5, 5), with no matching ACTION_UP.
        activity.findViewById(background).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    /** Taps the photo button and plays the host's part: the gallery hands back a picture, the crop its square. */
    static void pickAndCropPhoto(Activity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The first activity the button starts is the picker; its result carries the file URI of a
        // 40 by 30 picture.
        Intent pick = shadow.getNextStartedActivity();
        File picked = new File(activity.getCacheDir(), "picked.png");
        writePicture(picked, 40, 30);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The app then starts a crop, naming in EXTRA_OUTPUT where the cropped picture must be
        // written.
        Intent crop = shadow.getNextStartedActivity();
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 30 by 30 square is written at that path before the result comes back with the same
        // URI.
        writePicture(new File(output.getPath()), 30, 30);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    static void writePicture(File file, int width, int height) throws Exception {
        // A solid red ARGB bitmap saved as PNG, where the quality of 100 has no effect because PNG
        // is lossless.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
