/*
 * Collects the profile step of sign-up: a name, a location, a bio and an optional square photo.
 * onCreate reads the UserObject from the launching intent and prefills the fields. When the object
 * already has an image URL, onCreate also loads it with Picasso into the photo button. Tapping the
 * photo starts an image pick; onActivityResult sends the picked image to beginCrop and the crop
 * result to handleCrop, which sets selectedImage and shows it. goNext, reached by Next or by Enter
 * in the bio field, requires all three fields to be non-blank, writes them to the object, stores
 * selectedImage on the application and opens ChooseSports.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class SignUpPhoto extends Activity implements View.OnClickListener {

    EditText nameText;
    EditText locationText;
    EditText bioText;
    ImageView addPhotoButton;

    /**
     * Photo to hand on. It is set either by the Picasso success callback or by a successful crop,
     * and stays null if neither happens.
     */
    Bitmap selectedImage;
    UserObject passedUserObject;
    Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_photo);

        Typeface ubuntuRegular = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");
        Typeface ubuntuLight = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-L.ttf");

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mTracker.setScreenName("Sign Up Photo");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The launching intent must carry extras with a parcelable under passedUserObject; without
        // extras, getExtras() returns null and this line throws.
        passedUserObject = getIntent().getExtras().getParcelable("passedUserObject");

    	Button nextButton = (Button) findViewById(R.id.signupPhotoNextButton);
        nextButton.setOnClickListener(this);

        LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.signupPhotoLayout);

        // Seven top-to-bottom gradient frames drive the animated background built below.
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

        // The background that remains is this CyclicTransitionDrawable over the seven gradients,
        // started with 5000 and 50.
        CyclicTransitionDrawable ctd =
                new CyclicTransitionDrawable(backgrounds);
        backgroundLayout.setBackground(ctd);
        ctd.startTransition(5000,50);

        backgroundLayout.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touching the background hides the keyboard for the focused view; returning false
                // leaves the touch unconsumed.
                InputMethodManager imm = (InputMethodManager) SignUpPhoto.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                View focus = SignUpPhoto.this.getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                return false;
            }
        });

        addPhotoButton = (ImageView) findViewById(R.id.signupAddPhotoButton);

        addPhotoButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Starts the pick; its result comes back through onActivityResult with
                // Crop.REQUEST_PICK.
                Crop.pickImage(SignUpPhoto.this);
            }
        });

        nameText = (EditText) findViewById(R.id.signupNameText);
        locationText = (EditText) findViewById(R.id.signupLocationText);
        bioText = (EditText) findViewById(R.id.signupBioText);

        // Prefilling covers re-entry with a populated object: each field is filled only when its
        // stored value is non-null.
        if (passedUserObject.userImageURL != null){
            // The image is resized to 1000 by 1000 before being shown in the photo button.
            Picasso.with(getApplicationContext()).load(passedUserObject.userImageURL).resize(1000,1000).into(addPhotoButton, new Callback() {
                @Override
                public void onSuccess() {

                    // Reads the bitmap back out of the button's drawable, so goNext has a bitmap
                    // to hand on even if the user never crops a new photo.
                    selectedImage = ((BitmapDrawable)addPhotoButton.getDrawable()).getBitmap();
                }
                @Override
                public void onError() {

                }
            });
        }
        if (passedUserObject.userBio != null){
            bioText.setText(passedUserObject.userBio);
        }
        if (passedUserObject.userLocation != null){
            locationText.setText(passedUserObject.userLocation);
        }
        // nameText is prefilled from username, and goNext writes the entered name back to that
        // same field.
        if (passedUserObject.username != null){
            nameText.setText(passedUserObject.username);
        }

        bioText.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter on key-down in the bio field submits through goNext and is consumed; other
                // keys return false.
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

        TextView photoDescription = (TextView) findViewById(R.id.signupAddPhotoDescription);
        photoDescription.setTypeface(ubuntuLight);

        nameText.setTypeface(ubuntuLight);
        nextButton.setTypeface(ubuntuRegular);
        locationText.setTypeface(ubuntuLight);
        bioText.setTypeface(ubuntuLight);
	}

	/**
	 * Every menu item is reported as handled and nothing else happens.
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
	 * With no call to super, the back key does nothing here.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onClick(View currentButton) {

		switch (currentButton.getId()) {
            case R.id.signupPhotoNextButton:
                goNext();
                break;
		}

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A successful pick leads straight into cropping, and a cancelled or failed pick is
        // ignored. Crop results are passed on whatever their resultCode, because handleCrop
        // branches on it.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void beginCrop(Uri source) {
        // The crop always writes to the same file in the app cache, so each new crop replaces the
        // previous one.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        ImageUtils.normalizeImageForUri(this, outputUri);
        // asSquare fixes a 1:1 crop; the result returns through onActivityResult with
        // Crop.REQUEST_CROP.
        Crop.of(source, outputUri).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            try {
                // Decodes the cropped file into selectedImage, replacing any bitmap taken from the
                // prefilled URL, then shows it in the button and hides the add-photo hint.
                selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(result));
                addPhotoButton.setImageBitmap(selectedImage);
                TextView photoDescription = (TextView) findViewById(R.id.signupAddPhotoDescription);
                photoDescription.setVisibility(View.GONE);
            } catch (IOException e) {
                // If decoding fails, the stack trace is printed and the screen is left unchanged;
                // selectedImage keeps its previous value.
                e.printStackTrace();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void goNext(){
        // Fields are checked in the order name, location, bio, and only the first blank one is
        // reported. trim strips outer whitespace and replaceAll removes inner spaces, so '  a b '
        // becomes 'ab' and passes, while '   ' becomes '' and fails.
        if (nameText.getText().toString().trim().replaceAll(" ","").equals("")){
            Toast.makeText(this, "Please enter a name!", Toast.LENGTH_SHORT).show();
        } else if (locationText.getText().toString().trim().replaceAll(" ","").equals("")){
            Toast.makeText(this, "Please enter a location!", Toast.LENGTH_SHORT).show();
        } else if (bioText.getText().toString().trim().replaceAll(" ","").equals("")){
            Toast.makeText(this, "Please enter a bio!", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, ChooseSports.class);
            // Stored values are only trimmed, so inner spaces survive: '  a b ' is saved as 'a b'.
            passedUserObject.userBio = bioText.getText().toString().trim();
            passedUserObject.userLocation = locationText.getText().toString().trim();
            passedUserObject.username = nameText.getText().toString().trim();
            // The bitmap goes through the application object rather than the bundle; when no photo
            // was loaded or cropped, nothing is stored.
            if(selectedImage != null){
                MyApplication app = (MyApplication)this.getApplication();
                app.setImage(selectedImage);
            }
            Bundle b = new Bundle();
            b.putParcelable("passedUserObject", passedUserObject);
            intent.putExtras(b);
            // Alongside the parcelled object, a callingClass extra set to Signup is added to the
            // intent for ChooseSports.
            intent.putExtra("callingClass", "Signup");
            startActivity(intent);
        }
    }

}
