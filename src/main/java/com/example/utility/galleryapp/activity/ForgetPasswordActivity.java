/*
 * Shows the security question whose index is saved in preferences and checks the typed answer
 * against the saved answer, opening the password-saving screen on a match. A banner ad runs
 * alongside and follows the activity lifecycle. onResume and onPause start and stop a Handler
 * runnable that reloads the ad when a network is present; with no network, the runnable reposts
 * itself every networkRefreshTime milliseconds. onDestroy hides the keyboard and destroys the
 * banner. The ad listener hides the banner when loading fails and shows it once an ad loads.
 */
package com.example.utility.galleryapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.preferences.SharedPreference;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class ForgetPasswordActivity extends AppCompatActivity
{
    //Toolbar elements
    private ImageButton cameraIcon;
    private ImageView menuIcon;

    //TextView elements
    private TextView questionLabel;

    //Button elements
    private Button verifyButton;

    //TextInputLayout
    private TextInputEditText answerField;
    private TextInputLayout answerLayout;

    //Security question
    private String question ;

    //Preferences
    private SharedPreference sharedPreference ;

    //Analytics
    private AnalyticSingletonClass mAnalytics ;

    // Ads Elements
    private final static String LOG_TAG = "Ads";
    private RelativeLayout adLayout;
    private AdView adView ;
    private int timerValue = 3000;
    /**
     * Delay in milliseconds between network checks while offline; updateUIAds copies it into
     * timerValue before each retry.
     */
    private int networkRefreshTime = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        mAnalytics = new AnalyticSingletonClass(this);
        sharedPreference = new SharedPreference(this);

        mAnalytics.sendScreenAnalytics(this, "Forget Password Screen");

        // initializeView must run first: initializeAds adds the banner to adLayout, and the lines
        // below use menuIcon, cameraIcon and questionLabel, all of which initializeView looks up.
        initializeView();
        initializeAds();

        menuIcon.setVisibility(View.GONE);
        cameraIcon.setVisibility(View.GONE);

        // The saved index selects an entry of question_arrays, so an index of 2 shows the third
        // question; an index outside the array throws ArrayIndexOutOfBoundsException.
        question = getResources().getStringArray(R.array.question_arrays)[sharedPreference.getQuestionNo()];
        questionLabel.setText(question);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact, case-sensitive match, so "Blue" does not match "blue"; if the saved
                // answer is null, equals returns false and the error is shown.
                if(answerField.getText().toString().equals(sharedPreference.getAnswer()))
                {
                    Toast.makeText(ForgetPasswordActivity.this, "Set New Password", Toast.LENGTH_SHORT).show();
                    // Clears an earlier "Incorrect Answer" message so it is gone if the user comes
                    // back to this screen.
                    answerLayout.setError(null);
                    startActivity(new Intent(ForgetPasswordActivity.this, SavePasswordActivity.class));
                }
                else
                {
                    answerLayout.setError("Incorrect Answer");
                }
            }
        });

    }

    private void initializeView()
    {
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar) ;
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title) ;
        title.setText("Forget Password");
        menuIcon = (ImageView) toolbar.findViewById(R.id.menu_button);
        cameraIcon = (ImageButton) toolbar.findViewById(R.id.camera_button);

        verifyButton = (Button) findViewById(R.id.verify_button);

        questionLabel = (TextView) findViewById(R.id.question_text);

        answerLayout = (TextInputLayout) findViewById(R.id.answer_layout);
        answerField = (TextInputEditText) findViewById(R.id.answer_field);

        // Ads
        adLayout = (RelativeLayout) findViewById(R.id.ads_layout);
    }

    /**
     * Returns true only when an active network exists and it reports both connected and available;
     * a null NetworkInfo means there is no network.
     */
    public boolean isNetworkConnected()
    {
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected() && info.isAvailable()) ;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with stopAdsCall in onPause, so the refresh runnable is scheduled only while the
        // screen is in the foreground.
        startAdsCall();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stopAdsCall();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; getWindowToken then throws the
            // NullPointerException caught below.
            inputMethodManager.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
        }
        catch (final NullPointerException nullException)
        {
            nullException.printStackTrace();
        }

        // onPause has already removed the pending runnable, so updateUIAds cannot run against the
        // adView that destroyAds sets to null.
        destroyAds();
    }

    private void initializeAds()
    {
        adView = new AdView(this, getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
        adLayout.addView(adView);
        // The first load is requested even when offline; the visibility set below and the listener
        // decide whether the banner shows.
        adView.loadAd();
        if(isNetworkConnected())
            adView.setVisibility(View.VISIBLE);
        else
            adView.setVisibility(View.GONE);

        setAdsListener();
    }

    /**
     * Created during field initialisation on the main thread, so the posted runnables run on the
     * UI thread and may touch adView.
     */
    private final Handler adsHandler = new Handler();

    private Runnable sendUpdatesAdsToUI = new Runnable() {
        @Override
        public void run()
        {
            Log.v(LOG_TAG, "Recall");

            updateUIAds();
        }
    };
    /**
     * When connected, it makes a single loadAd call and schedules nothing more. When offline, it
     * removes any pending copy before reposting, so at most one runnable waits; this retry loop
     * lasts until the network returns or onPause removes it.
     */
    private final void updateUIAds()
    {
        if(isNetworkConnected())
        {
            adView.loadAd();
        }
        else
        {
            // No network: retry after the refresh interval
            timerValue = networkRefreshTime ;
            adsHandler.removeCallbacks(sendUpdatesAdsToUI);
            adsHandler.postDelayed(sendUpdatesAdsToUI, timerValue);
        }
    }

    public void startAdsCall()
    {
        Log.i(LOG_TAG, "Starts");
        if(isNetworkConnected())
            adView.setVisibility(View.VISIBLE);
        else
            adView.setVisibility(View.GONE);
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        // Removing before posting stops repeated resumes from queuing duplicates; a delay of 0
        // runs the first check on the next main-loop pass instead of inside onResume.
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);
    }

    public void stopAdsCall()
    {
        Log.e(LOG_TAG, "Ends");
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
    }

    public void destroyAds()
    {
        Log.e(LOG_TAG, "Destroy");
        adView.destroy();
        adView = null;
    }

    private void setAdsListener()
    {
        //AdListener
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError)
            {
                Log.d(LOG_TAG, "onAdFailedToLoad: " + getErrorReason(adError.getErrorCode()));
                // Hides the banner so that a failed ad takes no space in the layout.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad)
            {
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
     * Turns the four known AdError codes into readable labels for the log; any other code leaves
     * the label blank.
     */
    private String getErrorReason(int errorCode)
    {
        String errorReason = "" ;
        switch (errorCode)
        {
            case AdError.NETWORK_ERROR_CODE:
                errorReason = "Network Error";
                break;
            case AdError.NO_FILL_ERROR_CODE:
                errorReason = "No Fill" ;
                break;
            case AdError.SERVER_ERROR_CODE:
                errorReason = "Server Error";
                break;
            case AdError.INTERNAL_ERROR_CODE:
                errorReason = "Internal Error";
                break;
        }
        return errorReason;
    }
}
