/*
 * Stand-in for the Appnext ad SDK, written for this project (the ad service is not rebuilt):
 * the error handed to ad listeners; this stand-in only ever reports NO_ADS.
 */
package com.appnext.core;

public class AppnextError {
    public static final String NO_ADS = "No Ads";

    private final String errorMessage;

    public AppnextError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
