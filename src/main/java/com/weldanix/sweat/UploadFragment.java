/*
 * Builds the screen for composing and posting a workout: title and description fields, plus
 * buttons that set a photo or video, privacy, a location string, tagged friends and a date.
 * Camera, gallery, crop and friend-picker results come back through onActivityResult. Images go
 * through a square crop into selectedImage, and videos under the size limit are held in videoURI.
 * saveFromMenu checks the text, fills a Parse "Workout" object from these fields and saves it in
 * the background. On success it pushes a notice to tagged users, resets the form with clearAll and
 * sends MainActivity back to its first page with a refreshed feed. The camera path needs
 * createImageFile to have set mCurrentPhotoPath before the capture result arrives.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.baoyz.actionsheet.ActionSheet.ActionSheetListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseACL;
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
import java.util.Calendar;
import java.util.Date;

public class UploadFragment extends Fragment {

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static UploadFragment newInstance(int sectionNumber) {
		UploadFragment fragment = new UploadFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Fragment needs a public no-argument constructor so the system can rebuild it; arguments
	 * travel only through the Bundle set in newInstance.
	 */
	public UploadFragment() {
	}
	

	/**
	 * When non-null at save time, saveFromMenu decodes a bitmap from this URI and it replaces
	 * selectedImage before upload.
	 */
	protected Uri selectedImageURI;
	/**
	 * Toggled by the lock button and written to the workout as "1" for private or "0" for public.
	 */
	private boolean isPrivate;
	ImageButton photoButton, privacyButton, locationButton,
			taggedFriendsButton, timeButton;
	/**
	 * A non-null value sends saveFromMenu down the video branch, which reads the whole file into
	 * memory and shows a progress dialog that cannot be cancelled.
	 */
	Uri videoURI;
	String videoPath;
	protected EditText workoutTitle, workoutDescription;
	/**
	 * workoutLocation uses "0" to mean no location chosen. workoutDate holds whole seconds since
	 * the epoch as a string, and null means the upload time is used instead. workoutUploadDate is
	 * set only when a save starts.
	 */
	private String workoutLocation, workoutDate, workoutUploadDate;
	/**
	 * Bitmap from the last successful crop; saveFromMenu JPEG-encodes it and attaches it as the
	 * workout image.
	 */
	private Bitmap selectedImage;
	/**
	 * Set in onAttach, so onCreateView and the click handlers can use it before or alongside
	 * getActivity().
	 */
	public Activity mActivity;
	Tracker mTracker;
	/**
	 * Request code that lets onActivityResult tell the friend picker's result apart from the
	 * camera, gallery and crop results.
	 */
	private static final int TAGGED_FRIENDS_RETURN = 3;
	/**
	 * Friend user IDs used for the push query; the whole list is handed to the picker and replaced
	 * by the list it returns.
	 */
	public ArrayList<String> taggedFriendsArray = new ArrayList<>();
	protected MainActivity mainActivity;
	/**
	 * Disabled while a save is in flight and re-enabled in every save callback and in the
	 * read-failure path, so one tap creates at most one upload.
	 */
	TextView saveButton;
	
	@Override
	public void onAttach(Activity activity)
	{
	    super.onAttach(activity);
	    // Kept so onCreateView can cast the host to MainActivity.
	    mActivity=activity;
	}


	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.upload_fragment,
				container, false);
		// The host must be a MainActivity or this cast throws ClassCastException; the fragment's
		// tag is stored on it.
		mainActivity=(MainActivity) mActivity;
		mainActivity.uploadFragmentTag=getTag();
		// The camera may outlive this page, so the photo's path is kept with its state.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}
		// Touching empty space on the page hides the keyboard; returning false lets the touch keep
		// going to other handlers.
		rootView.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		        View focus = getActivity().getCurrentFocus();
		        if (focus != null) {
		            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		        }
		        return false;
		    }
		});
		//Intialize Analytics Tracking
		MyApplication application = (MyApplication) getActivity().getApplication();
		// A screen view is sent each time the view is created, not once per fragment.
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("Upload");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());


		final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_upload);
		
		TextView cancelButton = (TextView) toolbar.findViewById(R.id.uploadCancel);
		cancelButton.setOnClickListener(new OnClickListener(){


			@Override
			public void onClick(View v) {
				// Cancel discards every field and media choice without confirmation.
				clearAll();
			}
			
		});
		
		saveButton = (TextView) toolbar.findViewById(R.id.uploadSave);
		saveButton.setOnClickListener(new OnClickListener(){


			@Override
			public void onClick(View v) {
				saveFromMenu();
			}
			
		});
		
		// "0" is the unset marker that clearAll also restores.
		workoutLocation = "0";

		workoutTitle = (EditText) rootView.findViewById(R.id.workoutTitleEditText);
		workoutDescription = (EditText) rootView.findViewById(R.id.workoutDescriptionEditText);
		
		// The font is loaded from assets each time the view is built and applied to both fields
		// and both toolbar labels.
		final Typeface ubuntuRegular = Typeface.createFromAsset(mActivity.getAssets(),"fonts/Ubuntu-R.ttf");
		workoutTitle.setTypeface(ubuntuRegular);
		workoutDescription.setTypeface(ubuntuRegular);
		cancelButton.setTypeface(ubuntuRegular);
		saveButton.setTypeface(ubuntuRegular);
		
		// placeholder first entry; an empty first element means no friends are tagged
		taggedFriendsArray.add("");
		// Each newly built view starts public, matching the blue lock icon.
		isPrivate = false;
		
		photoButton = (ImageButton) rootView.findViewById(R.id.uploadPhoto);
		photoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When any media is already chosen, the sheet adds a third option, Clear Image;
				// otherwise only the camera and gallery options appear.
				if (selectedImage != null || selectedImageURI != null || videoURI != null) {

					ActionSheet.createBuilder(mActivity, getFragmentManager())
					.setCancelButtonTitle("Cancel")
					.setOtherButtonTitles("Take Photo", "Choose from Gallery", "Clear Image")
					.setCancelableOnTouchOutside(true).setListener(
							new ActionSheetListener() {

								@Override
								public void onDismiss(
										ActionSheet actionSheet,
										boolean isCancel) {
								}

								@Override
								public void onOtherButtonClick(
										ActionSheet actionSheet,
										int index) {

									// The camera launches only when an app can handle the intent
									// and the temp file was created; an IOException leaves
									// photoFile null, so nothing happens and no message is shown.
									if (index == 0){
										Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
											File photoFile = null;
											try {
												photoFile = createImageFile();
											} catch (IOException ex) {
											}
											if (photoFile != null) {
												// With EXTRA_OUTPUT the camera writes the full image
												// into the file, so onActivityResult crops from
												// mCurrentPhotoPath rather than reading the result
												// intent.
												takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
														Uri.fromFile(photoFile));
												startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
											}
										}
									}
									else if(index==1){
										Intent intent = new Intent(Intent.ACTION_PICK);
										intent.setType("*/*");
										intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
										startActivityForResult(intent, 999);

									}
									else if (index==2){
										// Clearing drops every media field, so the next save sends
										// neither image nor video, and the camera icon returns to
										// its default.
										videoPath=null;
										videoURI=null;
										selectedImageURI=null;
										selectedImage=null;
										photoButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_upload));
									}

								}
							}).show();
				} else {
					// Same camera and gallery handling as the sheet above, without the clear
					// option.
					ActionSheet.createBuilder(mActivity, getFragmentManager())
					.setCancelButtonTitle("Cancel")
					.setOtherButtonTitles("Take Photo", "Choose from Gallery")
					.setCancelableOnTouchOutside(true).setListener(
							new ActionSheetListener() {

								@Override
								public void onDismiss(
										ActionSheet actionSheet,
										boolean isCancel) {
								}

								@Override
								public void onOtherButtonClick(
										ActionSheet actionSheet,
										int index) {

									if (index == 0){
										Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
											File photoFile = null;
											try {
												photoFile = createImageFile();
											} catch (IOException ex) {
											}
											if (photoFile != null) {
												takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
														Uri.fromFile(photoFile));
												startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
											}
										}
									}
									else if(index==1){
										Intent intent = new Intent(Intent.ACTION_PICK);
										intent.setType("*/*");
										intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
										startActivityForResult(intent, 999);

									}

								}
							}).show();

				}

			}
		});

		privacyButton = (ImageButton) rootView.findViewById(R.id.uploadLock);
		privacyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips the flag and swaps the icon, so the red lock means private and
				// the blue one public.
				if (isPrivate == false) {
					isPrivate = true;
					
					privacyButton.setImageDrawable(getResources().getDrawable(R.drawable.lock_check_red));
				} else {
					isPrivate = false;
					privacyButton.setImageDrawable(getResources().getDrawable(R.drawable.lock_hole_blue));
				}
			}

		});
		locationButton = (ImageButton) rootView.findViewById(R.id.uploadLocation);
		
		locationButton.setOnClickListener(new OnClickListener(){


			@Override
			public void onClick(View v) {
				// A new dialog is built on every tap; its text field starts empty each time.
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				LayoutInflater mInflater = mActivity.getLayoutInflater();
				View dialoglayout = mInflater.inflate(
						R.layout.location_picker_fragment, null);
				builder.setView(dialoglayout);
				final EditText location = (EditText) dialoglayout
						.findViewById(R.id.locationEditText);

				builder.setPositiveButton(R.string.set_location, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only spaces are stripped for the emptiness check, so "   " leaves the
						// location and icon unchanged; accepted text is stored exactly as typed.
						if (!location.getText().toString().replace(" ", "").equals("")) {
							workoutLocation = location.getText().toString();
							locationButton.setImageResource(R.drawable.location_green);
						}

					}
				});
				builder.setNegativeButton(R.string.cancel, null);

				builder.show();
	
			}
			
		});

		taggedFriendsButton = (ImageButton) rootView.findViewById(R.id.uploadTaggedFriends);

		taggedFriendsButton.setOnClickListener(new OnClickListener(){


			@Override
			public void onClick(View v) {
				// The current list goes to the picker, and its reply arrives under
				// TAGGED_FRIENDS_RETURN.
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), AddTaggedFriend.class);
				intent.putExtra("taggedFriendsArray", taggedFriendsArray);
				startActivityForResult(intent, TAGGED_FRIENDS_RETURN);
			}
			
		});

		timeButton = (ImageButton) rootView.findViewById(R.id.uploadTime);
		timeButton.setOnClickListener(new OnClickListener(){


			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				LayoutInflater mInflater = mActivity.getLayoutInflater();
				View dialoglayout = mInflater.inflate(
						R.layout.date_time_picker_fragment, null);
				// The time picker starts hidden; one button swaps between the two pickers, and its
				// label tells which one is showing.
				final TimePicker timePicker = (TimePicker) dialoglayout.findViewById(R.id.timePicker1);
				timePicker.setVisibility(View.GONE);
				final DatePicker datePicker = (DatePicker) dialoglayout.findViewById(R.id.datePicker1);
				//no date can be greater than todays date :)
				datePicker.setMaxDate(System.currentTimeMillis()); 
				final Button setTimeButton = (Button) dialoglayout
						.findViewById(R.id.setTimeButton);
				setTimeButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Which picker is visible is read from the button's label: if the label is
						// not back_to_date, the date picker is showing and the view switches to
						// time.
						if (!setTimeButton.getText().toString().equals(
								getString(R.string.back_to_date))) {
							setTimeButton
							.setText(R.string.back_to_date);
							timePicker.setVisibility(View.VISIBLE);
							datePicker.setVisibility(View.GONE);

						} else {
							setTimeButton
							.setText(R.string.set_time);
							timePicker.setVisibility(View.GONE);
							datePicker.setVisibility(View.VISIBLE);

						}
					}

				});
				builder.setView(dialoglayout);

				builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//get date and time together
						Calendar c = Calendar.getInstance();
						// Calendar.set takes the DatePicker's zero-based month as is, and the hour
						// as 0–23. Seconds and milliseconds keep the values from getInstance().
						c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						// Converts milliseconds to whole seconds by truncation; for example,
						// 1500000000123 ms becomes 1500000000.
						long parseDateValue = c.getTimeInMillis()/1000L;
						workoutDate = String.valueOf(parseDateValue);
						timeButton.setImageResource(R.drawable.date_green);
					}
				});
				builder.setNegativeButton(R.string.cancel, null);

				builder.show();

	
			}
			
		});
		
		
		return rootView;
	}
	
	    /**
	     * No items are added; the call only defers to the superclass.
	     */
	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    	super.onCreateOptionsMenu(menu, inflater);
	    }
	    
		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle action bar item clicks here.
	        int id = item.getItemId();

	        // Only uploadCancel has an action, yet true is returned for every item, so no
	        // selection is passed on.
	        switch(id)
	        {
	            case R.id.uploadCancel:
	                clearAll();
					break;
	        }
	        return true;
	    }
		
		/**
		 * Restores every field, flag and icon to its starting state and hides the keyboard.
		 * taggedFriendsArray is left empty rather than holding the "" placeholder; saveFromMenu
		 * puts the placeholder back when it finds the list empty.
		 */
		public void clearAll() {
			workoutLocation="0";
			workoutTitle.setText("");
			workoutDescription.setText("");
			taggedFriendsArray.clear();
			workoutDate=null;
			isPrivate = false;
			privacyButton.setImageDrawable(getResources().getDrawable(R.drawable.lock_hole_blue));
			taggedFriendsButton.setImageDrawable(getResources().getDrawable(R.drawable.tagged_friends_blue));
			locationButton.setImageDrawable(getResources().getDrawable(R.drawable.location_blue));
			timeButton.setImageDrawable(getResources().getDrawable(R.drawable.date_blue));
			videoPath = null;
			videoURI = null;
			selectedImageURI = null;
			selectedImage = null;
			photoButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_upload));
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			View focus = getActivity().getCurrentFocus();
			if (focus != null) {
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}

		/**
		 * A "file:" URI string for the camera's output file, set by createImageFile and kept
		 * across state saves.
		 */
		String mCurrentPhotoPath;

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Without this, a rebuilt fragment would lose the path and could not crop the captured
			// photo.
			outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
		}

		/**
		 * Request code for camera capture, distinct from 999, TAGGED_FRIENDS_RETURN and the crop
		 * library's codes.
		 */
		static final int REQUEST_IMAGE_CAPTURE = 74;
		
		
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent result) {
			//Take photo from camera
			if (requestCode == REQUEST_IMAGE_CAPTURE && mActivity.RESULT_OK == resultCode)
			{
				beginCrop(Uri.parse(mCurrentPhotoPath));
			}
			
			// A null result, as on a cancelled pick, skips this branch.
			if (requestCode == 999 && result != null) {
				Uri selectedUri = result.getData();

				/*
				 * Pull out the MIME type from the content provider
				 */
				String[] columns = { MediaStore.MediaColumns.DATA,
						MediaStore.MediaColumns.MIME_TYPE };
				// Both the file path and the MIME type are requested, but only the MIME type
				// decides the branch below.
				Cursor cursor = mActivity.getContentResolver().query(selectedUri, columns, null,
						null, null);
				cursor.moveToFirst();

				int mimeTypeColumnIndex = cursor.getColumnIndex(columns[1]);
				String mimeType = cursor.getString(mimeTypeColumnIndex);

				cursor.close();

				/*
				 * Take action
				 */
				if (mimeType.startsWith("image")) {
					// The image is not stored yet; selectedImage is set only after the crop
					// succeeds in handleCrop. Any chosen video is dropped.
					beginCrop(selectedUri);
					videoURI = null;
				} else if (mimeType.startsWith("video")) {
					InputStream iStream = null;
					byte[] inputData = null;
					//get inputStream from selectedUri
					// A video that can't be opened or read leaves the current selection as it was.
					try {
						iStream = mActivity.getContentResolver()
								.openInputStream(selectedUri);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					} 
					//get bytes from inputStream
					try {
						inputData = getBytes(iStream);
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
					// 10485760 is 10 × 1024 × 1024 bytes. The video is read fully into memory to
					// measure it, and a file of exactly that size is rejected.
					if (!(inputData.length < 10485760)) {// must be under 10 MB

						Toast.makeText(mActivity, "File too big, please try a shorter video",
								Toast.LENGTH_LONG).show();
					}
					else {
						// Accepting a video clears both image fields, so one media kind is held at
						// a time.
						selectedImage = null;
						selectedImageURI = null;
						videoURI =selectedUri;
						photoButton
								.setImageResource(R.drawable.camera_upload_green);
					}
				}
			}
			// Crop.REQUEST_PICK results come from the crop library's own picker and go straight
			// into cropping.
			if (requestCode == Crop.REQUEST_PICK && resultCode == mActivity.RESULT_OK)
			{
				beginCrop(result.getData());
			}
			else if (requestCode == Crop.REQUEST_CROP) {
				// Crop results are handled whatever the result code; handleCrop picks between
				// success, error and cancel.
				handleCrop(resultCode, result);
			} else if (requestCode == TAGGED_FRIENDS_RETURN && resultCode == mActivity.RESULT_OK) {
				// A single "" means everyone was untagged.
				taggedFriendsArray = result.getStringArrayListExtra("3");
				// The returned list fully replaces the field; its first entry sets the icon, green
				// when a friend ID leads and blue for the "" placeholder.
				taggedFriendsButton.setImageResource(taggedFriendsArray.get(0).equals("")
						? R.drawable.tagged_friends_blue : R.drawable.tagged_friends_green);
			}
		}

		public void beginCrop(Uri source) {
	        // The destination is a fixed "cropped" file in the cache directory, so each crop
	        // overwrites the last; asSquare forces a 1:1 result.
	        Uri destination = Uri.fromFile(new File(mActivity.getCacheDir(), "cropped"));
	        // The crop is started from the activity, so its result is delivered to the activity's
	        // onActivityResult.
	        Crop.of(source, destination).asSquare().start(mActivity);
	    }

	    public void handleCrop(int resultCode, Intent result) {
	        // On success the output is first passed to ImageUtils.normalizeImageForUri, then
	        // decoded into selectedImage; an IOException leaves the earlier selection and icon as
	        // they were.
	        if (resultCode == mActivity.RESULT_OK) {
	        	try {
					ImageUtils.normalizeImageForUri(mActivity, Crop.getOutput(result));
				
	            selectedImage = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(),
						Crop.getOutput(result));
					photoButton
							.setImageResource(R.drawable.camera_upload_green);}
	        	  catch (IOException e) {
						e.printStackTrace();
					}
	        	
	        } else if (resultCode == Crop.RESULT_ERROR) {
	            // Errors show the library's message; a cancelled crop matches neither branch and
	            // changes nothing.
	            Toast.makeText(mActivity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
	        }
	    }
		
		public void saveFromMenu() {
			//before save check to see if title and description are filled out
			if ((!workoutTitle.getText().toString().replace(" ", "").equals("") && !workoutDescription.getText().toString().replace(" ", "").equals(""))) { 
				
				// Disabled only after the title and description pass the check, so a rejected
				// attempt leaves the button usable.
				saveButton.setEnabled(false);
				// Seconds since the epoch, shared by workoutUploadDate, the fallback workoutDate
				// and the workoutID hash.
				workoutUploadDate = String.valueOf(System.currentTimeMillis() / 1000L);
				// Anyone may read the workout, but only the current user may change it.
				ParseACL workoutACL = new ParseACL();
				workoutACL.setPublicWriteAccess(false);
				workoutACL.setPublicReadAccess(true);
				workoutACL.setWriteAccess(ParseUser.getCurrentUser(), true);

				//upload to parse
				final ParseObject workout = new ParseObject("Workout");
				//put values into parse tables
				workout.put("workoutTitle", workoutTitle.getText().toString().trim());
				workout.put("workoutDescription", workoutDescription.getText().toString().trim());
				// The owner's "userID" field from the current Parse user, also used in the ID
				// hash.
				workout.put("workoutOwnerID", ParseUser.getCurrentUser().get("userID"));
				workout.put("workoutLocation", workoutLocation);
				// Privacy is stored as the string "1" or "0", not a boolean.
				if (isPrivate) {
					workout.put("workoutPrivacy", "1");
				} else {
					workout.put("workoutPrivacy", "0");
				}
				// "0" stays only when no image is attached; the image branch below overwrites it.
				workout.put("workoutMediaURL", "0");
				workout.put("viewCount", 0);
				workout.put("workoutUploadDate", workoutUploadDate);
				//Location coordinates
				workout.put("workoutLocationLatitude", "x");
				workout.put("workoutLocationLongitude", "x");
				// With no date picked, the workout date equals the upload time, so both fields
				// hold the same seconds value.
				if (workoutDate == null) {
					workout.put("workoutDate", workoutUploadDate);
				} else {
					workout.put("workoutDate", workoutDate);
				}
				// The ID is getSHA256 of the upload seconds joined with the user ID; for example,
				// "1500000000" and "u42" hash the text "1500000000u42".
				workout.put("workoutID",((MyApplication) getActivity().getApplication())
						.getSHA256(workoutUploadDate
								+ ParseUser.getCurrentUser().get("userID")));
				workout.put("commentCount", 0);
				//there will always be something in taggedFriendsArray becasue if its empty, then following code will put one 
				if (taggedFriendsArray.size() != 0) {
					workout.put("workoutTaggedFriends", taggedFriendsArray);
				}else {
					taggedFriendsArray.add("");
					workout.put("workoutTaggedFriends", taggedFriendsArray);
				}
				
				// A URI selection takes priority: the bitmap decoded here replaces any cropped
				// one; if decoding throws, the older bitmap is kept.
				if (selectedImageURI != null) // new image selected from gallery
				{
					try {
						selectedImage = MediaStore.Images.Media
								.getBitmap(getActivity()
										.getApplicationContext()
										.getContentResolver(), selectedImageURI);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				workout.put("workoutOwner",
						ParseUser.getCurrentUser());
				//save image if not null
				if (selectedImage!=null) {
					// change to byte array
					ByteArrayOutputStream stream = new ByteArrayOutputStream();

					// Quality 100 is the JPEG maximum. The file is named with the same hash as
					// workoutID, and its save is started here, before the workout object's save.
					selectedImage.compress(Bitmap.CompressFormat.JPEG, 100,
							stream);
					byte[] image = stream.toByteArray();
					ParseFile file = new ParseFile(
							((MyApplication) getActivity()
									.getApplication())
									.getSHA256(workoutUploadDate
											+ ParseUser.getCurrentUser().get(
													"userID")), image);
					file.saveInBackground();
					workout.put("workoutMediaURL",
							"https://storage.example/workouts/updateApp");
					workout.put("workoutImage", file);
				}
				// The same ACL applies to both branches below.
				workout.setACL(workoutACL);
				//convert videos to bytes
				if (videoURI != null) {
					// The video branch reads the whole file, then shows a dialog the user cannot
					// dismiss, which stays up until the save callback hides it.
					InputStream iStream = null;
					byte[] inputData = null;
					try {

						iStream = mActivity.getContentResolver().openInputStream(
								videoURI);
						inputData = getBytes(iStream);
						final ProgressDialog mDialog = new ProgressDialog(
								mActivity);
						mDialog.setMessage(getActivity().getString(R.string.uploading_workout_dialog));
						mDialog.setCancelable(false);
						mDialog.show();
						// The video file is named by the workoutID set above and labelled
						// "video/mp4".
						final ParseFile videoFileParse = new ParseFile(
								(String) workout.get("workoutID"), inputData,
								"video/mp4");

						workout.put("workoutVideo", videoFileParse);

						workout.saveInBackground(new SaveCallback() {

							@Override
							public void done(ParseException e) {
								if (e == null) {
									//enable button
									saveButton.setEnabled(true);
									// Push runs only when the first entry is a real friend ID
									// rather than the "" placeholder.
									if (!taggedFriendsArray.get(0).equals("")) {
										 // Find devices associated with these users
										    ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
										    // Matches the installations whose userID is any ID in
										    // the tagged list.
										    pushQuery.whereContainedIn("userID", taggedFriendsArray);
										    // Send push notification to query
										    ParsePush push = new ParsePush();
										    push.setQuery(pushQuery);
										    push.setMessage(ParseUser.getCurrentUser().get("userDisplayName")+" tagged you in a workout!");
										    push.sendInBackground();
									}
									mDialog.hide();
									InputMethodManager inputManager = (InputMethodManager) getActivity()
											.getApplicationContext()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);
									View focus = getActivity().getCurrentFocus();
									if (focus != null) {
										inputManager.hideSoftInputFromWindow(focus.getWindowToken(),
												InputMethodManager.HIDE_NOT_ALWAYS);
									}
									clearAll();
									// After the form is reset, the pager moves to page 0 and the
									// feed is refreshed with argument 0.
									MainActivity main=(MainActivity) getActivity();
									main.mViewPager.setCurrentItem(0);
									main.feedFragment.updateFeed(0);
									Toast.makeText(
											getActivity()
											.getApplicationContext(),
											"Workout Posted Successfully",
											Toast.LENGTH_SHORT).show();

								} else {
									mDialog.hide();
									// The failure reason is sent as an analytics event. The form
									// is not cleared, so the user can retry with the same content.
									mTracker.send(new HitBuilders.EventBuilder()
									.setCategory("Error Uploading")
									.setAction(e.getLocalizedMessage())
									.build());
									//enable button
									saveButton.setEnabled(true);
								}
							}
						});
					} catch (IOException e1) {
						// A failed read never starts the upload, so the button is re-enabled here;
						// no dialog has been shown yet.
						saveButton.setEnabled(true);
						e1.printStackTrace();
					}
				} else {
					// Without a video the dialog can be dismissed; dismissing it does not stop the
					// save.
					final ProgressDialog mDialog = new ProgressDialog(
							getActivity());
					mDialog.setMessage(getActivity().getString(R.string.uploading_workout_dialog));
					mDialog.setCancelable(true);
					mDialog.show();
					workout.saveInBackground(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							if (e == null) {
								saveButton.setEnabled(true);
								// Same success handling as the video branch: push to tagged users,
								// hide the dialog, hide the keyboard, reset and return to the
								// feed.
								if (!taggedFriendsArray.get(0).equals("")) {
									 // Find devices associated with these users
									    ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
									    pushQuery.whereContainedIn("userID", taggedFriendsArray);
									    // Send push notification to query
									    ParsePush push = new ParsePush();
									    push.setQuery(pushQuery);
									    push.setMessage(ParseUser.getCurrentUser().get("userDisplayName")+" tagged you in a workout!");
									    push.sendInBackground();
								}
								mDialog.hide();
								
								InputMethodManager inputManager = (InputMethodManager) getActivity()
										.getApplicationContext()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								View focus = getActivity().getCurrentFocus();
								if (focus != null) {
									inputManager.hideSoftInputFromWindow(focus.getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
								}
								clearAll();
								MainActivity main=(MainActivity) getActivity();
								main.mViewPager.setCurrentItem(0);
								main.feedFragment.updateFeed(0);
								Toast.makeText(
										getActivity()
										.getApplicationContext(),
										"Workout Posted Successfully",
										Toast.LENGTH_SHORT).show();

							} else {
								// This branch shows a toast instead of logging an analytics event;
								// the form is kept for a retry.
								Toast.makeText(getActivity()
										.getApplicationContext(), "Error Posting Workout :(",
										Toast.LENGTH_SHORT).show();
								//enable button
								saveButton.setEnabled(true);
							}
						}
					});

				}

			} else {
				// Either field empty or spaces-only blocks the save and leaves everything
				// untouched.
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.workout_cannot_be_empty, Toast.LENGTH_SHORT)
						.show();
			}
		}
		
	    /**
	     * Copies the stream in 1024-byte chunks until read returns -1, then closes it; the result
	     * holds the whole content in memory.
	     */
	    public byte[] getBytes(InputStream inputStream) throws IOException {
	    	ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	    	int bufferSize = 1024;
	    	byte[] buffer = new byte[bufferSize];

	    	int len = 0;
	    	while ((len = inputStream.read(buffer)) != -1) {
	    		byteBuffer.write(buffer, 0, len);
	    	}
	    	inputStream.close();
	    	return byteBuffer.toByteArray();
	    }
	    
	    //take picture
		private File createImageFile() throws IOException {
		    // Create an image file name
		    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		    // The prefix is "JPEG_" plus a yyyyMMdd_HHmmss timestamp; createTempFile adds its own
		    // unique characters before ".jpg", so two captures in the same second still get
		    // separate files.
		    String imageFileName = "JPEG_" + timeStamp + "_";
		    // The file goes in the shared public Pictures directory on external storage, not in
		    // app-private storage.
		    File storageDir = Environment.getExternalStoragePublicDirectory(
		            Environment.DIRECTORY_PICTURES);
		    File image = File.createTempFile(
		        imageFileName,  /* prefix */
		        ".jpg",         /* suffix */
		        storageDir      /* directory */
		    );

		    // Save a file: path for cropping after capture
		    mCurrentPhotoPath = "file:" + image.getAbsolutePath();
		    // mCurrentPhotoPath has been set from this file, so the capture result can later be
		    // cropped from it.
		    return image;
		}

		
}
