/*
 * Runs the gallery home screen: a five-page ViewPager (photos, videos, private, editor, drive)
 * kept in step with a row of tab buttons and a toolbar title, plus a toolbar menu, a camera
 * shortcut and a banner ad. Tab clicks only move the pager, and the page-change listener then
 * toggles the buttons, title and analytics, so button state follows the page rather than the
 * click. Returning from the camera runs LoadAlbumTask, which queries the media store again and
 * refills the album lists held statically on SplashActivity. Ad loading is driven by a Handler
 * runnable started in onResume and cancelled in onPause, and onDestroy releases the ad view.
 */
package com.example.utility.galleryapp.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.adapter.ViewpagerAdapterCustom;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.fragment.AlbumFragment;
import com.example.utility.galleryapp.fragment.DriveFragment;
import com.example.utility.galleryapp.fragment.EditImageFragment;
import com.example.utility.galleryapp.fragment.PrivateFragment;
import com.example.utility.galleryapp.fragment.VideoFragment;
import com.example.utility.galleryapp.model.AlbumModel;
import com.example.utility.galleryapp.model.VideoAlbumsModel;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class AlbumsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Seen-set of album names that LoadAlbumTask uses to keep one entry per album; it is cleared
     * before the image pass and again before the video pass, so after a run it holds only video
     * album names.
     */
    public static ArrayList<String> albums = new ArrayList<>();
    private RelativeLayout adLayout;
    private AdView adView;
    private ImageButton cameraButton;
    private ImageButton driveButtons;
    /**
     * Kept as a field so onCreate can dismiss a dialog that is still showing; a new dialog is
     * built on every back press on the albums page.
     */
    public AlertDialog exitAlert;
    private ViewPager galleryPager;
    private ViewpagerAdapterCustom mAdapter;
    private AnalyticSingletonClass mAnalytics;
    /**
     * Static so the static LoadAlbumTask can reach a context for its media-store queries; it is
     * set in onCreate, so the task must not run before an AlbumsActivity has been created.
     */
    public static Context mContext = null;
    private static final String LOG_TAG = "Ads";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;
    /**
     * Created while the activity is being built on the main thread, so posted runnables run on the
     * UI thread, where the ad view may be touched.
     */
    private final Handler adsHandler = new Handler();
    /**
     * Current retry delay in milliseconds; updateUIAds overwrites it with networkRefreshTime
     * before each offline repost.
     */
    private int timerValue = 3000;
    /**
     * Delay in milliseconds between ad retries while offline; for example, a resume without
     * network checks at once, then again every 10 seconds until a connection appears.
     */
    private int networkRefreshTime = 10000;
    /**
     * A single shared instance, so removeCallbacks cancels exactly what was posted and reposting
     * after removal never leaves two retry loops running.
     */
    private Runnable sendUpdatesAdsToUI = new Runnable() {
        @Override
        public void run() {
            Log.v(AlbumsActivity.LOG_TAG, "Recall");
            AlbumsActivity.this.updateUIAds();
        }
    };
    private ImageButton menuButton;
    private ImageButton photoEditButton;
    private ImageButton photosButton;
    private ImageButton privateButton;
    /**
     * Request code of the camera launch.
     */
    public static final int IMAGE_CAPTURE_CODE_CUSTOM = 1;
    private TextView toolbarTitle;
    private ImageButton videosButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);
        this.mAnalytics = new AnalyticSingletonClass(this);
        this.mAnalytics.sendScreenAnalytics(this, "Home Screen");
        mContext = this;
        initializeView();
        initializeAds();
        // The adapter must be set before any setCurrentItem call below, since the pager has no
        // pages until then.
        this.mAdapter = new ViewpagerAdapterCustom(getSupportFragmentManager());
        this.galleryPager.setAdapter(this.mAdapter);
        // Photos is the default page, so its tab starts highlighted even when no title extra is
        // passed.
        this.photosButton.setActivated(true);
        // Optional extra by which the caller picks the starting page; null leaves the pager on
        // page 0 with the defaults set above.
        String s = getIntent().getStringExtra("title");
        this.photosButton.setOnClickListener(this);
        this.videosButton.setOnClickListener(this);
        this.privateButton.setOnClickListener(this);
        this.driveButtons.setOnClickListener(this);
        this.photoEditButton.setOnClickListener(this);
        this.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the toolbar menu button and rebuilt on each tap, along
                // with its listener.
                PopupMenu popup = new PopupMenu(AlbumsActivity.this, AlbumsActivity.this.findViewById(R.id.menu_button));
                popup.inflate(R.menu.app_menu_items);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are matched by their displayed title text, so renaming a title in
                        // the menu resource silently disables its action.
                        if (item.toString().equals("Share App")) {
                            AlbumsActivity.this.mAnalytics.sendEventAnalytics("Share_App", "Tapped");
                            if (AlbumsActivity.this.isNetworkConnected()) {
                                // Any exception while starting the share chooser shows the same
                                // connection toast as the offline branch.
                                try {
                                    AlbumsActivity.this.shareApp();
                                } catch (Exception e) {
                                    Toast.makeText(AlbumsActivity.this.getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(AlbumsActivity.this.getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
                            }
                        } else if (item.toString().equals("Privacy Policy")) {
                            // Each menu action logs its analytics event before starting its
                            // intent, so the event is sent even if the view intent then fails.
                            AlbumsActivity.this.mAnalytics.sendEventAnalytics("Privacy_policy", "Tapped");
                            AlbumsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/privacy-policy.html")));
                        } else if (item.toString().equals("Rate Us")) {
                            AlbumsActivity.this.mAnalytics.sendEventAnalytics("Rate_Us", "Tapped");
                            AlbumsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AlbumsActivity.this.getPackageName())));
                        } else if (item.toString().equals("About Us")) {
                            AlbumsActivity.this.mAnalytics.sendEventAnalytics("About_Us", "Tapped");
                            AlbumsActivity.this.startActivity(new Intent(AlbumsActivity.this, AboutUsActivity.class));
                        }
                        // Returning false reports the click as not consumed, for every item alike.
                        return false;
                    }
                });
                // The helper shows the menu in place of popup.show(), which lets setForceShowIcon
                // make the item icons visible.
                MenuPopupHelper menuHelper = new MenuPopupHelper(AlbumsActivity.this, (MenuBuilder) popup.getMenu(), AlbumsActivity.this.findViewById(R.id.menu_button));
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            }
        });
        this.cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This capture intent is only used to find which app handles it; it is never
                // started itself.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // Launch the default camera app directly instead of capturing through it
                    ResolveInfo res = AlbumsActivity.this.getPackageManager().resolveActivity(intent, 0);
                    Intent i = new Intent();
                    // If no app resolves the capture intent, res is null and this line throws; the
                    // catch below only prints the stack trace, so the tap then does nothing.
                    i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Started for a result so that onActivityResult runs on return and rescans the
                    // albums for pictures just taken.
                    AlbumsActivity.this.startActivityForResult(i, IMAGE_CAPTURE_CODE_CUSTOM);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // These jumps happen before the page-change listener is attached below, so they neither
        // log analytics nor toggle buttons; the tabs and title are therefore set by hand to match.
        if (s != null) {
            if (s.equals("MovePhoto")) {
                this.toolbarTitle.setText("Picture Albums");
                this.galleryPager.setCurrentItem(0);
                this.photosButton.setActivated(true);
                this.videosButton.setActivated(false);
                this.privateButton.setActivated(false);
                this.driveButtons.setActivated(false);
                this.photoEditButton.setActivated(false);
            } else if (s.equals("password")) {
                // A title extra of password opens the private page directly.
                this.toolbarTitle.setText("Private Gallery");
                this.galleryPager.setCurrentItem(2);
                this.photosButton.setActivated(false);
                this.videosButton.setActivated(false);
                this.privateButton.setActivated(true);
                this.driveButtons.setActivated(false);
                this.photoEditButton.setActivated(false);
            } else {
                // Any other non-null value falls back to the photos page and keeps the title set
                // in initializeView.
                this.galleryPager.setCurrentItem(0);
                this.photosButton.setActivated(true);
                this.videosButton.setActivated(false);
                this.privateButton.setActivated(false);
                this.driveButtons.setActivated(false);
                this.photoEditButton.setActivated(false);
            }
        }
        // Fires for swipes and for setCurrentItem calls from tab clicks and back presses, so every
        // later page change updates tabs, title and analytics here.
        this.galleryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page order is 0 photos, 1 videos, 2 private, 3 editor, 4 drive, the same mapping
                // onClick uses; each case lights only its own tab and clears the other four.
                switch (position) {
                    case 0:
                        AlbumsActivity.this.mAnalytics.sendEventAnalytics("Photos Module", "Selected");
                        AlbumsActivity.this.photosButton.setActivated(true);
                        AlbumsActivity.this.videosButton.setActivated(false);
                        AlbumsActivity.this.privateButton.setActivated(false);
                        AlbumsActivity.this.driveButtons.setActivated(false);
                        AlbumsActivity.this.photoEditButton.setActivated(false);
                        AlbumsActivity.this.toolbarTitle.setText("Picture Albums");
                        return;
                    case 1:
                        AlbumsActivity.this.mAnalytics.sendEventAnalytics("Videos Module", "Selected");
                        AlbumsActivity.this.photosButton.setActivated(false);
                        AlbumsActivity.this.videosButton.setActivated(true);
                        AlbumsActivity.this.privateButton.setActivated(false);
                        AlbumsActivity.this.driveButtons.setActivated(false);
                        AlbumsActivity.this.photoEditButton.setActivated(false);
                        AlbumsActivity.this.toolbarTitle.setText("Video Albums");
                        return;
                    case 2:
                        AlbumsActivity.this.mAnalytics.sendEventAnalytics("Private Module", "Selected");
                        AlbumsActivity.this.photosButton.setActivated(false);
                        AlbumsActivity.this.videosButton.setActivated(false);
                        AlbumsActivity.this.privateButton.setActivated(true);
                        AlbumsActivity.this.driveButtons.setActivated(false);
                        AlbumsActivity.this.photoEditButton.setActivated(false);
                        AlbumsActivity.this.toolbarTitle.setText("Private Gallery");
                        return;
                    case 3:
                        AlbumsActivity.this.mAnalytics.sendEventAnalytics("Edit Image Module", "Selected");
                        AlbumsActivity.this.photosButton.setActivated(false);
                        AlbumsActivity.this.videosButton.setActivated(false);
                        AlbumsActivity.this.privateButton.setActivated(false);
                        AlbumsActivity.this.driveButtons.setActivated(false);
                        AlbumsActivity.this.photoEditButton.setActivated(true);
                        AlbumsActivity.this.toolbarTitle.setText("Editor");
                        return;
                    case 4:
                        AlbumsActivity.this.mAnalytics.sendEventAnalytics("Google Drive Module", "Selected");
                        AlbumsActivity.this.photosButton.setActivated(false);
                        AlbumsActivity.this.videosButton.setActivated(false);
                        AlbumsActivity.this.privateButton.setActivated(false);
                        AlbumsActivity.this.driveButtons.setActivated(true);
                        AlbumsActivity.this.photoEditButton.setActivated(false);
                        AlbumsActivity.this.toolbarTitle.setText("Drive");
                        return;
                    // Positions outside 0 to 4 reset to the photos state and title without logging
                    // an event.
                    default:
                        AlbumsActivity.this.photosButton.setActivated(true);
                        AlbumsActivity.this.videosButton.setActivated(false);
                        AlbumsActivity.this.privateButton.setActivated(false);
                        AlbumsActivity.this.driveButtons.setActivated(false);
                        AlbumsActivity.this.photoEditButton.setActivated(false);
                        AlbumsActivity.this.toolbarTitle.setText("Picture Albums");
                        return;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        if (this.exitAlert != null && this.exitAlert.isShowing()) {
            this.exitAlert.dismiss();
        }
    }

    /**
     * Must run before initializeAds and the listener setup in onCreate, since both use the views
     * found here.
     */
    private void initializeView() {
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
        this.toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        this.toolbarTitle.setText("Picture Albums");
        this.cameraButton = (ImageButton) toolbar.findViewById(R.id.camera_button);
        this.photosButton = (ImageButton) findViewById(R.id.photo_button);
        this.videosButton = (ImageButton) findViewById(R.id.video_button);
        this.privateButton = (ImageButton) findViewById(R.id.private_button);
        this.driveButtons = (ImageButton) findViewById(R.id.drive_button);
        this.photoEditButton = (ImageButton) findViewById(R.id.edit_button);
        // Made visible here, while AboutUsActivity hides the same toolbar button.
        this.menuButton = (ImageButton) toolbar.findViewById(R.id.menu_button);
        this.menuButton.setVisibility(View.VISIBLE);
        this.galleryPager = (ViewPager) findViewById(R.id.album_pager);
        this.adLayout = (RelativeLayout) findViewById(R.id.ads_layout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is handled. An empty grantResults array, as after a cancelled
        // request, counts as denied.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps one page toward photos (video to 0, private to 1, editor to 2, drive to 3),
        // judged by the class of the fragment the adapter returns for the current position.
        if (this.mAdapter.getItem(this.galleryPager.getCurrentItem()) instanceof VideoFragment) {
            this.galleryPager.setCurrentItem(0);
        } else if (this.mAdapter.getItem(this.galleryPager.getCurrentItem()) instanceof PrivateFragment) {
            this.galleryPager.setCurrentItem(1);
        } else if (this.mAdapter.getItem(this.galleryPager.getCurrentItem()) instanceof EditImageFragment) {
            this.galleryPager.setCurrentItem(2);
        } else if (this.mAdapter.getItem(this.galleryPager.getCurrentItem()) instanceof DriveFragment) {
            this.galleryPager.setCurrentItem(3);
        } else if (!(this.mAdapter.getItem(this.galleryPager.getCurrentItem()) instanceof AlbumFragment)) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Would you like to rate us?");
            builder.setPositiveButton("Feedback", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the store listing for this app's own package name.
                    Uri uri = Uri.parse("https://market.android.com/details?id=" + AlbumsActivity.this.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    AlbumsActivity.this.startActivity(goToMarket);
                }
            });
            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // finishAffinity needs API 16; below that the dialog closes and the activity
                    // stays open.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        AlbumsActivity.this.finishAffinity();
                    }
                }
            });
            // The field keeps only the most recently built dialog.
            this.exitAlert = builder.create();
            this.exitAlert.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab only moves the pager; highlighting and the title then follow from the
        // page-change listener, which also skips work if the page is already current.
        switch (v.getId()) {
            case R.id.drive_button:
                this.galleryPager.setCurrentItem(4);
                return;
            case R.id.edit_button:
                this.galleryPager.setCurrentItem(3);
                return;
            case R.id.photo_button:
                this.galleryPager.setCurrentItem(0);
                return;
            case R.id.private_button:
                this.galleryPager.setCurrentItem(2);
                return;
            case R.id.video_button:
                this.galleryPager.setCurrentItem(1);
                return;
            default:
                return;
        }
    }

    /**
     * Builds a plain-text share message with this app's store link and lets the user pick the
     * target app from a chooser titled Share via.
     */
    private void shareApp() {
        String myApplicationId = getPackageName();
        String myMessage = "I just found this beautiful App \"Gallery \" on Play Store - Download Free Now\n https://play.google.com/store/apps/details?id=" + myApplicationId;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Gallery");
        sendIntent.putExtra(Intent.EXTRA_TEXT, myMessage);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request or result code, including a cancelled camera, triggers a full album rescan.
        super.onActivityResult(requestCode, resultCode, data);
        new LoadAlbumTask().execute();
    }

    /**
     * Static, so it holds no reference to the activity and reaches a context through the static
     * mContext instead.
     */
    static class LoadAlbumTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing on the UI thread before doInBackground starts ensures the dedup begins from
            // an empty set.
            AlbumsActivity.albums.clear();
        }

        @Override
        protected String doInBackground(String... voids) {
            // The shared lists are emptied first and then refilled as rows are read, so they are
            // only complete once the task finishes.
            SplashActivity.albumModelsData.clear();
            SplashActivity.videoAlbumData.clear();
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri internalImages = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            if (images == null) {
                Toast.makeText(AlbumsActivity.mContext, "Items cannot be fetched at the moment", Toast.LENGTH_SHORT).show();
            }
            // The video queries reuse this projection too; only the bucket name and data path
            // columns are read from either cursor.
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE};
            // Selection is closed and reopened around GROUP BY to get one row per album
            Cursor externalCursor = AlbumsActivity.mContext.getContentResolver().query(images, projection, "_data IS NOT NULL) GROUP BY (bucket_display_name", null, null);
            // Internal storage gets the same selection and grouping as external.
            Cursor internalCursor = AlbumsActivity.mContext.getContentResolver().query(internalImages, projection, "_data IS NOT NULL) GROUP BY (bucket_display_name", null, null);
            // External rows come first, then internal ones, so an album present on both volumes
            // keeps its external thumbnail because later duplicates are skipped.
            Cursor cursor = new MergeCursor(new Cursor[]{externalCursor, internalCursor});
            while (cursor.moveToNext()) {
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                String absolutePathOfImage = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                // The first row of each album name supplies its thumbnail path; for example, a
                // Camera bucket found on both volumes yields one AlbumModel with the external
                // path.
                if (!AlbumsActivity.albums.contains(album)) {
                    AlbumsActivity.albums.add(album);
                    AlbumModel alb = new AlbumModel();
                    alb.setAlbumName(album);
                    alb.setThumbnailPath(absolutePathOfImage);
                    SplashActivity.albumModelsData.add(alb);
                }
            }
            // Closing the merged cursor also closes both cursors it wraps.
            cursor.close();
            Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Uri internalVideos = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
            Cursor externalVideoCursor = AlbumsActivity.mContext.getContentResolver().query(videos, projection, "_data IS NOT NULL) GROUP BY (bucket_display_name", null, null);
            Cursor internalVideoCursor = AlbumsActivity.mContext.getContentResolver().query(internalVideos, projection, "_data IS NOT NULL) GROUP BY (bucket_display_name", null, null);
            Cursor videoCursor = new MergeCursor(new Cursor[]{externalVideoCursor, internalVideoCursor});
            // Resets the seen-set so video albums are deduplicated on their own; an album holding
            // both photos and videos appears in both lists.
            AlbumsActivity.albums.clear();
            while (videoCursor.moveToNext()) {
                String album = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                String absolutePathOfVideo = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                if (!AlbumsActivity.albums.contains(album)) {
                    AlbumsActivity.albums.add(album);
                    VideoAlbumsModel videoAlb = new VideoAlbumsModel();
                    videoAlb.setAlbumName(album);
                    videoAlb.setThumbnailPath(absolutePathOfVideo);
                    // The name is recorded before this existence check, so if that first path is
                    // missing on disk the album gets no entry at all.
                    File sampleFile = new File(absolutePathOfVideo);
                    if (sampleFile.exists()) {
                        SplashActivity.videoAlbumData.add(videoAlb);
                    }
                }
            }
            videoCursor.close();
            return "";
        }
    }

    /**
     * Online means an active network that is both connected and available; with no active network
     * getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.isAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the ad refresh runnable each time the screen becomes visible; onPause cancels it.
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
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; the resulting exception is
            // caught and printed so that destruction still reaches destroyAds.
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
        // The field is cleared after destroying the ad, so nothing may use adView after onDestroy.
        destroyAds();
    }

    private void initializeAds() {
        // Banner 50 dp high, using the placement id from string resources; it is added to the ad
        // container and loaded at once.
        this.adView = new AdView(this, getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
        this.adLayout.addView(this.adView);
        this.adView.loadAd();
        // Hidden while offline so an empty banner takes no space; the listener later shows or
        // hides it by load result.
        if (isNetworkConnected()) {
            this.adView.setVisibility(View.VISIBLE);
        } else {
            this.adView.setVisibility(View.GONE);
        }
        setAdsListener();
    }

    /**
     * Online, it loads once and does not reschedule, so a later refresh waits for the next
     * onResume; offline, it reposts itself after networkRefreshTime (10000 ms) until a check finds
     * a network.
     */
    private final void updateUIAds() {
        if (isNetworkConnected()) {
            this.adView.loadAd();
            return;
        }
        // Offline: retry later
        this.timerValue = this.networkRefreshTime;
        this.adsHandler.removeCallbacks(this.sendUpdatesAdsToUI);
        this.adsHandler.postDelayed(this.sendUpdatesAdsToUI, this.timerValue);
    }

    public void startAdsCall() {
        Log.i(LOG_TAG, "Starts");
        if (isNetworkConnected()) {
            this.adView.setVisibility(View.VISIBLE);
        } else {
            this.adView.setVisibility(View.GONE);
        }
        this.adsHandler.removeCallbacks(this.sendUpdatesAdsToUI);
        // A delay of 0 runs the first check on the next message-loop pass rather than inside
        // onResume.
        this.adsHandler.postDelayed(this.sendUpdatesAdsToUI, 0L);
    }

    public void stopAdsCall() {
        Log.e(LOG_TAG, "Ends");
        // Removes any pending run so no retry is posted while the screen is paused.
        this.adsHandler.removeCallbacks(this.sendUpdatesAdsToUI);
    }

    public void destroyAds() {
        Log.e(LOG_TAG, "Destroy");
        this.adView.destroy();
        this.adView = null;
    }

    private void setAdsListener() {
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Any load failure hides the banner, and a later successful load shows it again.
                Log.d(AlbumsActivity.LOG_TAG, "onAdFailedToLoad: " + AlbumsActivity.this.getErrorReason(adError.getErrorCode()));
                AlbumsActivity.this.adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                AlbumsActivity.this.adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(AlbumsActivity.LOG_TAG, "onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
        this.adView.setAdListener(adListener);
    }

    /**
     * Turns the ad library's error codes into log labels; unknown codes give an empty label.
     */
    private String getErrorReason(int errorCode) {
        switch (errorCode) {
            case AdError.NETWORK_ERROR_CODE:
                return "Network Error";
            case AdError.NO_FILL_ERROR_CODE:
                return "No Fill";
            case AdError.SERVER_ERROR_CODE:
                return "Server Error";
            case AdError.INTERNAL_ERROR_CODE:
                return "Internal Error";
            default:
                return "";
        }
    }
}
