/*
 * Holds the app's C2D_MESSAGE permission string as a constant.
 */
package com.bradevik.bittersam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bradevik.bittersam.permission.C2D_MESSAGE";
    }
}
