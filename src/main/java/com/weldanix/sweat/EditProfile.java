/*
 * Lets the signed-in user edit their profile: fields start from the user object built from the
 * current ParseUser, and the user can change the text fields, pick a birth date and gender, and
 * choose a photo that is cropped to a square. The photo path runs from the image button through
 * Crop.pickImage, onActivityResult and beginCrop, then back through onActivityResult to
 * handleCrop, which stores the bitmap in selectedImage. The fields age, gender and selectedImage
 * carry the pickers' choices to the save listener. A null field there is not written. On save, a
 * chosen photo is uploaded first and the user is saved afterwards. Once the user save succeeds,
 * the name, bio and location are copied into the "SESSION" preferences and the activity finishes
 * with RESULT_OK and a "result" extra of 1.
 */
package com.weldanix.sweat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Clicks on the age and gender buttons come to this activity's own onClick; every other listener
 * is an anonymous class set up in onCreate.
 */
public class EditProfile extends FragmentActivity implements View.OnClickListener {


    /**
     * Gives the starting values for the screen; after that, the save path reads only its userID,
     * for the photo's file name.
     */
    UserObject passedUserObject;
    /**
     * Stays null until a crop succeeds in handleCrop; a non-null value sends the save through the
     * photo upload first.
     */
    Bitmap selectedImage;
    ImageButton userImage;

    Button ageButton;
    Button genderButton;
    /**
     * Null until set from the stored profile or from the date picker's Done button; while null,
     * save leaves dateOfBirth on the user untouched.
     */
    Date age;
    /**
     * Same rule as age: null until set from the profile or the action sheet, and skipped on save
     * while null.
     */
    String gender;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_fragment);


        //Holds the profile data of the current user.
        passedUserObject = ((MyApplication) getApplication()).
                getUserObjectFromParseObject(ParseUser.getCurrentUser());




        ageButton = (Button) findViewById(R.id.editProfileAgeButton);
        ageButton.setOnClickListener(this);
        genderButton = (Button) findViewById(R.id.editProfileGenderButton);
        genderButton.setOnClickListener(this);

        // Values are copied only when the profile has them, so a missing one leaves both the field
        // null and the button's layout text in place.
        if (passedUserObject.age != null) {
            age = passedUserObject.age;
            long seconds = age.getTime() / 1000L;
            ageButton.setText(getStringFromDate(age));
        }

        if (passedUserObject.gender != null) {
            gender = passedUserObject.gender;
            genderButton.setText(gender);
        }

        //TOOLBAR SETUP
        //--------------
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_edit_profile);

        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.main_back_toolbar);
        backButton.setImageResource(R.drawable.back_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout editProfileLayout = (LinearLayout) findViewById(R.id.editProfileLayout);

        // Seven gradient frames for the animated background; the first and last use the same pair
        // of colors.
        Drawable[] drawableArray = new Drawable[7];

        GradientDrawable backgroundGradientOne = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#3399ff"),
                        Color.parseColor("#3E687F")});

        GradientDrawable backgroundGradientTwo = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#59C2FF"),
                        Color.parseColor("#3E687F")});

        GradientDrawable backgroundGradientThree = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#59C2FF"),
                        Color.parseColor("#299BFF")});

        GradientDrawable backgroundGradientFour = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#0073e6"),
                        Color.parseColor("#299BFF")});

        GradientDrawable backgroundGradientFive = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#0073e6"),
                        Color.parseColor("#59C2FF")});

        GradientDrawable backgroundGradientSix = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#A1DDFF"),
                        Color.parseColor("#59C2FF")});

        GradientDrawable backgroundGradientSeven = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#3399FF"),
                        Color.parseColor("#3E687F")});



        drawableArray[0] = backgroundGradientOne;
        drawableArray[1] = backgroundGradientTwo;
        drawableArray[2] = backgroundGradientThree;
        drawableArray[3] = backgroundGradientFour;
        drawableArray[4] = backgroundGradientFive;
        drawableArray[5] = backgroundGradientSix;
        drawableArray[6] = backgroundGradientSeven;

        TransitionDrawable crossfader =
                new TransitionDrawable(drawableArray);

        // The next setBackground call replaces this one, so the background that is shown is the
        // cyclic drawable.
        editProfileLayout.setBackground(crossfader);

        CyclicTransitionDrawable ctd =
                new CyclicTransitionDrawable(drawableArray);

        editProfileLayout.setBackground(ctd);

        ctd.startTransition(5000, 50);

        //If the user is typing in a field and then taps the background, the keyboard gets closed.

        findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Runs on every touch that reaches the root content view, and hides the keyboard
                // only when some view holds focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View focused = getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
                // Returning false leaves the touch unconsumed, so normal touch handling still goes
                // on after the keyboard is hidden.
                return false;
            }
        });

        //USER PROFILE IMAGE
        userImage = (ImageButton) findViewById(R.id.editProfileImageButton);
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an image picker; its answer comes back to onActivityResult under
                // Crop.REQUEST_PICK.
                Crop.pickImage(EditProfile.this);
            }
        });

        //Loads the image with rounded corners.
        Transformation transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(25)
                .oval(false)
                .build();

        // Shows the stored profile image resized to 700 by 700, center-cropped and with rounded
        // corners, with a grey placeholder until it loads; a photo picked later replaces it
        // through handleCrop.
        Picasso.with(this)
                .load(passedUserObject.userImageURL)
                .resize(700, 700)
                .placeholder(new ColorDrawable(Color.parseColor("#808080")))
                .transform(transformation)
                .centerCrop()
                .into(userImage);

        TextView userID = (TextView) findViewById(R.id.editProfileHandle);
        EditText username = (EditText) findViewById(R.id.editProfileUsername);
        EditText userLocation = (EditText) findViewById(R.id.editProfileLocation);
        EditText userBio = (EditText) findViewById(R.id.editProfileBio);

        //Fonts setup
        Typeface ubuntuRegular = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");
        Typeface ubuntuLight = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-L.ttf");

        //Set the text for all edit text boxes.
        userID.setText(passedUserObject.userID);
        // The EditText fields are filled once here; the save listener reads whatever the user has
        // typed into them at click time.
        username.setText(passedUserObject.username);
        userLocation.setText(passedUserObject.userLocation);
        userBio.setText(passedUserObject.userBio);

        Button saveButton = (Button) findViewById(R.id.editProfileSaveButton);
        userID.setTypeface(ubuntuRegular);
        username.setTypeface(ubuntuLight);
        userLocation.setTypeface(ubuntuLight);
        userBio.setTypeface(ubuntuLight);
        saveButton.setTypeface(ubuntuRegular);

        ageButton.setTypeface(ubuntuLight);
        genderButton.setTypeface(ubuntuLight);

        //SAVE BUTTON
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog cannot be cancelled, so the screen stays blocked until one of the
                // save callbacks hides it.
                final ProgressDialog mDialog = new ProgressDialog(EditProfile.this);
                mDialog.setMessage("Updating Profile...");
                mDialog.setCancelable(false);
                mDialog.show();

                final ParseUser userToUpdate = ParseUser.getCurrentUser();

                // Text is trimmed before it is stored, and a lowercase copy of the name goes into
                // its own field; for example " Ann " is stored as "Ann" and "ann".
                userToUpdate.put("userDisplayName", username.getText().toString().trim());
                userToUpdate.put("userDisplayNameLowercase", username.getText().toString().toLowerCase().trim());
                userToUpdate.put("userLocation", userLocation.getText().toString().trim());
                userToUpdate.put("userBio", userBio.getText().toString().trim());

                // Only fields the user has set are put, so an empty choice never clears a value
                // that is already stored.
                if (age != null) {
                    userToUpdate.put("dateOfBirth", age);
                }

                if (gender != null) {
                    userToUpdate.put("gender", gender);
                }

                // Preferences are written and the activity finishes only once the save has
                // succeeded. Both branches below save the user with this callback.
                final SaveCallback profileSaved = new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The dialog is hidden on both success and failure; after a failure the
                        // toast shows and the screen stays open with its edits, so the user can
                        // save again.
                        mDialog.hide();
                        if (e != null) {
                            Toast.makeText(EditProfile.this, "Error Updating Profile", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //After the ParseObject is saved, update values in SharedPreferences as well.
                        SharedPreferences.Editor editor = getApplicationContext().
                                getSharedPreferences("SESSION", MODE_PRIVATE).
                                edit();
                        editor.putString("userDisplayName",
                                username.getText().toString());
                        editor.putString("userBio",
                                userBio.getText().toString());
                        editor.putString("userLocation",
                                userLocation.getText().toString());
                        editor.commit();

                        Intent returnIntent = new Intent();
                        // A result of 1 marks a finished save; the settings button case in onClick
                        // returns 0 instead.
                        returnIntent.putExtra("result", 1);
                        setResult(RESULT_OK, returnIntent);
                        finish();

                    }
                };

                // With a photo, the file upload has to finish before the user is saved, because
                // the user record stores the file's URL.
                if (selectedImage != null) {

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The bitmap is encoded as JPEG at quality 100, and the resulting bytes become
                    // the uploaded file.
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] image = stream.toByteArray();

                    // The file name is what the application's getSHA256 returns for the current
                    // time in whole seconds joined to the userID; for example, second 1700000000
                    // and userID "abc" give the input "1700000000abc".
                    final ParseFile file = new ParseFile(((MyApplication)getApplication()).
                            getSHA256(String.valueOf(System.currentTimeMillis() / 1000) + passedUserObject.userID), image);

                    // getUrl is read only once the upload has finished. If the upload fails, the
                    // user is not saved and the screen stays open.
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e1) {
                            if (e1 != null) {
                                mDialog.hide();
                                Toast.makeText(EditProfile.this, "Error Updating Profile", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Both the file's URL and the file itself are stored on the user, and
                            // then the user is saved with the same callback as the branch without
                            // a photo.
                            userToUpdate.put("userImageURL", file.getUrl());
                            userToUpdate.put("userImage", file);
                            userToUpdate.saveInBackground(profileSaved);
                        }
                    });
                }

                else {
                    userToUpdate.saveInBackground(profileSaved);
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A pick result is followed up only on RESULT_OK, so a cancelled pick does nothing. A crop
        // result is passed on for any result code, so handleCrop can report errors.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }
    private void beginCrop(Uri source) {
        // Every crop writes to the same "cropped" file in the cache directory, so each new crop
        // overwrites the last one.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // The crop is fixed to a square, and its result returns to onActivityResult under
        // Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            try {
                // The ImageUtils step runs on the cropped file before the bitmap is decoded from
                // it.
                ImageUtils.normalizeImageForUri(this, Crop.getOutput(result));
                // If reading throws IOException, the trace is printed and both selectedImage and
                // the preview keep their earlier values.
                selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(result));
                userImage.setImageBitmap(selectedImage);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (resultCode == Crop.RESULT_ERROR) {
            // Only Crop.RESULT_ERROR shows a message; a cancelled crop is ignored.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every options item, whichever it is, closes the screen without saving or setting a
        // result.
        finish();
        return true;

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {

        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.editProfileAgeButton:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The date picker comes from its own layout and is shown as the dialog's body.
                View dialoglayout = getLayoutInflater().inflate(R.layout.choose_birthdate, null);

                final DatePicker datePicker =
                        (DatePicker) dialoglayout.findViewById(R.id.chooseBirthdayDatePicker);

                // The latest date the picker allows is now, so a birth date can never lie in the
                // future.
                datePicker.setMaxDate(System.currentTimeMillis());
                builder.setView(dialoglayout);
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // age and the button text change only when Done is pressed; Cancel has no
                        // listener and leaves both unchanged.
                        age = getDateFromDatePicker(datePicker);
                        ageButton.setText(getStringFromDate(age));
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();

                break;

            case R.id.editProfileGenderButton:
                // The sheet offers three choices besides Cancel; cancelling reaches only the empty
                // onDismiss, so gender keeps its value.
                ActionSheet.createBuilder(this, getSupportFragmentManager())
                        .setCancelButtonTitle("Cancel")
                        .setOtherButtonTitles("Male", "Female", "Other")
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener()  {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {

                                // Button index 0 maps to "Male", 1 to "Female" and 2 to "Other",
                                // in the order of setOtherButtonTitles.
                                if (index == 0) {
                                    gender = "Male";
                                }

                                else if (index == 1){
                                    gender = "Female";
                                }

                                else if (index == 2){
                                    gender = "Other";
                                }

                                // The button text always shows the current gender value, which
                                // stays null if no index matched and no gender was stored.
                                genderButton.setText(gender);

                            }
                        }).show();

                break;

            case R.id.settingsEditProfileButton:
                // Finishes with RESULT_OK and a result of 0, which the caller can tell apart from
                // the save path's 1.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", 0);
                setResult(RESULT_OK, returnIntent);
                finish();
                break;


        }
    }

    /**
     * DatePicker months count from zero, as Calendar's do, so they pass through unchanged; for
     * example, month index 0 becomes January.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set, so the time of day in the result is the time at which
        // this method runs.
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    /**
     * Formats the date as two-digit month, two-digit day and four-digit year, separated by
     * slashes, using the default locale and time zone.
     */
    public String getStringFromDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        Calendar cal = Calendar.getInstance();
        Date d = cal.getTime();
        return df.format(date);

    }



}
