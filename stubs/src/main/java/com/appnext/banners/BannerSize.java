/*
 * Stand-in for the Appnext ad SDK, written for this project (the ad service is not rebuilt):
 * banner sizes.
 */
package com.appnext.banners;

public enum BannerSize { BANNER }
