/*
 * Holds one workout's text fields, counts, tagged friends, coordinates, flags and attached user as
 * public fields with getters and setters, and implements Parcelable so it can travel in Intents or
 * bundles. writeToParcel and the Parcel constructor handle the same fields in the same order, and
 * CREATOR links them. hasImage and parseObjectWorkout are not part of that sequence, so after a
 * round trip they are false and null.
 */
package com.weldanix.sweat;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseObject;

import java.util.ArrayList;

public class WorkoutObject implements Parcelable {

    public String workoutID;

    /**
     * Dates are kept as strings, and this class neither parses nor checks them.
     */
    public String workoutDate;
    public String workoutUploadDate;

    //Title of workout
    public String workoutTitle;

    //Workout location
    public String workoutLocation;

    //Workout description
    public String workoutDescription;

    //Workout media URL
    public String workoutMediaURL;

    //Workout view count
    public int workoutViewCount;

    //Workout tagged friends
    public ArrayList<String> workoutTaggedFriends;

    //Workout privacy
    public String workoutPrivacy;

    //Workout owner
    public String workoutOwnerID;

    //Workout comment count
    public int workoutCommentCount;

    //Workout media latitude
    public String workoutLocationLatitude;

    //Workout media longitude
    public String workoutLocationLongitude;

    /**
     * A nested parcelable: it is written with writeParcelable and read back with UserObject's
     * class loader.
     */
    public UserObject attachedUserObject;

    /**
     * A Parse object kept only in memory. It is not written to the parcel, so a copy received
     * through an Intent has it null.
     */
    public ParseObject parseObjectWorkout;

    /**
     * Goes through the parcel as an int, 1 for true and 0 for false.
     */
    public boolean hasVideo;

    /**
     * Not parcelled, so it reads false on the receiving side.
     */
    public boolean hasImage;


    /**
     * Empty constructor for building a workout field by field through the setters.
     */
    public WorkoutObject() {

    }

    /**
     * Reads in exactly the order writeToParcel writes. Moving, adding or removing a field on one
     * side without the other shifts every later read onto the wrong value.
     */
    protected WorkoutObject(Parcel in) {
        workoutID = in.readString();
        workoutDate = in.readString();
        workoutUploadDate = in.readString();
        workoutTitle = in.readString();
        workoutLocation = in.readString();
        workoutDescription = in.readString();
        workoutMediaURL = in.readString();
        workoutViewCount = in.readInt();
        // Reads back the list that writeStringList wrote at the same position.
        workoutTaggedFriends = in.createStringArrayList();
        workoutPrivacy = in.readString();
        workoutOwnerID = in.readString();
        workoutCommentCount = in.readInt();
        workoutLocationLatitude = in.readString();
        workoutLocationLongitude = in.readString();
        // Any nonzero int counts as true.
        hasVideo = in.readInt() != 0;
        // The class loader lets the parcel find UserObject's CREATOR when it rebuilds the nested
        // object.
        attachedUserObject = in.readParcelable(UserObject.class.getClassLoader());
    }

    public String getWorkoutID() {
        return workoutID;
    }

    public void setWorkoutID(String workoutID) {
        this.workoutID = workoutID;
    }

    public String getWorkoutDate() {
        return workoutDate;
    }

    public void setWorkoutDate(String workoutDate) {
        this.workoutDate = workoutDate;
    }

    public String getWorkoutUploadDate() {
        return workoutUploadDate;
    }

    public void setWorkoutUploadDate(String workoutUploadDate) {
        this.workoutUploadDate = workoutUploadDate;
    }

    public String getWorkoutTitle() {
        return workoutTitle;
    }

    public void setWorkoutTitle(String workoutTitle) {
        this.workoutTitle = workoutTitle;
    }

    public String getWorkoutLocation() {
        return workoutLocation;
    }

    public void setWorkoutLocation(String workoutLocation) {
        this.workoutLocation = workoutLocation;
    }

    public String getWorkoutDescription() {
        return workoutDescription;
    }

    public void setWorkoutDescription(String workoutDescription) {
        this.workoutDescription = workoutDescription;
    }

    public String getWorkoutMediaURL() {
        return workoutMediaURL;
    }

    public void setWorkoutMediaURL(String workoutMediaURL) {
        this.workoutMediaURL = workoutMediaURL;
    }

    public int getWorkoutViewCount() {
        return workoutViewCount;
    }

    public void setWorkoutViewCount(int workoutViewCount) {
        this.workoutViewCount = workoutViewCount;
    }

    public ArrayList<String> getWorkoutTaggedFriends() {
        return workoutTaggedFriends;
    }

    public void setWorkoutTaggedFriends(ArrayList<String> workoutTaggedFriends) {
        this.workoutTaggedFriends = workoutTaggedFriends;
    }

    public String getWorkoutPrivacy() {
        return workoutPrivacy;
    }

    public void setWorkoutPrivacy(String workoutPrivacy) {
        this.workoutPrivacy = workoutPrivacy;
    }

    public String getWorkoutOwnerID() {
        return workoutOwnerID;
    }

    public void setWorkoutOwnerID(String workoutOwnerID) {
        this.workoutOwnerID = workoutOwnerID;
    }

    public int getWorkoutCommentCount() {
        return workoutCommentCount;
    }

    public void setWorkoutCommentCount(int workoutCommentCount) {
        this.workoutCommentCount = workoutCommentCount;
    }

    public String getWorkoutLocationLatitude() {
        return workoutLocationLatitude;
    }

    public void setWorkoutLocationLatitude(String workoutLocationLatitude) {
        this.workoutLocationLatitude = workoutLocationLatitude;
    }

    public String getWorkoutLocationLongitude() {
        return workoutLocationLongitude;
    }

    public void setWorkoutLocationLongitude(String workoutLocationLongitude) {
        this.workoutLocationLongitude = workoutLocationLongitude;
    }

    public UserObject getAttachedUserObject() {
        return attachedUserObject;
    }

    public void setAttachedUserObject(UserObject attachedUserObject) {
        this.attachedUserObject = attachedUserObject;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(workoutID);
        dest.writeString(workoutDate);
        dest.writeString(workoutUploadDate);
        dest.writeString(workoutTitle);
        dest.writeString(workoutLocation);
        dest.writeString(workoutDescription);
        dest.writeString(workoutMediaURL);
        dest.writeInt(workoutViewCount);
        dest.writeStringList(workoutTaggedFriends);
        dest.writeString(workoutPrivacy);
        dest.writeString(workoutOwnerID);
        dest.writeInt(workoutCommentCount);
        dest.writeString(workoutLocationLatitude);
        dest.writeString(workoutLocationLongitude);
        dest.writeInt(hasVideo? 1 : 0);
        // Flags 0 means a plain write, not one made as a return value.
        dest.writeParcelable(attachedUserObject, 0);
    }

    /**
     * Parcelable requires this static CREATOR. createFromParcel hands the parcel to the Parcel
     * constructor, and newArray sizes arrays for typed reads.
     */
    public static final Parcelable.Creator<WorkoutObject> CREATOR = new Parcelable.Creator<WorkoutObject>() {
        @Override
        public WorkoutObject createFromParcel(Parcel source) {
            return new WorkoutObject(source);
        }

        @Override
        public WorkoutObject[] newArray(int size) {
            return new WorkoutObject[size];
        }
    };
}
