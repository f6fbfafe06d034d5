/*
 * Shows one grid cell per photo album and opens an album's pictures. The grid, text view, context
 * and adapter are static: the live fragment sets them, and the static LoadAlbumTask and
 * GetBitmapTask use them. Each onResume runs LoadAlbumTask, which queries the media store for one
 * row per album off the main thread and replaces SplashActivity.albumModelsData. It then starts
 * GetBitmapTask, which decodes the thumbnails and gives the grid a new adapter. A tap makes
 * getPhoto fill the public lists imagesList and imageFiles before it starts ImageDisplayActivity.
 */
package com.example.utility.galleryapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.ImageDisplayActivity;
import com.example.utility.galleryapp.activity.SplashActivity;
import com.example.utility.galleryapp.adapter.GridCustomAdapter;
import com.example.utility.galleryapp.ads.InterstitialAdSingleton;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.model.AlbumModel;
import com.example.utility.galleryapp.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;

/**
 * Photo albums page. The grid shows SplashActivity.albumModelsData; a tap loads that album's
 * pictures into imagesList and imageFiles (index for index) and opens ImageDisplayActivity.
 */
public class AlbumFragment extends Fragment {

    /**
     * Static so the static tasks can reach the grid; replaced on each onCreateView.
     */
    private static GridView albumsGrid;
    private static TextView noImagesText;
    /**
     * Set in onCreate and used by the tasks for their queries and adapters.
     */
    private static Context mContext;
    /**
     * Pictures of the last album opened, sorted by date taken with the newest first; cleared and
     * refilled on each getPhoto.
     */
    public static ArrayList<PhotoModel> imagesList = new ArrayList<>();
    /**
     * The same pictures as files, at the same index as imagesList.
     */
    public static ArrayList<File> imageFiles = new ArrayList<>();
    public static GridCustomAdapter gridCustomAdapter;
    /**
     * Set by the screens that add, move or restore pictures; every onResume reloads the albums.
     */
    public static boolean isImageChanged = false;
    private AnalyticSingletonClass mAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mAnalytics = new AnalyticSingletonClass(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_album, container, false);
        albumsGrid = (GridView) view.findViewById(R.id.albums_grid);
        noImagesText = (TextView) view.findViewById(R.id.no_images_text);
        mAnalytics.sendScreenAnalytics(getActivity(), "Photo Album Screen");
        // Starts with an empty bitmap list; GetBitmapTask, started from onResume, later supplies
        // the thumbnails.
        gridCustomAdapter = new GridCustomAdapter(mContext, SplashActivity.albumModelsData, new ArrayList<Bitmap>());
        albumsGrid.setAdapter(gridCustomAdapter);
        showGridOrText();
        albumsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAnalytics.sendEventAnalytics("Photos Album", "Clicked");
                // The album is found by grid position in the shared list, so the grid and
                // albumModelsData must keep the same order; the adapter is built over that same
                // list.
                getPhoto(SplashActivity.albumModelsData.get(position).getAlbumName());
                // Runs after getPhoto has started the next screen or shown its toast.
                showInterstitialAd();
            }
        });
        return view;
    }

    /**
     * The text replaces the grid when there are no albums.
     */
    private static void showGridOrText() {
        if (SplashActivity.albumModelsData.size() == 0) {
            noImagesText.setVisibility(View.VISIBLE);
            albumsGrid.setVisibility(View.GONE);
        } else {
            noImagesText.setVisibility(View.GONE);
            albumsGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches by bucket name, so folders that share a display name are read as one album.
     */
    public void getPhoto(String albumName) {
        imagesList.clear();
        imageFiles.clear();
        final String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        final String[] whereArgs = new String[]{albumName};
        // Each query sorts by date taken, newest first; the merge lists all external rows before
        // the internal ones, so the order is not sorted across the two.
        final String orderBy = MediaStore.Images.Media.DATE_TAKEN;
        final Cursor externalImageCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, whereArgs, orderBy + " DESC");
        final Cursor internalImageCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, where, whereArgs, orderBy + " DESC");
        // MergeCursor reads the external results and then the internal ones as one cursor.
        final Cursor cursor = new MergeCursor(new Cursor[]{externalImageCursor, internalImageCursor});
        while (cursor.moveToNext()) {
            String absolutePathOfImage = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            PhotoModel photoModel = new PhotoModel();
            // The id comes as a string and is parsed to an int.
            photoModel.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))));
            photoModel.setFilename(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            photoModel.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
            photoModel.setdate_(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)));
            photoModel.setLatitude(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE)));
            photoModel.setLongitude(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE)));
            photoModel.setPath(absolutePathOfImage);

            imagesList.add(photoModel);
            // A File is added for every PhotoModel, so the two lists stay the same length.
            imageFiles.add(new File(absolutePathOfImage));
        }
        cursor.close();
        // ImageDisplayActivity starts only when the album has at least one picture.
        if (imagesList.isEmpty())
            Toast.makeText(getActivity(), "No Pictures to show", Toast.LENGTH_SHORT).show();
        else {
            Intent i = new Intent(getActivity(), ImageDisplayActivity.class);
            i.putExtra("albumName", albumName);
            startActivity(i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return, as VideoFragment does, so the thumbnails follow the albums.
        isImageChanged = false;
        new LoadAlbumTask().execute();
    }

    private void showInterstitialAd() {
        InterstitialAdSingleton.getInstance(getContext()).showInterstitial();
    }

    /**
     * Decodes a picture scaled down to about thumbnailSize pixels on its longer side; null when
     * the file is gone or cannot be decoded.
     */
    public static Bitmap getThumbnailBitmap(String path, int thumbnailSize) {
        if (!new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass only reads the size; no pixels are decoded.
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Example: 4000×3000 at size 200 gives 20, and the decoder uses a power of two at or below
        // it, 16, for about 250×188. A picture smaller than the size gives 0, which the decoder
        // treats as 1.
        opts.inSampleSize = Math.max(bounds.outWidth, bounds.outHeight) / thumbnailSize;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Same query as SplashActivity.LoadAlbum's image part. The albums are collected off the main
     * thread and put into SplashActivity.albumModelsData on it.
     */
    static class LoadAlbumTask extends AsyncTask<Void, Void, ArrayList<AlbumModel>> {

        @Override
        protected ArrayList<AlbumModel> doInBackground(Void... voids) {
            ArrayList<AlbumModel> albumModels = new ArrayList<>();
            ArrayList<String> albumsNames = new ArrayList<>();
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.LATITUDE,
                    MediaStore.Images.Media.LONGITUDE};
            // The selection closes the WHERE clause early to group rows by album
            Cursor externalCursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME, null, null);
            Cursor internalCursor = mContext.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME, null, null);
            Cursor cursor = new MergeCursor(new Cursor[]{externalCursor, internalCursor});
            // An album found in both volumes is kept once: the first row for a name wins, so
            // external albums take priority and their row's path becomes the thumbnail.
            while (cursor.moveToNext()) {
                String album_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                String thumbnail_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (!albumsNames.contains(album_name)) {
                    albumsNames.add(album_name);
                    AlbumModel mAlbum = new AlbumModel();
                    mAlbum.setAlbumName(album_name);
                    mAlbum.setThumbnailPath(thumbnail_path);
                    albumModels.add(mAlbum);
                }
            }
            cursor.close();
            return albumModels;
        }

        @Override
        protected void onPostExecute(ArrayList<AlbumModel> albumModels) {
            // Clearing and refilling on the main thread keeps the same list object that the grid's
            // adapter was built over.
            SplashActivity.albumModelsData.clear();
            SplashActivity.albumModelsData.addAll(albumModels);
            // Started only after the list is replaced, because GetBitmapTask copies the list when
            // it is constructed.
            new GetBitmapTask().execute();
        }
    }

    /**
     * Decodes the albums' thumbnails, index for index with the albums, and gives the grid a new
     * adapter over them.
     */
    static class GetBitmapTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {
        /**
         * The copy is taken on the main thread at construction, so the worker decodes a fixed
         * list.
         */
        private ArrayList<AlbumModel> albumsList = new ArrayList<>(SplashActivity.albumModelsData);

        @Override
        protected ArrayList<Bitmap> doInBackground(Void... voids) {
            ArrayList<Bitmap> bitmapList = new ArrayList<>();
            for (int i = 0; i < albumsList.size(); i++) {
                // A missing file gives a null entry, which keeps the indexes aligned with the
                // albums.
                bitmapList.add(getThumbnailBitmap(albumsList.get(i).getThumbnailPath(), 200));
            }
            return bitmapList;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> bitmapList) {
            // A new adapter over the shared list and the fresh bitmaps replaces the old one.
            gridCustomAdapter = new GridCustomAdapter(mContext, SplashActivity.albumModelsData, bitmapList);
            albumsGrid.setAdapter(gridCustomAdapter);
            showGridOrText();
        }
    }
}
