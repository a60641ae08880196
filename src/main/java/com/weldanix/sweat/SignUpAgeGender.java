/*
 * Collects the birth date and gender for a new account, then creates that account on Parse from
 * the sign-up data passed in the intent and opens the main screen. onCreate reads the passed
 * UserObject and the profile image, pre-fills both buttons and starts the animated background, and
 * onClick then handles each button. The fields birthdate, gender, selectedImage, user and file
 * carry state from onCreate and the pickers into the save step, whose callbacks run after onClick
 * has returned. When there is an image, it is uploaded first, and sign-up starts only inside that
 * upload's callback, so the user record can hold the file and its URL.
 */
package com.weldanix.sweat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class SignUpAgeGender extends FragmentActivity implements View.OnClickListener{
	
	/**
	 * Every menu item is reported as handled, and no action is taken.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item	)	{		return	true;	}
	@Override	protected	void	onPause() {
        super.onPause();
        }
    @Override	protected	void	onResume() {
        super.onResume();
       }
    @Override	protected	void	onStop() {
   	   super.onStop();
    	
    }
    @Override	protected	void	onDestroy() {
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
    /**
     * super is not called, so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {
         }   
 	
	Button ageButton;
	Button genderButton;
	Button nextButton;
	
	/**
	 * Holds "Male", "Female" or "Other", or null while no gender is chosen; null keeps the gender
	 * key off the saved user.
	 */
	String gender;
	
	/**
	 * Stays null until a date is pre-filled or picked; null keeps dateOfBirth off the saved user.
	 */
	Date birthdate;
	
	/**
	 * The profile picture; when it is null, sign-up skips the upload and keeps the default image
	 * URL.
	 */
	Bitmap selectedImage;
	
	/**
	 * Kept as a field so the upload callback can read the saved file and its URL.
	 */
	ParseFile file;
	
	/**
	 * A field so the asynchronous callbacks can reach the same object they save.
	 */
	ParseUser	user;
	
	/**
	 * The data entered on earlier screens, which the save step copies onto the Parse user.
	 */
	UserObject passedUserObject;
	
	Tracker	mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_age_gender);
		
	    Typeface ubuntuRegular = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");
	    Typeface ubuntuLight = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-L.ttf");
	    Typeface ubuntuMedium = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-M.ttf");
	    
		// Obtain the shared Tracker instance.
	    MyApplication application = (MyApplication) getApplication();
	    mTracker = application.getDefaultTracker();
		
	    mTracker.setScreenName("Sign Up Age Gender");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    
	    Button alreadyOnButton = (Button) findViewById(R.id.signupAgeGenderAlreadyOnButton);
		alreadyOnButton.setOnClickListener(this);
		nextButton = (Button) findViewById(R.id.signupAgeGenderSaveButton);
		nextButton.setOnClickListener(this);
		
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras with "passedUserObject"; without extras getExtras returns
		// null and this line throws.
		passedUserObject = extras.getParcelable("passedUserObject");
		
		if (selectedImage == null) {
			
			// Raw bytes in the intent are preferred and decoded here; otherwise the image held by
			// the application is used, which may be null.
			if (getIntent().hasExtra("byteArray")) {
				selectedImage = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("byteArray"),0,getIntent().getByteArrayExtra("byteArray").length);
			} else {
				selectedImage =	((MyApplication)this.getApplication()).getImage();
			}
		}
		
		
		LinearLayout background = (LinearLayout) findViewById(R.id.signupAgeGenderLayout);
		
		GradientDrawable gradient1 = new	GradientDrawable	(  
			    GradientDrawable.Orientation.TOP_BOTTOM,
			    new int[] {Color.parseColor("#3399ff"), Color.parseColor("#3E687F")}  
			    );
		GradientDrawable gradient2 = new	GradientDrawable	(
			    GradientDrawable.Orientation.TOP_BOTTOM,
			    new int[] {Color.parseColor("#59C2FF"), Color.parseColor("#3E687F")}
			    );
		GradientDrawable gradient3 = new	GradientDrawable	(
			    GradientDrawable.Orientation.TOP_BOTTOM,
			    new int[] {Color.parseColor("#59C2FF"), Color.parseColor("#299BFF")}  
			    );
		GradientDrawable gradient4 = new	GradientDrawable (
			    GradientDrawable.Orientation.TOP_BOTTOM,
			    new int[] {Color.parseColor("#0073e6"), Color.parseColor("#299BFF")}
			    );
		GradientDrawable gradient5 = new	GradientDrawable	(
			    GradientDrawable.Orientation.TOP_BOTTOM,
			    new int[] {Color.parseColor("#0073e6"), Color.parseColor("#59C2FF")}
			    );
		GradientDrawable gradient6 = new	GradientDrawable	(
			    GradientDrawable.Orientation.TOP_BOTTOM,
			    new int[] {Color.parseColor("#A1DDFF"), Color.parseColor("#59C2FF")}
			    );
		GradientDrawable gradient7 = new	GradientDrawable	(
			    GradientDrawable.Orientation.TOP_BOTTOM,
			    new int[] {Color.parseColor("#3399FF"), Color.parseColor("#3E687F")}
			    );
	
		Drawable[] layers =	new	Drawable[7];
	
		layers[0]	=	gradient1;
		layers[1]	=	gradient2;
		layers[2]	=	gradient3;
		layers[3]	=	gradient4;
		layers[4]	=	gradient5;
		layers[5]	=	gradient6;
		layers[6]	=	gradient7;
	
		TransitionDrawable transitionDrawable	=	new	TransitionDrawable(	layers	);
		
		background.setBackground(transitionDrawable);
		
		// The same seven gradients go to CyclicTransitionDrawable, which replaces the
		// TransitionDrawable set just above as the background.
		CyclicTransitionDrawable cross = 	new	CyclicTransitionDrawable(	layers	);
		background.setBackground(cross);
		cross.startTransition	(	5000,50	);

		ageButton = (Button) findViewById(R.id.signupAgeButton);
		ageButton.setOnClickListener(this);
		genderButton = (Button) findViewById(R.id.signupGenderButton);
		genderButton.setOnClickListener(this);
			
		// Pre-fills the date when the passed object already has one; this label uses a two-digit
		// year, while the picker dialog writes four.
		if (passedUserObject.age != null)	{

			birthdate = passedUserObject.age;
			final long timestamp	=	birthdate.getTime();		
			CharSequence ageString	=	DateFormat.format("MM/dd/yy", timestamp);
			ageButton.setText(ageString);
			
		}
			
				
		// Only the exact lower-case values "male" and "female" are mapped; any other value leaves
		// gender null and the button text as it was.
		if (passedUserObject.gender	!=	null)	{
			if (passedUserObject.gender.equals(	"male"	))	{
				gender	=	"Male";
				genderButton.setText(gender);
			}	
		
			if (passedUserObject.gender.equals(	"female"	))	{
				gender	=	"Female";
				genderButton.setText(gender);
			}
		}
		
		
		
		TextView almostDone = (TextView) findViewById(R.id.signupAgeGenderAlreadyDoneLabel);
		TextView signupAgeGenderDescription = (TextView) findViewById(R.id.signupAgeGenderDescription);
		signupAgeGenderDescription.setTypeface(ubuntuLight);
		almostDone.setTypeface(ubuntuMedium);
		
		
		ageButton.setTypeface(ubuntuLight);
		
		alreadyOnButton.setTypeface(ubuntuLight);	
		nextButton.setTypeface(ubuntuRegular);	
		genderButton.setTypeface(ubuntuLight);
	}
	

	@Override
	public void onClick(View view) {
		
		switch(view.getId()) {
		
		case R.id.signupAgeGenderAlreadyOnButton:
			
			
			Intent nextSignUp = new Intent(SignUpAgeGender.this,Login.class);
			startActivity(nextSignUp);
			
			break;
			
			
		case R.id.signupAgeButton:
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(SignUpAgeGender.this);
	    	LayoutInflater inflater = getLayoutInflater();
	    	View dialoglayout = inflater.inflate(R.layout.choose_birthdate, null);
	    	final DatePicker datePicker = (DatePicker) dialoglayout.findViewById(R.id.chooseBirthdayDatePicker);
	    	
	    	// Capping the picker at the current time keeps birth dates in the future from being
	    	// chosen.
	    	datePicker.setMaxDate(System.currentTimeMillis());
	    	
	    	dialog.setView(dialoglayout);
	    	dialog.setPositiveButton(R.string.done,	new	DialogInterface.OnClickListener()	{
	            public void onClick(DialogInterface dialogg, int which) {

	            	// This Date constructor takes years since 1900 and a zero-based month, the
	            	// same as DatePicker.getMonth; picker year 1990, month 2, day 15 gives
	            	// Date(90, 2, 15).
	            	birthdate	=	new Date(datePicker.getYear()-1900, datePicker.getMonth(), datePicker.getDayOfMonth() );
	            				
	            	long timestamp	=	birthdate.getTime();
	            				
	            	CharSequence ageString =	DateFormat.format("MM/dd/yyyy", timestamp);
					ageButton.setText(ageString);
					// Setting either the date or the gender relabels the save button "Sign Up".
					nextButton.setText("Sign Up");
					
	            }
			});

	    	// A null listener just closes the dialog, so cancelling keeps any earlier birthdate.
	    	dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();
		
			break;
		
		case R.id.signupGenderButton:
			
			ActionSheet.createBuilder(SignUpAgeGender.this, getSupportFragmentManager())
			.setCancelButtonTitle("Cancel")
			.setOtherButtonTitles("Male", "Female", "Other")
			.setCancelableOnTouchOutside(true)
			.setListener(new ActionSheet.ActionSheetListener() { 
				@Override 
				public void onDismiss(ActionSheet actionSheet, boolean isCancel) { 
			} 

			@Override 
			public void onOtherButtonClick(ActionSheet actionSheet, int index) { 
				// The index follows the order of the titles above; Cancel goes to onDismiss
				// instead, and any other index leaves gender as it was before the label update.
				if (index == 0)	{
					gender =	"Male";
				}
				
				else if (index == 1)	{
					gender = "Female";
				}
				else if (index == 2)	{
					gender = "Other";
				} 

				genderButton.setText(gender);
				nextButton.setText("Sign Up");
 
			}
			}).show();

			break;
					
		case R.id.signupAgeGenderSaveButton:
					
				// The dialog cannot be cancelled and blocks further taps; every success and
				// failure branch below dismisses it.
				final ProgressDialog mDialog = new ProgressDialog(this);
				mDialog.setMessage("Signing Up...");
				mDialog.setCancelable(false);
				mDialog.show();
				
				// Seconds since the epoch as a string: 12345678 ms becomes "12345".
				String dateSignedUp =	String.valueOf(System.currentTimeMillis()/1000);
				
				
				// A user already signed in on the device is filled in and signed up instead of a
				// new ParseUser.
				if (ParseUser.getCurrentUser() != null)	{
					
					user =	ParseUser.getCurrentUser();
					
				}  else {
					user = new ParseUser();
				}
				
				// The email serves both as the login name and as the account email.
				user.setUsername(passedUserObject.email);
				user.setPassword(passedUserObject.password);
				user.setEmail(passedUserObject.email);
				user.put("followerCount", 0);
				user.put("followingCount", 0);
				user.put("lastNotificationCheck", "0");
				user.put("userAccountLevel", "0");
				user.put("userBio", passedUserObject.userBio);
				user.put("userDisplayName", passedUserObject.username);
				// A lower-cased copy of the display name is stored next to the name as typed.
				user.put("userDisplayNameLowercase", passedUserObject.username.toLowerCase());
				user.put("userID", passedUserObject.userID);
				user.put("userImageURL", "http://fitness-app.example/images/default.png");
				user.put("userLocation", passedUserObject.userLocation);
				user.put("userSinceDate", dateSignedUp);
				user.put("userFollowingList", new ArrayList<String>());
				user.put("userSubscriptionLevel", "1");
				user.put("interests", passedUserObject.interests);
				user.put("isFake", 0);
				
				// Gender and birth date are written only when they were set, so unset values leave
				// the keys absent rather than null.
				if (gender != null)	{
					user.put("gender", gender);
				}
				
				if (birthdate != null)	{
					user.put("dateOfBirth", birthdate);
				}
				
				// Anyone may read the user record, and public writes are denied.
				ParseACL defaultACL =   new   ParseACL();      
			    defaultACL.setPublicWriteAccess(false);
			    defaultACL.setPublicReadAccess(true);
			    defaultACL.setPublicWriteAccess(false);
				user.setACL(defaultACL);		
				
				
				if (selectedImage != null)	{						
					
					byte[]	byteArray	=	null;			
							
					// Bytes passed in the intent are uploaded unchanged; otherwise the bitmap is
					// encoded as JPEG at quality 100.
					if	(getIntent().hasExtra("byteArray"))	{
						byteArray	=	getIntent().getByteArrayExtra("byteArray");
					}	else {	
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byteArray =	stream.toByteArray();
					}

					// The file is named after the passed userID.
					file	=	new	ParseFile(passedUserObject.userID,byteArray);

					file.saveInBackground(new SaveCallback() {

					@Override
					public void done(ParseException e) {
						// Sign-up waits for a successful upload because the file's URL is read
						// here from the saved file; a failed upload stops with a toast and creates
						// no account.
						if (e	==	null){

							user.put("userImage",	file);
							user.put("userImageURL",	file.getUrl());
							user.signUpInBackground(new SignUpCallback() {
							public void done(ParseException e) {
								if (e == null) 	{
									mDialog.dismiss();

								// The new account is converted to a UserObject and stored on the
								// application before the main screen opens.
								UserObject usr = ((MyApplication)SignUpAgeGender.this.getApplication()).getUserObjectFromParseObject(user);
								((MyApplication)SignUpAgeGender.this.getApplication()).setSignedInUser(usr);
								Intent mainIntent = new Intent(SignUpAgeGender.this.getApplicationContext(),	MainActivity.class);
								mainIntent.putExtra("firstLoadAfterSignup","true");
								startActivity(mainIntent);
								// Finishing removes this screen, so the main screen is not stacked
								// above the sign-up flow.
								finish();
								}
								
								
								else {
									mDialog.dismiss();
									Toast.makeText(getApplicationContext(),"Error Creating User",	Toast.LENGTH_SHORT).show();
								}
								}
							});
						}
						else {
							mDialog.dismiss();
							Toast.makeText(getApplicationContext(),"Error Creating User",	Toast.LENGTH_SHORT).show();
						}
					}							
				});
				}
				else {
					user.put("userImageURL","http://fitness-app.example/images/default.png");
					// Without an image, sign-up runs at once; its success and failure handling
					// match the upload path.
					user.signUpInBackground(new SignUpCallback() {
						public void done(ParseException e) {
							if (e == null) {
								mDialog.dismiss();
								UserObject usr =((MyApplication)SignUpAgeGender.this.getApplication()).getUserObjectFromParseObject(user);
								((MyApplication)SignUpAgeGender.this.getApplication()).setSignedInUser(usr);
								Intent	mainIntent	=	new	Intent(SignUpAgeGender.this.getApplicationContext(),	MainActivity.class);
								mainIntent.putExtra("firstLoadAfterSignup",	"true");
								startActivity(mainIntent);						
								finish();
							} 			  
							
							else {
								mDialog.dismiss();
								Toast.makeText(getApplicationContext(),	"Error Creating User",	Toast.LENGTH_SHORT).show();
							}								
						}
					});
				}
				
				break;						
			}		
						
		}			
		
}
