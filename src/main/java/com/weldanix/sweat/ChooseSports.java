/*
 * Lets the user pick one or more sports from a grid, either during sign-up or from settings, and
 * passes the choice on. onCreate reads the "callingClass" extra to choose the mode. In "Settings"
 * mode it preloads the current Parse user's "interests". Otherwise it takes the passed UserObject
 * and an optional image byte array from the intent. The one interests list is handed to
 * ChooseSportsAdapter, so grid taps that add or remove names are what the adapter reads when it
 * redraws cells. The next button then either saves the list to the Parse user and returns
 * RESULT_OK, or forwards the list, user object and image to SignUpAgeGender.
 */
package com.weldanix.sweat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ChooseSports extends Activity implements View.OnClickListener {

    /**
     * Names of the selected sports. The same list object is shared with the adapter, and on the
     * next step it is stored on the Parse user or on the passed user object.
     */
    ArrayList<String> interests;
    ChooseSportsAdapter chooseSportsAdapter;
    /**
     * Set only outside Settings mode, and read only on the sign-up path of onClick.
     */
    UserObject passedUserObject;
    /**
     * Decoded from the optional "byteArray" extra; stays null when that extra is absent.
     */
    Bitmap selectedImage;
    /**
     * Only the value "Settings" is tested; any other value, in onCreate and in onClick alike,
     * takes the sign-up path.
     */
    String callingClass;
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_sports);

        interests = new ArrayList<String>();

        Button alreadyOnButton = (Button)findViewById(R.id.chooseSportsAlreadyOn);
        alreadyOnButton.setOnClickListener(this);
        Button nextButton = (Button)findViewById(R.id.chooseSportsNextButton);
        nextButton.setOnClickListener(this);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        Typeface ubuntuRegular = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");
        Typeface ubuntuLight = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-L.ttf");

        TextView title = (TextView)findViewById(R.id.chooseSportsTitle);
        TextView description = (TextView)findViewById(R.id.chooseSportsDescription);

        title.setTypeface(ubuntuRegular);
        description.setTypeface(ubuntuLight);
        nextButton.setTypeface(ubuntuRegular);
        alreadyOnButton.setTypeface(ubuntuLight);

        // getExtras() is used without a null check, so this screen must be started with a
        // "callingClass" extra.
        callingClass = getIntent().getExtras().getString("callingClass");

        if(callingClass.equals("Settings")){
            mTracker.setScreenName("Edit Choose Sport");
            nextButton.setText("Save");
            alreadyOnButton.setVisibility(View.GONE);
            ParseUser current = ParseUser.getCurrentUser();
            if(current.get("interests") != null){
                // Replaces the empty list with the stored one before the adapter is built below,
                // so previously chosen sports are drawn as selected and stay toggleable.
                interests = (ArrayList)current.get("interests");
            }
        } else {
            mTracker.setScreenName("Sign Up Choose Sport");
            passedUserObject = getIntent().getExtras().getParcelable("passedUserObject");
            if(getIntent().hasExtra("byteArray")){
                // The extra is fetched twice, once for the bytes and once for their length.
                // decodeByteArray returns null if the bytes do not decode as an image, which
                // leaves selectedImage null.
                selectedImage = BitmapFactory.decodeByteArray(
                        getIntent().getByteArrayExtra("byteArray"),0,getIntent().getByteArrayExtra("byteArray").length);
            }
        }

        // The screen name was set in whichever branch ran, so this hit is tagged as either the
        // edit or the sign-up screen.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        RelativeLayout backgroundLayout = (RelativeLayout)findViewById(R.id.chooseSportsLayout);

        GradientDrawable layer1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#3399ff"),Color.parseColor("#3E687F")});
        GradientDrawable layer2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#59C2FF"),Color.parseColor("#3E687F")});
        GradientDrawable layer3 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#59C2FF"),Color.parseColor("#299BFF")});
        GradientDrawable layer4 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#0073e6"),Color.parseColor("#299BFF")});
        GradientDrawable layer5 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#0073e6"),Color.parseColor("#59C2FF")});
        GradientDrawable layer6 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#A1DDFF"),Color.parseColor("#59C2FF")});
        GradientDrawable layer7 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#3399FF"),Color.parseColor("#3E687F")});

        Drawable[] gradientDrawableArray = new Drawable[7];
        gradientDrawableArray[0] = layer1;
        gradientDrawableArray[1] = layer2;
        gradientDrawableArray[2] = layer3;
        gradientDrawableArray[3] = layer4;
        gradientDrawableArray[4] = layer5;
        gradientDrawableArray[5] = layer6;
        gradientDrawableArray[6] = layer7;

        final TransitionDrawable transitionDrawable = new TransitionDrawable(gradientDrawableArray);
        backgroundLayout.setBackground(transitionDrawable);
        final CyclicTransitionDrawable ctd = new CyclicTransitionDrawable(gradientDrawableArray);
        // This replaces the TransitionDrawable set just above, so the cyclic drawable over the
        // same seven gradients is the background that is shown.
        backgroundLayout.setBackground(ctd);

        ctd.startTransition(5000, 50);

        GridView gridview = (GridView)findViewById(R.id.chooseSportsGridView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen width in pixels; the adapter makes each cell a third of it.
        final int width = displayMetrics.widthPixels;

        chooseSportsAdapter = new ChooseSportsAdapter(this,width,interests);
        gridview.setAdapter(chooseSportsAdapter);

        // Each tap toggles the tapped cell's sport name in interests. A name not yet present is
        // added and its label hidden; a name already present is removed and its label shown again.
        // For example, tapping "Golf" twice leaves interests as it was and the label visible. The
        // name is read from the cell's TextView, so it must match the adapter's strings exactly.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                Typeface ubuntuRegular = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");
                TextView sportText = (TextView)v.findViewById(R.id.chooseSportText);
                sportText.setTypeface(ubuntuRegular);
                if(!interests.contains(sportText.getText().toString())){
                    interests.add(sportText.getText().toString());
                    sportText.setVisibility(View.INVISIBLE);
                } else {
                    interests.remove(sportText.getText().toString());
                    sportText.setVisibility(View.VISIBLE);
                }

            }
        });

    }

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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Not calling super means the back key does nothing here, so the user leaves only through the
     * two buttons.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.chooseSportsAlreadyOn:
                // Opens Login without finishing this screen.
                Intent myIntent = new Intent(this, Login.class);
                startActivity(myIntent);
                break;
            case R.id.chooseSportsNextButton:
                // An empty selection blocks both the settings save and the sign-up step with a
                // toast.
                if(interests.size() == 0){
                    Toast.makeText(this,"Please choose at least one sport.",Toast.LENGTH_SHORT).show();
                } else {
                    if(callingClass.equals("Settings")){
                        ParseUser current = ParseUser.getCurrentUser();
                        current.put("interests",interests);
                        // The screen closes with RESULT_OK only from the save callback, once the
                        // background save has succeeded.
                        current.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    Toast.makeText(ChooseSports.this, "Error Saving Sports", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The original intent is handed back as the result data.
                                setResult(RESULT_OK, getIntent());
                                finish();
                            }
                        });
                    } else {
                        Intent intent = new Intent(this, SignUpAgeGender.class);
                        // The bitmap is stored on the application and also re-encoded as PNG into
                        // the next intent's "byteArray" extra. PNG is lossless, so the quality
                        // value of 100 has no effect.
                        if(selectedImage != null){
                            //Image Exists
                            ((MyApplication) this.getApplication()).setImage(selectedImage);
                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            selectedImage.compress(Bitmap.CompressFormat.PNG, 100, bs);
                            intent.putExtra("byteArray", bs.toByteArray());
                        }
                        // On the sign-up path the selection travels inside the parcelable user
                        // object instead of being saved to Parse here.
                        passedUserObject.interests = interests;
                        Bundle b = new Bundle();
                        b.putParcelable("passedUserObject",passedUserObject);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                }
                break;
        }
    }
}
