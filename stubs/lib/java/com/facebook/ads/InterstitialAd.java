// Stand-in for the ad service SDK's InterstitialAd, a plain replacement written for this project.
// No ad ever fills: loads never answer and no listener is ever called.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }
}
