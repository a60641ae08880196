/*
 * Asks for the email address in a sign-up step, cleans it up as it is typed, checks that no Parse
 * user already has it, and forwards the UserObject to SignUpPassword. onCreate reads the object
 * from the intent, builds the background, pre-fills the field and wires listeners; the Next button
 * and the Enter key both go through goNext. The lookup runs in the background, so the next screen
 * is started only from its callback, and only when the query finds no match.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class SignUpEmail extends Activity implements View.OnClickListener{
	
	Tracker	mTracker;

	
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
 	
	/**
	 * Read from the "passedUserObject" extra, which the intent must carry; it is updated with the
	 * email and passed on.
	 */
	UserObject passedUserObject;
	EditText emailText;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_email);
		
	    Typeface ubuntuRegular = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");
	    Typeface ubuntuLight = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-L.ttf");
	    
		// Obtain the shared Tracker instance.
	    MyApplication application = (MyApplication) getApplication();
	    mTracker = application.getDefaultTracker();
		
	    mTracker.setScreenName("Sign Up Email");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    
		Bundle extras = getIntent().getExtras();
		passedUserObject = extras.getParcelable("passedUserObject");
		
		Button alreadyOnButton = (Button) findViewById(R.id.signupEmailAlreadyOn);
		alreadyOnButton.setOnClickListener(this);
		
		Button nextButton = (Button) findViewById(R.id.signupEmailNextButton);
		nextButton.setOnClickListener(this);
		
		LinearLayout background = (LinearLayout) findViewById(R.id.signupEmailLayout);
		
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
		
		CyclicTransitionDrawable cross = 	new	CyclicTransitionDrawable(	layers	);
		background.setBackground(cross);
		cross.startTransition	(	5000,50	);
		
		background.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent event) {
            	
            	// Touching the background hides the keyboard for whichever view has focus;
            	// returning false leaves the touch unconsumed.
            	final InputMethodManager imm_touch = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            	View focus = SignUpEmail.this.getCurrentFocus();
            	if (focus != null) {
            		imm_touch.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            	}
                return false;
                }
            });
		
		emailText = (EditText) findViewById(R.id.signupEmailText);
		
		// The pre-fill is set before the watcher is added, so it is trimmed but not lower-cased or
		// stripped of inner spaces.
		if (passedUserObject.email	!=	null)	{
			emailText.setText(passedUserObject.email.trim());
		}
		
		emailText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				String string = s.toString().replaceAll(" ", "").toLowerCase();
				
				if (!s.toString().equals(string))	{ 				
					emailText.setText(string);
				    // The cursor is moved to the end of the rewritten text so typing continues
				    // where it left off.
				    emailText.setSelection(string.length());
				}
				
			}
		});
		
		emailText.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only ACTION_DOWN is acted on, so one Enter press calls goNext once instead of
		        // once for down and again for up.
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
		                (keyCode == KeyEvent.KEYCODE_ENTER)) {

		        	goNext();
		            // Consuming Enter keeps it from reaching the field as an ordinary key.
		            return true;
		        }
		        return false;
		    }
		});	
		
		
		TextView description = (TextView) findViewById(R.id.signupEmailDescription);
		description.setTypeface(ubuntuLight);
		
		emailText.setTypeface(ubuntuLight);
		alreadyOnButton.setTypeface(ubuntuLight);
		nextButton.setTypeface(ubuntuRegular);	
		
	}
	

	@Override
	public void onClick(View view) {
		
		switch(view.getId()) {
		
		case R.id.signupEmailAlreadyOn:
			
			Intent i = new Intent(SignUpEmail.this,Login.class);
			startActivity(i);
			break;
			
		case R.id.signupEmailNextButton:
			
			goNext();
			break;
		
		}										
	}
	
	/**
	 * The whole string must match Android's built-in email pattern; an empty string fails.
	 */
	boolean isEmailValid(CharSequence email) {
	    return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public void goNext()	{
		
		// Surrounding spaces are trimmed before the check, so leading or trailing blanks do not
		// fail it.
		if (isEmailValid(emailText.getText().toString().trim()))	{

			// The dialog cannot be cancelled, and it is dismissed first in the callback whatever
			// the result.
			final ProgressDialog mDialog = new ProgressDialog(this);
			mDialog.setMessage("Checking Email...");
			mDialog.setCancelable(false);
			mDialog.show();
		
			ParseQuery<ParseUser> query = ParseUser.getQuery();
			// The address is checked lower case, as Login signs in with it, and the same value is
			// stored on the passed object below.
			query.whereEqualTo("email",emailText.getText().toString().toLowerCase().trim());
		
			query.findInBackground(new FindCallback<ParseUser>() {
				public void done(List<ParseUser> results, ParseException e)	{
					mDialog.dismiss();
				
					// A failed query leaves the user on this screen with a retry message.
					if (e != null)	{
						Toast.makeText(SignUpEmail.this,"Could not check the email, please try again.",Toast.LENGTH_SHORT).show();
					}	else if (results.size() == 0)	{
					
						// No user with this email means the address is free, so the flow moves on
						// to the password screen.
						Intent signupPassword = new Intent(SignUpEmail.this,SignUpPassword.class);
					
						// The checked email is written into the passed object, which is sent on in
						// a new Bundle under the same key.
						passedUserObject.email	=	emailText.getText().toString().toLowerCase().trim();
					
						Bundle conData = new Bundle();	
						conData.putParcelable("passedUserObject", passedUserObject);
						signupPassword.putExtras(conData);
						startActivity(signupPassword);	
					}	else	{	
						// Any match, however many, blocks the address.
						Toast.makeText(SignUpEmail.this,"Email already in use.",Toast.LENGTH_SHORT).show();	}
					}
				});			
			}	else	{
		
				// An invalid address shows a message, and no query is sent.
				Toast.makeText(SignUpEmail.this,"Please enter an valid email.",Toast.LENGTH_SHORT).show();		
			}	
		}

}
