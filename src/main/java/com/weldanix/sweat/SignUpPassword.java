/*
 * Collects the password step of sign-up. onCreate reads the UserObject handed in through the
 * launching intent, styles the screen, and wires the Next button and the Enter key to goNext.
 * goNext requires at least six characters, stores the password on that object and forwards it,
 * parcelled under the same key, to SignUpUsername. The background is an animated cycle over seven
 * vertical gradients, tapping it hides the soft keyboard, and a second button opens Login instead.
 * passedUserObject is the state carried from step to step: it is read once in onCreate and written
 * only in goNext.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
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

public class SignUpPassword extends Activity implements View.OnClickListener {

    /**
     * Sign-up data received from the previous screen; goNext adds the password and passes this
     * same object on.
     */
    UserObject passedUserObject;
    EditText passwordText;

    /**
     * Analytics tracker obtained from the application; used here only to record the screen view.
     */
    Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_password);

        Typeface ubuntuRegular = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");
        Typeface ubuntuLight = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-L.ttf");

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The screen name is set before sending so the screen-view hit built next is recorded
        // under it.
        mTracker.setScreenName("Sign Up Password");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Button alreadyOnButton = (Button) findViewById(R.id.signupPasswordAlreadyOn);
        alreadyOnButton.setOnClickListener(this);

        // The launching intent must carry extras with a parcelable under passedUserObject; if it
        // has no extras, getExtras() returns null and this line throws.
        passedUserObject = getIntent().getExtras().getParcelable("passedUserObject");

    	Button nextButton = (Button) findViewById(R.id.signupPasswordNextButton);
        nextButton.setOnClickListener(this);

        LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.signupPasswordLayout);

        // Seven top-to-bottom gradients form the frames of the background animation, in the index
        // order they are handed to the drawables below.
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

        // The layout's final background is this CyclicTransitionDrawable over the same seven
        // gradients, started with 5000 and 50.
        CyclicTransitionDrawable ctd =
                new CyclicTransitionDrawable(backgrounds);
        backgroundLayout.setBackground(ctd);
        ctd.startTransition(5000,50);

        backgroundLayout.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch on the background hides the keyboard of whichever view has focus;
                // returning false leaves the touch unconsumed.
                InputMethodManager imm = (InputMethodManager) SignUpPassword.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                View focus = SignUpPassword.this.getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                return false;
            }
        });

        passwordText = (EditText) findViewById(R.id.signupPasswordText);

        passwordText.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers goNext and is consumed; the matching key-up
                // and all other keys return false and reach the EditText as usual.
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

        TextView passwordDescription = (TextView) findViewById(R.id.signupPasswordDescription);
        passwordDescription.setTypeface(ubuntuLight);

        alreadyOnButton.setTypeface(ubuntuLight);
        nextButton.setTypeface(ubuntuRegular);
        passwordText.setTypeface(ubuntuLight);
	}

	/**
	 * These lifecycle overrides only forward to the superclass and add no behaviour.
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
	 * Leaving this empty without calling super means the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onClick(View currentButton) {

		// Both buttons share this listener and are told apart by view id; any other id falls
		// through with no action.
		switch (currentButton.getId()) {
            case R.id.signupPasswordAlreadyOn:
                // Opens Login on top of this screen without finishing it.
                Intent intent = new Intent(this, Login.class);
                startActivity(intent);
                break;
            case R.id.signupPasswordNextButton:
                goNext();
                break;
		}

	}

    public void goNext(){
        // Length is taken on the raw text, so spaces count: 'abc12' (5 characters) shows the
        // toast, while 'abc123' (6) proceeds.
        if (passwordText.getText().toString().length() >= 6){
            Intent intent = new Intent(this, SignUpUsername.class);
            // The password is stored on the shared object before it is parcelled, so
            // SignUpUsername receives it under the same passedUserObject key this screen read.
            passedUserObject.password = passwordText.getText().toString();
            Bundle b = new Bundle();
            b.putParcelable("passedUserObject", passedUserObject);
            intent.putExtras(b);
            startActivity(intent);
        } else {
            Toast.makeText(this, "Passwords too short!", Toast.LENGTH_SHORT).show();
        }
    }

}
