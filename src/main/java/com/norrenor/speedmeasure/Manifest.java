/*
 * Exposes the Android usage-stats permission name as a string constant.
 */
package com.norrenor.speedmeasure;

public final class Manifest {

    public static final class permission {
        public static final String PACKAGE_USAGE_STATS = "android.permission.PACKAGE_USAGE_STATS";
    }
}
