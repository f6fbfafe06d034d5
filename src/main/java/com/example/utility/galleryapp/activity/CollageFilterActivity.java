/*
 * Decodes an image passed in the launching intent under "byte_array", shows it in a GPUImageView
 * and lists filter choices in a horizontal RecyclerView fed by CollageFilterSelectionAdapter. When
 * the user confirms the save dialog, the rendered preview is captured, written as a JPEG under
 * "Gallery App" on external storage, announced to the media scanner, and the user is sent back to
 * AlbumsActivity. A Facebook banner runs beside this. It is created in onCreate, loaded through a
 * Handler runnable that onResume starts and onPause removes, and destroyed in onDestroy.
 */
package com.example.utility.galleryapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.adapter.CollageFilterSelectionAdapter;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.fragment.AlbumFragment;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CollageFilterActivity extends AppCompatActivity {

    /**
     * Here it is sized to the decoded bitmap in onCreate and captured when the user saves.
     */
    public GPUImageView filterCollagePreview;
    /**
     * Encoded image bytes from the intent, decoded once in onCreate.
     */
    private byte[] byteArray;
    private Bitmap image;
    private ImageButton saveButton;
    /**
     * Rebuilt on each save and reused for the media scanner broadcast.
     */
    private File savePath;
    private RecyclerView collageFilterView;
    private CollageFilterSelectionAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private static final String LOG_TAG = "Ads";

    private AnalyticSingletonClass mAnalytics;

    private RelativeLayout adLayout;

    private AdView adView;

    /**
     * Created during activity construction on the main thread, so posted runnables run on the UI
     * thread and may touch adView.
     */
    private final Handler adsHandler = new Handler();
    /**
     * Read only in updateUIAds, which first overwrites it with networkRefreshTime, so the offline
     * retry delay is 10000 ms.
     */
    private int timerValue = 3000;
    private int networkRefreshTime = 10000;
    /**
     * Each run calls updateUIAds. When online that loads one ad and posts nothing more, so a new
     * cycle starts only on the next startAdsCall.
     */
    private Runnable sendUpdatesAdsToUI = new Runnable() {
        public void run() {
            Log.v(LOG_TAG, "Recall");
            updateUIAds();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initializeView, whose findViewById calls need the inflated layout.
        setContentView(R.layout.activity_collage_filter);

        mAnalytics = new AnalyticSingletonClass(this);
        mAnalytics.sendScreenAnalytics(CollageFilterActivity.this, "Apply Filter Screen");

        // getByteArray returns null for a missing key, so the decode below throws when the extra
        // is absent.
        byteArray = getIntent().getExtras().getByteArray("byte_array");


        initializeView();

        // Must follow initializeView, because initializeAds adds the banner to adLayout.
        initializeAds();

        /* Bitmap and Layout*/
        image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        int width = image.getWidth();
        int height = image.getHeight();
        // Sizes the view in raw bitmap pixels, so a 1200x900 image gets a 1200x900 view whatever
        // the screen density.
        filterCollagePreview.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        filterCollagePreview.setImage(image);


        // The adapter is given the same decoded bitmap that the preview shows.
        mAdapter = new CollageFilterSelectionAdapter(this, image);
        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        collageFilterView.setLayoutManager(mLinearLayoutManager);
        collageFilterView.setHasFixedSize(true);
        collageFilterView.setAdapter(mAdapter);


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnalytics.sendEventAnalytics("Edit Image Save", "Clicked");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CollageFilterActivity.this, R.style.DialogStyle);
                alertDialogBuilder.setMessage("Do you want to save this picture?");
                alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();


                        Bitmap resultBitmap;
                        try {

                            // capture() renders the current filter into a new bitmap and can be
                            // interrupted, which the outer catch handles.
                            resultBitmap = filterCollagePreview.capture();
                            try {
                                // Set before writing, so albums are flagged as changed even when
                                // the write below fails.
                                AlbumFragment.isImageChanged = true;
                                // The millisecond timestamp keeps names distinct, so earlier
                                // collages are not overwritten.
                                savePath = new File(Environment.getExternalStorageDirectory() + "/Gallery App", "collage_" + System.currentTimeMillis() + ".jpg");
                                // Creates the folder if it is absent. The result is ignored
                                // because it is false when the folder already exists.
                                new File(Environment.getExternalStorageDirectory() + "/Gallery App").mkdirs();
                                // Opened in append mode, but the timestamped name normally points
                                // to a new, empty file.
                                FileOutputStream out = new FileOutputStream(savePath, true);
                                // Quality 100 is the highest JPEG setting, so it gives the largest
                                // file.
                                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();
                                Toast.makeText(CollageFilterActivity.this, "Picture Saved", Toast.LENGTH_SHORT).show();
                                // Asks the media scanner to index the new file so other gallery
                                // queries can see it.
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(savePath)));
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(CollageFilterActivity.this, "There was an error while saving this collage", Toast.LENGTH_SHORT).show();
                                // Leaves the user on this screen after a write error, whereas an
                                // interrupted capture falls through to the navigation below.
                                return;
                            }

                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                            Toast.makeText(CollageFilterActivity.this, "There was an error while saving this collage", Toast.LENGTH_SHORT).show();
                        }

                        // Reached on success and on an interrupted capture. CLEAR_TOP drops every
                        // activity above an existing AlbumsActivity.
                        Intent homeActivityIntent = new Intent(CollageFilterActivity.this, AlbumsActivity.class);
                        homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(homeActivityIntent);
                        finish();

                    }

                });
                // Cancel only closes the dialog and keeps the current filter and preview.
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

    }

    /**
     * Adjusts the shared toolbar for this screen by hiding its menu and camera buttons and setting
     * the title. It also caches the save button, the preview, the filter list and the ad
     * container.
     */
    private void initializeView() {
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
        ImageView homeIconImageView = (ImageView) toolbar.findViewById(R.id.menu_button);
        homeIconImageView.setVisibility(View.GONE);
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleTextView.setText("Edit Picture");
        ImageButton deleteImageButton = (ImageButton) toolbar.findViewById(R.id.camera_button);
        deleteImageButton.setVisibility(View.GONE);
        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.menu_button);
        saveButton = (ImageButton) toolbar.findViewById(R.id.save_icon);


        filterCollagePreview = (GPUImageView) findViewById(R.id.collage_filter_preview);
        collageFilterView = (RecyclerView) findViewById(R.id.collage_filter_view);

        adLayout = (RelativeLayout) findViewById(R.id.ads_layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled. Every path returns false, including after going back.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
        }
        return false;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A null result means no default network, and it is treated as offline.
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
        // Shown again on every resume, whatever visibility it had before.
        saveButton.setVisibility(View.VISIBLE);
        // Restarts the ad cycle that onPause stopped.
        startAdsCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes any pending offline retry so no ad loads run while the screen is hidden.
        stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // getCurrentFocus can return null during teardown, and the NullPointerException caught
        // below covers that case.
        try {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                    hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        /* Call the (app/lib) Ads Lifecycle Also */
        destroyAds();
    }

    /**
     * Initialize Fb Ads fo banner
     */
    private void initializeAds() {
        // Instantiate a AdView object.
        // NOTE: The placement ID from the Facebook Monetization Manager identifies your App.
        adView = new AdView(this, getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);

        // Add the ad view to your activity layout
        adLayout.addView(adView);
        // The first load starts here, and visibility is then guessed from connectivity. The
        // listener set afterwards corrects it when the ad loads or fails.
        adView.loadAd();
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        setAdsListener();
    }

    /**
     * Reloads the banner, or retries later when there is no network.
     */
    private final void updateUIAds() {
        // When online this loads a fresh banner. When offline it reschedules itself after
        // networkRefreshTime, and the removal first keeps at most one retry pending.
        if (isNetworkConnected()) {
            adView.loadAd();
        } else {
            timerValue = networkRefreshTime;
            adsHandler.removeCallbacks(sendUpdatesAdsToUI);
            adsHandler.postDelayed(sendUpdatesAdsToUI, timerValue);
        }
    }

    /**
     * Start the Facebook banner ad refresh
     */
    public void startAdsCall() {
        Log.i(LOG_TAG, "Starts");
        // Hides the banner at once when offline, so an empty ad slot is not shown.
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }

        // Dropping the pending callback before posting keeps a single runnable queued. The zero
        // delay runs it on the next pass of the main loop.
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);
    }

    /**
     * Stop Facebook ads
     */
    public void stopAdsCall() {
        Log.e(LOG_TAG, "Ends");
        // Only the handler chain stops. An ad load already in progress is not cancelled.
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
    }

    public void destroyAds() {
        Log.e(LOG_TAG, "Destroy");
        // Called from onDestroy after onPause has already removed the runnable, so no queued
        // update reaches the cleared field.
        adView.destroy();
        adView = null;
    }

    private void setAdsListener() {
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.d(LOG_TAG, "onAdFailedToLoad: " + getErrorReason(adError.getErrorCode()));
                // A failed load hides the banner until a later successful load shows it again.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(LOG_TAG, "onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });
    }


    /**
     * Turns the four known AdError codes into readable text for the log. Any other code yields an
     * empty string.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
            case AdError.NETWORK_ERROR_CODE:
                errorReason = "Network Error";
                break;
            case AdError.NO_FILL_ERROR_CODE:
                errorReason = "No Fill";
                break;
            case AdError.INTERNAL_ERROR_CODE:
                errorReason = "Internal Error";
                break;
            case AdError.SERVER_ERROR_CODE:
                errorReason = "Server Error";
                break;
        }
        return errorReason;
    }


}
