/*
 * Static helpers that query system services and the package manager through the given Context,
 * plus a byte-count formatter; none of them keeps state.
 */
package com.norrenor.speedmeasure;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Device and package checks shared by the services, and the byte format of the usage line.
 */
public class Utils {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // False while PowerManager reports the device as not interactive, such as with the screen
        // off.
        return pm.isInteractive();
    }

    /**
     * The package's own INTERNET permission; this package's Manifest class holds other names.
     */
    public static boolean hasInternet(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        // Checks that the permission is granted to the named package, not merely that the package
        // declares it.
        return pm.checkPermission(android.Manifest.permission.INTERNET, packageName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Labels of all packages that share the uid; empty when the uid has none.
     */
    public static List<String> getApplicationNames(int uid, Context context) {
        List<String> names = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        String[] pkgs = pm.getPackagesForUid(uid);
        if (pkgs != null)
            for (String pkg : pkgs)
                try {
                    // A package removed between the two lookups throws NameNotFoundException and
                    // is skipped, so the list can be shorter than the uid's package array.
                    names.add(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString());
                } catch (PackageManager.NameNotFoundException ignored) {
                }
        return names;
    }

    /**
     * Steps by 1000 as ServiceSpeed's getStat does. Example: 1,234,567 gives "1.2 MB".
     */
    public static String getData(long bytes) {
        // The bounds are exclusive: 999 gives "999 B" and 1000 gives "1.0 KB". String.format uses
        // the default locale, so the decimal mark can be a comma.
        if (bytes < 1000)
            return bytes + " B";
        if (bytes < 1000 * 1000)
            return String.format("%.1f KB", bytes / 1000f);
        if (bytes < 1000 * 1000 * 1000)
            return String.format("%.1f MB", bytes / (1000f * 1000));
        // Only this unit shows two decimals: 2,500,000,000 gives "2.50 GB".
        return String.format("%.2f GB", bytes / (1000f * 1000 * 1000));
    }
}
