/*
 * Keeps one process-wide menu helper bound to the task manager activity and builds the per-app
 * action dialogs. create must run before getInstance. release clears both the instance and the
 * static activity, so the next create binds the new activity. The chosen item index picks the
 * action: switch to the app, restart its package and reload the list, open its system details
 * page, or start the uninstall flow.
 */
package com.selletor.apps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import selletor.devicestorageinfo.R;

public class ContextMenus {

    private static ContextMenus instance = null;
    /**
     * Static and shared with every dialog listener built by buildMenuDialog; release sets it back
     * to null.
     */
    private static AndroidTaskManager activity;

    private ContextMenus(AndroidTaskManager act) {
        activity = act;
    }

    /**
     * Only the first call after startup or after release stores its argument; later calls return
     * the existing instance unchanged.
     */
    public static ContextMenus create(AndroidTaskManager act) {
        if(instance == null)
            instance = new ContextMenus(act);
        return instance;
    }

    /**
     * Returns null, after printing a stack trace, when create has not run or release has cleared
     * the instance.
     */
    public static ContextMenus getInstance() {
        if(instance != null)
            return instance;
        try {
            throw new Exception("ContextMenus has no activity");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the dialog but does not show it; callers call show. The item labels come from
     * R.array.menu_task_operation, and their positions are matched against cases 0 to 3 below, so
     * reordering that array changes which action runs.
     */
    public Dialog buildMenuDialog(final RunningApp app) {
        return new AlertDialog.Builder(activity)
                .setTitle(app.getLabel())
                .setItems(R.array.menu_task_operation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // switch to process
                                // Matches on package name, so choosing this app's own entry does
                                // not relaunch it.
                                if (app.getPackageName().equals(activity.getPackageName())) {
                                    // currently app is our own; do nothing.
                                } else {
                                    Intent intent = app.getLaunchIntent();
                                    // getLaunchIntent returns null when none of its lookups finds
                                    // an activity, and the user sees a failure toast instead.
                                    if (intent == null) {
                                        Toast.makeText(activity, R.string.message_switch_fail, Toast.LENGTH_LONG).show();
                                    } else {
                                        try {
                                            activity.startActivity(intent);
                                        } catch (Exception e) {
                                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 1: // restart process
                                // Runs for every package, including this app's own; only the list
                                // reload that follows is skipped for it.
                                activity.activityManager.restartPackage(app.getPackageName());
                                if (app.getPackageName().equals(activity.getPackageName())) {
                                    // currently app is our own; do nothing.
                                } else {
                                    // Reloads so the list reflects the restarted package; the
                                    // reload still goes through startLoading's loadState check.
                                    activity.startLoading();
                                }
                                break;

                            case 2: // open the app's details settings
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.addCategory("android.intent.category.DEFAULT");
                                    // The package: URI tells the settings screen which app's
                                    // details page to open.
                                    intent.setData(Uri.parse("package:" + app.getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                                break;

                            case 3: // uninstall the app
                            {
                                // Uri.fromParts builds the same package:<name> form, and
                                // ACTION_DELETE hands it to the system uninstall flow, which asks
                                // the user to confirm.
                                Uri packageUri = Uri.fromParts("package", app.getPackageName(), null);
                                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                                try {
                                    activity.startActivity(uninstallIntent);
                                } catch (Exception e) {
                                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                            break;

                            default:
                                break;
                        }
                    }
                })
                .create();
    }

    /**
     * Looks up the activity list of a package through the bound activity's package manager and
     * returns null when the package is not installed.
     */
    public PackageInfo getPackageInfo(String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public void release() {
        activity = null;
        instance = null;
    }

}
