/*
 * Plays one video file in a VideoView and, for a video from the private list, moves it back out to
 * a public DCIM album. onCreate reads the intent extras, starts playback and wires the unlock
 * button, which launches MovingPrivateFiles. That task copies and deletes the file through
 * moveFile, then removes the item's entry at the same index from three stored lists and from
 * PrivateFragment's static lists before leaving the screen. A banner ad is created in onCreate,
 * refreshed by a Handler loop started in onResume and stopped in onPause, and destroyed in
 * onDestroy.
 */
package com.example.utility.galleryapp.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.fragment.AlbumFragment;
import com.example.utility.galleryapp.fragment.PrivateFragment;
import com.example.utility.galleryapp.fragment.VideoFragment;
import com.example.utility.galleryapp.preferences.SharedPreference;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class VideoPlayActivity extends AppCompatActivity {
    private VideoView videoView;
    /**
     * Index of this item in the private lists; the unlock handler and MovingPrivateFiles use it to
     * pick the album name and to remove the same entry from every list, so all those lists must
     * stay in the same order.
     */
    private int position;

    //FilePath
    private String filePath;
    /**
     * Path of the private copy that gets moved, read from the "filePath" extra; playback uses the
     * separate "absolutepath" extra.
     */
    private String privateItemPath;

    private boolean isPrivate = false;
    private ArrayList<String> albumsList = new ArrayList<>();

    //pvt Album path
    private String albumPath;
    private static final String LOG_TAG = "Ads";

    private AnalyticSingletonClass mAnalytics;

    //SharedPreferences
    private SharedPreference sharedPreference;

    //Facebook Ads
    private RelativeLayout adLayout;
    private AdView adView;

    /**
     * Drives the ad refresh loop on the main thread; every post of sendUpdatesAdsToUI first
     * removes any pending copy, so at most one run is queued.
     */
    private final Handler adsHandler = new Handler();
    /**
     * Delay for the next offline retry; updateUIAds overwrites it with networkRefreshTime (10 000
     * ms) before each post.
     */
    private int timerValue = 3 * 1000;
    private int networkRefreshTime = 10 * 1000;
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
        setContentView(R.layout.activity_video_play);

        mAnalytics = new AnalyticSingletonClass(this);
        mAnalytics.sendScreenAnalytics(this, "Video Play Screen");
        videoView = (VideoView) findViewById(R.id.video_view);
        PrivateFragment.context = this;

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.toolbar);
        TextView textView = (TextView) linearLayout.findViewById(R.id.toolbar_title);
        textView.setText("Video");

        //Facebook Ads
        adLayout = (RelativeLayout) findViewById(R.id.ads_layout);
        initializeAds();

        //Shared Preferences
        sharedPreference = new SharedPreference(this);

        // Missing extras fall back to position 0 and not private.
        position = getIntent().getIntExtra("position", 0);
        privateItemPath = getIntent().getStringExtra("filePath");
        isPrivate = getIntent().getBooleanExtra("isprivate", false);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        ImageButton unlockIcon = (ImageButton) linearLayout.findViewById(R.id.unlock_icon);

        // Only private videos can be unlocked, so the button is hidden otherwise.
        if(isPrivate){
            unlockIcon.setVisibility(View.VISIBLE);
        }else {
            unlockIcon.setVisibility(View.GONE);
        }

        unlockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalytics.sendEventAnalytics("Video Unlocked", "Clicked");

                AlbumFragment.isImageChanged = true;

                albumsList = sharedPreference.getPrivateAlbumsName();
                // The target album is the stored private album name at this item's index, placed
                // under DCIM, e.g. name "Trips" gives <DCIM dir>/Trips; it is set here because
                // doInBackground reads albumPath.
                albumPath = getAlbumPath(albumsList.get(position));

                if (videoView.isPlaying())
                    videoView.stopPlayback();

                new MovingPrivateFiles().execute();

            }
        });

        filePath = getIntent().getStringExtra("absolutepath");
        File setPath = new File(filePath);
        // ownerOnly false makes the file readable for everyone, not just its owner, before its
        // file URI is handed to the VideoView.
        setPath.setReadable(true, false);
        Uri uri = Uri.parse(setPath.toURI().toString());

        videoView.setVideoURI(uri);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        videoView.start();
    }

    public String getAlbumPath(String albumName){
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM) + File.separator + albumName;
    }

    /**
     * On API 23 and up without the grant it asks for it (request code 1) and returns false at once
     * without waiting for the answer, so the move in progress is skipped.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Copies `src` to `dst` and then deletes `src`. Only the closing sits in finally, so a
     * transfer that throws keeps `src`. Returns true whenever no exception escapes.
     */
    public boolean moveFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try
        {
            // transferTo may move fewer bytes than asked (at most 2 GB a call), so it runs on
            // from where the last call stopped until the whole source is copied.
            for (long done = 0, size = inChannel.size(); done < size; )
                done += inChannel.transferTo(done, size - done, outChannel);
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
        // The source is deleted only after both channels closed without an exception; its
        // MediaStore row is then removed by matching the DATA path, and a scan of the now-missing
        // path is broadcast so galleries drop it.
        src.delete();

        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{ src.getPath() });

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(src));
        sendBroadcast(intent);

        callBroadCast();
        return true;
    }

    public void callBroadCast() {
        // Broadcasts a mount of the external storage root to prompt a media rescan. From Android
        // 4.4 on that broadcast is the system's own and sending it throws; the scan-file
        // broadcasts of the moved file do the rescan there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // True only when an active network exists and is both connected and available; no active
        // network gives null and so false.
        return null != networkInfo && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the ad loop and each pause stops it, so no refresh runs while the
        // screen is hidden.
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
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus() is null when no view holds focus; the catch absorbs that
            // NullPointerException so destroyAds below still runs.
            inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        destroyAds();
    }

    /**
     * Runs the unlock move off the UI thread with a progress dialog shown; isMoved starts false
     * and only a moveFile call without an exception sets it true, and both doInBackground and
     * onPostExecute skip their list updates while it stays false.
     */
    public class MovingPrivateFiles extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog = new ProgressDialog(VideoPlayActivity.this);
        String fileName;
        boolean isMoved;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            File source = new File(privateItemPath);

            // Keeps .3gp for a .3gp source and uses .mp4 for any other, with the current millis in
            // the name, e.g. clip.3gp at time 123456 becomes fromprivate123456.3gp.
            fileName = (source.getAbsolutePath().endsWith(".3gp")) ? "fromprivate" + System.currentTimeMillis() + ".3gp" : "fromprivate" + System.currentTimeMillis() + ".mp4";
            File destination = new File(albumPath + File.separator + fileName);

            // Without the permission, or when the move fails, the stored entries below are kept.
            if (isStoragePermissionGranted()) {
                source.setWritable(true);
                try {
                    // The parent directories must exist before moveFile opens an output stream on
                    // destination.
                    if (!destination.exists()) {
                        destination.getParentFile().mkdirs();
                        destination.createNewFile();
                    }

                    isMoved = moveFile(source, destination);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(destination));
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy leaves the source in place, so the partial destination is
                    // removed.
                    destination.delete();
                }
            }
            if (!isMoved)
                return null;

            //removing the item at given position from the stored private lists
            ArrayList<String> privateFileNames = sharedPreference.loadSharedPreferencesLogList(VideoPlayActivity.this);
            // Removal is by index, and the same index is removed from each of the three stored
            // lists so they stay aligned.
            privateFileNames.remove(position);
            sharedPreference.saveData(VideoPlayActivity.this, privateFileNames);

            ArrayList<String> privatePaths = sharedPreference.getPrivateItemsPaths();
            privatePaths.remove(position);
            sharedPreference.setPrivateItemPaths(privatePaths);

            ArrayList<String> privateAlbumName = sharedPreference.getPrivateAlbumsName();
            privateAlbumName.remove(position);
            sharedPreference.setPrivateAlbumsName(privateAlbumName);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            if (!isMoved)
                return;
            // The same index is removed from the fragment's static lists here on the UI thread
            // before its adapter is refreshed; the VideoFragment flag is then set and the back
            // press leaves the player.
            PrivateFragment.bitmapsListNew.remove(position);
            PrivateFragment.privatePictures.remove(position);
            PrivateFragment.privatePicturesPaths.remove(position);
            PrivateFragment.adapter.notifyDataSetChanged();
            VideoFragment.isunlocked = true;
            onBackPressed();
        }
    }

    //----- Facebook ADS
    /*------------------ Facebook Ads    */
    private void initializeAds() {
        // The banner is created, added and asked to load at once; it is shown only while a network
        // is connected, and the listener below hides it on load errors and shows it when an ad
        // arrives.
        adView = new AdView(this, getString(R.string.facebook_banner_id),AdSize.BANNER_HEIGHT_50);
        adLayout.addView(adView);
        adView.loadAd();

        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        setAdsListener();
    }

    /**
     * Connected: requests a new ad and posts nothing more, so the loop stops until the next
     * startAdsCall. Offline: retries every 10 s, e.g. resumed offline and online from 25 s, the
     * checks at 0, 10 and 20 s fail and the one at 30 s loads.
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
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        // Removing before posting keeps a single pending run; delay 0 runs it on the next Handler
        // pass.
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);
    }

    public void stopAdsCall() {
        Log.e(LOG_TAG, "Ends");
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
    }

    public void destroyAds() {
        Log.e(LOG_TAG, "Destroy");
        // adView is null after this, so nothing may touch it once onDestroy has run.
        adView.destroy();
        adView = null;
    }

    private void setAdsListener() {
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

    private String getErrorReason(int errorCode) {

        // Codes not listed below give an empty reason.
        String reason = "";
        switch (errorCode) {
            case AdError.NETWORK_ERROR_CODE:
                reason = "Network Error";
                break;
            case AdError.NO_FILL_ERROR_CODE:
                reason = "No Fill";
                break;
            case AdError.SERVER_ERROR_CODE:
                reason = "Server Error";
                break;
            case AdError.INTERNAL_ERROR_CODE:
                reason = "Internal Error";
                break;
        }
        return reason;
    }
}
