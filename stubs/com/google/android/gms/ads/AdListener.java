// Stand-in for the ad SDK: there is no ad server here, so every banner request fails.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
