/*
 * Receives ad state. MainActivity only ever passes true, after premium is confirmed.
 */
package com.selletor.utils;

public interface AdIndicatorListener {

    void onAdStateChanged(boolean status);
}
