/*
 * Stand-in for the Appnext ad SDK, written for this project (the ad service is not rebuilt):
 * the options of a native ad request.
 */
package com.appnext.nativeads;

public class NativeAdRequest {
    public enum CachingPolicy { STATIC_ONLY }

    public enum CreativeType { STATIC_ONLY }

    public NativeAdRequest setCachingPolicy(CachingPolicy cachingPolicy) {
        return this;
    }

    public NativeAdRequest setCreativeType(CreativeType creativeType) {
        return this;
    }
}
