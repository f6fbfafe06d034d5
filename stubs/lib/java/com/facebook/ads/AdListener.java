// Stand-in for the ad service SDK's AdListener, a plain replacement written for this project.
// No ad ever fills: loads never answer and no listener is ever called.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
