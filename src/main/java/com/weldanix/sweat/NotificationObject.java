/*
 * Notification data that can travel between Android components as a Parcel. It carries six text
 * fields plus an optional attached user and workout, and each attached object is written as its
 * own Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same
 * order, because a Parcel stores no field names. The framework rebuilds instances through CREATOR.
 */
package com.weldanix.sweat;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationObject implements Parcelable{
    String notificationType;
    String notificationLinkID;
    String notificationText;
    String notificationImageURL;
    String notificationDate;
    String notificationUsername;
    UserObject attachedUserObject;

    public WorkoutObject getAttachedWorkoutObject() {
        return attachedWorkoutObject;
    }

    public void setAttachedWorkoutObject(WorkoutObject attachedWorkoutObject) {
        this.attachedWorkoutObject = attachedWorkoutObject;
    }

    /**
     * Declared after its accessors, but still part of the parcel: it is written last and read
     * last.
     */
    WorkoutObject attachedWorkoutObject;

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.notificationType);
        dest.writeString(this.notificationLinkID);
        dest.writeString(this.notificationText);
        dest.writeString(this.notificationImageURL);
        dest.writeString(this.notificationDate);
        dest.writeString(this.notificationUsername);
        // writeParcelable also records null, so a notification with no attached user or workout
        // comes back with null there. Flags 0 pass no special write options to the nested objects.
        dest.writeParcelable(this.attachedUserObject, 0);
        dest.writeParcelable(this.attachedWorkoutObject, 0);
    }

    /**
     * Leaves every field null for the setters to fill.
     */
    public NotificationObject() {
    }

    protected NotificationObject(Parcel in) {
        this.notificationType = in.readString();
        this.notificationLinkID = in.readString();
        this.notificationText = in.readString();
        this.notificationImageURL = in.readString();
        this.notificationDate = in.readString();
        this.notificationUsername = in.readString();
        // Each nested type's class loader lets readParcelable find that type's CREATOR.
        this.attachedUserObject = in.readParcelable(UserObject.class.getClassLoader());
        this.attachedWorkoutObject = in.readParcelable(WorkoutObject.class.getClassLoader());
    }

    /**
     * The framework finds this static field by the name CREATOR when unparcelling, and newArray
     * backs arrays of this type.
     */
    public static final Parcelable.Creator<NotificationObject> CREATOR = new Parcelable.Creator<NotificationObject>() {
        @Override
        public NotificationObject createFromParcel(Parcel source) {
            return new NotificationObject(source);
        }

        @Override
        public NotificationObject[] newArray(int size) {
            return new NotificationObject[size];
        }
    };

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getNotificationLinkID() {
        return notificationLinkID;
    }

    public void setNotificationLinkID(String notificationLinkID) {
        this.notificationLinkID = notificationLinkID;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationImageURL() {
        return notificationImageURL;
    }

    public void setNotificationImageURL(String notificationImageURL) {
        this.notificationImageURL = notificationImageURL;
    }

    public String getNotificationDate() {
        return notificationDate;
    }

    public void setNotificationDate(String notificationDate) {
        this.notificationDate = notificationDate;
    }

    public String getNotificationUsername() {
        return notificationUsername;
    }

    public void setNotificationUsername(String notificationUsername) {
        this.notificationUsername = notificationUsername;
    }

    public UserObject getAttachedUserObject() {
        return attachedUserObject;
    }

    public void setAttachedUserObject(UserObject attachedUserObject) {
        this.attachedUserObject = attachedUserObject;
    }
}
