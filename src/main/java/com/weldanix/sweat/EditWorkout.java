/*
 * Lets the user change an existing workout that arrives as a parcelable intent extra, then writes
 * the changes back to the Parse "Workout" row with the same workoutID. onCreate fills the title
 * and description and sets the icon states, and each button stores its choice in a field: the
 * media action sheet, the privacy toggle, the location and date dialogs, and the tagged-friends
 * screen. Picked media comes back through onActivityResult. Images go through beginCrop and then
 * handleCrop, which leaves a Bitmap in selectedImage, while a video of acceptable size sets
 * videoURI. saveFromMenu reads all these fields, updates the row, attaches any new image or video,
 * and saves in the background. On success it notifies tagged users, then calls clearAll and
 * finish.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Extends FragmentActivity so that getSupportFragmentManager is available for the ActionSheet
 * builders used by the photo button.
 */
public class EditWorkout extends FragmentActivity {
    /*
    * This class is called when you are editing a workout
    * */

    protected Uri selectedImageURI;
    /**
     * Both fields must contain something other than spaces, or saveFromMenu refuses to save.
     */
    protected EditText workoutTitle, workoutDescription;
    /**
     * Request codes for startActivityForResult. TAGGED_FRIENDS_RETURN (3) is also the extra key
     * that the friends screen uses for its result. Gallery picks use the literal 999 instead of
     * any of these.
     */
    @SuppressWarnings("unused")
    private static final int
            PICK_FROM_CAMERA = 1,
            PICK_FROM_GALLERY = 2,
            TAGGED_FRIENDS_RETURN = 3,
            REQUEST_CROP_PICTURE = 4;
    /**
     * Camera request code. onActivityResult matches it and sends the file at mCurrentPhotoPath to
     * cropping, so it must not clash with 999, 3 or the Crop codes tested there.
     */
    static final int REQUEST_IMAGE_CAPTURE = 74;
    /**
     * workoutDate holds Unix seconds as a string. workoutLocation uses "0" for no location, as
     * clearAll and the icon check in onCreate assume. workoutUploadDate is copied from the passed
     * workout at save time and feeds the image file name.
     */
    private String workoutDate, workoutUploadDate, workoutLocation;
    /**
     * The cropped bitmap. At save time it is compressed to JPEG and uploaded. It is null when no
     * new image was chosen in this session.
     */
    private Bitmap selectedImage;
    /**
     * Written to the row as "1" when true and "0" when false.
     */
    private boolean isPrivate;
    /**
     * User IDs of tagged friends. By convention a list whose first entry is "" means nobody is
     * tagged.
     */
    public ArrayList<String> taggedFriendsArray = new ArrayList<>();
    /**
     * A "file:" URI string set by createImageFile. It is parsed back into a Uri when the camera
     * returns.
     */
    String mCurrentPhotoPath;
    String videoPath;
    /**
     * Content URI of a picked video. The file is read fully into memory again when saving.
     */
    Uri videoURI;
    protected MainActivity mainActivity;
    ImageButton photoButton, privacyButton, taggedFriendsButton, locationButton, timeButton;
    /**
     * Supplies the starting values and the workoutID used to find the row. Its workoutMediaURL is
     * written back unless a new image replaces it.
     */
    WorkoutObject passedWorkoutObject;
    /**
     * Analytics tracker. It records the screen view on creation and the message of any failed
     * save.
     */
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_fragment);
        // The screen view is sent once for each creation of the activity, including recreations.
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Edit Workout");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Androids built in toolbar with a save and cancel button
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_upload);
        // Save runs validation and the background update in saveFromMenu. The screen closes only
        // after the save succeeds.
        TextView uploadSave = (TextView) toolbar.findViewById(R.id.uploadSave);
        uploadSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveFromMenu();
            }
        });
        // Cancel finishes without writing anything, so all edits are discarded.
        TextView uploadCancel = (TextView) toolbar.findViewById(R.id.uploadCancel);
        uploadCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The listener sits on the content root and returns false, so the touch still reaches the
        // normal handling after the keyboard is hidden.
        findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hide the soft keyboard when the user touches outside the inputs
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // getCurrentFocus returns null when no view has focus, and then there is nothing
                // to hide.
                View focus = getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                return false;
            }
        });
        //  Get the workoutObject passed to this activity
        passedWorkoutObject = getIntent().getParcelableExtra("passedWorkoutObject");
        // Every assignment below reads the extra, so the launching intent must carry
        // "passedWorkoutObject".
        workoutLocation = passedWorkoutObject.workoutLocation;
        // A privacy value of "0" means public. Any other string counts as private.
        if (passedWorkoutObject.workoutPrivacy.equals("0")) isPrivate = false;
        else isPrivate = true;
        // This field and passedWorkoutObject.workoutTaggedFriends refer to the same list until a
        // friends result replaces it, so removals and clearAll affect both.
        taggedFriendsArray = passedWorkoutObject.workoutTaggedFriends;
        workoutDate = passedWorkoutObject.workoutDate;
        workoutTitle = (EditText) findViewById(R.id.workoutTitleEditText);
        workoutDescription = (EditText) findViewById(R.id.workoutDescriptionEditText);
        workoutTitle.setText(passedWorkoutObject.workoutTitle);
        workoutDescription.setText(passedWorkoutObject.workoutDescription);
        photoButton = (ImageButton) findViewById(R.id.uploadPhoto);

        // Handle Media picking and clearing
        photoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {


                // Only media picked in this session counts here. The workout's existing media does
                // not, so "Clear Image" appears only after a new pick.
                if (selectedImage == null && selectedImageURI == null && videoURI == null) {

                    ActionSheet.createBuilder(EditWorkout.this, getSupportFragmentManager())
                            .setCancelButtonTitle("Cancel")
                            .setOtherButtonTitles("Take Photo", "Choose from Gallery")
                            .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            if (index == 0) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // resolveActivity returns null when no app can take a picture, and
                                // then the tap does nothing.
                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                    // Create the File where the photo should go
                                    File photoFile = null;
                                    try {
                                        // createImageFile also sets mCurrentPhotoPath as a side
                                        // effect. If it throws, photoFile stays null and no camera
                                        // is launched.
                                        photoFile = createImageFile();
                                    } catch (IOException ignored) {
                                    }
                                    // Continue only if the File was successfully created
                                    if (photoFile != null) {
                                        // With EXTRA_OUTPUT the camera writes the photo into the
                                        // file. That is why onActivityResult reads
                                        // mCurrentPhotoPath instead of the result intent.
                                        takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                                                Uri.fromFile(photoFile));
                                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                    }
                                }
                            } else if (index == 1) {
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("*/*");
                                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
                                startActivityForResult(intent, 999);
                            }
                        }


                    }).show();
                } else {

                    // Same sheet as above with a third option, index 2, that drops this session's
                    // picks.
                    ActionSheet.createBuilder(EditWorkout.this, getSupportFragmentManager())
                            .setCancelButtonTitle("Cancel")
                            .setOtherButtonTitles("Take Photo", "Choose from Gallery", "Clear Image")
                            .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            if (index == 0) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                    // Create the File where the photo should go
                                    File photoFile = null;
                                    try {
                                        photoFile = createImageFile();
                                    } catch (IOException ignored) {
                                    }
                                    // Continue only if the File was successfully created
                                    if (photoFile != null) {
                                        takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                                                Uri.fromFile(photoFile));
                                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                    }
                                }
                            } else if (index == 1) {
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("*/*");
                                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
                                startActivityForResult(intent, 999);
                            } else if (index == 2) {
                                // Clearing resets only the new selections and the icon.
                                // passedWorkoutObject.workoutMediaURL is still written back when
                                // saving.
                                videoPath = null;
                                videoURI = null;
                                selectedImageURI = null;
                                selectedImage = null;
                                photoButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_upload));
                            }
                        }
                    }).show();
                }


            }
        });

        // Each tap flips isPrivate and swaps the icon. The value is saved as "1" or "0".
        privacyButton = (ImageButton) findViewById(R.id.uploadLock);
        privacyButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Handle User clicks for the private workout option
                if (!isPrivate) {
                    isPrivate = true;
                    privacyButton.setImageDrawable(getResources().getDrawable(R.drawable.lock_check_red));

                } else {
                    isPrivate = false;
                    privacyButton.setImageDrawable(getResources().getDrawable(R.drawable.lock_hole_blue));
                }
            }
        });
        locationButton = (ImageButton) findViewById(R.id.uploadLocation);
        locationButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Handle user input for the location object
                Dialog dialog = new Dialog(EditWorkout.this);
                dialog.setContentView(R.layout.date_time_picker_fragment);

                // The location dialog is built from location_picker_fragment. Its positive button
                // is the only path that changes workoutLocation.
                AlertDialog.Builder builder = new AlertDialog.Builder(EditWorkout.this);
                LayoutInflater inflater = EditWorkout.this.getLayoutInflater();
                View dialoglayout = inflater.inflate(R.layout.location_picker_fragment, null);
                builder.setView(dialoglayout);

                final EditText location = (EditText) dialoglayout.findViewById(R.id.locationEditText);
                builder.setPositiveButton("Set Location", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input that is empty after removing spaces, such as "   ", is ignored and
                        // the previous location stays.
                        if (!location.getText().toString().replace(" ", "").equals("")) {

                            // The original text is stored, including any leading or trailing
                            // spaces.
                            workoutLocation = location.getText().toString();
                            locationButton.setImageResource(R.drawable.location_green);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });
        taggedFriendsButton = (ImageButton) findViewById(R.id.uploadTaggedFriends);
        taggedFriendsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Take the user to a select multiple friends activity
                Intent intent = new Intent(getApplicationContext(), AddTaggedFriend.class);
                intent.putExtra("taggedFriendsArray", taggedFriendsArray);
                startActivityForResult(intent, TAGGED_FRIENDS_RETURN);
            }
        });
        timeButton = (ImageButton) findViewById(R.id.uploadTime);
        timeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Let the user select what day the workout occurred using the time picker and date picker
                AlertDialog.Builder builder = new AlertDialog.Builder(EditWorkout.this);
                LayoutInflater inflater = EditWorkout.this.getLayoutInflater();
                // One dialog holds both pickers, and the extra button switches which one is
                // visible.
                View dialoglayout = inflater.inflate(R.layout.date_time_picker_fragment, null);
                final TimePicker timePicker = (TimePicker) dialoglayout.findViewById(R.id.timePicker1);
                timePicker.setVisibility(View.GONE);
                final DatePicker datePicker = (DatePicker) dialoglayout.findViewById(R.id.datePicker1);
                // No date after the current moment can be picked.
                datePicker.setMaxDate(System.currentTimeMillis());
                final Button setTimeButton = (Button) dialoglayout.findViewById(R.id.setTimeButton);
                setTimeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The button's label acts as the toggle state. Only "Back To Date" is
                        // compared, so the other label's wording doesn't matter.
                        if (!setTimeButton.getText().equals("Back To Date")) {
                            setTimeButton.setText("Back To Date");
                            timePicker.setVisibility(View.VISIBLE);
                            datePicker.setVisibility(View.GONE);
                        } else {
                            setTimeButton.setText("Set TIme");
                            timePicker.setVisibility(View.GONE);
                            datePicker.setVisibility(View.VISIBLE);
                        }

                    }
                });
                builder.setView(dialoglayout);
                builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar c = Calendar.getInstance();
                        // This five-argument set changes year through minute, but seconds and
                        // milliseconds stay at the current values. If the time view was never
                        // opened, the picker's default hour and minute are used.
                        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        // Integer division drops the milliseconds. For example, 90500 ms becomes
                        // "90".
                        workoutDate = String.valueOf(c.getTimeInMillis() / 1000);
                        timeButton.setImageResource(R.drawable.date_green);
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });
        // The icons start from the passed workout. A first tag of "" and the value "0" for
        // location, media URL and privacy each mean "not set".
        if (!passedWorkoutObject.workoutTaggedFriends.get(0).equals(""))
            taggedFriendsButton.setImageDrawable(getResources().getDrawable(R.drawable.tagged_friends_green));

        if (!passedWorkoutObject.workoutLocation.equals("0"))
            locationButton.setImageResource(R.drawable.location_green);

        if (!passedWorkoutObject.workoutMediaURL.equals("0"))
            photoButton.setImageResource(R.drawable.camera_upload_green);
        if (!passedWorkoutObject.workoutPrivacy.equals("0"))
            privacyButton.setImageResource(R.drawable.lock_check_red);

    }

    //Creates the optionsMenu won't do anything now
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the default menu is kept.
        return super.onCreateOptionsMenu(menu);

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
        // The camera may outlive this activity, so the photo's path is kept with its state.
        mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onRestoreInstanceState reads, so a camera result that arrives
        // after recreation can still find the photo.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel and closes the screen without saving.
        finish();
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When they pick an item from the optionsMEnu we want to do something
        if (item.getTitle() != null) {
            if (item.getTitle().equals("Save")) {
                finish();
            }
            if (item.getTitle().equals("Cancel")) {
                finish();
            }
        }
        return true;
    }

    /**
     * The steps form a chain. It validates, then queries the row in the background, copies the
     * fields into it, attaches any new media, and saves in the background. The save callback then
     * pushes, clears and finishes. Each later step runs inside the earlier step's callback.
     */
    public void saveFromMenu() {
        // Both texts must be non-empty after removing spaces. A title of "  " shows the toast and
        // nothing is queried.
        if (!workoutTitle.getText().toString().replace(" ", "").equals("") && !workoutDescription.getText().toString().replace(" ", "").equals("")) {
            ParseQuery<ParseObject> queryWorkoutToEdit = ParseQuery.getQuery("Workout");
            // Get the workout that is to be edited using the workout ID and update the workout item provided by the user
            queryWorkoutToEdit.whereEqualTo("workoutID", passedWorkoutObject.workoutID);
            queryWorkoutToEdit.findInBackground(new FindCallback<ParseObject>() {

                @Override
                public void done(final List<ParseObject> list, ParseException e) {
                    // A failed query, or no row with this workoutID, shows a toast and leaves the
                    // screen open with the edits.
                    if (e != null || list.isEmpty()) {
                        Toast.makeText(EditWorkout.this, "Error Updating Workout", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The upload date comes from the passed workout, so the image name stays the
                    // same across edits.
                    workoutUploadDate = passedWorkoutObject.workoutUploadDate;

                    // Only the first matching row is updated.
                    final ParseObject workout = list.get(0);
                    workout.put("workoutTitle", workoutTitle.getText().toString());
                    workout.put("workoutDescription", workoutDescription.getText().toString());
                    workout.put("workoutLocation", workoutLocation);
                    if (isPrivate)
                        workout.put("workoutPrivacy", "1");
                    else {
                        workout.put("workoutPrivacy", "0");
                    }
                    // The existing media URL is written first. The image branch below overwrites
                    // it when a new image is attached.
                    workout.put("workoutMediaURL", passedWorkoutObject.workoutMediaURL);
                    workout.put("workoutDate", workoutDate);
                    // Drops the "" placeholder when real IDs follow, so ["", "a"] becomes ["a"].
                    // remove takes out only the first "". A lone [""] is left as the "nobody"
                    // marker.
                    if (taggedFriendsArray.get(0).equals("") && taggedFriendsArray.size() > 1)
                        taggedFriendsArray.remove("");

                    // An empty list is stored as [""], which keeps the same convention for the
                    // stored field.
                    if (taggedFriendsArray.size() != 0) {
                        workout.put("workoutTaggedFriends", taggedFriendsArray);
                    } else {
                        workout.put("workoutTaggedFriends", new ArrayList<>(Arrays.asList("")));
                    }

                    // Decodes a picked URI into selectedImage so that the JPEG branch below
                    // handles both sources. A decode failure is only logged.
                    if (selectedImageURI != null)

                        try {
                            selectedImage = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), selectedImageURI);
                        } catch (IOException eImage) {
                            eImage.printStackTrace();
                        }
                    // The owner is set to the current user on every edit.
                    workout.put("workoutOwner", ParseUser.getCurrentUser());

                    // Compresses at quality 100. The file is named by getSHA256 of
                    // workoutUploadDate followed by the current user's userID, so edits of one
                    // workout by one user produce the same name.
                    if (selectedImage != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] image = stream.toByteArray();
                        ParseFile file = new ParseFile(((MyApplication) getApplication()).getSHA256(workoutUploadDate + ParseUser.getCurrentUser().get("userID")), image);
                        file.saveInBackground();
                        // Whenever a new image is attached, the media URL is replaced with a fixed
                        // value and the file goes into workoutImage.
                        workout.put("workoutMediaURL", "https://s3.amazonaws.com/media-bucket/workouts/updateApp");
                        workout.put("workoutImage", file);
                    }
                    // The video is read fully into memory and stored in workoutVideo as
                    // "video/mp4", named by the row's workoutID.
                    if (videoURI != null) {
                        InputStream iStream = null;
                        try {
                            iStream = getContentResolver().openInputStream(videoURI);
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        }
                        // If reading throws, inputData stays as the empty array it starts with.
                        byte[] inputData = new byte[0];
                        try {
                            inputData = getBytes(iStream);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        ParseFile videoFileParse = new ParseFile((String) workout.get("workoutID"), inputData, "video/mp4");
                        workout.put("workoutVideo", videoFileParse);
                        // The dialog can't be cancelled, so it blocks input until the save
                        // callback hides it.
                        final ProgressDialog mDialog = new ProgressDialog(EditWorkout.this);
                        mDialog.setMessage("Updating Workout...");
                        mDialog.setCancelable(false);
                        mDialog.show();
                        // This branch and the else branch differ only in the video file attached
                        // above. Their callbacks are identical.
                        workout.saveInBackground(new SaveCallback() {

                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    mDialog.hide();
                                    // A push is sent only when the first tag is real. It goes to
                                    // installations whose userID is in the list.
                                    if (!"".equals(taggedFriendsArray.get(0))) {

                                        ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                                        pushQuery.whereContainedIn("userID", taggedFriendsArray);

                                        // Send push notification to query
                                        final ParsePush push = new ParsePush();
                                        push.setQuery(pushQuery);
                                        push.setMessage(ParseUser.getCurrentUser().get("userDisplayName") + " tagged you in a workout!");
                                        push.sendInBackground();
                                    }

                                    // clearAll resets the fields and icons before the activity
                                    // finishes.
                                    clearAll();
                                    finish();
                                } else {
                                    // On failure the dialog is hidden and only the error message
                                    // goes to analytics. No toast is shown, and the screen stays
                                    // open with the edits.
                                    mDialog.hide();
                                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Error Uploading").setAction(e.getLocalizedMessage()).build());
                                }
                            }


                        });

                    } else {
                        // Same progress dialog and callback as the video branch, saving just the
                        // field updates and any image.
                        final ProgressDialog mDialog = new ProgressDialog(EditWorkout.this);
                        mDialog.setMessage("Updating Workout...");
                        mDialog.setCancelable(false);
                        mDialog.show();
                        workout.saveInBackground(new SaveCallback() {

                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    mDialog.hide();
                                    if (!"".equals(taggedFriendsArray.get(0))) {

                                        ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
                                        pushQuery.whereContainedIn("userID", taggedFriendsArray);

                                        // Send push notification to query
                                        final ParsePush push = new ParsePush();
                                        push.setQuery(pushQuery);
                                        push.setMessage(ParseUser.getCurrentUser().get("userDisplayName") + " tagged you in a workout!");
                                        push.sendInBackground();
                                    }

                                    clearAll();
                                    finish();
                                } else {
                                    mDialog.hide();
                                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Error Uploading").setAction(e.getLocalizedMessage()).build());
                                }
                            }


                        });


                    }

                }
            });

        } else
            Toast.makeText(getApplicationContext(), "The workout cannot be empty", Toast.LENGTH_SHORT).show();
    }

    /**
     * Resets every editable field and icon to its "not set" state, using "0" for location. clear()
     * empties the list object itself, which may be shared with passedWorkoutObject.
     */
    public void clearAll() {
        workoutLocation = "0";
        workoutTitle.setText("");
        workoutDescription.setText("");
        selectedImage = null;
        taggedFriendsArray.clear();
        selectedImageURI = null;
        workoutDate = null;
        videoPath = null;
        videoURI = null;

        // Drawble ids are the default button icons for when you click off
        privacyButton.setImageDrawable(getResources().getDrawable(R.drawable.lock_hole_blue));
        photoButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_upload));
        taggedFriendsButton.setImageDrawable(getResources().getDrawable(R.drawable.tagged_friends_blue));
        locationButton.setImageDrawable(getResources().getDrawable(R.drawable.location_blue));
        timeButton.setImageDrawable(getResources().getDrawable(R.drawable.date_blue));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // The camera has written into the file at mCurrentPhotoPath, so its URI is handed to
        // cropping. The image becomes selectedImage only after the crop succeeds.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            beginCrop(Uri.parse(mCurrentPhotoPath));

        }
        // Only a missing result intent is checked here, not resultCode. A cancelled pick normally
        // returns no intent.
        if (requestCode == 999 && result != null) {
            Uri selectedUri = result.getData();
            File file = new File(selectedUri.getPath());

            // Reads the path and MIME type of the first row the provider returns for the picked
            // item.
            String[] filePathColumn = {MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.MIME_TYPE};

            Cursor cursor = getContentResolver().query(selectedUri, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

            int mimeTypeColumn = cursor.getColumnIndex(filePathColumn[1]);

            String picturePath = cursor.getString(columnIndex);
            String mime = cursor.getString(mimeTypeColumn);
            cursor.close();

            // The MIME prefix picks the path. "image/jpeg" goes to cropping and clears any video,
            // "video/mp4" goes to the size check, and other types are ignored.
            if (mime.startsWith("image")) {
                beginCrop(selectedUri);
                videoURI = null;
            } else if (mime.startsWith("video")) {
                InputStream iStream = null;
                // A video that can't be opened or read leaves the current selection as it was.
                try {
                    // The stream is read through the content resolver, so the picked URI need not
                    // be a file path.
                    iStream = getContentResolver().openInputStream(selectedUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                byte[] inputData = null;
                try {
                    inputData = getBytes(iStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }


                // The whole video is read just to measure it. At 10485760 bytes or more it is
                // rejected with a toast, and the previous selection stays.
                if (inputData.length >= 10485760) {
                    Toast.makeText(this, "File too big, please try a shorter video", Toast.LENGTH_LONG).show();
                } else {
                    // An accepted video replaces any image, so at save time only the video is
                    // uploaded.
                    selectedImage = null;
                    selectedImageURI = null;
                    videoURI = selectedUri;
                    photoButton.setImageResource(R.drawable.camera_upload_green);
                }
            }
        }
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            // Crops an image returned from a Crop pick request.
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            // Every crop result goes to handleCrop, whatever its resultCode, which then decides
            // what to do.
            handleCrop(resultCode, result);
        } else if (requestCode == TAGGED_FRIENDS_RETURN && resultCode == RESULT_OK) {
            // The list comes back under the key "3", the request code as a string. A single ""
            // means everyone was untagged.
            taggedFriendsArray = result.getStringArrayListExtra(String.valueOf(TAGGED_FRIENDS_RETURN));
            // The ternary handles the case where the returned list starts with "", showing the
            // "nobody tagged" icon.
            taggedFriendsButton.setImageResource(taggedFriendsArray.get(0).equals("")
                    ? R.drawable.tagged_friends_blue : R.drawable.tagged_friends_green);

        }
    }

    /**
     * Each crop writes to the same "cropped" file in the cache directory, replacing the last one.
     * asSquare forces a 1:1 crop, and the result returns under Crop.REQUEST_CROP.
     */
    public void beginCrop(Uri source) {
        // Where we edit each image
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(this);
    }

    /**
     * On success the output is normalised first and then decoded, and the bitmap replaces
     * selectedImage. An IOException leaves the previous selection and icon unchanged.
     */
    public void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            try {
                ImageUtils.normalizeImageForUri(this, Crop.getOutput(result));
                selectedImage = android.provider.MediaStore.Images.Media
                        .getBitmap(getContentResolver(), Crop.getOutput(result));
                photoButton.setImageResource(R.drawable.camera_upload_green);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (resultCode == Crop.RESULT_ERROR) {
            // An error shows the crop library's message. A cancelled crop matches neither branch
            // and changes nothing.
            Toast.makeText(this, Crop.getError(result).getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks until read returns -1, then closes
     * it.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        // A 2500-byte stream is read as 1024, 1024 and 452 bytes, then read returns -1, giving a
        // 2500-byte array.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        inputStream.close();
        return byteBuffer.toByteArray();
    }

    /**
     * Builds a name from "JPEG_", the current time as yyyyMMdd_HHmmss and "_". createTempFile
     * appends a unique part and ".jpg" and creates the empty file in the public Pictures directory
     * for the camera to fill.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path so the captured photo can be cropped afterwards
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        // The caller passes this file to the camera, while mCurrentPhotoPath keeps its URI for
        // onActivityResult.
        return image;
    }


}
