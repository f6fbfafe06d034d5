package com.example.utility.galleryapp.interfaces;

/**
 * Told when an interstitial closes, or at once when there was none to show.
 */
public interface InterstitialListener {
    void adClosed();
}
