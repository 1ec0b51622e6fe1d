/*
 * Holds two permission name strings as compile-time constants in a nested permission class.
 */
package com.brimetra.taxibledriver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brimetra.taxible.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.brimetra.taxible.permission.MAPS_RECEIVE";
    }
}
