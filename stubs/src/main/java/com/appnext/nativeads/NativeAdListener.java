/*
 * Stand-in for the Appnext ad SDK, written for this project (the ad service is not rebuilt):
 * native ad callbacks, overridden by the app (which calls super).
 */
package com.appnext.nativeads;

import com.appnext.core.AppnextError;

public class NativeAdListener {
    public void onAdLoaded(NativeAd nativeAd) {
    }

    public void onError(NativeAd nativeAd, AppnextError error) {
    }
}
