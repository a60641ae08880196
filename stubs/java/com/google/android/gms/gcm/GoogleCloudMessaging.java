/*
 * Stand-in for Google's push service client (play-services-gcm), which no registry serves and a
 * device service provides: only the scope name that a token is asked for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
