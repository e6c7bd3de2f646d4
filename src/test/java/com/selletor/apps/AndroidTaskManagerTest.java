/*
 * Robolectric tests of the running-apps screen. Setup installs fake packages, gives the shadow
 * ActivityManager a process list and one ACTION_MAIN resolution, then starts AndroidTaskManager
 * and waits for its list, which loads on another thread and arrives by broadcast. Rows are read
 * through the ListView's adapter, and each row's menu is driven through the latest AlertDialog:
 * item 0 switches to the app, 1 reloads the list, 2 opens app details and 3 uninstalls. One
 * package runs in this JVM's own process, so a real resident size from /proc shows.
 */
package com.selletor.apps;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.selletor.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import selletor.devicestorageinfo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidTaskManagerTest {

    private Context context;
    private ActivityController<AndroidTaskManager> controller;
    private AndroidTaskManager activity;
    /**
     * Kept as a field so restartReloadsTheList can drop a process and give the changed list back
     * to the shadow.
     */
    private List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // This test's own process, which /proc knows, runs the app "Beta".
        String cmdline = new String(Files.readAllBytes(Paths.get("/proc/self/cmdline")));
        // The command line up to its first NUL is the key MemoryInfoCache uses, so Beta's row gets
        // this JVM's resident size.
        String jvmProcess = cmdline.substring(0, cmdline.indexOf('\0'));
        install("com.example.beta", jvmProcess, "Beta", 1);
        // The labels sort as Alpha, Beta, Gamma, an order that differs from the process order
        // below.
        install("com.example.alpha", "com.example.alpha", "Alpha", 2);
        install("com.example.gamma", "com.example.gamma", "Gamma", 2);
        // The system and phone processes, the service package with no activities and the
        // uninstalled com.example.gone are all expected to stay off the list.
        install("android", "system", "System", 1);
        install("com.android.phone", "com.android.phone", "Phone", 1);
        install("com.example.service", "com.example.service", "Service", 0);
        // Seven processes with pids from 1000, in this order. Alpha's process is at index 4, which
        // two tests rely on.
        for (String name : new String[]{"com.example.gamma", "system", jvmProcess, "com.android.phone", "com.example.alpha", "com.example.service", "com.example.gone"})
            processes.add(new ActivityManager.RunningAppProcessInfo(name, processes.size() + 1000, null));
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        // Alpha's second activity answers ACTION_MAIN; Gamma has none that does.
        ResolveInfo alphaMain = new ResolveInfo();
        // activities[1] is com.example.alpha.A1, so the launch intent must name A1 rather than the
        // first declared activity.
        alphaMain.activityInfo = context.getPackageManager().getPackageInfo("com.example.alpha", PackageManager.GET_ACTIVITIES).activities[1];
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).setPackage("com.example.alpha"), alphaMain);

        controller = Robolectric.buildActivity(AndroidTaskManager.class).setup();
        activity = controller.get();
        // No adapter exists before the first load, so passing null waits for the first list.
        waitForList(null);
    }

    @After
    public void tearDown() {
        // Tests that destroy the activity themselves are not destroyed a second time.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    /**
     * Every activity shares the app's ApplicationInfo and is named package + ".A" + index, for
     * example com.example.alpha.A0 and A1.
     */
    private void install(String packageName, String processName, String label, int activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.processName = processName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.activities = new ActivityInfo[activities];
        for (int i = 0; i < activities; i++) {
            info.activities[i] = new ActivityInfo();
            info.activities[i].packageName = packageName;
            info.activities[i].name = packageName + ".A" + i;
            info.activities[i].applicationInfo = info.applicationInfo;
        }
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    // The list loads on a thread, then a broadcast on the main thread shows it.
    private void waitForList(TaskListAdapter old) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each time so the
        // broadcast gets delivered. It stops as soon as the adapter differs from old.
        for (int i = 0; i < 500 && adapter() == old; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private TaskListAdapter adapter() {
        return (TaskListAdapter) ((ListView) activity.findViewById(R.id.listbody)).getAdapter();
    }

    private String rowText(int position, int id) {
        ListView list = (ListView) activity.findViewById(R.id.listbody);
        // Builds a fresh row view for the position rather than reading a laid-out child.
        return ((TextView) adapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    // Tapping a row opens the task menu.
    private AlertDialog showMenu(int row) {
        // The built row is clicked directly, and the newest dialog Robolectric recorded is taken
        // as its menu.
        adapter().getView(row, null, (ListView) activity.findViewById(R.id.listbody)).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void chooseFromMenu(int row, int item) {
        shadowOf(showMenu(row)).clickOnItem(item);
        // Idling runs the chosen item's work before the test looks at started activities or
        // toasts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsRunningAppsWithActivitiesByLabelWithTheirMemory() {
        // Three of the seven processes are listed, ordered by label rather than by process.
        assertEquals(3, adapter().getCount());
        assertEquals("Alpha", rowText(0, R.id.list_name));
        assertEquals("Beta", rowText(1, R.id.list_name));
        assertEquals("Gamma", rowText(2, R.id.list_name));
        // Beta's size is this JVM's VmRSS in K. No /proc process is named com.example.alpha, so
        // Alpha's size reads as unknown.
        assertTrue(rowText(1, R.id.list_size).matches("[1-9][0-9]*K"));
        assertEquals(context.getString(R.string.memory_unknown), rowText(0, R.id.list_size));
        AlertDialog menu = showMenu(0);
        assertEquals("Alpha", shadowOf(menu).getTitle());
        // The menu is titled with the row's label and has four items.
        assertEquals(4, shadowOf(menu).getItems().length);

        // A load still running when the screen is gone still finds each app's activities.
        controller.pause().stop().destroy();
        // processes.get(4) is Alpha's process. A fresh InstalledApps lets it resolve package info
        // with no activity alive.
        RunningApp alpha = new RunningApp(context, processes.get(4));
        alpha.attachAppInfo(new InstalledApps(context));
        alpha.resolvePackageInfo();
        assertTrue(alpha.hasActivities());
    }

    @Test
    public void switchToStartsTheLaunchIntentOrSaysItCant() {
        // Alpha launches A1 through the registered ACTION_MAIN resolution, and Beta launches A0.
        chooseFromMenu(0, 0);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.alpha", "com.example.alpha.A1"), launch.getComponent());
        chooseFromMenu(1, 0);
        assertEquals("com.example.beta.A0", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Gamma resolves no launch intent, so no activity starts and the switch-failed toast
        // shows.
        chooseFromMenu(2, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context.getString(R.string.message_switch_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartReloadsTheList() throws Exception {
        // Dropping index 4 removes Alpha's process before the reload, so the new list should have
        // two rows.
        processes.remove(4);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        TaskListAdapter old = adapter();
        // Counts the broadcasts sent so far, so the wait below notices when the reload's broadcast
        // goes out.
        int sent = shadowOf(activity).getBroadcastIntents().size();
        shadowOf(showMenu(2)).clickOnItem(1);
        // A row chosen before the reloaded list shows is the shown row.
        for (int i = 0; i < 500 && shadowOf(activity).getBroadcastIntents().size() == sent; i++)
            Thread.sleep(10);
        // The looper is not idled while waiting, so the broadcast is sent but not delivered and
        // the old adapter still shows. Clicking position 0 therefore opens Alpha's menu.
        ListView list = (ListView) activity.findViewById(R.id.listbody);
        list.performItemClick(null, 0, 0);
        assertEquals("Alpha", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Only now is the broadcast delivered, and the new list lacks Alpha.
        waitForList(old);
        assertEquals(2, adapter().getCount());
    }

    @Test
    public void detailsAndUninstallOpenTheirScreens() {
        // Item 2 opens the app's details settings and item 3 starts ACTION_DELETE, both with
        // Beta's package: URI.
        chooseFromMenu(1, 2);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.example.beta", details.getDataString());
        chooseFromMenu(1, 3);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.beta", uninstall.getDataString());
    }

    @Test
    public void upLeadsToMainActivity() {
        // Up is shown in the action bar, and the parent intent names MainActivity.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void numberParserReadsCommasAndDecimalsOrGivesTheDefault() {
        // Commas are dropped and the fraction is cut, so 1,234,567.89 gives 1234567. Empty text
        // and text with letters give the default, and the one-argument form's default is 0, null
        // included.
        assertEquals(1234567L, NumberParser.parseLong(" 1,234,567.89 ", -1));
        assertEquals(42, NumberParser.parseInt("42"));
        assertEquals(-1L, NumberParser.parseLong("", -1));
        assertEquals(7, NumberParser.parseInt("12 kB", 7));
        assertEquals(0, NumberParser.parseInt(null));
    }
}
