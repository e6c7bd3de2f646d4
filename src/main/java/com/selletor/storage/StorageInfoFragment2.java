package com.selletor.storage;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selletor.MainActivity;
import com.selletor.apps.AndroidTaskManager;
import com.selletor.utils.AdIndicatorListener;
import com.selletor.utils.AdManager;
import com.selletor.utils.DebugLog;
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

import selletor.devicestorageinfo.R;

/**
 * Expects onAttach to run before onCreateView, since the view code reads context, adManager and
 * the installed flags that onAttach sets.
 */
public class StorageInfoFragment2 extends Fragment {

    /**
     * tvRoot holds the content and pbarRoot the progress indicator; onCreateView shows the
     * indicator and the posted task reverses that after 500 ms.
     */
    private View tvRoot;
    private View pbarRoot;
    private TextView tvRamFree;
    private TextView tvRamTotal;
    private TextView tvRamUsed;
    private TextView tvRomFree;
    private TextView tvRomTotal;
    private TextView tvRomUsed;
    private TextView tvSDFree;
    private TextView tvSDTotal;
    private TextView tvSDUsed;

    /**
     * Each update call adds one free and one used slice to its graph, with values that sum to 100.
     */
    private PieGraph pieRam;
    private PieGraph pieRom;
    private PieGraph pieSD;

    /**
     * Set in onAttach and used by every update method and click handler that needs resources or
     * system services.
     */
    Context context;

    // Looks up the path of the first removable storage volume via reflection
    private static String getRemovableVolumePath(Context context) {
        // Exceptions not listed in the inner catches, such as a NullPointerException when the
        // storage service is unavailable or a ClassCastException from the casts, land in this
        // outer catch; both paths end by returning null.
        try {
            String path = null;
            StorageManager sm = (StorageManager) context
                    .getSystemService(Context.STORAGE_SERVICE);
            try {
                Class<?> storageVolumeClazz = Class
                        .forName("android.os.storage.StorageVolume");
                Method getVolumeList = sm.getClass().getMethod(
                        "getVolumeList");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Method isRemovable = storageVolumeClazz
                        .getMethod("isRemovable");
                // getVolumeList returns an array whose element type is only known at run time, so
                // Array.getLength and Array.get walk it without a compile-time type.
                Object result = getVolumeList.invoke(sm);
                final int length = Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    // path is overwritten for every volume but returned only for the first one
                    // reporting removable; if none is removable the loop ends and null is
                    // returned, so a non-removable path never escapes.
                    path = (String) getPath.invoke(storageVolumeElement);
                    boolean removable = (Boolean) isRemovable
                            .invoke(storageVolumeElement);
                    if (removable) {
                        return path;
                    }
                }
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * The type is stored under the key "type" and read back in onCreate; a fragment created
     * without this factory keeps storageType at 0.
     */
    public static StorageInfoFragment2 newInstance(int type) {

        Bundle bundle = new Bundle();

        StorageInfoFragment2 infoFragment = new StorageInfoFragment2();
        bundle.putInt("type", type);
        infoFragment.setArguments(bundle);

        return infoFragment;
    }

    /**
     * 0 selects the RAM section, 1 the internal storage section and 2 the removable storage
     * section; any other value hides all three in the posted task.
     */
    int storageType;

    /**
     * Promotion rows and their tap targets: tapping a tv* view opens the matching store page,
     * while each view* container's visibility depends on storageType and the installed flag.
     */
    View viewAppTMD/*TEST MY DEVICE*/, viewAppPhotoInk, viewAppStatusSaver/*KHATAGRAM*/,viewAppUnfollowers, viewApkExtractor, viewSeedhiChat;
    View tvAppTMD/*TEST MY DEVICE*/, tvAppPhotoInk, tvApkExtractor, tvSeedhiChatSelector, tvAppStatusSaver/*KHATAGRAM*/,tvAppUnfollowers;
    /**
     * Filled in onAttach by package lookups; a true value hides the matching promotion row.
     */
    boolean testMyDeviceInstalled, photoInkInstalled, khatagramInstalled/*StatusSaver*/,unfollowersInstalled, apkExtractorInstalled, seedhiChatInstalled;
    View viewOtherApps, viewAppManager;
    private View viewAdIndicator;
    /**
     * Gets available memory from ActivityManager and total memory from /proc/meminfo. It converts
     * both to MiB before computing the free share, so the multiplication by 100 stays small.
     */
    private void updateRamInfo() {

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // If the service is unavailable, memoryInfo keeps the values a new MemoryInfo holds, and
        // the figures below are computed from those.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }

        // Example: availMem of 2147483648 bytes gives 2048, times 100 is 204800; a total of
        // 4000000 kB gives 3906, and integer division yields 52, so the slices are 52 free and 48
        // used.
        int percentage = (int) (memoryInfo.availMem / 1048576L * 100 / (getTotalRamKb()/1024L));

        PieGraphItem pieGraphItemFree = new PieGraphItem();
        pieGraphItemFree.setValue(percentage);
        pieGraphItemFree.setColor(context.getResources().getColor(R.color.colorPrimaryTransparent));

        PieGraphItem pieGraphItemUsed = new PieGraphItem();
        pieGraphItemUsed.setValue(100-percentage);
        pieGraphItemUsed.setColor(context.getResources().getColor(R.color.colorPrimary));

        pieRam.addSlice(pieGraphItemFree);
        pieRam.addSlice(pieGraphItemUsed);

        // getTotalRamKb is read again for each line; multiplying kB by 1024 gives bytes, and used
        // is that byte total minus availMem.
        tvRamTotal.setText("Total - " + FormatUtils.formatSize((getTotalRamKb() * 1024)));
        tvRamUsed.setText("Used - " + FormatUtils.formatSize((getTotalRamKb() * 1024) - (memoryInfo.availMem)));
        tvRamFree.setText("Free - " + FormatUtils.formatSize(memoryInfo.availMem));
    }

    /**
     * Calls StorageStats without a path for the internal volume; the MB figures are scaled by
     * 1048576 to bytes before formatting.
     */
    private void updateRomInfo() {

        tvRomTotal.setText("Total - " + FormatUtils.formatSize(StorageStats.getTotalMb() * 1048576L));
        tvRomUsed.setText("Used - " + FormatUtils.formatSize(StorageStats.getUsedMb() * 1048576L));
        tvRomFree.setText("Free - " + FormatUtils.formatSize(StorageStats.getFreeMb() * 1048576L));

        // Free share in whole percent, truncated: 12000 free of 64000 gives 1200000 / 64000 = 18,
        // leaving 82 for the used slice.
        int percentage = (int) (StorageStats.getFreeMb() * 100L / StorageStats.getTotalMb());

        PieGraphItem pieGraphItemFree = new PieGraphItem();
        pieGraphItemFree.setValue(percentage);
        pieGraphItemFree.setColor(context.getResources().getColor(R.color.colorPrimaryTransparent));

        PieGraphItem pieGraphItemUsed = new PieGraphItem();
        pieGraphItemUsed.setValue(100-percentage);
        pieGraphItemUsed.setColor(context.getResources().getColor(R.color.colorPrimary));

        pieRom.addSlice(pieGraphItemFree);
        pieRom.addSlice(pieGraphItemUsed);

    }

    /**
     * Assigned by the posted task in onCreateView from getRemovableVolumePath before updateSdInfo
     * reads it; null until then.
     */
    String sdCardPath;

    /**
     * Same computation as updateRomInfo but for the volume at sdCardPath; only called when that
     * path is non-empty.
     */
    private void updateSdInfo() {

        tvSDTotal.setText("Total - " + FormatUtils.formatSize(StorageStats.getTotalMb(sdCardPath) * 1048576L));
        tvSDUsed.setText("Used - " + FormatUtils.formatSize(StorageStats.getUsedMb(sdCardPath) * 1048576L));
        tvSDFree.setText("Free - " + FormatUtils.formatSize(StorageStats.getFreeMb(sdCardPath) * 1048576L));

        int percentage = (int) (StorageStats.getFreeMb(sdCardPath) * 100L / StorageStats.getTotalMb(sdCardPath));


        PieGraphItem pieGraphItemFree = new PieGraphItem();
        pieGraphItemFree.setValue(percentage);
        pieGraphItemFree.setColor(context.getResources().getColor(R.color.colorPrimaryTransparent));

        PieGraphItem pieGraphItemUsed = new PieGraphItem();
        pieGraphItemUsed.setValue(100-percentage);
        pieGraphItemUsed.setColor(context.getResources().getColor(R.color.colorPrimary));

        pieSD.addSlice(pieGraphItemFree);
        pieSD.addSlice(pieGraphItemUsed);

    }

    // Reads the total RAM in kB from the first line of /proc/meminfo
    private static long getTotalRamKb() {
        String line;
        String[] splitResult;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");


            line = reader.readLine();
            reader.close();
        } catch (IOException ex) {
            line = null;
            ex.printStackTrace();

        }

        // Splitting on a single space turns each run of padding into empty tokens, so the value's
        // index depends on the padding; it is always the last but one, before "kB".
        splitResult = line.split(" ");
        // Logs every token with a trailing $ so the empty tokens produced by the padding are
        // visible in the log.
        for (int i = 0; i < splitResult.length; i++) {
            DebugLog.log("val-"+i, splitResult[i]+"$");
        }

        try {
            // Example: "MemTotal:    3867472 kB" splits into MemTotal:, three empty strings,
            // 3867472 and kB, so length - 2 picks 3867472.
            return Long.valueOf(splitResult[splitResult.length - 2]);
        } catch (Exception e) {
            // If that token does not parse, fixed indexes 8 then 7 are tried; an exception from
            // the last attempt propagates to the caller.
            try {
                return Long.valueOf(splitResult[8]);
            } catch (Exception ex) {
                return Long.valueOf(splitResult[7]);
            }
        }
    }

    /**
     * Created in onAttach; onCreateView asks it whether ads were removed and whether the
     * other-apps block may appear.
     */
    AdManager adManager;

    /**
     * Section containers; the posted task in onCreateView leaves at most one of them visible for
     * any storageType.
     */
    View viewSDCard, viewPagerRAM, viewPagerROM;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Starts with the progress bar visible and the content invisible; INVISIBLE rather than
        // GONE keeps the content's layout space.
        View view = inflater.inflate(R.layout.fragment_root, container, false);

        pbarRoot = view.findViewById(R.id.pbarRoot);
        tvRoot = view.findViewById(R.id.tvRoot);
        tvRoot.setVisibility(View.INVISIBLE);
        pbarRoot.setVisibility(View.VISIBLE);

        viewOtherApps = view.findViewById(R.id.viewOtherApps);

        viewAppTMD = view.findViewById(R.id.viewAppTMD);
        viewAppPhotoInk = view.findViewById(R.id.viewAppPhotoInk);

        viewAppStatusSaver = view.findViewById(R.id.viewAppStatusSaver);
        viewAppUnfollowers = view.findViewById(R.id.viewAppUnfollowers);

        tvAppPhotoInk = view.findViewById(R.id.tvAppPhotoInk);
        tvAppTMD = view.findViewById(R.id.tvAppTMD);

        tvAppStatusSaver = view.findViewById(R.id.tvAppStatusSaver);
        tvAppUnfollowers = view.findViewById(R.id.tvAppUnfollowers);

        viewApkExtractor = view.findViewById(R.id.viewApkExtractor);
        tvApkExtractor = view.findViewById(R.id.tvApkExtractor);
        viewSeedhiChat = view.findViewById(R.id.viewSeedhiChat);
        tvSeedhiChatSelector = view.findViewById(R.id.tvSeedhiChatSelector);

        tvAppPhotoInk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=acmeapps.photoink"));
                    startActivity(intent);
                }catch (ActivityNotFoundException ae){
                    ae.printStackTrace();
                }
            }
        });

        tvAppTMD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=acmeapps.testmydevice"));
                    startActivity(intent);
                }catch (ActivityNotFoundException ae){
                    ae.printStackTrace();
                }
            }
        });
        tvAppStatusSaver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=acmeapps.khatagram"));
                    startActivity(intent);
                }catch (ActivityNotFoundException ae){
                    ae.printStackTrace();
                }
            }
        });


        tvAppUnfollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=sampledev.unfollowfor.unfollowers"));
                    startActivity(intent);
                }catch (ActivityNotFoundException ae){
                    ae.printStackTrace();
                }
            }
        });

        tvApkExtractor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=acmeapps.apkextractor.generator"));
                    startActivity(intent);
                }catch (ActivityNotFoundException ae){
                    ae.printStackTrace();
                }
            }
        });

        tvSeedhiChatSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=acmeapps.seedhichat.messagewithoutsavingnumber"));
                    startActivity(intent);
                }catch (ActivityNotFoundException ae){
                    ae.printStackTrace();
                }
            }
        });


        viewAdIndicator = view.findViewById(R.id.viewAdIndicator);

        tvRamFree = (TextView) view.findViewById(R.id.tvRamFree);
        tvRamTotal = (TextView) view.findViewById(R.id.tvRamTotal);
        tvRamUsed = (TextView) view.findViewById(R.id.tvRamUsed);

        tvRomFree = (TextView) view.findViewById(R.id.tvRomFree);
        tvRomTotal = (TextView) view.findViewById(R.id.tvRomTotal);
        tvRomUsed = (TextView) view.findViewById(R.id.tvRomUsed);

        tvSDFree = (TextView) view.findViewById(R.id.tvSDFree);
        tvSDTotal = (TextView) view.findViewById(R.id.tvSDTotal);
        tvSDUsed = (TextView) view.findViewById(R.id.tvSDUsed);

        pieRam = (PieGraph) view.findViewById(R.id.pieRam);
        pieRom = (PieGraph) view.findViewById(R.id.pieRom);
        pieSD = (PieGraph) view.findViewById(R.id.pieSD);

        viewPagerRAM = view.findViewById(R.id.viewPagerRAM);
        viewPagerROM = view.findViewById(R.id.viewPagerROM);
        viewSDCard = view.findViewById(R.id.viewSDCard);

        viewAppManager = view.findViewById(R.id.viewAppManager);
        // Launches AndroidTaskManager through an explicit intent built from the attached context.
        viewAppManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, AndroidTaskManager.class));
            }
        });

        // Type 1 offers only the two promotions tied to that section and hides the other four; any
        // other type hides those two and offers the remaining four. In both branches a promotion
        // already installed stays hidden.
        if (storageType == 1) {
            if(apkExtractorInstalled){
                viewApkExtractor.setVisibility(View.GONE);
            }else{
                viewApkExtractor.setVisibility(View.VISIBLE);
            }
            if(seedhiChatInstalled){
                viewSeedhiChat.setVisibility(View.GONE);
            }else{
                viewSeedhiChat.setVisibility(View.VISIBLE);
            }

            viewAppPhotoInk.setVisibility(View.GONE);
            viewAppTMD.setVisibility(View.GONE);
            viewAppUnfollowers.setVisibility(View.GONE);
            viewAppStatusSaver.setVisibility(View.GONE);
        }else{
            viewSeedhiChat.setVisibility(View.GONE);
            viewApkExtractor.setVisibility(View.GONE);


            if(photoInkInstalled){
                viewAppPhotoInk.setVisibility(View.GONE);
            }else{
                viewAppPhotoInk.setVisibility(View.VISIBLE);
            }

            if(testMyDeviceInstalled){
                viewAppTMD.setVisibility(View.GONE);
            }else{
                viewAppTMD.setVisibility(View.VISIBLE);
            }

            if(unfollowersInstalled){
                viewAppUnfollowers.setVisibility(View.GONE);
            }else{
                viewAppUnfollowers.setVisibility(View.VISIBLE);
            }

            if(khatagramInstalled){
                viewAppStatusSaver.setVisibility(View.GONE);
            }else{
                viewAppStatusSaver.setVisibility(View.VISIBLE);
            }

        }

        // The other-apps block is hidden when the five rows tested here are all gone. Otherwise it
        // appears only if ads are not removed, the ad manager allows it, and the type is 0 or 1.
        if(viewAppStatusSaver.getVisibility() == View.GONE && viewAppUnfollowers.getVisibility() == View.GONE && viewAppPhotoInk.getVisibility() == View.GONE && viewApkExtractor.getVisibility() == View.GONE && viewSeedhiChat.getVisibility() == View.GONE){
            viewOtherApps.setVisibility(View.GONE);
        }else {
            if (adManager.hasRemovedAds()) {
                viewOtherApps.setVisibility(View.GONE);
            } else {
                if(adManager.canShowOtherApps()){
                    if(storageType == 0 || storageType == 1){
                        viewOtherApps.setVisibility(View.VISIBLE);
                    }else{
                        viewOtherApps.setVisibility(View.GONE);
                    }
                }else{
                    viewOtherApps.setVisibility(View.GONE);
                }
            }
        }

        // Handler() binds to the calling thread's looper, here the main thread, so the delayed
        // work may touch views; the 500 ms delay keeps the progress bar on screen before the data
        // appears.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pbarRoot.setVisibility(View.GONE);
                tvRoot.setVisibility(View.VISIBLE);

                updateRamInfo();
                updateRomInfo();

                // The removable path is looked up after the RAM and internal figures are drawn and
                // stored in the field that updateSdInfo reads.
                sdCardPath = getRemovableVolumePath(context);

                if (sdCardPath != null && sdCardPath.length() > 0) {
                    updateSdInfo();

                } else {
                    viewSDCard.setVisibility(View.GONE);
                }

                // This block runs after the SD check, so its choice overrides it: type 2 sets the
                // SD section visible even when the check above hid it.
                if (storageType == 0) {
                    viewSDCard.setVisibility(View.GONE);
                    viewPagerROM.setVisibility(View.GONE);
                    viewPagerRAM.setVisibility(View.VISIBLE);
                } else if (storageType == 1) {
                    viewSDCard.setVisibility(View.GONE);
                    viewPagerROM.setVisibility(View.VISIBLE);
                    viewPagerRAM.setVisibility(View.GONE);
                } else {
                    if (storageType == 2) {
                        viewSDCard.setVisibility(View.VISIBLE);
                    } else {
                        viewSDCard.setVisibility(View.GONE);
                    }
                    viewPagerROM.setVisibility(View.GONE);
                    viewPagerRAM.setVisibility(View.GONE);
                }
            }
        }, 500);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        adManager = new AdManager(this.context);
        if (this.context instanceof MainActivity) {
            ((MainActivity) this.context).setAdIndicatorListener(new AdIndicatorListener() {
                @Override
                public void onAdStateChanged(boolean status) {
                    viewAdIndicator.setVisibility(View.GONE);
                }
            });
        }

        // Each flag records whether a package is installed at attach time; onCreateView reads them
        // when choosing promotion row visibility.
        photoInkInstalled = FormatUtils.isAppInstalled("acmeapps.photoink", context);
        seedhiChatInstalled = FormatUtils.isAppInstalled("acmeapps.seedhichat.messagewithoutsavingnumber", context);
        apkExtractorInstalled = FormatUtils.isAppInstalled("acmeapps.apkextractor.generator", context);
        photoInkInstalled = FormatUtils.isAppInstalled("acmeapps.photoink", context);
        unfollowersInstalled = FormatUtils.isAppInstalled("sampledev.unfollowfor.unfollowers", context);
        khatagramInstalled = FormatUtils.isAppInstalled("acmeapps.khatagram", context);
        testMyDeviceInstalled = FormatUtils.isAppInstalled("acmeapps.testmydevice", context);

        if(this.context instanceof MainActivity){
            ((MainActivity) this.context).setDrawerStateListener(new DrawerStateListener() {
                @Override
                public void onDrawerStateChanged(boolean isOpening) {
                    if(isOpening){
                        viewOtherApps.setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            storageType = getArguments().getInt("type", 0);
        }

        if (savedInstanceState != null) {
            storageType = savedInstanceState.getInt("type", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("type", storageType);
        super.onSaveInstanceState(outState);
    }
}
