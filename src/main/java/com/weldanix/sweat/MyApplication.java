/*
 * Application subclass that sets up crash reporting, the Parse backend, Facebook login, the
 * deep-link SDK and the image loader once per process in onCreate. It then holds process-wide
 * state: the signed-in user, a shared Bitmap and the list of followed user IDs. It also turns
 * Parse rows into the app's WorkoutObject, UserObject and CommentObject, filling most missing or
 * JSON-null fields with defaults; workout and comment conversion both pass their embedded owner
 * row to the user conversion. Following-list loading and unfollowing run as background Parse
 * queries, so their results arrive in callbacks after those methods return.
 */
package com.weldanix.sweat;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MyApplication extends Application {


    /**
     * Created lazily by getDefaultTracker and reused after that.
     */
    private Tracker mTracker;
    /**
     * Null until setSignedInUser is called; held in memory only.
     */
    private UserObject signedInUser;
    /**
     * Only the reference is kept here, so any component that reaches the application object sees
     * the same Bitmap.
     */
    Bitmap image;

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public UserObject getSignedInUser(){
        return signedInUser;
    }
    /**
     * Filled page by page by getUserFollowingList, and its size is the skip offset of the next
     * page. Calling again without clearing it continues after the entries already held.
     */
    ArrayList<String> userFollowingList = new ArrayList<>();


    /**
     * synchronized so two threads calling at once cannot each build a tracker; the first call
     * creates it from the global_tracker config and later calls return that same instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * Expects a signed-in Parse user. The save runs in the background with no wait or error
     * report, and the in-memory userFollowingList is left unchanged.
     */
    public void setUserFollowingList(ArrayList<String> userIDs) {
        ParseUser userToSave = ParseUser.getCurrentUser();

        userToSave.put("userFollowingList", userIDs);


        userToSave.saveInBackground();
    }

    /**
     * Appends the target userID of each Follow row from the current user, up to 1000 per request.
     * A full page starts another call that skips the entries already collected; for example 2300
     * rows take three requests skipping 0, 1000 and 2000. A short page ends the loop and saves the
     * whole list to the user record. A failed request stops silently.
     */
    public void getUserFollowingList() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
        query.whereEqualTo("from", ParseUser.getCurrentUser());
        // include brings the pointed-to user along with each row, so its userID can be read
        // without another request.
        query.include("to");
        query.setLimit(1000);
        query.setSkip(userFollowingList.size());

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> followingUsersList, ParseException e) {
                if (e == null) {
                    for (int i = 0; i < followingUsersList.size(); i++) {
                        // Rows with no target pointer are skipped, so the list can end up shorter
                        // than the rows returned.
                        if (followingUsersList.get(i).get("to") != null) {
                            ParseObject user = (ParseObject) followingUsersList.get(i).get("to");
                            userFollowingList.add((String) user.get("userID"));
                        }
                    }

                    // Exactly 1000 rows may mean more remain. Size 0 is excluded because 0 % 1000
                    // is also 0, and an empty result would otherwise recurse forever.
                    if (followingUsersList.size() != 0 && followingUsersList.size() % 1000 == 0) {
                        getUserFollowingList();
                    } else {
                        //finished loading all

                        if (ParseUser.getCurrentUser() != null) {
                            ParseUser userToSave = ParseUser.getCurrentUser();

                            userToSave.put("userFollowingList", userFollowingList);


                            userToSave.saveInBackground();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // Parse must be initialised before any ParseUser or ParseQuery call in this class and
        // before ParseFacebookUtils below.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey("")
                .server(getString(R.string.parse_server_url))
                .build());


        ParseFacebookUtils.initialize(this);

        Branch.setAPIUrl(getString(R.string.branch_api_url));


        Picasso.Builder builder = new Picasso.Builder(this);
        // Integer.MAX_VALUE is the disk-cache size limit in bytes, so the cache has no practical
        // cap of its own.
        builder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));
        Picasso built = builder.build();
        built.setLoggingEnabled(true);
        // Makes this configured instance the one Picasso.with returns. Picasso accepts this only
        // before its default singleton exists, so it must run this early.
        Picasso.setSingletonInstance(built);
    }

    public void setSignedInUser(UserObject userObject) {
        signedInUser = userObject;
    }


    /**
     * Returns the lowercase hex SHA-256 of the input with a fixed suffix appended, 64 characters
     * long. The bytes use the platform default charset. If SHA-256 is unavailable, the stack trace
     * is printed and an empty string is returned.
     */
    public String getSHA256(String normalString) {
        //append the fixed salt before hashing
        String securekey = normalString + "YOUR_HASH_SALT";
        String hashPass = new String();

        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

            sha256.update(securekey.getBytes());

            byte byteData[] = sha256.digest();



            hashPass = bytesToHexString(byteData);

            Log.i("HashHelper", "hash computed");

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }

        return hashPass;
    }


    /**
     * Masking with 0xFF maps negative bytes to 0 to 255. For example, byte -1 becomes 255 and then
     * "ff", and byte 10 gives "a", which is padded to "0a". Every byte therefore yields exactly
     * two characters.
     */
    private static String bytesToHexString(byte[] bytes){

        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < bytes.length; i++){

            String hex = Integer.toHexString(0xFF & bytes[i]);

            if(hex.length() == 1){

                // pad single hex digits with a leading zero

                sb.append('0');

            }

            sb.append(hex);

        }

        return sb.toString();

    }


    /**
     * Matches Follow rows on the plain ID fields and deletes every match, duplicates included. No
     * match or a failed query does nothing. Neither userFollowingList nor the saved following
     * field is updated.
     */
    public void unfollowUser(final String userID, final String signedInUserID) {

        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
        query.whereEqualTo("fromUserID", signedInUserID);
        query.whereEqualTo("toUserID", userID);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> userToFollowList, ParseException e) {
                if (e == null){
                    for(int i=0; i<userToFollowList.size();i++){

                        ParseObject followToDelete = userToFollowList.get(i);
                        followToDelete.deleteInBackground();
                    }
                }
            }
        });

    }

    /**
     * Each field that is absent or JSON null gets a default: empty text, the current time as
     * Date.toString text for the two dates, "0" for privacy and 0 for the counts.
     */
    public WorkoutObject getWorkoutObjectFromParseObject(ParseObject workoutObject) {
        WorkoutObject temp = new WorkoutObject();

        if (workoutObject.get("workoutTitle")!=null && workoutObject.get("workoutTitle")!= JSONObject.NULL){
            temp.setWorkoutTitle((String) workoutObject.get("workoutTitle"));
        }else{
            temp.workoutTitle = "";
        }
        if (workoutObject.get("workoutDescription")!=null && workoutObject.get("workoutDescription")!=JSONObject.NULL){
            temp.workoutDescription = (String) workoutObject.get("workoutDescription");
        }else{
            temp.workoutDescription = "";
        }
        if (workoutObject.get("workoutDate")!=null && workoutObject.get("workoutDate")!= JSONObject.NULL){
            temp.workoutDate = (String) workoutObject.get("workoutDate");
        }else{
            temp.workoutDate = new Date().toString();
        }
        if (workoutObject.get("workoutUploadDate")!=null && workoutObject.get("workoutUploadDate")!=JSONObject.NULL){
            temp.workoutUploadDate = (String) workoutObject.get("workoutUploadDate");
        }else{
            temp.workoutUploadDate = new Date().toString();
        }
        if (workoutObject.get("workoutOwnerID")!=null && workoutObject.get("workoutOwnerID")!=JSONObject.NULL){
            temp.workoutOwnerID= (String) workoutObject.get("workoutOwnerID");
        }else{
            temp.workoutOwnerID = "";
        }
        if (workoutObject.get("workoutMediaURL")!=null && workoutObject.get("workoutMediaURL")!=JSONObject.NULL){
            temp.workoutMediaURL = (String) workoutObject.get("workoutMediaURL");
        }else{
            temp.workoutMediaURL="";
        }
        if (workoutObject.get("workoutTaggedFriends")!=null && workoutObject.get("workoutTaggedFriends")!=JSONObject.NULL){
            // An empty list gets one empty string added, and a missing list becomes a list holding
            // one empty string, so callers always see at least one element.
            temp.workoutTaggedFriends = (ArrayList<String>)workoutObject.get("workoutTaggedFriends");
            if (temp.workoutTaggedFriends.size()==0) temp.workoutTaggedFriends.add("");
        }else{
            temp.workoutTaggedFriends = new ArrayList<String>() {
                { add("");
                }};
        }
        if (workoutObject.get("workoutID")!=null && workoutObject.get("workoutID")!= JSONObject.NULL){
            temp.workoutID = (String) workoutObject.get("workoutID");
        }else{
            temp.workoutID = "";
        }
        if (workoutObject.get("workoutLocation")!=null && workoutObject.get("workoutLocation")!= JSONObject.NULL){
            temp.workoutLocation=(String)workoutObject.get("workoutLocation");
        }else{
            temp.workoutLocation="";
        }
        if (workoutObject.get("workoutPrivacy")!=null && workoutObject.get("workoutPrivacy")!=JSONObject.NULL){
            temp.workoutPrivacy = (String) workoutObject.get("workoutPrivacy");
        }else{
            temp.workoutPrivacy ="0";
        }
        if (workoutObject.get("commentCount")!=null && workoutObject.get("commentCount")!=JSONObject.NULL){
            // Parsing through toString accepts both a number and numeric text; 5 and "5" both give
            // 5.
            temp.workoutCommentCount = Integer.valueOf(workoutObject.get("commentCount").toString());
        }else{
            temp.workoutCommentCount =(0);
        }
        // The image URL replaces workoutMediaURL. The video check runs after this, so when both
        // files exist the video URL wins.
        if (workoutObject.get("workoutImage")!=null && workoutObject.get("workoutImage")!=JSONObject.NULL){
            temp.hasImage = true;
            ParseFile fileObject = (ParseFile) workoutObject.get("workoutImage");
            temp.workoutMediaURL = fileObject.getUrl();
        }else{
            temp.hasImage = false;
        }
        if (workoutObject.get("workoutVideo")!=null && workoutObject.get("workoutVideo")!=JSONObject.NULL){
            temp.hasVideo = true;
            ParseFile fileObject = (ParseFile) workoutObject.get("workoutVideo");
            temp.workoutMediaURL= fileObject.getUrl();
        }else{
            temp.hasVideo = false;
        }

        if (workoutObject.get("viewCount")!=null && workoutObject.get("viewCount")!=JSONObject.NULL){
            temp.workoutViewCount = Integer.valueOf(workoutObject.get("viewCount").toString());
        }else{
            temp.workoutViewCount=0;
        }

        if (workoutObject.get("workoutOwner")!=null && workoutObject.get("workoutOwner")!=JSONObject.NULL){
            // attachedUserObject stays unset when there is no owner.
            temp.attachedUserObject = getUserObjectFromParseObject((ParseObject)workoutObject.get("workoutOwner"));
        }
        return temp;
    }

    /**
     * Missing text fields default to empty strings and counts to 0. Unlike the other counts,
     * workoutCount is cast straight to Integer rather than parsed from text. dateOfBirth and
     * gender are left unset when missing.
     */
    public UserObject getUserObjectFromParseObject(ParseObject parseUser) {
        UserObject tempUser = new UserObject();
        if (parseUser.get("userLocation")!=null && parseUser.get("userLocation")!=JSONObject.NULL){
            tempUser.userLocation = (String)parseUser.get("userLocation");
        }else{
            tempUser.userLocation="";
        }
        if (parseUser.get("userID")!=null && parseUser.get("userID")!= JSONObject.NULL){
            tempUser.userID = (String) parseUser.get("userID");
        }else{
            tempUser.userID= "";
        }
        if (parseUser.get("userBio")!=null && parseUser.get("userBio")!=JSONObject.NULL){
            tempUser.userBio = (String) parseUser.get("userBio");
        }else{
            tempUser.userBio="";
        }
        // Only whether elitePointer is present matters; its value is never read.
        if (parseUser.get("elitePointer")!=null && parseUser.get("elitePointer")!=JSONObject.NULL){
            tempUser.isElite = true;
        }else{
            tempUser.isElite =false;
        }
        if (parseUser.get("userDisplayName")!=null && parseUser.get("userDisplayName")!=JSONObject.NULL){
            tempUser.username = (String) parseUser.get("userDisplayName");
        }else{
            tempUser.username="";
        }
        if (parseUser.get("workoutCount")!=null && parseUser.get("workoutCount")!=JSONObject.NULL){
            tempUser.userWorkoutCount = (Integer) parseUser.get("workoutCount");
        }else{
            tempUser.userWorkoutCount=0;
        }
        if (parseUser.get("followerCount")!=null && parseUser.get("followerCount")!=JSONObject.NULL){
            tempUser.userFollowerCount = Integer.valueOf(parseUser.get("followerCount").toString());
        }else{
            tempUser.userFollowerCount = 0;
        }
        if (parseUser.get("followingCount")!=null && parseUser.get("followingCount")!=JSONObject.NULL){
            tempUser.userFollowingCount = Integer.valueOf(parseUser.get("followingCount").toString());
        }else{
            tempUser.userFollowingCount=0;
        }
        // Priority is an uploaded file's URL, then a stored URL string, then a fixed default
        // avatar URL, so userImageURL is always set.
        if (parseUser.get("userImage")!=null && parseUser.get("userImage")!=JSONObject.NULL){
            ParseFile fileObject = (ParseFile) parseUser.get("userImage");
            tempUser.userImageURL = fileObject.getUrl();
        }else if (parseUser.get("userImageURL") != null && parseUser.get("userImageURL")!=JSONObject.NULL){
            tempUser.userImageURL = (String) parseUser.get("userImageURL");
        }else{
            //has no image so show default avatar
            tempUser.userImageURL ="http://images.example/default-avatar.png";
        }
        if (parseUser.get("dateOfBirth")!=null && parseUser.get("dateOfBirth")!=JSONObject.NULL){
            tempUser.age = (Date) parseUser.get("dateOfBirth");
        }
        if (parseUser.get("gender")!=null && parseUser.get("gender")!=JSONObject.NULL){
            tempUser.gender = (String)parseUser.get("gender");
        }
        return tempUser;
    }

    /**
     * Missing IDs default to "0" rather than empty text, a missing date to the current time text,
     * and missing text to empty. The owner is converted by getUserObjectFromParseObject when
     * present.
     */
    public CommentObject getCommentObjectFromParseObject(ParseObject parseObject) {
        CommentObject tempComment = new CommentObject();
        if (parseObject.get("commentID")!=null && parseObject.get("commentID")!=JSONObject.NULL){
            tempComment.commentID = (String)parseObject.get("commentID");
        }else{
            tempComment.commentID="0";
        }
        if (parseObject.get("commentOwnerID")!=null && parseObject.get("commentOwnerID")!=JSONObject.NULL){
            tempComment.commentOwnerID = (String)parseObject.get("commentOwnerID");
        }else{
            tempComment.commentOwnerID = "0";
        }
        if (parseObject.get("commentDate")!=null && parseObject.get("commentDate")!=JSONObject.NULL){
            tempComment.commentDate = (String)parseObject.get("commentDate");
        }else{
            tempComment.commentDate = new Date().toString();
        }
        if (parseObject.get("commentText")!=null && parseObject.get("commentText")!=JSONObject.NULL){
            tempComment.commentText = (String)parseObject.get("commentText");
        }else{
            tempComment.commentText ="";
        }
        if (parseObject.get("commentWorkoutID")!=null && parseObject.get("commentWorkoutID")!=JSONObject.NULL){
            tempComment.commentWorkoutID = (String)parseObject.get("commentWorkoutID");
        }else{
            tempComment.commentWorkoutID = "0";
        }

        if (parseObject.get("commentOwner")!=null && parseObject.get("commentOwner")!=JSONObject.NULL){
            tempComment.attachedUserObject = getUserObjectFromParseObject((ParseObject)parseObject.get("commentOwner"));
        }
        return tempComment;
    }

}
