/*
 * Shows a grid of video thumbnails for one album and lets the user play a video or move selected
 * videos into the app's private storage. The video list comes from the "imagesData" intent extra.
 * GetBitmaps launches GetBitmapsNew tasks, and each task appends up to four thumbnails to the
 * static bitmapsList, so thumbnail i belongs to photosData item i. A long press or select-all puts
 * the grid into selection mode. The private button then runs MovingFiles, which copies the checked
 * videos, records them in SharedPreference and deletes the originals; afterwards deleteImage drops
 * the moved items and closes the screen once none remain. A banner ad is reloaded through
 * adsHandler, which is started in onResume, stopped in onPause and destroyed in onDestroy.
 */
package com.example.utility.galleryapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.adapter.PhotoAdapter;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.fragment.AlbumFragment;
import com.example.utility.galleryapp.fragment.PrivateFragment;
import com.example.utility.galleryapp.model.PhotoModel;
import com.example.utility.galleryapp.preferences.SharedPreference;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VideoGridActivity extends AppCompatActivity {

    /**
     * Tag used for every ad lifecycle log line in this class.
     */
    private static final String LOG_TAG = "Ads";

    private ArrayList<PhotoModel> photosData = new ArrayList<>();
    /**
     * Static, so the list outlives this activity instance. GetBitmaps clears it and deleteImage
     * removes entries at the same indices as photosData, so both lists must stay aligned by
     * position.
     */
    private static ArrayList<Bitmap> bitmapsList = new ArrayList<>();
    private PhotoAdapter adapter;
    private ArrayList<String> privateFilesPaths = new ArrayList<>();
    private GetBitmapsNew getBitmapsNew;
    /**
     * Index of the next video whose thumbnail is to be built. GetBitmapsNew advances it across
     * runs and GetBitmaps resets it to 0.
     */
    public int currentVideoIndex = 0;
    private GridView gridView;
    private CheckBox selectAll;
    private ImageButton menuButton, privateFile;
    private String albumName = "";
    private AnalyticSingletonClass mAnalytics;
    private File directory;
    /**
     * selectMultiple switches taps from playing a video to toggling its selection. isCompleted is
     * set once the last video's thumbnail has been produced and stops further thumbnail work.
     */
    private boolean selectMultiple = false, isCompleted = false;
    private SharedPreference sharedPreference;
    private AdView adView;
    private RelativeLayout adLayout;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; updateUIAds therefore runs there.
     */
    private final Handler adsHandler = new Handler();
    // Refresh time interval for ads in milliseconds  if there is no connection
    private int timerValue = 3000;
    /**
     * Delay used for offline retries. updateUIAds copies it into timerValue before each repost, so
     * retries happen every 10000 ms.
     */
    private int networkRefreshTime = (10 * 1000) ;// 10 seconds
    /**
     * Posted by startAdsCall and re-posted by updateUIAds while there is no network. Each run
     * makes one reload attempt.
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
        setContentView(R.layout.activity_video_grid);

        // Wraps the application context; its getFilesDir is the same directory MovingFiles copies
        // videos into.
        ContextWrapper cw =  new ContextWrapper(getApplicationContext());
        mAnalytics = new AnalyticSingletonClass(VideoGridActivity.this);
        // Sending current screen to analytics
        mAnalytics.sendScreenAnalytics(VideoGridActivity.this, "Video List Screen");
        directory = cw.getFilesDir();
        sharedPreference = new SharedPreference(this);
        gridView = (GridView) findViewById(R.id.video_grid);
        LinearLayout toolBar = (LinearLayout) findViewById(R.id.toolbar);
        selectMultiple = false;

        menuButton = (ImageButton) toolBar.findViewById(R.id.menu_button);
        menuButton.setVisibility(View.GONE);

        selectAll = (CheckBox) toolBar.findViewById(R.id.select_all_checkbox);
        selectAll.setVisibility(View.VISIBLE);

        privateFile = (ImageButton) toolBar.findViewById(R.id.private_icon);
        privateFile.setVisibility(View.GONE);

        // Reference for camera icon button
        ImageButton cameraButton = (ImageButton) toolBar.findViewById(R.id.camera_button);
        cameraButton.setVisibility(View.GONE);

        // Banner ads view
        adLayout = (RelativeLayout) findViewById(R.id.ads_layout);
        // Must run after adLayout is assigned, because initializeAds adds the AdView to that
        // layout.
        initializeAds();

        // Getting videos data sent from albums
        photosData = (ArrayList<PhotoModel>) getIntent().getSerializableExtra("imagesData");

        // GridView onClick Listener
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // While selection mode is on, or select-all is checked, a tap only flips the
                // item's checked state and redraws the grid.
                if (selectMultiple || selectAll.isChecked()){
                    photosData.get(position).toggleChecked();
                    adapter.notifyDataSetChanged();
                }
                else {
                    File videoFile = new File(photosData.get(position).getPath());

                    // Sending Analytics event when play video
                    mAnalytics.sendEventAnalytics("Video Item", "Played");

                    // The player receives the absolute path and the grid position, with isprivate
                    // false because this video comes from the gallery.
                    Intent playIntent = new Intent(VideoGridActivity.this, VideoPlayActivity.class);
                    playIntent.putExtra("absolutepath", videoFile.getAbsolutePath());
                    playIntent.putExtra("position", position);
                    playIntent.putExtra("isprivate", false);
                    startActivity(playIntent);
                }
            }
        });

        // Grid view on long click listener
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press checks or unchecks the pressed item, shows the private button and
                // turns on selection mode. Returning true consumes the long press.
                privateFile.setVisibility(View.VISIBLE);
                photosData.get(position).toggleChecked();
                adapter.notifyDataSetChanged();
                selectMultiple = true;
                menuButton.setVisibility(View.GONE);
                return true;
            }
        });

        // Private  file button onClick Listener
        privateFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting moveCopy to "move" makes MovingFiles delete each original once its copy
                // is done.
                DetailImageActivity.moveCopy = "move";
                // Sending Analytics events when videos move to private album
                mAnalytics.sendEventAnalytics("Video Files moved", "Moved");
                // The copy runs on a background thread behind a non-cancelable progress dialog.
                new MovingFiles().execute();
            }
        });

        // selectAll checkBox onClick listener
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // toggleChecked flips the state, so each loop toggles only the items whose state
            // differs from the checkbox. Checking selects every video and shows the private
            // button; unchecking clears every selection.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (selectAll.isChecked()) {
                    menuButton.setVisibility(View.GONE);
                    privateFile.setVisibility(View.VISIBLE);
                    for (int i = 0; i < photosData.size(); i++) {
                        if (!photosData.get(i).isChecked()) {
                            photosData.get(i).toggleChecked();
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    menuButton.setVisibility(View.GONE);
                    privateFile.setVisibility(View.GONE);
                    for (int i = 0; i < photosData.size(); i++) {
                        if (photosData.get(i).isChecked()) {
                            photosData.get(i).toggleChecked();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        // Initializing and calling asyncTask
        getBitmapsNew = new GetBitmapsNew();

        // calling GetBitmaps() method to show video thumbnails in the grid view
        GetBitmaps();

    }

    /**
     * Each execution builds thumbnails for up to four videos, starting at currentVideoIndex, and
     * appends them to bitmapsList in the same order as photosData.
     */
    public class GetBitmapsNew extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // When no list arrived with the intent, the album fragment's shared list is used
            // instead.
            if (photosData.size() == 0)
                photosData = AlbumFragment.imagesList;
            if (!isCompleted) {

                // With 6 videos, the first run handles indices 0–3 and leaves currentVideoIndex at
                // 4. The second run handles 4 and 5, and on reaching index 5 it sets isCompleted
                // and stops.
                for (int i = 0; i < 4; i++) {
                    File imgFile = new File(photosData.get(currentVideoIndex).getPath());
                    if (imgFile.exists()) {
                        // MINI_KIND asks for a small thumbnail. If the video cannot be decoded,
                        // the null result is appended as is, which keeps the positions aligned.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(imgFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                        bitmapsList.add(bitmap);
                    } else {
                        // A missing file keeps its place, so each thumbnail stays at its video's
                        // index.
                        bitmapsList.add(null);
                    }
                    // Stopping at size - 1 keeps currentVideoIndex within bounds for later runs,
                    // and isCompleted makes those runs do nothing.
                    if (currentVideoIndex == photosData.size() - 1) {
                        isCompleted = true;
                        break;
                    } else {
                        currentVideoIndex++;
                    }
                    // Reads the field, which points to the most recently created task. If that
                    // task is cancelled, the index is reset and the work is marked complete.
                    if(getBitmapsNew.isCancelled()){
                        currentVideoIndex = 0;
                        isCompleted = true;
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The adapter already holds the shared lists, so a notify is enough to draw the
            // thumbnails added by this run.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    public class MovingFiles extends AsyncTask<Integer, Void, Void> {
        /**
         * The dialog is built when the task object is created, so the task must be created on the
         * UI thread while the activity is alive.
         */
        private ProgressDialog progressDialog = new ProgressDialog(VideoGridActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            progressDialog.setMessage("Moving video file from gallery to private album.");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Each checked video is copied into the app's files directory under its own file name,
            // or a free one when a same-named video is already there. A video whose copy fails
            // is unchecked and stays where it is.
            for (int i = 0; i < photosData.size(); i++) {
                if (photosData.get(i).isChecked()) {
                    DetailImageActivity.moveCopy = "move";
                    String file_name = photosData.get(i).getFilename();
                    String oldPath = photosData.get(i).getPath();
                    ContextWrapper cw = new ContextWrapper(getApplicationContext());
                    // Videos are copied into the app's internal files directory. For the same
                    // context, this value is the same on every iteration.
                    directory = cw.getFilesDir();
                    File file = new File(directory, file_name);
                    // If "clip.mp4" already exists, the loop tries "1_clip.mp4", then
                    // "2_clip.mp4", and so on until it finds a free name. The chosen name is used
                    // both for the copy and for the stored records.
                    for (int n = 1; file.exists(); n++) {
                        file_name = n + "_" + photosData.get(i).getFilename();
                        file = new File(directory, file_name);
                    }
                    // Points at the same directory as directory and creates it if it is missing,
                    // so the output stream can be opened.
                    File storageDirs = new File(directory.getPath());
                    if (!storageDirs.exists()) {
                        storageDirs.mkdirs();
                    }
                    try {
                        FileInputStream fis = new FileInputStream(oldPath);
                        // Builds the same path as file, so file.getPath() below names the copy
                        // that was actually written.
                        FileOutputStream fos = new FileOutputStream(storageDirs + "/" + file_name);
                        // Copies in 1024-byte chunks.
                        byte[] buf = new byte[1024];
                        int length;
                        try {
                            // read returns -1 at end of stream. Only the bytes actually read
                            // are written.
                            while ((length = fis.read(buf)) != -1) {
                                fos.write(buf, 0, length);
                            }
                            fis.close();
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Unchecking a video whose copy failed keeps its stored records
                            // unchanged and leaves its original in place. It also makes
                            // deleteImage keep it in the grid.
                            photosData.get(i).toggleChecked();
                            continue;
                        }
                    } catch (FileNotFoundException e) {
                        // Raised when either the source cannot be opened or the destination cannot
                        // be created; the item is then handled like a failed copy.
                        e.printStackTrace();
                        photosData.get(i).toggleChecked();
                        continue;
                    }
                    // For passing all the video file paths
                    privateFilesPaths = sharedPreference.loadSharedPreferencesLogList(VideoGridActivity.this);
                    privateFilesPaths.add(file_name);
                    sharedPreference.saveData(VideoGridActivity.this, privateFilesPaths);

                    // For passing specific video data file path from gallery to private album
                    ArrayList<String> privateItemsPaths = sharedPreference.getPrivateItemsPaths();
                    privateItemsPaths.add(file.getPath());
                    sharedPreference.setPrivateItemPaths(privateItemsPaths);

                    // For passing video albums data to private album
                    ArrayList<String> privateAlbumsName = sharedPreference.getPrivateAlbumsName();
                    privateAlbumsName.add(photosData.get(i).getAlbum());
                    sharedPreference.setPrivateAlbumsName(privateAlbumsName);

                    File deleteMove = new File(oldPath);
                    // moveCopy was set to "move" earlier in this iteration. The source file is
                    // deleted, and its MediaStore video row is removed by matching the DATA column
                    // to the old path.
                    if (DetailImageActivity.moveCopy.equals("move")) {
                        deleteMove.delete();
                        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{oldPath});
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after all copies finish. The dialog is closed before the grid
            // is rebuilt.
            progressDialog.dismiss();
            // Hands this activity to PrivateFragment through its static context field.
            PrivateFragment.context = VideoGridActivity.this;
            deleteImage();
        }
    }

    // Method to delete selected video from albums
    public void deleteImage() {
        // size is the list length and shrinks as items are removed in the second loop.
        int size = photosData.size();

        for (int i = 0; i < size; i++) {
            // Deletes MediaStore image rows for checked paths that still exist on disk. A video
            // whose original MovingFiles already deleted fails the exists check and is skipped
            // here.
            if (photosData.get(i).isChecked()) {

                File deleteMove = new File(photosData.get(i).getPath());
                if (deleteMove.exists()) {
                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
                            new String[]{photosData.get(i).getPath()});
                }
            }
        }

        // Removes checked items from photosData and bitmapsList at the same index, so both lists
        // must line up by position. After a removal, i steps back to re-read the item that
        // shifted into the slot, and size shrinks the bound. For example, with 3 items where items 0
        // and 1 are checked: item 0 is removed, then the old item 1 is removed from slot 0,
        // leaving 1 item.
        for (int i = 0; i < size; i++) {
            // After a removal, i steps back and size shrinks, so the item that slid into slot i is
            // checked next. For example, with 3 items where items 0 and 1 are checked, both
            // removals happen at slot 0 and 1 item is left.
            if (photosData.get(i).isChecked()) {
                photosData.remove(i);
                bitmapsList.remove(i);
                size--;
                i--;
            }
        }

        // A new adapter over the trimmed lists replaces the old one.
        adapter = new PhotoAdapter(this, bitmapsList, photosData);
        gridView.setAdapter(adapter);

        // When no videos remain, this album's entry is removed from the splash screen's album
        // list, matched by the "albumName" extra.
        if (bitmapsList.size() == 0) {
            albumName = getIntent().getStringExtra("albumName");
            for (int i = 0; i < SplashActivity.videoAlbumData.size(); i++)
                if (SplashActivity.videoAlbumData.get(i).getAlbumName().equals(albumName)) {
                    SplashActivity.videoAlbumData.remove(i);
                }
        }
        // Refreshes the album grid so its counts and entries follow the removals.
        AlbumFragment.gridCustomAdapter.notifyDataSetChanged();
        selectMultiple = false;
        // With nothing left to show, the screen closes.
        if (bitmapsList.size() == 0)
            finish();
    }


    /**
     * Resets the shared thumbnail state and queues GetBitmapsNew runs that fill bitmapsList for
     * photosData.
     */
    public void GetBitmaps() {
        bitmapsList.clear();
        isCompleted = false;
        currentVideoIndex = 0;

        // With no videos there is nothing to select, so the select-all box is hidden.
        if (photosData.size() < 1)
            selectAll.setVisibility(View.GONE);

        // Running AsyncTasks that each load up to 4 video thumbnails
        if (photosData.size() > 0) {
            // One run per four videos, plus one. For example, 9 videos give 3 runs, enough for 12
            // slots. isCompleted is set only inside a run, so whether the loop stops early depends
            // on how far earlier runs have got; any extra run finds isCompleted true and does
            // nothing.
            int count = photosData.size() / 4 + 1;
            int i = 0;
            while (i < count && !isCompleted) {
                getBitmapsNew = new GetBitmapsNew();
                getBitmapsNew.execute();
                // The adapter is rebuilt over the same shared lists, so the grid shows thumbnails
                // as they are appended.
                adapter = new PhotoAdapter(this, bitmapsList, photosData);
                gridView.setAdapter(adapter);
                i++;
            }
        }
    }

    // Function to check for network connections
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Returns true only when an active network exists and is both connected and available.
        // With no active network, getActiveNetworkInfo gives null and the result is false.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    // Back button onPressed method
    @Override
    public void onBackPressed() {
        // In selection mode, Back leaves selection mode and unchecks every item instead of closing
        // the screen.
        if (selectMultiple) {
            selectMultiple = false;
            privateFile.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            selectAll.setVisibility(View.VISIBLE);
            for (int i = 0; i < photosData.size(); i++) {
                if (photosData.get(i).isChecked()) {
                    photosData.get(i).toggleChecked();
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GetBitmapsNew reads this field in its background loop, so it is kept non-null.
        if (getBitmapsNew == null)
            getBitmapsNew = new GetBitmapsNew();
        // Paired with stopAdsCall in onPause, so no ad retry is pending while the activity is
        // paused.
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
            // Hiding keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // getCurrentFocus can return null when no view has focus. The resulting
            // NullPointerException is caught so that destroyAds still runs.
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Calling destroyAds to destroy fb banner ads view
        destroyAds();
    }

    // Function to initialize facebook banner ads
    private void initializeAds() {
        // Creating banner ads and providing it a unique id
        adView = new AdView(this, getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
        // Adding the ads view to the relative layout
        adLayout.addView(adView);
        // Sending the ads Request
        adView.loadAd();
        // Check if network connected so ads can show in the UI
        if(isNetworkConnected()){
            // Initial visibility follows connectivity at creation. The listener below updates it
            // once the load succeeds or fails.
            adView.setVisibility(View.VISIBLE);
        }else{
            adView.setVisibility(View.GONE);
        }
        setAdsListener();
    }

    // Facebook banner ads listener Function
    private void setAdsListener() {
        // On error the banner is hidden and the reason is logged; on a successful load it is
        // shown.
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // ad error callback
                Log.d(LOG_TAG, "onAdFailedToLoad: " + getErrorReason(adError.getErrorCode()));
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

    // Function to reload banner ads, retrying later when there is no network
    private final void updateUIAds(){
        // Timer to Refresh the time interval When network Fail
        if(isNetworkConnected()) {
            // When online, the banner is reloaded once and nothing is reposted. When offline, the
            // runnable is reposted after networkRefreshTime, so it retries every 10 seconds until
            // a connection appears.
            adView.loadAd();
        }
        else {
            this.timerValue = this.networkRefreshTime;
            // Post a Runnable object after a specific time interval of seconds for displaying new ads
            this.adsHandler.removeCallbacks(this.sendUpdatesAdsToUI);
            this.adsHandler.postDelayed(this.sendUpdatesAdsToUI, timerValue);
        }
    }

    // Function to start running the handler which calls runnable after specific time interval
    public void startAdsCall(){
        Log.i(LOG_TAG, "Starts");
        if(isNetworkConnected()){
            adView.setVisibility(View.VISIBLE);
        }else{
            adView.setVisibility(View.GONE);
        }
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        // A delay of 0 runs the first reload attempt on the next pass of the handler's looper.
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);
    }

    // Function to stop running the handler which calls runnable after specific time interval
    public void stopAdsCall(){
        Log.e(LOG_TAG, "Ends");
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
    }

    // Function to destroy facebook banner ads
    public void destroyAds(){
        Log.e(LOG_TAG, "Destroy");
        // Releases the banner and clears the reference. Ad retries were already removed in
        // onPause.
        adView.destroy();
        adView = null;
    }

    /**
     * Turns the four known error codes into readable labels for the log. Any other code gives an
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
