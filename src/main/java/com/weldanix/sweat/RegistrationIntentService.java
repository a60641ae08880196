package com.weldanix.sweat;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.parse.ParseInstallation;

import java.lang.reflect.Method;

/**
 * Gets this install's push token from the push service and stores it on the current
 * installation, so that pushes to this user reach this device.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            // The SDK keeps deviceToken and pushType read-only for put(), so its own setters are used.
            Method setDeviceToken = ParseInstallation.class.getDeclaredMethod("setDeviceToken", String.class);
            setDeviceToken.setAccessible(true);
            setDeviceToken.invoke(installation, token);
            Class<?> pushType = Class.forName("com.parse.PushType");
            Method setPushType = ParseInstallation.class.getDeclaredMethod("setPushType", pushType);
            setPushType.setAccessible(true);
            setPushType.invoke(installation, Enum.valueOf(pushType.asSubclass(Enum.class), "GCM"));
            installation.save();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
