package com.example.utility.galleryapp.ads;

import android.content.Context;

/**
 * One interstitial for the whole app. It starts loading when created; showInterstitial shows it
 * if it has loaded and otherwise carries on without an ad.
 */
public class InterstitialAdSingleton {
    private static InterstitialAdSingleton instance;
    private FacebookInterstitialAds facebookInterstitialAds;

    private InterstitialAdSingleton(Context context) {
        facebookInterstitialAds = new FacebookInterstitialAds(context);
        facebookInterstitialAds.callInterstitialAds(false);
    }

    public static InterstitialAdSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialAdSingleton(context.getApplicationContext());
        }
        return instance;
    }

    public void showInterstitial() {
        facebookInterstitialAds.showInterstitialAds();
    }
}
