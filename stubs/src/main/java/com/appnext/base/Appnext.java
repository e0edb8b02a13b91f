/*
 * Stand-in for the Appnext ad SDK, written for this project (the ad service is not rebuilt):
 * init accepts the application and sets up nothing, since no ads are served.
 */
package com.appnext.base;

import android.content.Context;

public class Appnext {
    public static void init(Context context) {
    }
}
