/*
 * Lets the user choose a four-character password, type it again to confirm, and store it, then
 * opens AlbumsActivity. Text watchers on both fields cut input to four characters and drop
 * trailing spaces. The save button checks length and match before it saves the password and clears
 * the first-run flag. A banner ad is built in onCreate, and a Handler runnable checks
 * connectivity: onResume starts it, onPause removes it and onDestroy destroys the ad.
 * initializeView must run before initializeAds, because the ad view is added to adLayout.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.preferences.SharedPreference;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class SavePasswordActivity extends AppCompatActivity {
    private TextInputLayout passwordLayout,confirmPasswordLayout;
    private TextInputEditText passwordField,confirmPasswordField;
    private Button savePasswordButton;
    private AnalyticSingletonClass mAnalytics;
    private SharedPreference mSharedPreference;
    /**
     * Created along with the activity on the main thread, so the posted runnable runs on the UI
     * thread, where the ad view can be changed.
     */
    private final Handler adsHandler = new Handler();
    private  Runnable sendUpdatesAdsToUI;
    // Keep track of update frequency
    private int timerValue = 3000; // 3 seconds, default value
    /**
     * updateUIAds copies this into timerValue just before it posts, so while offline the check
     * repeats every 10 seconds.
     */
    private int networkRefreshTime = 10000; //when network not available
    private final static String LOG_TAG = "Ads";
    private RelativeLayout adLayout;
    private AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_password);
        mAnalytics = new AnalyticSingletonClass(this);
        mSharedPreference = new SharedPreference(this);
        mAnalytics.sendScreenAnalytics(this, "Saving Password Activity");
        // Order matters: the fields set here are used by initializeAds and by the listeners
        // attached below.
        initializeView();
        initializeAds();
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Caps input at four characters. setText re-enters this listener with the shorter
                // text, so the recursion stops once the length is 4 or less; typing "12345" leaves
                // "1234". That call has handled the new text, and s is the old one, so stop here.
                if(s.length()>4) {
                        passwordField.setText(s.subSequence(0, 4));
                        passwordField.setSelection(passwordField.getText().length());
                        return;
                }

                // Drops a trailing space: "12 " becomes "12", and a lone " " becomes "". Each
                // setText re-enters this listener with the shorter text.
                if(s.length()>0 && (s.charAt(s.length()-1)==' ')){
                    if(s.length()-1!=0)
                        passwordField.setText(passwordField.getText().subSequence(0, s.length()-1));
                    else
                        passwordField.setText("");
                }
                if(s.toString().equals(" ")) passwordField.setText("");
                // setText puts the cursor back at the start, so it is moved to the end after every
                // change.
                passwordField.setSelection(passwordField.getText().length());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same four-character cap and space stripping as the password field, applied to
                // the confirmation.
                if(s.length()>4) {
                    confirmPasswordField.setText(s.subSequence(0, 4));
                    confirmPasswordField.setSelection(confirmPasswordField.getText().length());
                    return;
                }
                if(s.length()>0 && (s.charAt(s.length()-1)==' ')){
                    if(s.length()-1!=0)
                        confirmPasswordField.setText(confirmPasswordField.getText().subSequence(0, s.length()-1));
                    else
                        confirmPasswordField.setText("");
                }
                if(s.toString().equals(" ")) confirmPasswordField.setText("");
                confirmPasswordField.setSelection(confirmPasswordField.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        savePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watchers already stop input at four characters, so this check only has to
                // catch short entries: "123" shows the error on the password layout.
                String password=passwordField.getText().toString();
                // The password must have four characters.
                if(password.length()<4){
                    passwordLayout.setError("Password must have 4 characters");
                    return;
                }
                // Clears an earlier length error once the length passes, even if the match check
                // below then fails.
                passwordLayout.setError(null);
                if(password.equals(confirmPasswordField.getText().toString())){
                    confirmPasswordLayout.setError(null);
                    mSharedPreference.savePasword(password);
                    Toast.makeText(SavePasswordActivity.this,"Password Saved",Toast.LENGTH_SHORT).show();
                    mSharedPreference.setFirstRun(false);
                    Intent mIntent=new Intent(SavePasswordActivity.this,AlbumsActivity.class);
                    // CLEAR_TOP reuses an AlbumsActivity already in the stack instead of adding
                    // another; the title extra opens it on the private page.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mIntent.putExtra("title","password");
                    startActivity(mIntent);
                }else{
                    confirmPasswordLayout.setError("Password does not match");
                    // On a mismatch only the confirmation is cleared, so the user types it again
                    // against the first entry, which is kept.
                    confirmPasswordField.setText("");
                }
            }
        });
    }

    private void initializeView() {
        passwordLayout=(TextInputLayout)findViewById(R.id.save_password_layout);
        confirmPasswordLayout=(TextInputLayout) findViewById(R.id.confirm_password_layout);
        passwordField=(TextInputEditText)findViewById(R.id.password_field);
        confirmPasswordField=(TextInputEditText)findViewById(R.id.confirm_password_field);
        savePasswordButton=(Button)findViewById(R.id.save_password_button);
        adLayout=(RelativeLayout)findViewById(R.id.ads_layout);
    }

    /**
     * True only when an active network exists and reports both connected and available. This
     * result picks between showing or hiding the ad, and between loading it or retrying later.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return ni.isConnected() && ni.isAvailable();

    }
    @Override
    protected void onResume() {
        super.onResume();
        startAdsCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // getCurrentFocus can return null when no view has focus. The NullPointerException is
            // caught so that destroyAds below still runs.
            imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
        }catch (NullPointerException n){
            n.printStackTrace();
        }
        destroyAds();
    }
    private void initializeAds() {
        // Posted by startAdsCall and posted again by updateUIAds. Each run either loads a new ad
        // or schedules another check.
        sendUpdatesAdsToUI = new Runnable() {
            @Override
            public void run() {
                Log.v(LOG_TAG, "Recall");
                updateUIAds();
            }
        };
            adView = new AdView(this, getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
            adLayout.addView(adView);
            adView.loadAd();
            // Starting visibility comes from connectivity; the ad listener later shows the view on
            // load or hides it on error.
            if(isNetworkConnected())
                adView.setVisibility(View.VISIBLE);
            else
                adView.setVisibility(View.GONE);
         setAdsListener();
    }
    /**
     * Online, it loads an ad once and does not post again. Offline, it posts itself after 10
     * seconds and keeps doing so until a check finds a network and loads.
     */
    private final void updateUIAds() {
        if (isNetworkConnected()) {
            adView.loadAd();
        } else {
            timerValue=networkRefreshTime;
            // Removing before posting leaves at most one pending copy of the runnable.
            adsHandler.removeCallbacks(sendUpdatesAdsToUI); //stop
            adsHandler.postDelayed(sendUpdatesAdsToUI, timerValue); // start
        }

    }
    /**
     * Runs on every resume. Removing first keeps repeated resumes from stacking runnables, and the
     * zero delay runs the first check on the next pass of the main loop.
     */
    public void startAdsCall() {
        Log.i(LOG_TAG, "Starts");
        if(isNetworkConnected())
            adView.setVisibility(View.VISIBLE);
        else
            adView.setVisibility(View.GONE);
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);

    }
    /**
     * Called from onPause, so offline retries stop while the screen is not in the foreground.
     */
    public void stopAdsCall() {
        Log.e(LOG_TAG, "Ends");
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
    }
    public void destroyAds() {
        Log.e(LOG_TAG, "Destroy");
        // adView is null afterwards. This relies on onPause having already removed the runnable,
        // since updateUIAds and startAdsCall use adView.
        adView.destroy();
        adView = null;

    }
    private void setAdsListener() {
        // Visibility follows the result of the last load: hidden after an error, shown once an ad
        // loads.
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                Log.d(LOG_TAG, "onAdFailedToLoad: " + getErrorReason(error.getErrorCode()));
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
     * Turns the four known AdError codes into labels for the log; any other code gives an empty
     * string.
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
