/*
 * Stand-in for the Appnext ad SDK, written for this project (the ad service is not rebuilt):
 * a banner ad request (no options).
 */
package com.appnext.banners;

public class BannerAdRequest {
}
