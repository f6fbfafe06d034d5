/*
 * Loads the device's image and video albums once storage permission is held, then hands them to
 * AlbumsActivity. Permission is requested in onCreate and again on each resume while it is
 * missing. Either the grant callback or a resume with permission already held starts LoadAlbum,
 * and isLoadStarted makes sure that happens only once. LoadAlbum queries the external and internal
 * MediaStore tables, grouped by bucket name, first for images and then for videos. It keeps one
 * entry per album name and fills static lists that onPostExecute passes as extras.
 */
package com.example.utility.galleryapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.helper.Function;
import com.example.utility.galleryapp.model.AlbumModel;
import com.example.utility.galleryapp.model.VideoAlbumsModel;

import java.io.File;
import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity  {
    private static final int REQUEST_PERMISSION_KEY = 25;
    private AnalyticSingletonClass mAnalytics;
    /**
     * Static so the static LoadAlbum can reach the content resolver and start the next screen. It
     * is set in onCreate, before any load starts.
     */
    public static Context mContext;
    /**
     * Album names seen so far in the current pass, used to skip duplicates. It is cleared before
     * the image pass and again before the video pass.
     */
    public static ArrayList<String> albums = new ArrayList<>();
    /**
     * Filled by the background task and read in onPostExecute to build the intent extras.
     */
    public static ArrayList<AlbumModel> albumModelsData = new ArrayList<>();
    public static ArrayList<VideoAlbumsModel> videoAlbumData = new ArrayList<VideoAlbumsModel>();
    /**
     * Set when this screen starts its one load, which opens AlbumsActivity.
     */
    private boolean isLoadStarted;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        mAnalytics=new AnalyticSingletonClass(this);
        mAnalytics.sendScreenAnalytics(this, "Splash Screen");
        mContext = SplashActivity.this;
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!Function.hasPermissions(getApplicationContext(), permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_KEY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_KEY) {
            // Only the first result, write storage, is checked. After a denial nothing loads, and
            // the next onResume asks again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isLoadStarted = true;
                new LoadAlbum().execute();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!Function.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_KEY);
        } else if (!isLoadStarted) {
            // The first resume with permission starts the load, unless the grant already did.
            isLoadStarted = true;
            new LoadAlbum().execute();
        }
    }

    static class LoadAlbum extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // albums is cleared here on the UI thread; the two result lists are cleared at the
            // start of doInBackground.
            albums.clear();
        }
        @Override
        protected String doInBackground(String... strings) {

                albumModelsData.clear();
                videoAlbumData.clear();

            /*
             * Uri to query
             */
            Uri images;
            Cursor cursor;
                    images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    Uri internal = MediaStore.Images.Media.INTERNAL_CONTENT_URI;

            if (images == null) {
                Toast.makeText(mContext, "URI is null",Toast.LENGTH_SHORT).show();
            }

            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.LATITUDE,
                    MediaStore.Images.Media.LONGITUDE};
            // The selection closes the WHERE clause early to group rows by album
            Cursor externalCursor = mContext.getContentResolver().query(images,projection,MediaStore.Images.Media.DATA + " IS NOT NULL) GROUP BY ("+MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    null, null);

                    Cursor internalCursor = mContext.getContentResolver().query(internal,projection,MediaStore.Images.Media.DATA + " IS NOT NULL) GROUP BY ("+MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            null, null);

                    // The merged cursor reads external rows before internal ones. An album found
                    // in both tables is therefore kept once, with the external thumbnail.
                    cursor=new MergeCursor(new Cursor[]{externalCursor,internalCursor});

            while (cursor.moveToNext()) {
                String album_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                String thumbnail_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                // The first row for each name wins, and its DATA path becomes the album thumbnail.
                if (!albums.contains(album_name)) {
                    albums.add(album_name);
                    AlbumModel mAlbum = new AlbumModel();
                    mAlbum.setAlbumName(album_name);
                    mAlbum.setThumbnailPath(thumbnail_path);
                    albumModelsData.add(mAlbum);
                }
            }
            cursor.close();

            //VIDEOS
            Uri internalMediaVideoUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
            Uri externalMediaVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // Same grouped selection as for images, run against the video tables.
            Cursor externalVideoCursor = mContext.getContentResolver().query(externalMediaVideoUri, projection,
                    MediaStore.Images.Media.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    null, null);
            Cursor internalVideoCursor = mContext.getContentResolver().query(internalMediaVideoUri, projection,
                    MediaStore.Images.Media.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    null, null);
            Cursor videoCursor = new MergeCursor(new Cursor[]{externalVideoCursor, internalVideoCursor});
            // Cleared so that image album names do not block video albums with the same name:
            // "Camera" can appear in both lists.
            albums.clear();
            while (videoCursor.moveToNext()) {

                String album_name = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                String thumbnail_path = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (!albums.contains(album_name)) {
                    albums.add(album_name);
                    VideoAlbumsModel mAlbum = new VideoAlbumsModel();
                    mAlbum.setAlbumName(album_name);
                    mAlbum.setThumbnailPath(thumbnail_path);
                    // A video album is kept only if its thumbnail file exists. Its name stays in
                    // albums either way, so later rows with that name are skipped.
                    if(new File(thumbnail_path).exists())
                        videoAlbumData.add(mAlbum);
                }
            }
            videoCursor.close();

            // The return value is not read; results travel through the static lists.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            ((SplashActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Opens the album screen with both lists attached. Nothing here finishes the
                    // splash screen.
                    Intent mIntent = new Intent(mContext, AlbumsActivity.class);
                    mIntent.putExtra("albumdata", albumModelsData);
                    mIntent.putExtra("videoalbumdata", videoAlbumData);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mIntent);
                }
            });
        }
    }
}
