/*
 * Helpers to print a byte count with a unit, and to ask the package manager whether a package is
 * installed.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

public class FormatUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    public static String formatSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until under 1024 or at GB. So 1000 gives "1000 B", 1536 gives "1.50 KB",
        // and 2048 GB stays "2048.00 GB". Locale.US keeps the decimal point a dot.
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, unit == 0 ? "%.0f %s" : "%.2f %s", size, UNITS[unit]);
    }

    /**
     * Not finding the package is the only failure caught, and it reads as not installed.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
