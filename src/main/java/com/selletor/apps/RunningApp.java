/*
 * Wraps one running process and joins it, on demand, with its installed ApplicationInfo, its
 * PackageInfo with activities, a cached memory entry, a label and a launch intent. Callers must
 * attach app info before calling resolvePackageInfo. Only entries that pass hasActivities have the
 * appInfo and packageInfo that getLabel, getPackageName and getLaunchIntent dereference without
 * checks.
 */
package com.selletor.apps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class RunningApp implements Comparable<RunningApp> {

    private MemoryInfoCache.MemoryInfo memoryInfo = null;
    private ApplicationInfo appInfo = null;
    private PackageInfo packageInfo = null;
    private ActivityManager.RunningAppProcessInfo processInfo = null;
    private String label = null;
    private Intent launchIntent = null;
    private PackageManager packageManager;

    public RunningApp(Context context, ActivityManager.RunningAppProcessInfo pi) {
        processInfo = pi;
        // Taken from the application context, so the entry does not hold on to the activity.
        packageManager = context.getApplicationContext().getPackageManager();
    }

    @Override
    public int compareTo(RunningApp another) {
        // Orders entries by label; a null argument returns -1, which places this entry before the
        // null.
        return another == null ? -1 : getLabel().compareTo(another.getLabel());
    }

    /**
     * The attach and resolve methods each fill their field once and ignore later calls, so calling
     * them again leaves an entry unchanged.
     */
    public void attachAppInfo(InstalledApps apps) {
        if (appInfo != null)
            return;
        appInfo = apps.findByProcessName(processInfo.processName);
    }

    public void attachMemoryInfo(MemoryInfoCache info) {
        if (memoryInfo != null)
            return;
        memoryInfo = info.lookup(processInfo.processName);
    }

    /**
     * Depends on attachAppInfo having run. Without app info, or if the package has gone,
     * packageInfo stays null and hasActivities returns false.
     */
    public void resolvePackageInfo() {
        if (packageInfo != null)
            return;
        if (appInfo == null)
            return;
        try {
            packageInfo = packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Caches a found intent; a failed search is not cached and runs again on the next call. It
     * tries three lookups in order: the package's launcher intent, the only declared activity,
     * then LaunchIntentFinder.
     */
    public Intent getLaunchIntent() {
        if (launchIntent != null)
            return launchIntent;

        launchIntent = null;

        try {
            /*
                In case there is a <category android:name="android.intent.category.LAUNCHER" />
                this should work.
            */
            launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);

            if (launchIntent != null) {
                // cloneFilter keeps the intent's filter fields, such as action, class and
                // categories, and drops extras and flags. REORDER_TO_FRONT then brings an existing
                // instance of the activity forward instead of stacking a new one.
                launchIntent = launchIntent.cloneFilter();
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                return launchIntent;
            }

            // With exactly one declared activity there is only one candidate, so it is started
            // with ACTION_MAIN by explicit class name.
            if (packageInfo.activities.length == 1) {
                // try without CATEGORY_LAUNCHER constraint
                launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                launchIntent.setClassName(packageInfo.packageName, packageInfo.activities[0].name);
                return launchIntent;
            }
            // Reached only for packages with no launcher intent and more than one declared
            // activity; a null result here ends in returning null.
            launchIntent = LaunchIntentFinder.find(packageInfo.packageName, packageManager);
            if(launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                return launchIntent;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getPackageName() {
        return appInfo.packageName;
    }

    public MemoryInfoCache.MemoryInfo getMemoryInfo() {
        return memoryInfo;
    }

    /**
     * Loaded once and cached. compareTo calls this for every comparison during sorting, so the
     * cache keeps the sort from reloading labels.
     */
    public String getLabel() {
        if (label != null)
            return label;
        label = appInfo.loadLabel(packageManager).toString();
        return label;
    }

    /**
     * True only when the process, app info and package info are all present and the package
     * declares at least one activity. This is the test loadProcesses uses to keep an entry.
     */
    public boolean hasActivities() {
        return (processInfo != null && appInfo != null && packageInfo != null && packageInfo.activities != null && packageInfo.activities.length > 0);
    }
}
