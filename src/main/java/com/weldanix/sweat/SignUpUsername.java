/*
 * Collects the user ID step of sign-up and checks that the ID is free before moving on. onCreate
 * reads the UserObject from the launching intent, styles the screen and attaches a text watcher
 * that keeps the entry lowercase and without spaces. goNext, reached by Next or Enter, rejects an
 * empty entry. Otherwise it shows a blocking progress dialog and runs a Parse query for users
 * whose userID equals the entry. The callback dismisses the dialog, then either reports a query
 * error, reports the ID as taken or, when no user matches, stores it on the object and opens
 * SignUpPhoto; a second button opens Login.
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

public class SignUpUsername extends Activity implements View.OnClickListener {

    EditText usernameText;

    Tracker mTracker;

    /**
     * Sign-up data from the previous screen; goNext stores the chosen ID on it before passing it
     * on.
     */
    UserObject passedUserObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_username);

        Typeface ubuntuRegular = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");
        Typeface ubuntuLight = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-L.ttf");

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The screen name is set first so the screen-view hit sent next carries it.
        mTracker.setScreenName("Sign Up UserID");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Button alreadyOnButton = (Button) findViewById(R.id.signupUsernameAlreadyOn);
        alreadyOnButton.setOnClickListener(this);

        Button nextButton = (Button) findViewById(R.id.signupUsernameNextButton);
        nextButton.setOnClickListener(this);

        // The launching intent must carry extras with a parcelable under passedUserObject; without
        // extras, getExtras() returns null and this line throws.
        passedUserObject = getIntent().getExtras().getParcelable("passedUserObject");

        LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.signupUsernameLayout);

        // Seven top-to-bottom gradients serve as frames of the animated background built below.
        Drawable[] backgrounds = new Drawable[7];

        GradientDrawable first = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#3399ff"), Color.parseColor("#3E687F")});
        GradientDrawable second = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#59C2FF"), Color.parseColor("#3E687F")});
        GradientDrawable third = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#59C2FF"), Color.parseColor("#299BFF")});
        GradientDrawable fourth = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#0073e6"), Color.parseColor("#299BFF")});
        GradientDrawable fifth = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#0073e6"), Color.parseColor("#59C2FF")});
        GradientDrawable sixth = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#A1DDFF"), Color.parseColor("#59C2FF")});
        GradientDrawable seventh = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#3399FF"), Color.parseColor("#3E687F")});

        backgrounds[0] = first;
        backgrounds[1] = second;
        backgrounds[2] = third;
        backgrounds[3] = fourth;
        backgrounds[4] = fifth;
        backgrounds[5] = sixth;
        backgrounds[6] = seventh;

        TransitionDrawable crossfader = new TransitionDrawable(backgrounds);
        backgroundLayout.setBackground(crossfader);

        // The final background is this CyclicTransitionDrawable over the gradients, started with
        // 5000 and 50.
        CyclicTransitionDrawable ctd =
                new CyclicTransitionDrawable(backgrounds);
        backgroundLayout.setBackground(ctd);
        ctd.startTransition(5000,50);

        backgroundLayout.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch on the background hides the focused view's keyboard; returning false
                // leaves the touch unconsumed.
                InputMethodManager imm = (InputMethodManager) SignUpUsername.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                View focus = SignUpUsername.this.getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                return false;
            }
        });

        usernameText = (EditText)findViewById(R.id.signupUsernameText);

        // Keep the username lowercase and free of spaces while typing
        usernameText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
             }
            @Override
            public void afterTextChanged(Editable s) {
                // Normalises after every edit, so 'Jo Hn' becomes 'john'. Only the space character
                // is removed; other whitespace is kept.
                String result = s.toString().replaceAll(" ", "").toLowerCase();
                // setText fires this watcher again, but the second pass finds the text already
                // normalised and stops, so there is no loop. setText replaces the whole text, so
                // the cursor is placed back at the end.
                if (!s.toString().equals(result)) {
                    usernameText.setText(result);
                    usernameText.setSelection(result.length());
                }
            }
        });

        usernameText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter on key-down submits through goNext and is consumed; every other key
                // returns false.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode){
                        case KeyEvent.KEYCODE_ENTER:
                            goNext();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        TextView usernameDescription = (TextView) findViewById(R.id.signupUsernameDescription);
        usernameDescription.setTypeface(ubuntuLight);
        alreadyOnButton.setTypeface(ubuntuLight);
        nextButton.setTypeface(ubuntuRegular);
        usernameText.setTypeface(ubuntuLight);

	}

	/**
	 * Every menu item is reported as handled with no further action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);

	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

	}

	/**
	 * Without a call to super, the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onClick(View currentButton) {

		switch (currentButton.getId()) {
            case R.id.signupUsernameAlreadyOn:
                Intent intent = new Intent(this, Login.class);
                startActivity(intent);
                break;
            case R.id.signupUsernameNextButton:
                goNext();
                break;
		}

	}


    public void goNext(){

        // Only an empty entry is rejected here; because the watcher removes spaces, an entry typed
        // as spaces alone is also empty.
        if (usernameText.getText().toString().length() != 0){
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setMessage("Checking Username...");
            // The user cannot dismiss the dialog, so the screen stays blocked until the query
            // callback dismisses it.
            mDialog.setCancelable(false);
            mDialog.show();
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // Matches the stored userID exactly against the lowercase, space-free entry; no other
            // normalisation is applied to either side.
            query.whereEqualTo("userID", usernameText.getText().toString());
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> userList, ParseException e) {
                    // The dialog is dismissed first, so every branch below, including the error
                    // one, unblocks the screen.
                    mDialog.dismiss();
                    if (e != null) {
                        Toast.makeText(SignUpUsername.this, "Could not check the username, please try again.", Toast.LENGTH_SHORT).show();
                    } else if (userList.size() == 0){
                        Intent intent = new Intent(SignUpUsername.this, SignUpPhoto.class);
                        // The ID is read from the field again at callback time and stored on the
                        // object before it is parcelled for SignUpPhoto.
                        passedUserObject.userID = usernameText.getText().toString();
                        Bundle b = new Bundle();
                        b.putParcelable("passedUserObject", passedUserObject);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else {
                        Toast.makeText(SignUpUsername.this, "Username already taken.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(SignUpUsername.this, "Username cannot be blank", Toast.LENGTH_SHORT).show();
        }

    }

}
