/*
 * Carries one comment on a workout, with its author's UserObject, through a Parcel so it can ride
 * in Intent extras. The Parcel constructor reads the five strings and then the user in the same
 * order that writeToParcel writes them. CREATOR is what Android calls to rebuild the comments, one
 * by one or as an array.
 */
package com.weldanix.sweat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on a workout, Parcelable so that WorkoutTable can hand its comment list to AddComment.
 */
public class CommentObject implements Parcelable {

    public String commentID;
    public String commentOwnerID;
    public String commentDate;
    public String commentText;
    public String commentWorkoutID;
    public UserObject attachedUserObject;

    public CommentObject() {
    }

    protected CommentObject(Parcel in) {
        commentID = in.readString();
        commentOwnerID = in.readString();
        commentDate = in.readString();
        commentText = in.readString();
        commentWorkoutID = in.readString();
        // The class loader lets the Parcel find UserObject's CREATOR, and a null user comes back
        // as null.
        attachedUserObject = in.readParcelable(UserObject.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(commentID);
        dest.writeString(commentOwnerID);
        dest.writeString(commentDate);
        dest.writeString(commentText);
        dest.writeString(commentWorkoutID);
        dest.writeParcelable(attachedUserObject, 0);
    }

    public static final Parcelable.Creator<CommentObject> CREATOR = new Parcelable.Creator<CommentObject>() {
        @Override
        public CommentObject createFromParcel(Parcel source) {
            return new CommentObject(source);
        }

        @Override
        public CommentObject[] newArray(int size) {
            return new CommentObject[size];
        }
    };
}
