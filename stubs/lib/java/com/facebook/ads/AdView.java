// Stand-in for the ad service SDK's AdView, a plain replacement written for this project.
// No ad ever fills: loads never answer and no listener is ever called.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner that stays empty, so it measures to nothing like an unfilled banner.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
