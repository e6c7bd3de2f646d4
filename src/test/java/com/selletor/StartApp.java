/*
 * Gives the shadows figures taken from the host before the activity is built, because the home
 * screen reads storage, memory and volumes as it starts. After that it only reads views. Internal
 * storage and an optional SD folder both go through registerStats, which turns byte counts into
 * block counts. It prints the RAM and ROM lines, the SD line only when that block is visible, then
 * the tab titles.
 */
package com.selletor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.TimeUnit;

import selletor.devicestorageinfo.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine, where Robolectric hosts it (not a test: surefire's default
 * includes skip it). It does the device's part: internal storage from the root file system's size
 * and free space, available memory from /proc/meminfo, and a removable volume only at the folder
 * that -Dsd names. It then launches MainActivity, lets the home screen's 500 ms pass and prints the
 * texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The data directory gets the figures of the root file system; the data directory itself
        // is never measured.
        registerStats(Environment.getDataDirectory(), new File("/"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // MemAvailable is in kB, and availMem is in bytes, hence the factor 1024. A missing line
        // gives 0.
        memory.availMem = memAvailableKb() * 1024;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Without -Dsd no volume is added, and the screen shows only the RAM and ROM tabs.
        String sd = System.getProperty("sd");
        if (sd != null) {
            File folder = new File(sd);
            shadowOf((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                    new StorageVolumeBuilder("sd", folder, "SD card", UserHandle.getUserHandleForUid(0), "mounted").setIsRemovable(true).build());
            // The folder is both the registered path and the one measured.
            registerStats(folder, folder);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        System.out.println("RAM:  " + texts(activity, R.id.tvRamTotal, R.id.tvRamUsed, R.id.tvRamFree));
        System.out.println("ROM:  " + texts(activity, R.id.tvRomTotal, R.id.tvRomUsed, R.id.tvRomFree));
        // The SD line is printed only if the SD block ended up visible, which needs the -Dsd
        // volume.
        if (activity.findViewById(R.id.viewSDCard).getVisibility() == View.VISIBLE)
            System.out.println("SD:   " + texts(activity, R.id.tvSDTotal, R.id.tvSDUsed, R.id.tvSDFree));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        // Tab titles are joined with " | ", with no separator before the first.
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        System.out.println("Tabs: " + titles);
    }

    /**
     * Total, free and usable bytes become total, free and available block counts, in the order
     * registerStats takes them. Usable space, what this process may write, feeds the available
     * count that StorageStats reads as free.
     */
    private static void registerStats(File path, File measured) {
        ShadowStatFs.registerStats(path, (int) (measured.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (measured.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (measured.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    private static long memAvailableKb() throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemAvailable:"))
                    return Long.parseLong(line.replaceAll("[^0-9]", ""));
            }
        } finally {
            reader.close();
        }
        return 0;
    }

    private static String texts(MainActivity activity, int... ids) {
        StringBuilder line = new StringBuilder();
        for (int id : ids)
            line.append(id == ids[0] ? "" : " / ").append(((TextView) activity.findViewById(id)).getText());
        return line.toString();
    }
}
