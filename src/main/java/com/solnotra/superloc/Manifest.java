/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package com.solnotra.superloc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solnotra.superloc.permission.C2D_MESSAGE";
    }
}
