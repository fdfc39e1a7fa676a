/*
 * Holds this app's custom permission name as a string constant under a nested permission class.
 */
package com.talvito.news.us;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive C2DM messages.
         */
        public static final String C2D_MESSAGE = "com.talvito.news.us.permission.C2D_MESSAGE";
    }
}
