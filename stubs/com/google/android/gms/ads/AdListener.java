// Stand-in for the ad SDK's listener (the ad service is not part of this project): GAdv overrides
// the two calls it needs.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
