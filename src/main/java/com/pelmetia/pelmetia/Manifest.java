/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.pelmetia.pelmetia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelmetia.pelmetia.permission.C2D_MESSAGE";
    }
}
