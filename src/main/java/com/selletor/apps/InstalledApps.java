/*
 * Snapshots the installed applications once, at construction, and finds the one whose process name
 * matches a running process. A new instance is needed to see later installs or removals.
 */
package com.selletor.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class InstalledApps {
    private List<ApplicationInfo> apps;

    public InstalledApps(Context context) {
        apps = context.getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
    }

    /**
     * Linear scan that returns the first match, or null for a null name or when no app uses that
     * process name.
     */
    public ApplicationInfo findByProcessName(String processName) {
        if (processName == null) return null;
        for (ApplicationInfo info : apps) {
            if (processName.equals(info.processName)) return info;
        }
        return null;
    }
}
