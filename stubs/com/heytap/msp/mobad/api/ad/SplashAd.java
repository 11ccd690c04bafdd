package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.heytap.msp.mobad.api.params.SplashAdParams;

/**
 * Stand-in for the splash-ad SDK's portrait splash ad. No ad network is here: the ad tells its
 * listener, posted on the main thread, that no ad was fetched. destroyAd drops that pending report.
 */
public class SplashAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ISplashAdListener listener;
    private final Runnable report;

    public SplashAd(Activity activity, final String posId, ISplashAdListener listener, SplashAdParams params){
        this.listener = listener;
        final String msg = getClass().getSimpleName() + " " + posId + ": no ad fetched in " + params.fetchTimeout + " ms";
        report = new Runnable() {
            @Override
            public void run() {
                SplashAd.this.listener.onAdFailed(-1, msg);
            }
        };
        handler.post(report);
    }

    public void destroyAd(){
        handler.removeCallbacks(report);
    }
}
