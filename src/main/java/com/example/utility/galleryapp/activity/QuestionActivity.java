/*
 * Lets the user pick a security question and type an answer, saves both through SharedPreference,
 * and then opens SavePasswordActivity. The question is stored as the spinner's selected index, not
 * its text. An empty answer only shows an error on the input layout and saves nothing. A banner ad
 * runs on a handler cycle: onResume posts the reload runnable, onPause removes it, and onDestroy
 * releases the ad view.
 */
package com.example.utility.galleryapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.button.MaterialButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.preferences.SharedPreference;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class QuestionActivity extends AppCompatActivity {

    private Spinner questionSpinner;
    private TextInputLayout answerLayout;
    private TextInputEditText answerField;
    private MaterialButton submitButton;
    private SharedPreference mSharedPreference;

    /**
     * Analytics
     */
    private AnalyticSingletonClass mAnalytics;

    /**
     * Facebook Ads
     */
    private static final String LOG_TAG = "Ads";
    private AdView adView;
    private RelativeLayout adLayout;
    private final Handler adsHandler = new Handler();
    private int timerValue = 3000;
    private int networkRefreshTime = 10000;
    /**
     * Runs on the handler made with the activity on the UI thread; each run reloads the ad when
     * online, or reposts itself after networkRefreshTime when offline.
     */
    private Runnable sendUpdatesAdsToUI = new Runnable() {
        @Override
        public void run() {
            Log.v(LOG_TAG, "Recall");
            updateUIAds();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        /**
         * Analytics
         */
        mAnalytics = new AnalyticSingletonClass(this);
        mSharedPreference = new SharedPreference(this);
        mAnalytics.sendScreenAnalytics(this, "Saving Question Screen");

        //Now get the views
        initializeView();

        //Facebook ads
        initializeAds();

        //Set click listener for submit button.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is rejected, because the length check counts spaces; a
                // whitespace-only answer is saved.
                if (answerField.getText().toString().length() < 1) {
                    answerLayout.setError("Please enter an answer");
                } else {
                    // Clears any earlier error once a non-empty answer is given.
                    answerLayout.setError(null);
                    //save the question number
                    mSharedPreference.setQuestionNo(questionSpinner.getSelectedItemPosition());
                    //save the answer
                    mSharedPreference.setAnswer(answerField.getText().toString());
                    //show a message
                    Toast.makeText(QuestionActivity.this,
                            "Answer Saved", Toast.LENGTH_SHORT).show();

                    /**
                     * Start Next Activity
                     */
                    startActivity(new Intent(QuestionActivity.this, SavePasswordActivity.class));
                }

            }
        });
    }

    private void initializeView() {

        // The ad container must be found here, because initializeAds adds the banner to adLayout
        // right after this.
        questionSpinner = findViewById(R.id.question_spinner);
        answerLayout = findViewById(R.id.answer_layout);
        answerField = findViewById(R.id.answer_field);
        submitButton = findViewById(R.id.submit_button);
        adLayout = findViewById(R.id.ads_layout);
    }

    /**
     * Returns true only when the active network is both connected and available; with no active
     * network it returns false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.isAvailable();
    }

    /**
     * Facebook Ads
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the ad cycle every time the screen comes to the front.
        startAdsCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending reload so nothing runs while the screen is hidden.
        stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //hides the keyboard
        try {
            ((InputMethodManager) QuestionActivity.this
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(
                            getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            // getCurrentFocus returns null when no view has focus, and the catch lets onDestroy
            // still reach destroyAds.
            e.printStackTrace();
        }


        // adView is null afterwards, so this must stay the last ad call.
        destroyAds();
    }

    private void initializeAds() {
        adView = new AdView(this, getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
        adLayout.addView(adView);
        // Loads once even when offline; visibility is then set from the network state and later by
        // the listener.
        adView.loadAd();

        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        setAdsListener();

    }

    /**
     * When online, it starts one load and does not repost. When offline, it sets timerValue to
     * 10000 ms and polls the network again after that delay.
     */
    private final void updateUIAds() {
        if (isNetworkConnected()) {
            adView.loadAd();
        } else {
            timerValue = networkRefreshTime;
            adsHandler.removeCallbacks(sendUpdatesAdsToUI);
            adsHandler.postDelayed(sendUpdatesAdsToUI, timerValue);
        }
    }

    public void startAdsCall() {
        Log.i(LOG_TAG, "Starts");
        if(isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        }
        else
        {
            adView.setVisibility(View.GONE);
        }
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        // removeCallbacks first keeps only one pending run, and the zero delay runs it on the next
        // UI loop pass.
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);
    }

    public void stopAdsCall() {
        Log.e(LOG_TAG, "Ends");
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
    }

    public void destroyAds() {
        Log.e(LOG_TAG, "Destroy");
        adView.destroy();
        // Drops the reference once the view is destroyed.
        adView = null;
    }


    /**
     * Set Listener
     */
    private void setAdsListener() {
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(LOG_TAG, "onAdFailedToLoad: " + getErrorReason(adError.getErrorCode()));
                // Hides the banner on failure so it takes no space; onAdLoaded makes it visible
                // again.
                adView.setVisibility(View.GONE);

            }

            @Override
            public void onAdLoaded(Ad ad) {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(LOG_TAG, "onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
    }

    /**
     * Turns the four known error codes into log labels; any other code gives an empty string.
     */
    private String getErrorReason(int errorCode) {
        String errorCodeReason = "";
        switch (errorCode) {
            case AdError.NETWORK_ERROR_CODE:
                errorCodeReason = "Network Error";
                break;
            case AdError.NO_FILL_ERROR_CODE:
                errorCodeReason = "No Fill";
                break;
            case AdError.SERVER_ERROR_CODE:
                errorCodeReason = "Server Error";
                break;
            case AdError.INTERNAL_ERROR_CODE:
                errorCodeReason = "Internal Error";
                break;
        }
        return errorCodeReason;
    }
}
