package com.heytap.msp.mobad.api.listener;

/**
 * Stand-in for the splash-ad SDK's listener: the ad was closed, or no ad was fetched.
 */
public interface ISplashAdListener {

    void onAdDismissed();

    void onAdFailed(int code, String msg);
}
