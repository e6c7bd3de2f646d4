/*
 * Builds an explicit launch intent for a package. It asks the package manager for the activities
 * in that package that answer ACTION_MAIN and names the first one by class.
 */
package com.selletor.apps;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class LaunchIntentFinder {

    // An intent for the first activity of the package that answers ACTION_MAIN, or null.
    public static Intent find(String packageName, PackageManager packageManager) {
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.setPackage(packageName);
        // The query intent has no category, so any ACTION_MAIN activity of the package counts. The
        // package manager's order decides which one is first.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(main, 0);
        if (activities == null || activities.isEmpty())
            return null;
        ActivityInfo info = activities.get(0).activityInfo;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(info.packageName, info.name);
        return intent;
    }
}
