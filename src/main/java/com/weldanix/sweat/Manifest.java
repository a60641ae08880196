/*
 * Holds the app's custom permission name as a plain string constant.
 */
package com.weldanix.sweat;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.weldanix.sweat.permission.C2D_MESSAGE";

    }
}
