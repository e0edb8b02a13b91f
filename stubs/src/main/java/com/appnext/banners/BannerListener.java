/*
 * Stand-in for the Appnext ad SDK, written for this project (the ad service is not rebuilt):
 * banner callbacks, overridden by the app (which calls super).
 */
package com.appnext.banners;

import com.appnext.core.AppnextError;

public class BannerListener {
    public void onError(AppnextError error) {
    }

    public void onAdClicked() {
    }
}
