/*
 * Wraps a Facebook Audience Network interstitial. callInterstitialAds creates and loads a fresh
 * ad, showing it once loaded if asked to. showInterstitialAds shows a loaded ad and at once starts
 * loading the next one without showing it. isShowInterstitial gates the automatic show, and
 * cancelInterstitialAds clears it. listener.adClosed fires both on dismissal and when a show finds
 * no loaded ad, so callers continue either way. mInterstitialAd exists only after
 * callInterstitialAds, so that call has to come before showInterstitialAds.
 */
package com.example.utility.galleryapp.ads;

import android.content.Context;
import android.util.Log;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.interfaces.InterstitialListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FacebookInterstitialAds {
	private Context context;
	private InterstitialAd mInterstitialAd;
	/**
	 * Set true by each load and each show; only cancelInterstitialAds sets it false.
	 */
	private boolean isShowInterstitial = false;
	private boolean isInterstitialLoaded = false;
	private InterstitialListener listener = null;
	private final static String LOG_TAG = "Ads-Interstitial";

	public FacebookInterstitialAds(Context context) {
		this.context = context;
		isInterstitialLoaded = false;
	}

	public void setInterstitialAdListener(InterstitialListener listener) {
		this.listener = listener;
	}

	/**
	 * Every call replaces mInterstitialAd with a new instance, and its listener keeps the
	 * isCallShowAds value passed here.
	 */
	public void callInterstitialAds(final boolean isCallShowAds) {
		String facebookAdId = context.getString(R.string.facebook_interstitial_id);
		isInterstitialLoaded = false;
		isShowInterstitial = true;
		mInterstitialAd = new InterstitialAd(context, facebookAdId);
		mInterstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {
				Log.e(LOG_TAG, "Interstitial ad displayed.");
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				Log.e(LOG_TAG, "Interstitial ad dismissed.");
				isInterstitialLoaded = false;
				if (listener != null) {
					listener.adClosed();
				}
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				isInterstitialLoaded = false;
				// A failed load immediately starts another load with the same flag, with no delay
				// or attempt limit; a show cancelled meanwhile stays cancelled.
				callInterstitialAds(isCallShowAds && isShowInterstitial);
				String errorMessage = "onAdFailedToLoad: " + getErrorReason(adError.getErrorCode());
				Log.e(LOG_TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
			}

			@Override
			public void onAdLoaded(Ad ad) {
				Log.e(LOG_TAG, "Interstitial ad is loaded and ready to be displayed!");
				isInterstitialLoaded = true;
				// Example: after callInterstitialAds(true), a cancel before loading finishes
				// leaves isShowInterstitial false, so the loaded ad is kept but not shown.
				if (isCallShowAds && isShowInterstitial) {
					showInterstitialAds();
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
				Log.e(LOG_TAG, "Interstitial ad clicked!");
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				Log.e(LOG_TAG, "Interstitial ad impression logged!");
			}
		});
		mInterstitialAd.loadAd();
	}


	public void showInterstitialAds() {
		isShowInterstitial = true;
		// The flag is cleared because the shown ad is used up; it turns true again only when the
		// next load reports onAdLoaded.
		isInterstitialLoaded = false;
		if (mInterstitialAd.isAdLoaded()) {
			mInterstitialAd.show();
			// The next ad is preloaded with false so it waits for an explicit show.
			callInterstitialAds(false);
		} else {
			Log.e("interstitial Ad", "No Ad");
			// With no loaded ad, the listener is told the ad closed, so the caller goes on as if
			// one had been shown.
			if (listener != null) {
				listener.adClosed();
			}
		}
	}


	public void cancelInterstitialAds() {
		isShowInterstitial = false;
	}

	public boolean isInterstitialAdLoaded() {
		return isInterstitialLoaded;
	}

	/**
	 * Maps four known codes to labels; any other code yields an empty string.
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
			case AdError.INTERNAL_ERROR_CODE:
				errorReason = "Internal Error";
				break;
			case AdError.NETWORK_ERROR_CODE:
				errorReason = "Network Error";
				break;
			case AdError.NO_FILL_ERROR_CODE:
				errorReason = "No Fill";
				break;
			case AdError.SERVER_ERROR_CODE:
				errorReason = "Server Error";
				break;
		}
		return errorReason;
	}
}
