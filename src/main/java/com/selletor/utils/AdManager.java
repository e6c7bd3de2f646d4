/*
 * Keeps the premium flag in the private preferences file "ad_manager", so it outlives the process.
 * It reads false until setPremium has stored a value. hasRemovedAds reports the same flag.
 * canShowOtherApps asks the package manager whether any activity handles a market: link.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AdManager {

    private static final String KEY_PREMIUM = "premium";

    private Context context;
    private SharedPreferences preferences;

    public AdManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("ad_manager", Context.MODE_PRIVATE);
    }

    public void setPremium(boolean premium) {
        // apply writes to disk in the background, but isPremium sees the new value at once.
        preferences.edit().putBoolean(KEY_PREMIUM, premium).apply();
    }

    public boolean isPremium() {
        return preferences.getBoolean(KEY_PREMIUM, false);
    }

    public boolean hasRemovedAds() {
        return isPremium();
    }

    // The other-apps rows open market: links, so they are offered only where something opens one.
    public boolean canShowOtherApps() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
