/*
 * Holds a user's profile text, birth date, interests, elite flag and counts, and carries them
 * between screens through a Parcel. The Parcel constructor must read in exactly the order and
 * types that writeToParcel writes. That order is ten strings, the birth date as one long, the
 * interests list, the elite flag as an int, then the workout, follower and following counts.
 * Changing one side without the other shifts every later field.
 */
package com.weldanix.sweat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * A user flattened into a Parcel so it can travel in Intent extras; the sign-up screens pass it
 * from one to the next, each adding what it asked for.
 */
public class UserObject implements Parcelable {

    public String userID;
    public String username;
    public String email;
    public String password;
    public String userBio;
    public String userLocation;
    public String userImageURL;
    public String gender;
    public String userSinceDate;
    public String lastNotificationCheck;
    public Date age;
    public ArrayList<String> interests;
    public boolean isElite;
    /**
     * On a profile header this count drives the workouts banner, which shows only above ten.
     */
    public int userWorkoutCount;
    public int userFollowerCount;
    public int userFollowingCount;

    public UserObject() {
    }

    protected UserObject(Parcel in) {
        userID = in.readString();
        username = in.readString();
        email = in.readString();
        password = in.readString();
        userBio = in.readString();
        userLocation = in.readString();
        userImageURL = in.readString();
        gender = in.readString();
        userSinceDate = in.readString();
        lastNotificationCheck = in.readString();
        long ageMillis = in.readLong();
        // The sentinel written for a missing date turns back into null, and any other value
        // becomes a Date of those milliseconds.
        age = ageMillis == Long.MIN_VALUE ? null : new Date(ageMillis);
        // A null interests list comes back as null, not as an empty list.
        interests = in.createStringArrayList();
        // The flag travels as 1 or 0, and anything non-zero reads as true.
        isElite = in.readInt() != 0;
        userWorkoutCount = in.readInt();
        userFollowerCount = in.readInt();
        userFollowingCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userID);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(userBio);
        dest.writeString(userLocation);
        dest.writeString(userImageURL);
        dest.writeString(gender);
        dest.writeString(userSinceDate);
        dest.writeString(lastNotificationCheck);
        // Long.MIN_VALUE stands for no birth date.
        dest.writeLong(age == null ? Long.MIN_VALUE : age.getTime());
        dest.writeStringList(interests);
        dest.writeInt(isElite ? 1 : 0);
        dest.writeInt(userWorkoutCount);
        dest.writeInt(userFollowerCount);
        dest.writeInt(userFollowingCount);
    }

    public static final Parcelable.Creator<UserObject> CREATOR = new Parcelable.Creator<UserObject>() {
        @Override
        public UserObject createFromParcel(Parcel source) {
            return new UserObject(source);
        }

        @Override
        public UserObject[] newArray(int size) {
            return new UserObject[size];
        }
    };
}
