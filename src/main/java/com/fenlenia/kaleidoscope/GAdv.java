/*
 * Loads Google Mobile Ads: one interstitial, reloaded each time it closes, and the banner in the
 * activity's adv_bottom view, both built with the test device ids from the devices_id resource.
 * The constructor needs an Activity whose layout is already set, since it finds the banner by id.
 * showAD later shows the interstitial only if it has finished loading.
 */
package com.fenlenia.kaleidoscope;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GAdv {

    Activity activity;
    public InterstitialAd interstitial;
    private Context myActivity;
    private static String LOG_TAG = "";

    public GAdv(Context mContext) {
        myActivity = mContext;
        activity = (Activity) myActivity;
        LOG_TAG = myActivity.getString(R.string.log_tag) + getClass().getSimpleName();
        interstitial = new InterstitialAd(myActivity);
        interstitial.setAdUnitId(myActivity.getString(R.string.adv_inter));
        AdRequest.Builder builder = new AdRequest.Builder();
        String[] devices = myActivity.getResources().getStringArray(R.array.devices_id);
        int i;
        // Each id is registered as a test device on the interstitial's request; the banner gets
        // its own builder with the same list below.
        for (i = 0; i < devices.length; i++) {
            builder.addTestDevice(devices[i]);
        }
        // Final so the listener can reuse this same request for every reload.
        final AdRequest adRequest = builder.build();
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                interstitial.loadAd(adRequest);
            }

            @Override
            public void onAdLoaded() {
            }

        });
        interstitial.loadAd(adRequest);

        AdView mAdView = activity.findViewById(R.id.adv_bottom);
        final AdRequest.Builder builderBottom = new AdRequest.Builder();
        for (i = 0; i < devices.length; i++) {
            builderBottom.addTestDevice(devices[i]);
        }
        AdRequest adRequestBottom = builderBottom.build();
        mAdView.loadAd(adRequestBottom);

    }

    /**
     * A delay of 0 shows at once; any other value is milliseconds for postDelayed on a Handler
     * bound to the calling thread's Looper, and the loaded check is repeated when it runs, so an
     * ad not ready by then is skipped.
     */
    public void showAD(int delay) {
        if (delay == 0) {// If you don't want to delay
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            }
        } else {// If you want to delay
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              if (interstitial != null && interstitial.isLoaded()) {
                                                  interstitial.show();
                                              }
                                          }
                                      }, delay
            );
        }
    }
}
