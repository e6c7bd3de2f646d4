/*
 * Robolectric tests of the home screen that MainActivity hosts. Each test first gives the shadows
 * fake device figures, because the screen reads storage and memory as it starts. It then launches
 * the activity, lets delayed work run, and checks texts, visibility, pie angles and the intents
 * that clicks start. Pages are found through the ViewPager's adapter: position 0 is RAM, 1 is ROM
 * and, when a removable volume exists, 2 is the SD card.
 */
package com.selletor;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selletor.apps.AndroidTaskManager;
import com.selletor.storage.StorageInfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import selletor.devicestorageinfo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context = RuntimeEnvironment.getApplication();

    // Gives the device 400 MB of internal storage with 100 MB free, and a quarter of its RAM free.
    @Before
    public void setUp() {
        giveDeviceFigures();
    }

    public static void giveDeviceFigures() {
        // The stats give 400 × 256 blocks in all, with 100 × 256 free and available. The asserted
        // "400.00 MB" shows that 256 of the shadow's blocks make one MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 400 * 256, 100 * 256, 100 * 256);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Free RAM comes from the same total the fragment reports, so the RAM pie's free slice
        // sits near a quarter on any host.
        memory.availMem = StorageInfoFragment.getTotalRamKb() * 1024 / 4;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    public static MainActivity start() {
        // setup() takes the activity through create, start and resume. Idling the main looper for
        // 2 s then runs the home screen's posted and delayed work before anything is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return activity;
    }

    public static View page(MainActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Takes the page's root view from the fragment the adapter returns, so any page can be
        // checked without switching to it.
        return ((StorageInfoFragment.StoragePagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Draws the pie onto a fresh Canvas whose shadow records every arc. Exactly two arcs must
     * appear, one per slice. Slice 0 is the free share: 100 MB free of 400 MB gives 90°, and the
     * used 300 MB gives 270°.
     */
    private static float sweep(View pie, int slice) {
        Canvas canvas = new Canvas();
        pie.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        assertEquals(2, shadow.getArcPaintHistoryCount());
        return shadow.getDrawnArc(slice).sweepAngle;
    }

    /**
     * Registers an activity that answers ACTION_VIEW for market: links, so
     * AdManager.canShowOtherApps finds one. Tests that skip this have no such handler.
     */
    public static void addMarket() throws Exception {
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Intent.resolveActivity only matches activities that declare CATEGORY_DEFAULT, so the
        // filter needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    @Test
    public void homeShowsFiguresAndPiesWithoutSdCard() throws Exception {
        // The fragment's total RAM must equal the MemTotal line of the host's /proc/meminfo, which
        // the RAM figures below depend on.
        Matcher memTotal = Pattern.compile("MemTotal:\\s+(\\d+) kB").matcher(new String(Files.readAllBytes(Paths.get("/proc/meminfo"))));
        assertTrue(memTotal.find());
        assertEquals(Long.parseLong(memTotal.group(1)), StorageInfoFragment.getTotalRamKb());

        MainActivity activity = start();
        View home = activity.findViewById(R.id.container);
        // The progress bar is gone once the readings show.
        assertEquals(View.GONE, home.findViewById(R.id.pbarRoot).getVisibility());
        assertEquals("Total - 400.00 MB", text(home, R.id.tvRomTotal));
        // Used is total minus free, 400 − 100 = 300 MB, printed with two decimals like the total.
        assertEquals("Used - 300.00 MB", text(home, R.id.tvRomUsed));
        assertEquals("Free - 100.00 MB", text(home, R.id.tvRomFree));
        assertEquals(90f, sweep(home.findViewById(R.id.pieRom), 0), 0.01f);
        assertEquals(270f, sweep(home.findViewById(R.id.pieRom), 1), 0.01f);
        // The RAM pie's free slice may stray 3.6°, one percent of the circle, from a quarter. The
        // free text's number depends on the host, so only its prefix is checked.
        assertEquals(90f, sweep(home.findViewById(R.id.pieRam), 0), 3.6f);
        assertTrue(text(home, R.id.tvRamFree).startsWith("Free - "));

        // With no removable volume registered, the SD block is hidden and only two tabs exist.
        assertEquals(View.GONE, home.findViewById(R.id.viewSDCard).getVisibility());
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("RAM", tabs.getTabAt(0).getText());
        assertEquals("ROM", tabs.getTabAt(1).getText());

        // Leaving the screen before the readings drops them.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Idling after destroy runs the dropped work. The test fails if any of it throws.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void removableVolumeAddsSdBlockAndTab() throws Exception {
        // A temporary directory becomes the path of a mounted, removable volume with 800 MB in all
        // and 600 MB free.
        File sd = Files.createTempDirectory("sd").toFile();
        shadowOf((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("sd", sd, "SD card", UserHandle.getUserHandleForUid(0), "mounted").setIsRemovable(true).build());
        ShadowStatFs.registerStats(sd, 800 * 256, 600 * 256, 600 * 256);

        MainActivity activity = start();
        View home = activity.findViewById(R.id.container);
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewSDCard).getVisibility());
        // Used is 800 − 600 = 200 MB, and the free slice takes 600 / 800 of 360°, which is 270°.
        assertEquals("Used - 200.00 MB", text(home, R.id.tvSDUsed));
        assertEquals(270f, sweep(home.findViewById(R.id.pieSD), 0), 0.01f);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        // The removable volume adds a third tab and page.
        assertEquals(3, tabs.getTabCount());
        assertEquals("SD CARD", tabs.getTabAt(2).getText());

        // Each page shows only its own block: page 0 shows the RAM block, 1 the ROM block and 2
        // the SD block, and the other two are GONE.
        int[] blocks = {R.id.viewPagerRAM, R.id.viewPagerROM, R.id.viewSDCard};
        for (int position = 0; position < 3; position++) {
            for (int block = 0; block < 3; block++) {
                int expected = block == position ? View.VISIBLE : View.GONE;
                assertEquals(expected, page(activity, position).findViewById(blocks[block]).getVisibility());
            }
        }
        assertEquals("Free - 600.00 MB", text(page(activity, 2), R.id.tvSDFree));
    }

    @Test
    public void otherAppsShowForAppsNotInstalledAndOpenTheirMarket() throws Exception {
        // With a market handler present, the other-apps block appears. Installing one of the
        // offered packages should hide only that package's row.
        addMarket();
        PackageInfo photoInk = new PackageInfo();
        photoInk.packageName = "acmeapps.photoink";
        shadowOf(context.getPackageManager()).installPackage(photoInk);

        MainActivity activity = start();
        // The RAM and ROM pages offer different apps: a row shown on one page is hidden on the
        // other.
        View ram = page(activity, 0);
        assertEquals(View.VISIBLE, ram.findViewById(R.id.viewOtherApps).getVisibility());
        assertEquals(View.GONE, ram.findViewById(R.id.viewAppPhotoInk).getVisibility());
        assertEquals(View.VISIBLE, ram.findViewById(R.id.viewAppUnfollowers).getVisibility());
        assertEquals(View.GONE, ram.findViewById(R.id.viewSeedhiChat).getVisibility());
        View rom = page(activity, 1);
        assertEquals(View.VISIBLE, rom.findViewById(R.id.viewSeedhiChat).getVisibility());
        assertEquals(View.GONE, rom.findViewById(R.id.viewAppUnfollowers).getVisibility());

        // Clicking a row opens a market details link that names the offered app's package as its
        // id.
        ram.findViewById(R.id.tvAppUnfollowers).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=sampledev.unfollowfor.unfollowers", market.getDataString());
    }

    @Test
    public void otherAppsHideWithoutAMarket() {
        // Nothing here handles market: links, so the whole other-apps block is hidden.
        MainActivity activity = start();
        assertEquals(View.GONE, page(activity, 0).findViewById(R.id.viewOtherApps).getVisibility());
    }

    @Test
    public void appManagerOpensTaskManagerFromHomeAndPages() {
        // The app-manager entry opens AndroidTaskManager both from the home container and from a
        // page.
        MainActivity activity = start();
        activity.findViewById(R.id.container).findViewById(R.id.viewAppManager).performClick();
        assertEquals(AndroidTaskManager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        page(activity, 1).findViewById(R.id.viewAppManager).performClick();
        assertEquals(AndroidTaskManager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingTheDrawerHidesOtherAppsAndAPageChangeClosesIt() throws Exception {
        // The market handler makes the other-apps block visible before the drawer opens.
        addMarket();
        MainActivity activity = start();
        View rom = page(activity, 1);
        assertEquals(View.VISIBLE, rom.findViewById(R.id.viewOtherApps).getVisibility());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        // Opening without animation finishes at once, so the toggle's onDrawerOpened passes true
        // to the page's listener, which hides the block.
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(View.GONE, rom.findViewById(R.id.viewOtherApps).getVisibility());

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The page change is expected to close the drawer, as MainActivity.onPageChanged does with
        // an animated closeDrawers. The idle runs the posted callbacks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Robolectric draws no frames: let the drawer's closing slide settle by hand.
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        // The drawer only counts as closed after the slide has settled.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }
}
