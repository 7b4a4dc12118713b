package com.velnenor.helpapp7;

/**
 * This class is used to define the help application permissions
 */
public final class Manifest {
    /**
     * This class is used to define the help permission
     */
    public static final class permission {
        /**
         * Prefixed with the package name so the permission cannot clash with permissions of other
         * apps.
         */
        public static final String HELP = "com.velnenor.helpapp7.HELP";
    }
}
