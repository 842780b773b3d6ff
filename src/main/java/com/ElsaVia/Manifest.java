package com.ElsaVia;

/** Wrapper class that exposes the Manifest permissions of this application as static final strings.
 */
public final class Manifest {

    public final static class permission {
        /**
         * Must match the permission name declared in the application manifest.
         */
        public static final String C2D_MESSAGE = "com.ElsaViaFree.permission.C2D_MESSAGE";
    }
}
