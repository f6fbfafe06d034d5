package com.example.utility.galleryapp.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Screen and event analytics. No analytics service is used here: each screen and event is only
 * written to the log with android.util.Log.
 */
public class AnalyticSingletonClass {
    private static final String LOG_TAG = "Analytics";

    public AnalyticSingletonClass(Context context) {
    }

    public void sendScreenAnalytics(Activity activity, String screenName) {
        Log.i(LOG_TAG, "Screen: " + screenName);
    }

    public void sendEventAnalytics(String category, String action) {
        Log.i(LOG_TAG, "Event: " + category + " - " + action);
    }
}
