/*
 * Stand-in for the Appnext ad SDK, written for this project (the ad service is not rebuilt):
 * the container a native ad layout may use as its root; a plain FrameLayout.
 */
package com.appnext.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
