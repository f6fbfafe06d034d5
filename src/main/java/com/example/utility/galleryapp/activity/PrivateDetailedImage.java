/*
 * Shows one private image full screen and, when the unlock button is tapped, copies it into a DCIM
 * album folder on a background task. In move mode the task then deletes the source and removes it
 * from the stored lists and PrivateFragment's in-memory lists. The intent extras filePath and
 * position are kept in static fields so the static task and helpers can read them. Position
 * indexes the stored name list, the album list and PrivateFragment's lists, so all of them must
 * hold this image at the same place. A banner ad reloads through a handler runnable that onResume
 * starts and onPause stops.
 */
package com.example.utility.galleryapp.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.fragment.AlbumFragment;
import com.example.utility.galleryapp.fragment.PrivateFragment;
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

public class PrivateDetailedImage extends AppCompatActivity {
    private ImageView image;
    private ImageButton privateIcon;
    /**
     * Static so the static AsyncTask and helper methods can reach the activity; onCreate reassigns
     * it each time.
     */
    private static Context context;
    private static String filePath;
    private static int position;
    private static SharedPreference sharedPreference;
    private ArrayList<String> albumsList;
    /**
     * Compared in copyFile: "move" deletes the source after a successful copy, and any other value
     * keeps it.
     */
    private static String moveCopy="move";
    /**
     * Destination folder, set on each unlock tap before the task starts and read in
     * doInBackground.
     */
    private static String albumPath;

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
    /**
     * Offline retry delay in milliseconds: while there is no network, updateUIAds checks again
     * every 10000 ms.
     */
    private int networkRefreshTime = 10000;
    /**
     * Runs on the handler created with the activity on the UI thread; each run either reloads the
     * ad or, when offline, reposts itself.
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
        setContentView(R.layout.activity_private_detailed_image);

        /**
         * Analytics
         */
        mAnalytics = new AnalyticSingletonClass(this);
        mAnalytics.sendScreenAnalytics(this, "Private Image Screen");

        context=this;
        sharedPreference=new SharedPreference(this);

        // Both values come from the launching intent; position defaults to 0 when the extra is
        // missing.
        filePath=getIntent().getStringExtra("filePath");
        position=getIntent().getIntExtra("position",0);
        image=(ImageView)findViewById(R.id.image_preview);
        // decodeFile returns null when the file can't be decoded, which leaves the view empty.
        image.setImageBitmap(BitmapFactory.decodeFile(filePath));

        // The unlock button is looked up inside the toolbar layout, not in the whole content view.
        privateIcon=(ImageButton)((LinearLayout)findViewById(R.id.toolbar)).findViewById(R.id.unlock_icon);
        adLayout = findViewById(R.id.ads_layout);

        //Facebook Ads
        initializeAds();

        privateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets AlbumFragment's static flag before the move starts, so it stays set even if
                // the move later fails.
                AlbumFragment.isImageChanged=true;
                albumsList=sharedPreference.getPrivateAlbumsName();
                // The album name at the image's index picks the target folder; for example, the
                // name "Trips" gives the DCIM/Trips folder.
                albumPath=getAlbumPath(albumsList.get(position));
                // A new task is made on every tap, because an AsyncTask instance can run only
                // once.
                new MovingPrivateFiles().execute();
            }
        });
    }
    /**
     * Builds the public DCIM path for an album name. The folder is not created here;
     * doInBackground creates it.
     */
    private String getAlbumPath(String albumName)
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+ File.separator+albumName;
    }

    /**
     * Copies the private file into its album folder and, in move mode, removes the source. Once the
     * copy has succeeded it drops the entry from the stored lists and from PrivateFragment's
     * in-memory lists before closing the screen.
     */
    private static class MovingPrivateFiles extends AsyncTask<Void,Void,Void>
    {
        /**
         * Built in the task's constructor on the UI thread, so context must already point to this
         * activity.
         */
        ProgressDialog progressDialog=new ProgressDialog(context);
        // Set once the copy has succeeded; the entries are removed only then.
        boolean moved;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setMessage("Moving image file from private album to gallery.");
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... aVoid)
        {
            File sourcePath = new File(filePath);
            // A name of the form fromprivate<millis>.jpg keeps repeated moves from clashing with
            // each other.
            String fileName="fromprivate"+System.currentTimeMillis()+".jpg";
            File destPath=new File(albumPath+File.separator+fileName);
            // Without permission the request dialog is shown, the copy is skipped and the
            // entries stay.
            if (isStoragePermissionGranted())
            {
                sourcePath.setWritable(true);
                try {
                    if (!destPath.exists())
                    {
                        // Creates the album folder on first use. An IOException skips the copy, the
                        // scan and the list updates.
                        destPath.getParentFile().mkdirs();
                        destPath.createNewFile();
                    }
                    // copyFile either returns true or throws, so moved becomes true only when the
                    // copy finishes without an exception.
                    moved=copyFile(sourcePath,destPath);
                    // The scan broadcast adds the new file to the media store so that gallery apps
                    // list it.
                    Intent broadcastIntent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    broadcastIntent.setData(Uri.fromFile(destPath));
                    context.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // When permission was missing or the copy threw, nothing is removed here, and
            // onPostExecute also returns early.
            if (!moved) return null;


            /**
             * Removing Source File Address from Shared Preference of Private Items
             */
            ArrayList<String> privateFileNames=SharedPreference.loadSharedPreferencesLogList(context);
            // The name and album lists drop an entry by index, but the paths list drops the source
            // path by value.
            privateFileNames.remove(position);
            SharedPreference.saveData(context,privateFileNames);


            ArrayList<String> privatePaths=sharedPreference.getPrivateItemsPaths();
            privatePaths.remove(sourcePath.getPath());
            sharedPreference.setPrivateItemPaths(privatePaths);

            /**
             * Removing from Private Album Shared Preference
             */
            ArrayList<String> albums=sharedPreference.getPrivateAlbumsName();
            albums.remove(position);
            sharedPreference.setPrivateAlbumsName(albums);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            if (!moved) return;
            // Runs on the UI thread, where the list view reads these static lists. The two index
            // removals use the same position as the stored lists.
            PrivateFragment.privatePictures.remove(position);
            PrivateFragment.privatePicturesPaths.remove(filePath);
            PrivateFragment.bitmapsListNew.remove(position);
            PrivateFragment.adapter.notifyDataSetChanged();
            ((PrivateDetailedImage)context).finish();
        }
    }


    /**
     * On API 23 and later this checks WRITE_EXTERNAL_STORAGE. If it is not granted, it starts
     * the request and returns false at once without waiting for the answer.
     */
    private static boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            } else {
                // Request code 1 marks this request in the permission result callback.
                ActivityCompat.requestPermissions(((PrivateDetailedImage)context),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                return false;
            }
        }
        else
        {
            // Below API 23 the permission is granted at install time, so no runtime check is
            // needed.
            return true;
        }
    }

    /**
     * Copies src to dst with one transferTo call starting at offset 0. In move mode, src is
     * removed after both channels are closed, and only when the copy did not throw.
     */
    private static boolean copyFile(File src,File dst) throws IOException {
        // The input stream opens before the try block, so a missing source throws before any
        // channel needs closing.
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
            {
                inChannel.close();
            }
            if (outChannel != null)
            {
                outChannel.close();
            }
        }
        if (moveCopy.equals("move"))
        {
            src.delete();
            // Removes the media store row whose DATA column equals the old path, so galleries stop
            // listing the deleted file.
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{src.getPath()});
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(src)));
            callBroadCast();
        }
        return true;
    }

    /**
     * Called only from copyFile, after a move has deleted the source.
     */
    private static void callBroadCast()
    {
        // ACTION_MEDIA_MOUNTED on the storage root asks for a rescan of all external storage. From
        // API 19 it is a protected broadcast that apps may not send.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    }


    /**
     * Counts only a network that is both connected and available; with no active network it
     * returns false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.isAvailable();
    }

    /**
     * Facebook Ads
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the ad cycle each time the screen comes back to the front.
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

        //hides the keyboard
        try {
            ((InputMethodManager) PrivateDetailedImage.this
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(
                            getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            // getCurrentFocus returns null when no view has focus, and catching the exception lets
            // onDestroy go on to destroyAds.
            e.printStackTrace();
        }

        // destroyAds sets adView to null, so no ad method may run after this.
        destroyAds();
    }

    private void initializeAds() {
        adView = new AdView(this, getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
        adLayout.addView(adView);
        // The first load runs even when offline; visibility then follows the network state and the
        // listener.
        adView.loadAd();

        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        setAdsListener();

    }

    /**
     * When online, it starts one load and does not repost, so the next reload comes with the next
     * onResume. When offline, it checks again after 10 s.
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
        // A zero delay runs updateUIAds on the next UI loop pass; removeCallbacks first makes sure
        // only one run is pending.
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);
    }

    public void stopAdsCall() {
        Log.e(LOG_TAG, "Ends");
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
    }

    public void destroyAds() {
        Log.e(LOG_TAG, "Destroy");
        adView.destroy();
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
                // A failed load hides the banner so it takes no space; onAdLoaded shows it again
                // after a later success.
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
     * Maps the four known error codes to labels; any other code gives an empty string.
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
