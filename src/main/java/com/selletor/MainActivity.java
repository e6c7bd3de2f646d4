/*
 * Hosts the home screen: a toolbar with a drawer toggle, the storage fragment in the container,
 * and billing. Drawer open and close events go to a DrawerStateListener. A premium result or a
 * successful purchase goes to an AdIndicatorListener. Other components register these two
 * listeners through the setters, so both may be null and every relay checks first. onPageChanged
 * lets a caller close the drawer.
 */
package com.selletor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.selletor.billing.BillingManager;
import com.selletor.billing.PurchaseListener;
import com.selletor.storage.StorageInfoFragment;
import com.selletor.utils.AdIndicatorListener;
import com.selletor.utils.DrawerStateListener;

import selletor.devicestorageinfo.R;

public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private BillingManager billingManager;
    private AdIndicatorListener adIndicatorListener;
    private DrawerStateListener drawerStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // The toggle keeps the toolbar's drawer icon in step with the drawer and passes true or
        // false to the listener once an open or close has finished.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (drawerStateListener != null)
                    drawerStateListener.onDrawerStateChanged(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (drawerStateListener != null)
                    drawerStateListener.onDrawerStateChanged(false);
            }
        };
        drawerLayout.addDrawerListener(toggle);
        // syncState matches the icon to the drawer's present state once the listener is attached.
        toggle.syncState();

        // The click reads billingManager only when it happens. The field is assigned below, before
        // onCreate returns, so a click always finds it set.
        findViewById(R.id.tvRemoveAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingManager.launchPurchase();
            }
        });

        // Only on a fresh start: after recreation the fragment manager restores the fragment, and
        // adding it again would put a second one in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new StorageInfoFragment()).commit();
        }

        billingManager = new BillingManager(this);
        // Only a positive premium check or a successful purchase reaches the listener, always as
        // true. Negative outcomes and both messages are ignored.
        billingManager.setPurchaseListener(new PurchaseListener() {
            @Override
            public void onPremiumChecked(boolean isPremium, String message) {
                if (isPremium && adIndicatorListener != null)
                    adIndicatorListener.onAdStateChanged(true);
            }

            @Override
            public void onPurchaseResult(boolean isSuccess, String message) {
                if (isSuccess && adIndicatorListener != null)
                    adIndicatorListener.onAdStateChanged(true);
            }
        });
        billingManager.initialize("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing manager sees each result first. Only results it reports as not handled reach
        // the superclass.
        if (!billingManager.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    public void setAdIndicatorListener(AdIndicatorListener listener) {
        adIndicatorListener = listener;
    }

    public void setDrawerStateListener(DrawerStateListener listener) {
        drawerStateListener = listener;
    }

    /**
     * closeDrawers closes every open drawer with its sliding animation.
     */
    public void onPageChanged() {
        drawerLayout.closeDrawers();
    }
}
