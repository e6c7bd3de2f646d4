/*
 * Shows how much RAM, internal storage and removable storage is in use, as text and as two-slice
 * pie charts, with a tab pager above them. onAttach keeps the host context and registers ad and
 * drawer listeners on a MainActivity host. onCreateView binds the views and wires the click
 * handlers, then posts a task that runs 500 ms later. That task fills the RAM figures from
 * ActivityManager and /proc/meminfo and the internal storage figures from StorageStats. It then
 * looks up a removable volume by reflection and builds the pager with two or three pages;
 * onDestroyView cancels the task if it has not run yet.
 */
package com.selletor.storage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selletor.MainActivity;
import com.selletor.apps.AndroidTaskManager;
import com.selletor.utils.AdIndicatorListener;
import com.selletor.utils.AdManager;
import com.selletor.utils.DrawerStateListener;
import com.selletor.utils.FormatUtils;
import com.selletor.utils.PieGraph;
import com.selletor.utils.PieGraphItem;
import com.selletor.utils.StorageStats;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import selletor.devicestorageinfo.R;

public class StorageInfoFragment extends Fragment {
    private Context context;
    /**
     * Path of the first removable volume. It is null until the delayed task in onCreateView sets
     * it, and updateSdInfo relies on it being non-empty.
     */
    private String sdPath;
    private TextView ramFreeText;
    private TextView ramTotalText;
    private TextView ramUsedText;
    private TextView romFreeText;
    private TextView romTotalText;
    private TextView romUsedText;
    private TextView sdFreeText;
    private TextView sdTotalText;
    private TextView sdUsedText;
    private View adIndicatorView;
    private View appManagerView;
    private PieGraph ramPie;
    private PieGraph romPie;
    private PieGraph sdPie;
    private View sdCardView;
    private View progressBar;
    private View rootText;
    private View otherAppsView, photoInkView, unfollowersView, statusSaverView, photoInkTextView, statusSaverTextView, unfollowersTextView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The pages are created in the delayed task. Their newInstance indexes 0, 1 and 2 match the
     * RAM, ROM and SD tabs.
     */
    private StorageInfoFragment2 ramFragment, romFragment, sdFragment;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * that looper runs the delayed update. onDestroyView clears it.
     */
    private final Handler handler = new Handler();

    // The first line of /proc/meminfo holds MemTotal in kB; its column depends on the padding.
    public static long getTotalRamKb(){

        long total = 0;

        RandomAccessFile reader = null;
        String load = null;
        try {
            // Only the first line is read, so the result is the MemTotal value alone, in kB.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        String[] values = load.split(" ");
        try {
            // Splitting on single spaces leaves one empty string per extra space, so the number's
            // index depends on the padding; it is always the last but one, before "kB".
            total = Long.valueOf(values[values.length - 2]);
        }catch(Exception e){
            // If parsing the last-but-one token throws, the fixed token index 8 is tried as a
            // fallback.
            total = Long.valueOf(values[8]);
        }
        return total;
    }

    // StorageManager.getVolumeList() is hidden, so the volumes are read by reflection.
    private static String findStoragePath(Context context, boolean isRemovable) {
        try {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> storageVolumeClazz = null;
            try {
                storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                // The three reflected methods are looked up once, before the loop, and reused for
                // every volume.
                Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Method isRemovableMethod = storageVolumeClazz.getMethod("isRemovable");
                Object result = getVolumeList.invoke(storageManager);
                final int length = Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    final Object storageVolumeElement = Array.get(result, i);
                    final String path = (String) getPath.invoke(storageVolumeElement);
                    final boolean removable = (Boolean) isRemovableMethod.invoke(storageVolumeElement);
                    // The first volume whose removable flag equals the argument wins. Passing true
                    // finds a removable volume and false finds a non-removable one.
                    if (isRemovable == removable) {
                        return path;
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // Returns null when no volume matches or when the inner lookup or invocation throws.
            // The outer catch returns null for any other exception, so callers must treat null as
            // no such volume.
            return null;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private void applyTypeface(){
        // The TabLayout's first child is the strip holding one ViewGroup per tab, so this only
        // finds tab texts after setupWithViewPager has created the tabs.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int vgTabCount = vg.getChildCount();
        for (int j = 0; j < vgTabCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    // The font asset is loaded anew for each TextView found.
                    Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/p_reg.ttf");
                    ((TextView) tabViewChild).setTypeface(font);
                }
            }
        }
    }

    private void updateRamInfo(){
        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        mgr.getMemoryInfo(memInfo);
        // availMem is converted from bytes to MB and the total from kB to MB, so the value is the
        // free share in whole percent. For example, 2147483648 bytes free gives 2048 MB and
        // 204800; a total of 4194304 kB gives 4096 MB, so the result is 50. Integer division
        // truncates the result.
        int ramPercent = (int) ((memInfo.availMem / 1048576L * 100) / (getTotalRamKb() / 1024));

        // The free slice uses the transparent primary colour and the used slice the solid one, and
        // the two values sum to 100.
        PieGraphItem ramFreeItem = new PieGraphItem();
        ramFreeItem.setValue(ramPercent);
        ramFreeItem.setColor(context.getResources().getColor(R.color.colorPrimaryTransparent));

        PieGraphItem ramUsedItem = new PieGraphItem();
        ramUsedItem.setValue(100-ramPercent);
        ramUsedItem.setColor(context.getResources().getColor(R.color.colorPrimary));

        ramPie.addSlice(ramFreeItem);
        ramPie.addSlice(ramUsedItem);

        // MemTotal is in kB, so multiplying by 1024 gives bytes like availMem. Used is derived as
        // total minus available. getTotalRamKb re-reads /proc/meminfo on each call.
        String total = "Total - " + FormatUtils.formatSize(getTotalRamKb() * 1024);
        String used = "Used - " + (FormatUtils.formatSize(getTotalRamKb() * 1024 - memInfo.availMem));
        String free = "Free - " + (FormatUtils.formatSize(memInfo.availMem));
        ramTotalText.setText(total);
        ramUsedText.setText(used);
        ramFreeText.setText(free);
    }

    private void updateRomInfo(){
        {
            // StorageStats reports MB, and multiplying by 1024L twice turns that into bytes for
            // formatSize in long arithmetic.
            String total = "Total - " + (FormatUtils.formatSize(StorageStats.getTotalMb() * 1024L * 1024L));
            String used = "Used - " + (FormatUtils.formatSize(StorageStats.getUsedMb() * 1024L * 1024L));
            String free = "Free - " + (FormatUtils.formatSize(StorageStats.getFreeMb() * 1024L * 1024L));
            romTotalText.setText(total);
            romUsedText.setText(used);
            romFreeText.setText(free);

            // This is the free share in whole percent, truncated. For example, 12000 MB free of
            // 64000 MB gives 1200000 / 64000 = 18, so the used slice gets 82.
            int romPercent = (int)((StorageStats.getFreeMb() * 100L) / (StorageStats.getTotalMb()));
            PieGraphItem romFreeItem = new PieGraphItem();
            romFreeItem.setValue(romPercent);
            romFreeItem.setColor(context.getResources().getColor(R.color.colorPrimaryTransparent));

            PieGraphItem romUsedItem = new PieGraphItem();
            romUsedItem.setValue(100 - romPercent);
            romUsedItem.setColor(context.getResources().getColor(R.color.colorPrimary));

            romPie.addSlice(romFreeItem);
            romPie.addSlice(romUsedItem);
        }
    }

    private void updateSdInfo(){
        {
            String total = "Total - " + (FormatUtils.formatSize(StorageStats.getTotalMb(sdPath) * 1024L * 1024L));
            String used = "Used - " + (FormatUtils.formatSize(StorageStats.getUsedMb(sdPath) * 1024L * 1024L));
            String free = "Free - " + (FormatUtils.formatSize(StorageStats.getFreeMb(sdPath) * 1024L * 1024L));
            sdTotalText.setText(total);
            sdUsedText.setText(used);
            sdFreeText.setText(free);

            // Math.max keeps the divisor at least 1, so a volume reporting a total of 0 MB yields
            // 0 percent free rather than dividing by zero.
            int sdPercent = (int)((StorageStats.getFreeMb(sdPath) * 100L) / Math.max(1L, StorageStats.getTotalMb(sdPath)));
            PieGraphItem sdFreeItem = new PieGraphItem();
            sdFreeItem.setValue(sdPercent);
            sdFreeItem.setColor(context.getResources().getColor(R.color.colorPrimaryTransparent));

            PieGraphItem sdUsedItem = new PieGraphItem();
            sdUsedItem.setValue(100 - sdPercent);
            sdUsedItem.setColor(context.getResources().getColor(R.color.colorPrimary));

            sdPie.addSlice(sdFreeItem);
            sdPie.addSlice(sdUsedItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_root_home, container, false);
        progressBar = view.findViewById(R.id.pbarRoot);
        rootText = view.findViewById(R.id.tvRoot);
        // The readings are hidden behind the progress bar until the delayed task swaps the two
        // views.
        rootText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        otherAppsView = view.findViewById(R.id.viewOtherApps);
        photoInkView = view.findViewById(R.id.viewAppPhotoInk);
        statusSaverView = view.findViewById(R.id.viewAppStatusSaver);
        unfollowersView = view.findViewById(R.id.viewAppUnfollowers);

        photoInkTextView = view.findViewById(R.id.tvAppPhotoInk);
        statusSaverTextView = view.findViewById(R.id.tvAppStatusSaver);
        unfollowersTextView = view.findViewById(R.id.tvAppUnfollowers);

        // Each of the three app links opens a market: details URI. When nothing can handle that
        // URI, the ActivityNotFoundException is caught and only logged.
        photoInkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + "com.example.photoink"));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        statusSaverTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + "com.example.app.statussaver"));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        unfollowersTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + "com.example.unfollowfor.unfollowers"));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        adIndicatorView = view.findViewById(R.id.viewAdIndicator);
        ramFreeText = (TextView) view.findViewById(R.id.tvRamFree);
        ramTotalText = (TextView) view.findViewById(R.id.tvRamTotal);
        ramUsedText = (TextView) view.findViewById(R.id.tvRamUsed);
        romFreeText = (TextView) view.findViewById(R.id.tvRomFree);
        romTotalText = (TextView) view.findViewById(R.id.tvRomTotal);
        romUsedText = (TextView) view.findViewById(R.id.tvRomUsed);
        sdFreeText = (TextView) view.findViewById(R.id.tvSDFree);
        sdTotalText = (TextView) view.findViewById(R.id.tvSDTotal);
        sdUsedText = (TextView) view.findViewById(R.id.tvSDUsed);
        ramPie = (PieGraph) view.findViewById(R.id.pieRam);
        romPie = (PieGraph) view.findViewById(R.id.pieRom);
        sdPie = (PieGraph) view.findViewById(R.id.pieSD);
        sdCardView = view.findViewById(R.id.viewSDCard);
        appManagerView = view.findViewById(R.id.viewAppManager);
        // Opens the task manager activity using the context stored in onAttach.
        appManagerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextActivity = new Intent(context, AndroidTaskManager.class);
                startActivity(nextActivity);
            }
        });
        // The other-apps panel starts hidden; the drawer listener from onAttach also hides it
        // whenever the drawer opens.
        otherAppsView.setVisibility(View.GONE);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        // The storage reads and pager setup run 500 ms after the view is created, on the handler's
        // thread, while the progress bar shows.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                rootText.setVisibility(View.VISIBLE);
                updateRamInfo();
                updateRomInfo();

                // The SD card card and tab appear only when a removable volume path is found;
                // otherwise the card is removed from the layout with GONE.
                sdPath = findStoragePath(context, true);
                if(sdPath != null && sdPath.length() > 0){
                    updateSdInfo();
                }else{
                    sdCardView.setVisibility(View.GONE);
                }

                // Pages are added in tab order, so the SD page is last and is left out when there
                // is no removable volume.
                StoragePagerAdapter adapter = new StoragePagerAdapter(getChildFragmentManager());
                ramFragment = StorageInfoFragment2.newInstance(0);
                romFragment = StorageInfoFragment2.newInstance(1);
                sdFragment = StorageInfoFragment2.newInstance(2);
                adapter.addFragment(ramFragment, "RAM");
                adapter.addFragment(romFragment, "ROM");
                if((sdPath != null && sdPath.length() > 0)) {
                    adapter.addFragment(sdFragment, "SD CARD");
                }
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(0);
                // A limit of 2 keeps up to two pages on either side alive, so all three pages stay
                // in memory at once.
                viewPager.setOffscreenPageLimit(2);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        ((MainActivity) context).onPageChanged();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                // Tabs take their titles from getPageTitle, and applyTypeface must follow this
                // call because it walks the tab views created here.
                tabLayout.setupWithViewPager(viewPager);
                applyTypeface();

            }
        }, 500);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The delayed readings must not run once this view is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for every later use, including the delayed task and the click handlers, so onAttach
        // must run before them.
        this.context = context;
        new AdManager(context);
        if(context instanceof MainActivity){
            ((MainActivity)context).setAdIndicatorListener(new AdIndicatorListener() {
                @Override
                public void onAdStateChanged(boolean status) {
                    adIndicatorView.setVisibility(View.GONE);
                }
            });
        }
        FormatUtils.isAppInstalled("com.example.photoink", context);
        FormatUtils.isAppInstalled("com.example.unfollowfor.unfollowers", context);
        FormatUtils.isAppInstalled("com.example.app.statussaver", context);
        FormatUtils.isAppInstalled("com.example.seedhichat.messagewithoutsavingnumber", context);
        FormatUtils.isAppInstalled("com.example.apkextractor.generator", context);
        if(context instanceof MainActivity){
            ((MainActivity)context).setDrawerStateListener(new DrawerStateListener() {
                @Override
                public void onDrawerStateChanged(boolean isOpen) {
                    if(isOpen){
                        otherAppsView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Holds pages and titles in two parallel lists, and the shared index ties each title to its
     * page.
     */
    public class StoragePagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public StoragePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions come from the pager and must be below getCount, which is the number of
            // addFragment calls.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Adding to both lists together keeps them the same length, so getPageTitle never runs
         * past titles.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

    }
}
