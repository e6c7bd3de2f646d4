/*
 * Each figure asks StatFs for the path's block counts and block size and converts bytes to whole
 * MB. Used is derived as total minus free, so it costs two StatFs reads.
 */
package com.selletor.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * Sizes in MB of the file system holding a path; the forms with no argument measure internal
 * storage (the data directory).
 */
public class StorageStats {

    private static final long MB = 1024L * 1024L;

    public static long getTotalMb() {
        return getTotalMb(Environment.getDataDirectory().getPath());
    }

    public static long getUsedMb() {
        return getUsedMb(Environment.getDataDirectory().getPath());
    }

    public static long getFreeMb() {
        return getFreeMb(Environment.getDataDirectory().getPath());
    }

    public static long getTotalMb(String path) {
        StatFs stat = new StatFs(path);
        // Multiplying before dividing keeps precision. Integer division then drops any part of an
        // MB, so 1.9 MB reads as 1.
        return stat.getBlockCountLong() * stat.getBlockSizeLong() / MB;
    }

    public static long getUsedMb(String path) {
        return getTotalMb(path) - getFreeMb(path);
    }

    public static long getFreeMb(String path) {
        StatFs stat = new StatFs(path);
        // Counts available blocks, the ones this app may use, not all free blocks. Space reserved
        // by the file system therefore counts as used.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / MB;
    }
}
