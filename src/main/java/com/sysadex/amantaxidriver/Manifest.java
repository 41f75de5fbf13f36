/*
 * Holds the app's custom permission name for C2D messages as a compile-time constant.
 */
package com.sysadex.amantaxidriver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.sysadex.amantaxidriver.permission.C2D_MESSAGE";
    }
}
