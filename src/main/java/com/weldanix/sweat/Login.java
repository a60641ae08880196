/*
 * Entry screen that either forwards an already-saved Parse user to MainActivity behind a splash
 * layout, or shows the sign-in form. The four buttons share one click handler that branches into
 * email/password login, Facebook login, password reset and sign-up. Each successful login copies
 * the user's profile fields and session token into the private "SESSION" preferences and then
 * starts MainActivity. A Facebook login that creates a brand-new Parse user is treated as having
 * no account: the user can delete it and sign in normally, or have their Graph profile prefill the
 * SignUpEmail screen. onActivityResult must pass results on to ParseFacebookUtils, or the Facebook
 * login callback never runs.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick method serves the login, sign-up, Facebook
 * and forgot-password buttons, told apart by view id.
 */
public class Login extends Activity implements View.OnClickListener {

    /**
     * Application instance, used to load the following list and to turn a ParseUser into a
     * UserObject before its fields are saved.
     */
    MyApplication myApplicationPointer;

    /**
     * Analytics tracker taken from the application; it records one Login screen view for each
     * onCreate.
     */
    Tracker mTracker;
    /**
     * Assigned only in the login-layout branch of onCreate, so they stay null while the splash
     * branch is showing.
     */
    EditText userEmail, userPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApplicationPointer = ((MyApplication) getApplication());

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The screen view is sent before the branch, so the splash case and the login-form case
        // are both counted.
        mTracker.setScreenName("Login");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // A saved user without a userID never finished signing up, so it is logged out and the
        // login layout is shown.
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().get("userID") == null) {
            // Logging out here makes the next check see no current user, so the flow drops into
            // the login form.
            ParseUser.logOut();
        }
        if (ParseUser.getCurrentUser() != null) {
            // User is saved and loaded
            setContentView(R.layout.splash_screen);
            ParseUser user = ParseUser.getCurrentUser();
            // Called before the user's fields are copied into the session preferences; its result
            // is not used here.
            myApplicationPointer.getUserFollowingList();


            UserObject signedInUser = myApplicationPointer
                    .getUserObjectFromParseObject(user);


            SharedPreferences preferences = (getApplicationContext())
                    .getSharedPreferences("SESSION", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Same set of keys as the Facebook path; userAccountLevel is always written as "0",
            // and this path does not write userEmail.
            editor.putString("userDisplayName", signedInUser.username);
            editor.putString("userBio", signedInUser.userBio);
            editor.putString("userLocation", signedInUser.userLocation);
            editor.putString("userID", signedInUser.userID);
            editor.putString("userAccountLevel", "0");
            editor.putString("userImageURL", signedInUser.userImageURL);
            editor.putString("userSinceDate", signedInUser.userSinceDate);
            editor.putString("lastNotificationCheck", signedInUser.lastNotificationCheck);
            editor.putString("sessionToken", user.getSessionToken());

            // commit writes synchronously, unlike apply, so the values are stored before
            // MainActivity is started on the next lines.
            editor.commit(); // Very important

            Intent intent = new Intent(this, MainActivity.class);
            // Login is not finished here, so it stays on the back stack under MainActivity.
            startActivity(intent);
        } else {

            setContentView(R.layout.login_activity);


            //Setup Login layout
            RelativeLayout loginLayout = (RelativeLayout) findViewById(R.id.loginLayout);

            // Seven gradient layers for the animated background. Index 6 uses the same two colours
            // as index 0 (hex case aside), so the cycle ends on the colour it started from.
            Drawable[] layers = new Drawable[7];
            GradientDrawable grad;
            // index 0
            grad = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { Color.parseColor("#3399ff"),Color.parseColor("#3E687F")});
            layers[0] = grad;
                // index 1
            grad = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { Color.parseColor("#59C2FF"),Color.parseColor("#3E687F")});
            layers[1] = grad;
            // index 2
            grad = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { Color.parseColor("#59C2FF"),Color.parseColor("#299BFF")});
            layers[2] = grad;

            // index 3
            grad = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { Color.parseColor("#0073e6"),Color.parseColor("#299BFF")});
            layers[3] = grad;
            // index 4
            grad = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { Color.parseColor("#0073e6"),Color.parseColor("#59C2FF")});
            layers[4] = grad;
            //index 5
            grad = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { Color.parseColor("#A1DDFF"),Color.parseColor("#59C2FF")});
            layers[5] = grad;
            //index 6
            grad = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { Color.parseColor("#3399FF"),Color.parseColor("#3E687F")});
            layers[6] = grad;


          TransitionDrawable crossfader = new TransitionDrawable(layers);

            loginLayout.setBackground(crossfader);

            // The background is set to the cyclic drawable, which takes the same layer array as
            // the plain TransitionDrawable above.
            CyclicTransitionDrawable ctd = new CyclicTransitionDrawable(layers);
            loginLayout.setBackground(ctd);
            ctd.startTransition( 5000,50);

                // A touch on the root content hides the soft keyboard. It returns false, so the
                // touch is not consumed and normal handling goes on.
                findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        View focus = getCurrentFocus();
                        // With no focused view there is no window token and no keyboard to hide.
                        if (focus != null) {
                            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                        return false;
                    }
                });



            // All four buttons are wired to this activity's onClick.
            Button login = (Button) findViewById(R.id.loginButton);
            login.setOnClickListener(this);

            Button signUp = (Button) findViewById(R.id.loginSignUpButton);
            signUp.setOnClickListener(this);

            Button loginFacebookButton = (Button) findViewById(R.id.loginFacebookButton);
            loginFacebookButton.setOnClickListener(this);

            Button forgotPassword = (Button) findViewById(R.id.loginForgotPasswordButton);
            forgotPassword.setOnClickListener(this);

            userEmail = (EditText) findViewById(R.id.loginEmail);
            userPassword = (EditText) findViewById(R.id.loginPassword);

            userEmail.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    //get current text
                    String text = s.toString();

                    //remove spaces
                    String newText = text.replaceAll(" ","");

                    if (!s.toString().equals(newText)) {

                        //set text to no spaces
                        userEmail.setText(newText);
                        userEmail.setSelection(newText.length());

                    }

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });


            //fonts
            TextView orLoginText = (TextView) findViewById(R.id.loginOrText);
            // Both fonts are loaded from the APK assets each time the login form is built.
            Typeface ubuntuRegular = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");
            Typeface ubuntuLight = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-L.ttf");

            userPassword.setTypeface(ubuntuLight);
            userEmail.setTypeface(ubuntuLight);
            login.setTypeface(ubuntuLight);
            orLoginText.setTypeface(ubuntuRegular);
            loginFacebookButton.setTypeface(ubuntuLight);
            signUp.setTypeface(ubuntuRegular);
            forgotPassword.setTypeface(ubuntuLight);
        }

    }

    /**
     * Any menu item, including the home/up arrow, behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        onBackPressed();
        return true;
    }


    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When the user comes back to this screen after it was stopped, it tries to restore the saved
     * session without asking for credentials.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        //get the user account prefs
        SharedPreferences userPrefs = (getApplicationContext())
                .getSharedPreferences("SESSION",
                        MODE_PRIVATE);
        // Both keys must be present. In this file only signInUser writes userEmail, so this only
        // happens after an email/password login has been stored.
        if (userPrefs.getString("userEmail", null) != null && userPrefs.getString("sessionToken", null) != null) {
            // if the user has an account, sign them in again with the saved session
            ParseUser.becomeInBackground(userPrefs.getString("sessionToken", null), new LogInCallback() {
                public void done(ParseUser user, ParseException e) {
                    if (user != null) {
                        startActivity(new Intent(Login.this, MainActivity.class));
                    }
                }
            });
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Restoring and saving state add nothing beyond the superclass; the edit fields rely on the
     * view hierarchy state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked button.
        switch (view.getId()) {

            case R.id.loginButton:

                signInUser(userEmail.getText().toString().toLowerCase(), userPassword.getText().toString());

                break;
            case R.id.loginFacebookButton:


                // The dialog can be cancelled by the user, but that does not stop the Facebook
                // login already in progress.
                final ProgressDialog fbDialog = new ProgressDialog(this);

                fbDialog.setMessage("Getting Facebook Info...");

                fbDialog.setCancelable(true);
                fbDialog.show();



                // Requests these read permissions. The Facebook result comes back through
                // onActivityResult, which passes it on so that this callback runs.
                ParseFacebookUtils.logInWithReadPermissionsInBackground(this, Arrays.asList("email", "user_location", "user_birthday", "user_hometown","user_about_me", "public_profile"), new LogInCallback() {
                    @Override
                    public void done(final ParseUser user, ParseException err) {
                        // A null user means the Facebook login was cancelled or failed; err is not
                        // inspected.
                        if (user == null) {
                            Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.");
                        } else if (user.isNew()) {
                            fbDialog.hide();
                            Log.d("MyApp", "User signed up and logged in through Facebook!");


                           AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Login.this);

                            // set title
                            alertDialogBuilder.setTitle("No Account");

                            // set dialog message
                            alertDialogBuilder
                                    .setMessage("We could not find a Sweat account linked with this Facebook profile, would you like to create a new Sweat Account or sign in to an existing account?")
                                    .setCancelable(false)
                                    .setPositiveButton("Sign In",new DialogInterface.OnClickListener() {
                                        // Sign In deletes the just-created Parse user, then
                                        // explains how to link Facebook from settings; pressing Ok
                                        // logs out that deleted user's session.
                                        public void onClick(DialogInterface dialog,int id) {
                                            user.deleteInBackground();
                                            AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(Login.this);

                                            // set title
                                            alertDialogBuilder2.setTitle("Future Use");

                                            // set dialog message
                                            alertDialogBuilder2
                                                    .setMessage("If you would like to use Facebook to login in the future, sign into your account with email and password, then go to Settings/Link Facebook Account")
                                                    .setCancelable(false)
                                                    .setNegativeButton("Ok",new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,int id) {
                                                            ParseUser.logOut();
                                                        }
                                                    });
                                            // create alert dialog
                                            AlertDialog alertDialog2 = alertDialogBuilder2.create();


                                            // show it
                                            alertDialog2.show();

                                        }
                                    })
                                    .setNegativeButton("Create new \naccount",new DialogInterface.OnClickListener() {
                                        // Create-new-account fetches the Facebook profile and
                                        // opens SignUpEmail with it prefilled.
                                        public void onClick(DialogInterface dialog,int id) {

                                            // Graph "me" request using the token from the login
                                            // that just finished. The fields it asks for are set
                                            // just below, before executeAsync.
                                            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                                @Override
                                                public void onCompleted(final JSONObject currentUser, GraphResponse response) {
                                                    final Intent intent = new Intent(Login.this, SignUpEmail.class);
                                                    // Clear the backstack
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    // CLEAR_TOP together with NEW_TASK starts
                                                    // SignUpEmail so that activities above an existing
                                                    // instance are cleared.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                    final UserObject userToCreate = new UserObject();
                                                    fbDialog.hide();


                                                    // The typed email is set first as a fallback. A
                                                    // Facebook email, if one was returned, overwrites it
                                                    // further down, so this order matters.
                                                    if(!userEmail.getText().toString().replaceAll(" ", "").equals("")) {
                                                            // user started making account with email adress
                                                        userToCreate.email = userEmail.getText().toString();
                                                        }
                                                        // A failed profile request passes no object, so the sign-up
                                                        // starts with only the typed email.
                                                        if (currentUser != null) try {
                                                            if (currentUser.opt("name") != null) {
                                                                userToCreate.username = (String) currentUser.get("name");
                                                            }
                                                            if (currentUser.opt("email") != null) {
                                                                userToCreate.email = (String) currentUser.get("email");
                                                            }
                                                            // location arrives as a nested object whose "name"
                                                            // holds the readable place, so the inner object must
                                                            // exist before it is read.
                                                            if(currentUser.optJSONObject("location") != null && currentUser.getJSONObject("location").opt("name") != null) {
                                                                userToCreate.userLocation = (String) currentUser.getJSONObject("location").get("name");
                                                            }

                                                            if (currentUser.opt("birthday") != null) {
                                                                // The birthday is parsed month first, so
                                                                // "01/31/1990" becomes 31 January 1990. If parsing
                                                                // fails, age is left unset and the other fields are
                                                                // still filled.
                                                                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyy");
                                                                try {
                                                                    Date birthDateFormatted = format.parse((String) currentUser.get("birthday"));
                                                                    userToCreate.age = birthDateFormatted;
                                                                } catch (java.text.ParseException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                            if (currentUser.opt("bio") != null) {
                                                                userToCreate.userBio = (String) currentUser.get("bio");

                                                            }
                                                            if (currentUser.opt("gender") != null) {
                                                                userToCreate.gender = (String) currentUser.get("gender");

                                                            }

                                                            // Because picture.type(large) was requested, the URL
                                                            // sits at picture → data → url. A JSONException here
                                                            // skips only this last field, since everything
                                                            // before it is already set.
                                                            if (currentUser.has("picture")) {
                                                                userToCreate.userImageURL = currentUser.getJSONObject("picture").getJSONObject("data").getString("url");

                                                            }

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    // pass the user object to sign up
                                                        Bundle b = new Bundle();
                                                        // Same extra key as the plain sign-up path, so
                                                        // SignUpEmail receives a UserObject either way; a
                                                        // missing field simply stays unset.
                                                        b.putParcelable("passedUserObject", userToCreate);
                                                        intent.putExtras(b);
                                                        startActivity(intent);

                                                }

                                            });

                                            Bundle parameters = new Bundle();
                                            // Comma-separated Graph fields; picture.type(large)
                                            // asks for the large profile image inside the same
                                            // response.
                                            parameters.putString("fields", "id,name,link,email,location,birthday,hometown,bio,gender,picture.type(large)");
                                            request.setParameters(parameters);
                                            request.executeAsync();
                                        }
                                    });

                            // create alert dialog
                            AlertDialog alertDialog = alertDialogBuilder.create();

                            // show it
                            alertDialog.show();

                        } else {
                            // A returning Facebook user whose Parse account already exists: stores
                            // the same session keys as the splash path, without userEmail.
                            fbDialog.hide();
                            Log.d("MyApp", "User logged in through Facebook!");
                            final UserObject signedInUser = myApplicationPointer
                                    .getUserObjectFromParseObject(user);

                                SharedPreferences preferences = (getApplicationContext())
                                        .getSharedPreferences("SESSION", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();

                                editor.putString("userDisplayName", signedInUser.username);
                                editor.putString("userBio", signedInUser.userBio);
                                editor.putString("userLocation", signedInUser.userLocation);
                                editor.putString("userID", signedInUser.userID);
                                editor.putString("userAccountLevel", "0");
                                editor.putString("userImageURL", signedInUser.userImageURL);
                                editor.putString("userSinceDate", signedInUser.userSinceDate);
                                editor.putString("lastNotificationCheck", signedInUser.lastNotificationCheck);
                                editor.putString("sessionToken", user.getSessionToken());

                                editor.commit(); // Very important
                                Intent intent = new Intent(Login.this, MainActivity.class);
                                startActivity(intent);
                            }
                    }
                });


                break;
            case R.id.loginForgotPasswordButton:
                // The forgot-password dialog inflates its own layout, which has its own email
                // field separate from the login form.
                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                final View dialoglayout = getLayoutInflater().inflate(
                        R.layout.forgot_password,
                        null);

                builder.setView(dialoglayout);

                final EditText email = (EditText) dialoglayout.findViewById(R.id.forgotPasswordEditText);

                builder.setPositiveButton("Send Reset Email", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,int which) {

                        // Blank or spaces-only input sends nothing, and the dialog still closes
                        // because it is a dialog button.
                        if(!email.getText().toString().replace(" ", "").equals("")) {
                            // Lowercased in the same way as the login email, so the address
                            // matches the one used to sign in.
                            ParseUser.requestPasswordResetInBackground(email.getText().toString().toLowerCase(), new RequestPasswordResetCallback() {
                                @Override
                                public void done(ParseException err) {

                                    if (err == null) {
                                        Toast.makeText(Login.this, "Email successfully sent, please check junk/spam", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(Login.this, "Error, please email support@app.example for help!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
                // A null listener means Cancel just dismisses the dialog.
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            break;

            case R.id.loginSignUpButton:
                // Plain sign-up with no Facebook data; only the typed email, if any, is passed on.
                Intent intent1 = new Intent(this, SignUpEmail.class);
                // Clear the backstack
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                UserObject userToCreate = new UserObject();
                // A field holding only spaces counts as empty, so no email is prefilled.
                if(!userEmail.getText().toString().replaceAll(" ", "").equals("")) {
                    userToCreate.email = userEmail.getText().toString();
                }
                Bundle b = new Bundle();
                b.putParcelable("passedUserObject", userToCreate);
                intent1.putExtras(b);
                startActivity(intent1);
                break;
        }
    }
    //LOGS USER IN AND TAKES THEM TO MAIN ACTIVITY
    private void signInUser (final String userEmailFinal, final String userPasswordFinal) {
        // The dialog cannot be cancelled, so the form is blocked until the login callback hides
        // it.
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setMessage("Signing In...");
        mDialog.setCancelable(false);
        mDialog.show();

        // Parse logs in by username, so the lowercased email is sent as that username.
        ParseUser.logInInBackground(userEmailFinal, userPasswordFinal, new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                if (user != null) {
                    mDialog.hide();

                    UserObject signedInUser = myApplicationPointer
                            .getUserObjectFromParseObject(user);

                    SharedPreferences preferences = (getApplicationContext())
                            .getSharedPreferences("SESSION", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // Only this login path stores userEmail, which onRestart needs before it will
                    // restore a session.
                    editor.putString("userEmail", userEmailFinal);
                    editor.putString("userDisplayName", signedInUser.username);
                    editor.putString("userBio", signedInUser.userBio);
                    editor.putString("userLocation", signedInUser.userLocation);
                    editor.putString("userID", signedInUser.userID);
                    editor.putString("userAccountLevel", "0");
                    editor.putString("userImageURL", signedInUser.userImageURL);
                    editor.putString("userSinceDate", signedInUser.userSinceDate);
                    editor.putString("lastNotificationCheck", signedInUser.lastNotificationCheck);
                    editor.putString("sessionToken", user.getSessionToken());

                    editor.commit(); // Very important
                    Intent intent = new Intent(Login.this, MainActivity.class);
                    startActivity(intent);

                } else {

                    // The dialog is hidden on both outcomes. Any error code other than 101 shows
                    // no message.
                    mDialog.hide();
                    // 101 means a wrong username or password combination
                    if (e.getCode() == 101) {
                        Toast.makeText(Login.this, "Wrong Username or Password", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }
    /**
     * Returns true only when the whole sequence matches Android's built-in EMAIL_ADDRESS pattern,
     * not just part of it.
     */
    boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result of the Facebook login screen to ParseFacebookUtils, which completes
        // the login and calls the callback given in onClick.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);


    }

}
