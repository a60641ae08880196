/*
 * Builds the account settings screen and routes its buttons. Profile and interests editing open
 * other screens for a result, a switch stores the push-notification preference, and the Facebook
 * button links or unlinks through ParseFacebookUtils. Log out and account deletion clear the
 * SESSION preferences and restart at Login. onCreate turns the current ParseUser into
 * passedUserObject, whose image URL feeds the avatar and whose userID keys the deletion queries.
 * onActivityResult passes each result to ParseFacebookUtils so linking can finish, and it redraws
 * the avatar after a profile edit.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity is its own click listener, and onClick dispatches on view id, so each button
 * registered with setOnClickListener(this) needs a matching case there.
 */
public class Settings extends Activity implements View.OnClickListener{

	/**
	 * Built from the current ParseUser in onCreate and rebuilt after a successful profile edit.
	 * Its userID is the value that all three deletion queries match against.
	 */
	UserObject passedUserObject;
	Switch notificationsSwitch;
	/**
	 * Kept in a field because the switch listener writes through it long after onCreate returns.
	 */
	SharedPreferences sharedPref;
	
    Button contributionsButton;
    Button editInterestsButton;
    Button facebookButton;
    Button logOutButton;
    Button deleteAccountButton;
    Button reportIssueButton;
    Button inviteFacebookFriendsButton;
    
	Tracker mTracker;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Always call the superclass first
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_fragment);
		
		// Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();
        
        mTracker.setScreenName("Settings");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        notificationsSwitch = (Switch)findViewById(R.id.settingsNotificationsSwitch);
        
		//load saved users setting (default is enabled)
        sharedPref = getSharedPreferences("com.weldanix.weldanix.pushnotifications", MODE_PRIVATE);
        // A missing key reads as true, so a user who never touched the switch sees it on.
        boolean pushEnabled = sharedPref.getBoolean("push_notifications_enabled", true);
        if(pushEnabled){
        	notificationsSwitch.setChecked(true);
        }
        else{
        	notificationsSwitch.setChecked(false);
        }
        
        
        // The listener is attached only after setChecked above, so restoring the saved state does
        // not fire a write back to the same value.
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		    // commit writes synchronously, so the new state is stored before the callback returns.
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        // save the new switch state
		    	sharedPref.edit().putBoolean("push_notifications_enabled", isChecked).commit();
		    }
		});

		// fetchInBackground is asynchronous, so the conversion on the next line reads whatever
		// fields the local user object holds at this moment.
		ParseUser userData = ParseUser.getCurrentUser();
		userData.fetchInBackground();
		passedUserObject = ((MyApplication)getApplication()).getUserObjectFromParseObject(userData);
		
        // Both fonts are loaded from assets once and shared by every text view styled below.
        Typeface ubuntuRegular = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");
        Typeface ubuntuLight = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-L.ttf");
        
		//back button
		final ImageButton mainToolBarBackbutton = (ImageButton) findViewById(R.id.main_back_toolbar);
		mainToolBarBackbutton.setImageResource(R.drawable.back_icon);
		// Finishes without calling setResult, so the caller gets whatever result was set last,
		// which is RESULT_CANCELED unless something else set one.
		mainToolBarBackbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				finish();
			}
		});
		
    	Button editProfileButton = (Button) findViewById(R.id.settingsEditProfileButton);
    	editProfileButton.setOnClickListener(this);
    	    	
    	logOutButton = (Button) findViewById(R.id.settingsLogOutButton);
    	logOutButton.setOnClickListener(this);
		
    	deleteAccountButton = (Button) findViewById(R.id.settingsDeleteAccountButton);
    	deleteAccountButton.setOnClickListener(this);
    	
    	editInterestsButton = (Button)findViewById(R.id.settingsEditInterestsButton);
    	editInterestsButton.setOnClickListener(this);

    	reportIssueButton = (Button) findViewById(R.id.settingsReportIssueButton);
    	reportIssueButton.setOnClickListener(this);
    	
    	contributionsButton = (Button) findViewById(R.id.settingsContributionsButton);
    	contributionsButton.setOnClickListener(this);
    	contributionsButton.setTypeface(ubuntuLight);
    	
        inviteFacebookFriendsButton = (Button) findViewById(R.id.settingsInviteFacebookFriendsButton);
        inviteFacebookFriendsButton.setOnClickListener(this);
    	inviteFacebookFriendsButton.setTypeface(ubuntuLight);
    	
    	facebookButton = (Button) findViewById(R.id.settingsFacebookButton);
    	facebookButton.setOnClickListener(this);

    	//check if already linked and if so, set to unlink
    	if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
		        // The label shows the link state at creation time; the callbacks in onClick change
		        // it after a link or unlink.
		        facebookButton.setText("Unlink Facebook Account");
	    	}
	    	else{
        		facebookButton.setText("Link Facebook Account");
	    	}
    	
    	//setup rounded user image with a placeholder color
    	ImageView userImage = (ImageView)findViewById(R.id.settingsImageView);
		// 25dp rounded corners rather than a full oval; onActivityResult builds the same
		// transformation, so keep the two in step.
		Transformation transformation = new RoundedTransformationBuilder()
				.cornerRadiusDp(25)
				.oval(false)
				.build();
		// The image is resized to 700x700 and centre-cropped to fill the view, with a grey
		// placeholder while it loads.
		Picasso.with(this).load(passedUserObject.userImageURL).
		resize(700, 700).
		placeholder(new ColorDrawable(Color.parseColor("#808080"))).
		transform(transformation).
		centerCrop().
		into(userImage);
		
		//assign website link
		final Button websiteLink = (Button) findViewById(R.id.settingsWebsiteLink);
		// ACTION_VIEW on an http Uri hands the site to whatever browser the system resolves.
		websiteLink.setOnClickListener(new View.OnClickListener() {

			  @Override
			  public void onClick(View v) {
				  final Uri uri = Uri.parse("http://www.fitapp.example");
				  final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
				  startActivity(intent);
			  }
		});
		
		// grab userID of the current logged in user
		TextView userID = (TextView) findViewById(R.id.settingsUserID);
		// The handle is "@" plus the userID field; if that field is absent, string concatenation
		// produces "@null".
		String currentID = "@";
	    currentID = currentID + (String) ParseUser.getCurrentUser().get("userID");
	    userID.setText(currentID);
	    
	    //textviews
        TextView copyrightText = (TextView) findViewById(R.id.settingsAboutCopyright);
        TextView myAccountText = (TextView) findViewById(R.id.settingsMyAccountTab);
   	    TextView aboutText = (TextView) findViewById(R.id.settingsMyAboutTab);
   	    //switch
   	    notificationsSwitch.setTypeface(ubuntuLight);
   	    //buttons
	    userID.setTypeface(ubuntuRegular);
	    // Headings and the handle use the regular weight, and controls use the light weight.
	    editProfileButton.setTypeface(ubuntuLight);
	    editInterestsButton.setTypeface(ubuntuLight);
	    facebookButton.setTypeface(ubuntuLight);
	    logOutButton.setTypeface(ubuntuLight);
	    deleteAccountButton.setTypeface(ubuntuLight);
	    websiteLink.setTypeface(ubuntuLight);
	    //text
	    copyrightText.setTypeface(ubuntuRegular);
	    myAccountText.setTypeface(ubuntuRegular);
	    aboutText.setTypeface(ubuntuRegular);
	}
	
	/**
	 * Any menu item, whatever its id, returns RESULT_OK with result=1 and closes. The caller can
	 * tell this apart from back (RESULT_CANCELED, no extra) and deletion (RESULT_CANCELED,
	 * result=0).
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent returnIntent = new Intent();
		returnIntent.putExtra("result",1);
		setResult(RESULT_OK,returnIntent);
        finish();
		return true;
    }
	
	/**
	 * These lifecycle overrides only delegate to the superclass; nothing of this screen is saved
	 * or restored here, so onCreate rebuilds the whole state.
	 */
	@Override
    protected void onPause() {
         super.onPause();
    }

    @Override
    protected void onResume() {
         super.onResume();
    }

    @Override
    protected void onStop(){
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
	  case R.id.settingsInviteFacebookFriendsButton:
	      String appLinkUrl, previewImageUrl;
	      appLinkUrl = "http://link.fitapp.example/facebook-invite";
	      previewImageUrl = "http://fitapp.example/FitApp-FacebookPost.png";

	      // When the invite dialog cannot be shown, the click does nothing and gives no feedback.
	      if (AppInviteDialog.canShow()) {
	          AppInviteContent content = new AppInviteContent.Builder()
	                  .setApplinkUrl(appLinkUrl)
	                  .setPreviewImageUrl(previewImageUrl)
	                  .build();
	          AppInviteDialog.show( this, content);
	      }
	
		break;
	  case R.id.settingsEditProfileButton:
		  Intent intent = new Intent(this, EditProfile.class);
		  // Request code 2 matches the case in onActivityResult that reloads the avatar after a
		  // successful edit.
		  startActivityForResult(intent,2);
	    break;
	  case R.id.settingsEditInterestsButton:
		  	Intent chooseSportsIntent = new Intent(this, ChooseSports.class);
		    chooseSportsIntent.putExtra("callingClass", "Settings");
	        // Request code 99 has no case in onActivityResult, so returning from interest
	        // selection changes nothing on this screen.
	        startActivityForResult(chooseSportsIntent, 99);
		break;
	  case R.id.settingsFacebookButton:

	    	// link or unlink the Facebook account through ParseFacebookUtils
	    	
	    	if (!ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
	    		
	    		// Asks for the publish_actions permission. This activity is passed so the Facebook
	    		// login result comes back through onActivityResult to ParseFacebookUtils. The
	    		// callback checks isLinked instead of ex, so the label flips only when the link
	    		// took.
	    		ParseFacebookUtils.linkWithPublishPermissionsInBackground(ParseUser.getCurrentUser(), this, Arrays.asList("publish_actions"), new SaveCallback() {
	    			  @Override
	    			  public void done(ParseException ex) {
	    			    if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
	    			      facebookButton.setText("Unlink Facebook Account");
	    			    }
	    			  }
	    			});
		        
	    	}
	    	else{
	    		//user already linked, unlink
	    		
	    		ParseFacebookUtils.unlinkInBackground(ParseUser.getCurrentUser(), new SaveCallback() {
	    			  @Override
	    			  public void done(ParseException ex) {
	    			    // The label changes only on success; on failure the button keeps offering
	    			    // unlink.
	    			    if (ex == null) {
	    			      Log.d("MyApp", "The user is no longer associated with their Facebook account.");
	    			      facebookButton.setText("Link Facebook Account");
	    			    }
	    			  }
	    			});
	    	}

	    break;
	  // Logs out of Facebook first, then Parse, then clears SESSION, so no stored session remains
	  // when Login opens.
	  case R.id.settingsLogOutButton:
		  
		  //facebook log out
		  LoginManager.getInstance().logOut();
		  
		  //parse user log out
		  ParseUser.getCurrentUser();
		  ParseUser.logOut();	    	     
	    	
		// clear() empties the whole SESSION file; the push preference sits in a separate file and
		// survives log out.
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("SESSION", MODE_PRIVATE);
		preferences.edit().clear().commit();
		
		Intent i = new Intent(this, Login.class);
		// make sure the old mainActivity doesnt appear again by closing
		// other acitivites
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // Marks the caller's result as cancelled with no data before this screen finishes.
	    setResult(RESULT_CANCELED);
		startActivity(i);
		finish();
		break;
	  case R.id.settingsReportIssueButton:
		  	// The rfc822 type set below limits the chooser to mail-capable apps, and the
		  	// recipient, subject and body are only prefilled.
		  	Intent email = new Intent(Intent.ACTION_SEND);
	        email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@fitapp.example" });
	        email.putExtra(Intent.EXTRA_SUBJECT, "Issue");
	        email.putExtra(Intent.EXTRA_TEXT, "Message");

	        // need this to prompts email client only
	        email.setType("message/rfc822");

	        startActivity(Intent.createChooser(email, "Choose an Email client :"));
		  break;
	  case R.id.settingsDeleteAccountButton:
		   	// Deletion only starts from the positive button; cancel just dismisses the dialog.
		   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.delete_account);
	    	builder.setMessage(R.string.confirm_delete_account);
		    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            // User cancelled the dialog
		        }
		    });
		    // Only Facebook is logged out here; the Parse logout waits until deleteUser succeeds,
		    // because that method needs ParseUser.getCurrentUser() to find the record to delete.
		    builder.setPositiveButton(R.string.delete_account, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

		        	//facebook log out
					LoginManager.getInstance().logOut();
					
			    	//begin delete user from parse
			    	deleteAllFollowsAndFollowingForUser();
		        	
		        }
		    });

		    builder.show();
		  break;
	  // Opened without a request code, so nothing comes back to this screen.
	  case R.id.settingsContributionsButton:
		  	Intent contributionsIntent = new Intent(this, Contributions.class);
	        startActivity(contributionsIntent);
		  break;
	  }
	}
	
	/**
	 * Second step of the chain. Each match is removed with the blocking delete() inside the
	 * callback. A failed single delete is printed and skipped, so the chain still moves on to
	 * comments even if some workouts remain.
	 */
	public void deleteAllWorkoutsForUser(){
		ParseQuery<ParseObject> queryWorkoutDelete = ParseQuery.getQuery("Workout");
		queryWorkoutDelete.whereEqualTo("workoutOwnerID", passedUserObject.userID);
		
		queryWorkoutDelete.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> workoutList, ParseException e) {
				
				if( e == null){
					for(int j=0; j<workoutList.size(); j++){
						
						ParseObject workout = workoutList.get(j);

						try {
							workout.delete();
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					}
				
	    			// Reached only after the loop, so comments are never queried while workout
	    			// deletes are pending.
	    			deleteAllCommentsForUserAndUser();
				}
				else{
					// A failed query stops the chain here; follows are already gone, but the user
					// record and comments remain.
					Toast.makeText(getApplicationContext(), "Error Deleting Workouts", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Account deletion runs as a chain of background queries: follows, then workouts, then
	 * comments, then the user. Each step starts the next only from its own callback, so the user
	 * record goes last. If a query fails, the chain stops with a message.
	 */
	public void deleteAllFollowsAndFollowingForUser(){
		// Matches follows where the user is the follower.
		ParseQuery<ParseObject> queryFollowFrom = ParseQuery.getQuery("Follow");
				
		queryFollowFrom.whereEqualTo("fromUserID", passedUserObject.userID);
		
		ParseQuery<ParseObject> queryFollowTo = ParseQuery.getQuery("Follow");
		
		// Matches follows where the user is the one followed.
		queryFollowTo.whereEqualTo("toUserID", passedUserObject.userID);

		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(queryFollowFrom);
		queries.add(queryFollowTo);
		
		// The or-query returns both directions in one find. For user 42, a row from 42 to 7 and a
		// row from 7 to 42 both match and are both deleted.
		ParseQuery<ParseObject> queryFollowFinal = ParseQuery.or(queries);
		
		queryFollowFinal.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> followsList, ParseException e) {
				
				if( e == null){
					for(int k=0; k<followsList.size(); k++){
						
						ParseObject followToDelete = followsList.get(k);
						
						try {
							followToDelete.delete();
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					}
	    			// The workout step starts only after every follow has been tried, keeping the
	    			// chain strictly sequential.
	    			deleteAllWorkoutsForUser();
				}
				else{
					Toast.makeText(getApplicationContext(), "Error Deleting Follows", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Third step: removes the user's comments, then hands off to deleteUser.
	 */
	public void deleteAllCommentsForUserAndUser(){

		ParseQuery<ParseObject> queryCommentsAll = ParseQuery.getQuery("Comment");
		queryCommentsAll.whereEqualTo("commentOwnerID", passedUserObject.userID);
		
		queryCommentsAll.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> commentList, ParseException e) {
				
				if( e == null){
					for(int x=0; x<commentList.size(); x++){
						ParseObject tempComment = commentList.get(x);
						try {
							tempComment.delete();
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					}
	    			// Runs even if some comment deletes failed, since those are only printed in
	    			// the loop.
	    			deleteUser();
				}
				else{
					Toast.makeText(getApplicationContext(), "Error Deleting Comments", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Final step: deletes the Parse user record and, only on success, ends the session.
	 */
	public void deleteUser(){
    	// Now delete user

    	final ParseUser userToDelete = ParseUser.getCurrentUser();
    	userToDelete.deleteInBackground(new DeleteCallback(){
    		@Override
    		public void done(ParseException e){
    	    	// The user stays signed in if the server delete did not succeed.
    	    	if (e != null) {
    	    		Toast.makeText(getApplicationContext(), "Error Deleting Account", Toast.LENGTH_SHORT).show();
    	    		return;
    	    	}
    	    	// Session data is cleared only after the server confirmed the delete, so a failed
    	    	// delete leaves the local session intact.
    	    	SharedPreferences preferences = getApplicationContext().getSharedPreferences("SESSION", MODE_PRIVATE);
    	    	preferences.edit().clear().commit();
    	    	
    	    	ParseUser.logOut();
    	    	
    	        Intent returnIntent = new Intent();
    			returnIntent.putExtra("result",0);
    			// result=0 with RESULT_CANCELED tells the caller the account is gone, unlike a
    			// plain back press, which sends no extra.
    			setResult(RESULT_CANCELED,returnIntent);
    			
    	    	Intent i = new Intent(Settings.this, Login.class);
    			// make sure the old mainActivity doesnt appear again by closing
    			// other acitivites
    			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			// NEW_TASK together with CLEAR_TOP starts Login so that the screens of the deleted
    			// account are not shown again.
    			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(i);
    			
    			// The toast uses the application context, so it still shows after this activity
    			// finishes on the next line.
    			Toast.makeText(getApplicationContext(), R.string.no_longer_part_of_worlds_best, Toast.LENGTH_SHORT).show();
    			finish();
    		}
    	});
	}

	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
    	super.onActivityResult(requestCode, resultCode, intentData);
        // Called for every result before the switch, because the Facebook link flow started in
        // onClick delivers its answer here.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, intentData);
        switch(requestCode){
            case(2):
            	// Only a successful edit refreshes: the user object is rebuilt from the current
            	// ParseUser, then the avatar is reloaded with the same size, placeholder and
            	// corners as in onCreate.
            	if(resultCode == RESULT_OK){
            		
            		//update the view
            		
            		passedUserObject = ((MyApplication)getApplication()).getUserObjectFromParseObject(ParseUser.getCurrentUser());
            		ImageView userImage = (ImageView)findViewById(R.id.settingsImageView);
    				Transformation transformation = new RoundedTransformationBuilder()
    						.cornerRadiusDp(25)
    						.oval(false)
    						.build();
    				Picasso.with(this).load(passedUserObject.userImageURL).
    				resize(700, 700).
    				placeholder(new ColorDrawable(Color.parseColor("#808080"))).
    				transform(transformation).
    				centerCrop().
    				into(userImage);
            	}
            	break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back sends RESULT_CANCELED with an empty intent, so the caller finds no result extra.
        Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED,returnIntent);
        finish();
    }
	
}
