/*
 * Shows the running app processes in a list and opens a per-app action menu when one is tapped.
 * Each resume registers a broadcast receiver and starts a background thread. That thread takes a
 * fresh memory snapshot, builds a sorted list of RunningApp entries with its adapter, and then
 * sends a broadcast. The receiver attaches that adapter to the list view on the main thread. The
 * ContextMenus singleton is created in onCreate and released in onDestroy, so menu dialogs depend
 * on that order.
 */
package com.selletor.apps;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.selletor.utils.DebugLog;

import selletor.devicestorageinfo.R;

public class AndroidTaskManager extends AppCompatActivity {

    /**
     * Replaced with a new cache at the start of every load and read by attachMemoryInfo for each
     * process of that load.
     */
    private MemoryInfoCache memoryInfo = null;
    /**
     * Package-private because ContextMenus reaches it through the activity when it restarts a
     * package.
     */
    ActivityManager activityManager = null;
    /**
     * Rebuilt in onResume so that apps installed or removed while the activity was paused are seen
     * by the next load.
     */
    private InstalledApps installedApps = null;
    /**
     * Both startLoading and the item click handler go ahead only while this equals 0.
     */
    private int loadState = 0;

    /**
     * A new list is created for each load rather than changed in place, so the adapter already on
     * screen keeps its old list until the receiver swaps in the new adapter.
     */
    private ArrayList<RunningApp> runningApps;
    private TaskListAdapter adapter;

    private Toolbar toolbar;

    /**
     * One receiver object for the activity's whole life, so onPause unregisters the same instance
     * that onResume registered.
     */
    private BroadcastReceiver loadFinishReceiver = new LoadFinishReceiver();

    private ListView getListView() {
        return (ListView) findViewById(R.id.listbody);
    }

    /**
     * Runs on the loader thread. It first walks every installed application and appends each one's
     * requested permissions to a text report, skipping packages that disappear between the two
     * package manager calls. It then wraps every process except "system" and "com.android.phone"
     * in a RunningApp. App info is attached before resolvePackageInfo because that method needs
     * it. Entries whose package declares no activities are dropped.
     */
    private void loadProcesses() {
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        StringBuffer permissionReport = new StringBuffer();

        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : installedApplications) {
            DebugLog.log("test", "App: " + appInfo.name + " Package: " + appInfo.packageName);
            try {
                // GET_PERMISSIONS fills requestedPermissions, which is null for a package that
                // requests none, hence the null check below.
                PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS);
                permissionReport.append(packageInfo.packageName + "*******:\n");
                String[] permissions = packageInfo.requestedPermissions;
                if (permissions != null) {
                    int length = permissions.length;
                    for (int j = 0; j < length; j++) {
                        DebugLog.log("test", permissions[j]);
                        permissionReport.append(permissions[j] + "\n");
                    }
                    permissionReport.append("\n");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        runningApps = new ArrayList<RunningApp>();

        for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
            if (!info.processName.equals("system") && !info.processName.equals("com.android.phone")) {
                RunningApp app = new RunningApp(this, info);
                app.attachAppInfo(installedApps);
                app.resolvePackageInfo();
                app.attachMemoryInfo(memoryInfo);
                if (app.hasActivities()) {
                    runningApps.add(app);
                    DebugLog.log("ProcessAdd", app.getLabel());
                } else
                    DebugLog.log("ProcessAddNot", info.processName);

            }
        }

        // Sorting goes through RunningApp.compareTo, so entries come out in case-sensitive String
        // order of their labels.
        Collections.sort(runningApps);
        // Assigned on the background thread and read by the receiver only after the finish
        // broadcast arrives.
        adapter = new TaskListAdapter(this, runningApps);
    }

    /**
     * Package-private so that ContextMenus can trigger a reload after a restart. The spinner turns
     * on even when loadState blocks the thread, and only the receiver turns it off again.
     */
    void startLoading() {
        setProgressBarIndeterminateVisibility(true);
        if (loadState == 0)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    memoryInfo = new MemoryInfoCache();
                    loadProcesses();
                    // This action must match the IntentFilter built in onResume, otherwise the
                    // list never receives its adapter.
                    Intent intent = new Intent("com.example.androidtaskmanager.ACTION_LOAD_FINISH");
                    sendBroadcast(intent);

                }
            }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        installedApps = new InstalledApps(this);
        // Binds the menu singleton to this activity. create returns any instance that already
        // exists, so that instance keeps its first activity until release runs.
        ContextMenus.create(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ContextMenus.getInstance().release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume. A load that finishes while paused delivers
        // nothing here, and the next resume starts a new load anyway.
        unregisterReceiver(loadFinishReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.example.androidtaskmanager.ACTION_LOAD_FINISH");
        registerReceiver(loadFinishReceiver, filter);

        installedApps = new InstalledApps(this);
        startLoading();
    }

    /**
     * Runs on the main thread, which is why the adapter built on the loader thread is attached to
     * the ListView here.
     */
    private class LoadFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            setProgressBarIndeterminateVisibility(false);
            getListView().setAdapter(adapter);
            // Installed again after every finished load. The adapter also sets a click listener on
            // each row that opens the same menu.
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (loadState == 0) {
                        RunningApp app = (RunningApp) parent.getItemAtPosition(position);
                        ContextMenus.getInstance().buildMenuDialog(app).show();
                    }
                }
            });
        }
    }

}
