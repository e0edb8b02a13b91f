/*
 * Stand-in for the Appnext ad SDK, written for this project (the ad service is not rebuilt):
 * called when a shown interstitial is closed (never, as none is shown).
 */
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
