/*
 * Stand-in for Fabric's kit loader (io.fabric.sdk.android), which no registry serves. Crash
 * reporting can't be had here: it takes the kits and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
