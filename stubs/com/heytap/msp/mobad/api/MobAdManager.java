package com.heytap.msp.mobad.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the splash-ad SDK's entry point. No ad network is here: init only logs the app id
 * that it was given.
 */
public class MobAdManager {

    private static final MobAdManager instance = new MobAdManager();

    public static MobAdManager getInstance(){
        return instance;
    }

    public void init(Context context, String appId, InitParams initParams){
        Log.i("MobAd", "init " + appId + ", debug:" + initParams.debug);
    }
}
