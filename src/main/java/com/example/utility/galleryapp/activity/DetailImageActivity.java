/*
 * Shows one picture from a shared album list full screen and offers share, edit, delete, move,
 * copy and make-private actions on it, plus a banner ad. onCreate reads the position from the
 * "index" extra, takes the list object from ImageDisplayActivity.photosData, decodes the picture
 * and wires each button. Most actions start another activity with the path, a JPEG byte array or a
 * one-element list. Delete and the MovingFiles task remove the picture from the media store and
 * from the index-aligned static lists of AlbumFragment and ImageDisplayActivity, then set
 * isDataChanged. The banner is built in initializeAds, polled from onResume through a Handler,
 * stopped in onPause and destroyed in onDestroy.
 */
package com.example.utility.galleryapp.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.fragment.AlbumFragment;
import com.example.utility.galleryapp.model.PhotoModel;
import com.example.utility.galleryapp.preferences.SharedPreference;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DetailImageActivity extends AppCompatActivity {
    /**
     * Position of the shown picture in albumList. It is static so the static MovingFiles task can
     * read it, and each onCreate overwrites it.
     */
    private static int index;
    private static File directory;
    /**
     * Bare file names of private copies, reloaded from preferences before each append in
     * MovingFiles.
     */
    private static ArrayList<String> privateFilesPaths = new ArrayList<>();
    /**
     * After onCreate this is the same list object as ImageDisplayActivity.photosData, not a copy.
     */
    private static ArrayList<PhotoModel> albumList = new ArrayList<>();
    private ImageView mainImage;
    private ImageButton privateButton, cameraIcon, menuButton, arrowIcon, editButton;
    private AlertDialog deleteAlert;
    private String currentPath;
    private AnalyticSingletonClass mAnalytics;
    private static SharedPreference sharedPreference;
    /**
     * Reset to false on every onCreate and set to true by deleteImage, whether or not a list entry
     * matched.
     */
    public static boolean isDataChanged;
    private AdView adView;
    private RelativeLayout adLayout;
    private ImageButton shareButton;
    /**
     * Set to "move" or "copy" just before MovePhotoActivity starts. The intent extras are
     * identical for both buttons, so this static is the only thing that tells the two apart.
     */
    public static String moveCopy = "";
    /**
     * Holds the most recently created instance. MovingFiles uses it for its dialog, the files
     * directory, preferences and the content resolver, and casts it back to DetailImageActivity.
     */
    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_image);
        // Without the extra the first picture, position 0, is shown.
        index = getIntent().getIntExtra("index", 0);
        mAnalytics = new AnalyticSingletonClass(DetailImageActivity.this);
        sharedPreference = new SharedPreference(DetailImageActivity.this);
        context = this;
        mAnalytics.sendScreenAnalytics(DetailImageActivity.this, "Detailed Image Screen");
        initializeView();
        initializeAds();

        // This must happen before the lookups below. An index outside photosData makes get throw.
        albumList = ImageDisplayActivity.photosData;
        isDataChanged = false;

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditOptions();
            }
        });

        File imgFile = new  File(albumList.get(index).getPath());
        currentPath = albumList.get(index).getPath();
        // A missing file leaves the image view empty, but every button is still wired to the same
        // path.
        if(imgFile.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            mainImage.setImageBitmap(myBitmap);
        }

        privateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new task object is needed per tap because an AsyncTask instance can be
                // executed only once.
                new MovingFiles().execute();
            }
        });

        cameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This intent is used only to find which app handles image capture. That app's
                // launcher entry is then started, so no photo result comes back here.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
                    Intent i = new Intent();
                    // If no activity resolves, info is null and the resulting exception is caught
                    // and printed below.
                    i.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popup = new PopupMenu(DetailImageActivity.this, findViewById(R.id.menu_button));
                popup.inflate(R.menu.menu_item);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every item in this menu does the same thing. It returns to
                        // AlbumsActivity, and CLEAR_TOP removes the activities above an existing
                        // AlbumsActivity in the task.
                        Intent intent = new Intent(DetailImageActivity.this, AlbumsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        return false;
                    }
                });

                // A MenuPopupHelper is shown instead of popup.show() so the item icons can be
                // forced visible; the cast requires the popup's menu to be a MenuBuilder.
                MenuPopupHelper menuHelper = new MenuPopupHelper(DetailImageActivity.this, (MenuBuilder) popup.getMenu(), findViewById(R.id.menu_button));
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bm = BitmapFactory.decodeFile(currentPath);
                // The decoded bitmap is inserted into the media store as a new entry, and that
                // entry's content URI is what gets shared rather than the original file.
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), bm,"Image Description", null);
                // Null when the picture could not be read or added: nothing to share.
                if (path == null) return;
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Gallery");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.gallery.lock.securephotos");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, "Send To"));
            }
        });

        arrowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Custom untitled dialog with transparent background holding the edit, delete,
                // move and copy buttons.
                final Dialog dialog = new Dialog(DetailImageActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.menu_dialog_custom);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Button editPictureButton = (Button) dialog.findViewById(R.id.menu_edit);
                editPictureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showEditOptions();
                    }
                });
                dialog.show();
                Button deleteButton = (Button) dialog.findViewById(R.id.menu_delete);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(DetailImageActivity.this);
                        builder.setMessage("Do you want to delete the selected item?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // deleteImage runs first so the static lists are updated before
                                // finish returns to the previous screen.
                                deleteImage(currentPath);
                                finish();
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        deleteAlert = builder.create();
                        deleteAlert.show();
                    }
                });

                dialog.show();
                Button moveButton = (Button) dialog.findViewById(R.id.menu_move);
                moveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveCopy = "move";
                        ArrayList<PhotoModel> filesPaths = new ArrayList<>();
                        // A one-element list with the current PhotoModel; an ArrayList goes
                        // through the Serializable overload of putExtra.
                        filesPaths.add(albumList.get(index));
                        Intent intent = new Intent(DetailImageActivity.this, MovePhotoActivity.class);
                        intent.putExtra("movearray", false);
                        intent.putExtra("filepath", filesPaths);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });

                Button copyButton = (Button) dialog.findViewById(R.id.menu_copy);
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<PhotoModel> filesPaths = new ArrayList<>();
                        filesPaths.add(albumList.get(index));

                        moveCopy = "copy";
                        Intent intent = new Intent(DetailImageActivity.this, MovePhotoActivity.class);
                        intent.putExtra("movearray", false);
                        intent.putExtra("filepath", filesPaths);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void initializeView() {
        // Title, camera and menu buttons are looked up inside the toolbar layout; the rest come
        // from the activity's root view.
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("Picture");
        cameraIcon = (ImageButton) toolbar.findViewById(R.id.camera_button);
        menuButton = (ImageButton) toolbar.findViewById(R.id.menu_button);

        arrowIcon = (ImageButton) findViewById(R.id.menu_button);
        mainImage = (ImageView) findViewById(R.id.main_image_view);
        privateButton = (ImageButton) findViewById(R.id.private_button);
        editButton = (ImageButton) findViewById(R.id.edit_button);
        shareButton = (ImageButton) findViewById(R.id.share_button);
        // Host for the banner; initializeAds adds the AdView to it, so this lookup must run first.
        adLayout = (RelativeLayout) findViewById(R.id.ads_layout);
    }

    // Copies the current image into app-private storage, records it as private and removes it from the media store.
    public static class MovingFiles extends AsyncTask<Void, Void, Void> {
        /**
         * Built when the task object is created, so context must already hold the activity.
         */
        ProgressDialog progressDialog = new ProgressDialog(context);
        /**
         * Set once the private copy is written and recorded.
         */
        private boolean isMoved;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            progressDialog.setMessage("Moving image file from gallery to private album.");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The name, path and album are read on the background thread from the static list at
            // the current index.
            String fileName = albumList.get(index).getFilename();
            String filePath = albumList.get(index).getPath();
            // An unreadable file gives a null bitmap. compress then throws inside the try, the
            // task returns early and isMoved stays false.
            Bitmap bmp = BitmapFactory.decodeFile(albumList.get(index).getPath());
            ContextWrapper cw = new ContextWrapper(context);
            // The app's internal files directory is where private copies are kept.
            directory = cw.getFilesDir();

            // Only a final ".jpg" is cut before ".jpg" is appended, so "a.jpg" stays "a.jpg" and
            // "a.png" becomes "a.png.jpg".
            fileName = fileName.split("\\.jpg$")[0] + ".jpg";

            // A same-named private picture already in the files directory is kept: this one takes
            // a free name.
            File mypath = new File(directory, fileName);
            // Example: if "a.jpg" and "1_a.jpg" exist, the loop tries "1_a.jpg", then "2_a.jpg",
            // and stops at the first name not taken.
            for (int n = 1; mypath.exists(); n++) {
                mypath = new File(directory, n + "_" + fileName);
            }
            // The chosen name replaces fileName so the recorded name matches the written file.
            fileName = mypath.getName();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // Re-encodes at JPEG quality 100 whatever the source format was; a false return is
                // turned into an exception so the early return below covers it.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    throw new IOException("Not written: " + mypath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing is recorded or removed when the private copy could not be written.
                return null;
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Three preference lists are appended in step: the bare file name, the full private
            // path and the album name. The album name is appended once per moved picture, so one
            // album can appear many times.
            privateFilesPaths = SharedPreference.loadSharedPreferencesLogList(context);
            privateFilesPaths.add(fileName);
            SharedPreference.saveData(context, privateFilesPaths);

            ArrayList<String> privateFilePaths = sharedPreference.getPrivateItemsPaths();
            privateFilePaths.add(mypath.getPath());
            sharedPreference.setPrivateItemPaths(privateFilePaths);

            ArrayList<String> privateAlbums = sharedPreference.getPrivateAlbumsName();
            privateAlbums.add(albumList.get(index).getAlbum());
            sharedPreference.setPrivateAlbumsName(privateAlbums);
            // Removes the media-store row whose DATA column equals the original path captured
            // above.
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{filePath});
            // Set only after the copy is written and all three lists are saved.
            isMoved = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread, so the dialog can be dismissed and the activity finished
            // here.
            progressDialog.dismiss();
            // A moved picture leaves the album's lists too; after a failure the screen stays.
            if (isMoved) {
                ((DetailImageActivity)context).deleteImage(albumList.get(index).getPath());
                ((DetailImageActivity)context).finish();
            }
        }
    }

    /**
     * Removes the media-store row whose DATA column exactly equals path, so the string must match
     * the stored path character for character.
     */
    public void deleteImage(String path) {
        DetailImageActivity.this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{path});
        // AlbumFragment.imagesList, AlbumFragment.imageFiles and ImageDisplayActivity.bitmapListR
        // are treated as index-aligned, so the same position is removed from all. Only the first
        // entry with a matching path is removed.
        for (int i = 0; i < AlbumFragment.imagesList.size(); i++) {
            if (AlbumFragment.imagesList.get(i).getPath().equals(path)) {
                AlbumFragment.imagesList.remove(i);
                AlbumFragment.imageFiles.remove(i);
                ImageDisplayActivity.bitmapListR.remove(i);
                break;
            }
        }
        // The flag is set even when no list entry matched the path.
        isDataChanged = true;
    }

    public void showEditOptions() {
        // Dialog offering edit, filter and sticker; edit and sticker both start CollageActivity
        // with the file path under "image".
        final Dialog dialog = new Dialog(DetailImageActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_options_dialog_custom);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button editPictureButton = (Button) dialog.findViewById(R.id.edit_picture_button);
        Button filterButton = (Button) dialog.findViewById(R.id.filter_button);
        Button stickerButton = (Button) dialog.findViewById(R.id.sticker_button);

        editPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetailImageActivity.this, CollageActivity.class);
                intent.putExtra("image", albumList.get(index).getPath());
                // The dialog is dismissed before the next activity starts so it is not left open
                // behind it.
                dialog.dismiss();
                startActivity(intent);
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // The picture is decoded and re-encoded at JPEG quality 70, and the whole byte
                // array travels inside the intent, so its size grows with the picture.
                BitmapFactory.decodeFile(albumList.get(index).getPath()).compress(Bitmap.CompressFormat.JPEG, 70, bs);
                Intent intent = new Intent(DetailImageActivity.this, CollageFilterActivity.class);
                intent.putExtra("byte_array", bs.toByteArray());
                dialog.dismiss();
                startActivity(intent);
            }
        });

        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetailImageActivity.this, CollageActivity.class);
                intent.putExtra("image", albumList.get(index).getPath());
                dialog.dismiss();
                startActivity(intent);
            }
        });

        dialog.show();
    }

    /**
     * No active network gives false; otherwise the network must report both connected and
     * available.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else {
            return (ni.isConnected() && ni.isAvailable());
        }
    }

    @Override
    protected void onResume() {
        // Restarts the ad polling each time the screen becomes visible.
        super.onResume();

        startAdsCall();
    }

    @Override
    protected void onPause() {
        // Cancels any pending ad retry while the screen is hidden.
        super.onPause();

        stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus may be null; the resulting exception is caught so destroyAds still
            // runs.
            inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
        destroyAds();
    }

    private static final String LOG_TAG = "Ads";
    private final Handler adsHandler = new Handler();
    /**
     * Starts at 3000 but is only ever replaced by networkRefreshTime. The first post uses a zero
     * delay, so this starting value is not used as a delay.
     */
    private int timerValue = 3000;
    /**
     * Offline retry interval in milliseconds: while there is no network, updateUIAds re-posts
     * itself every 10000 ms.
     */
    private int networkRefreshTime = 10000;
    private void initializeAds() {
        // Banner 50 dp high; the placement id comes from a string resource.
        adView = new AdView(this, getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
        adLayout.addView(adView);

        // A load is requested whether or not a network is present. The check below only chooses
        // the first visibility, which the listener later overrides.
        adView.loadAd();
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        }else {
            adView.setVisibility(View.GONE);
        }
        setAdsListener();
    }

    /**
     * Posted to adsHandler on the main thread, so updateUIAds can touch the AdView directly.
     */
    final private Runnable sendUpdatesAdsToUI = new Runnable() {
        public void run() {
            Log.v(LOG_TAG, "Recall");
            updateUIAds();
        }
    };

    /**
     * Trace: onResume posts this with 0 delay. With a network it calls loadAd once and posts
     * nothing more. Without one it re-posts after 10000 ms, and repeats until a network appears or
     * onPause removes it.
     */
    private final void updateUIAds() {

        if (isNetworkConnected()) {
            adView.loadAd();
        } else {
            timerValue = networkRefreshTime;
            // Removing before posting keeps at most one pending callback in the queue.
            adsHandler.removeCallbacks(sendUpdatesAdsToUI);
            adsHandler.postDelayed(sendUpdatesAdsToUI, timerValue);
        }
    }

    public void startAdsCall() {
        Log.i(LOG_TAG, "Starts");
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        }else {
            adView.setVisibility(View.GONE);
        }
        // Any pending callback is dropped first, so repeated onResume calls never stack retries.
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);
    }

    public void stopAdsCall() {
        Log.e(LOG_TAG, "Ends");
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
    }

    public void destroyAds() {
        Log.e(LOG_TAG, "Destroy");
        // After this adView is null, so no ad method may run after onDestroy.
        adView.destroy();
        adView = null;
    }

    private void setAdsListener() {

        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(LOG_TAG, "onAdFailedToLoad: " + getErrorReason(adError.getErrorCode()));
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
     * Codes other than the four listed give an empty reason string.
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
