/*
 * Receives true when the navigation drawer has opened and false when it has closed.
 */
package com.selletor.utils;

public interface DrawerStateListener {

    void onDrawerStateChanged(boolean isOpening);
}
