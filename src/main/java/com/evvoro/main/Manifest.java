/*
 * Holds the app's custom push-receive permission name as one constant.
 */
package com.evvoro.main;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.evvoro.main.permission.MIPUSH_RECEIVE";
    }
}
