/*
 * Lists the device's video albums in a grid with one thumbnail each, and opens an album's videos
 * in VideoGridActivity when one is clicked. The album list lives in the static
 * SplashActivity.videoAlbumData. LoadVideoAlbumTask rebuilds it from MediaStore off the main
 * thread on every resume, and also when the menu becomes visible while isunlocked is set. It then
 * starts GetBitmapTask, which makes one thumbnail per album and installs a new
 * GridCustomAdapterVideos. A click runs getPhoto, which queries that album's videos on the main
 * thread and launches the video grid, then shows an interstitial ad.
 */
package com.example.utility.galleryapp.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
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
import com.example.utility.galleryapp.activity.SplashActivity;
import com.example.utility.galleryapp.activity.VideoGridActivity;
import com.example.utility.galleryapp.adapter.GridCustomAdapterVideos;
import com.example.utility.galleryapp.ads.InterstitialAdSingleton;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.model.PhotoModel;
import com.example.utility.galleryapp.model.VideoAlbumsModel;

import java.io.File;
import java.util.ArrayList;

public class VideoFragment extends Fragment {

    private GridView videosGrid;
    private TextView noVideosText;
    private Context mContext;
    /**
     * Reused across clicks; getPhoto clears it before each query and passes the whole list in the
     * intent.
     */
    private ArrayList<PhotoModel> imagesList = new ArrayList<>();
    private GridCustomAdapterVideos gridCustomAdapterVideos;
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    /**
     * Static, so it is shared by every instance; each GetBitmapTask run replaces it.
     */
    private static String[] bitmapPaths;
    /**
     * When true, setMenuVisibility(true) reloads the albums.
     */
    public static boolean isunlocked = false;
    /**
     * Points at the same list object as SplashActivity.videoAlbumData, so clearing that list in
     * LoadVideoAlbumTask also changes what the grid adapter reads.
     */
    private static ArrayList<VideoAlbumsModel> albumsList = new ArrayList<>();
    private AnalyticSingletonClass mAnalytics;

    public VideoFragment() {
        // Aliases the splash list rather than copying it.
        albumsList = SplashActivity.videoAlbumData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because both background tasks use mContext.
        mContext = getContext();
        mAnalytics = new AnalyticSingletonClass(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_video, container, false);
        initializeView(view);
        mAnalytics.sendScreenAnalytics(getActivity(), "Video Album Screen");
        // The visibility below reflects the list as it stands now, before any task has refreshed
        // it.
        albumsList = SplashActivity.videoAlbumData;
        if (albumsList.size() == 0) {
            noVideosText.setVisibility(View.VISIBLE);
            videosGrid.setVisibility(View.GONE);
        } else {
            noVideosText.setVisibility(View.GONE);
            videosGrid.setVisibility(View.VISIBLE);
        }
        // Builds thumbnails from the already loaded list; onResume, which runs next, reloads the
        // albums and builds the thumbnails again.
        new GetBitmapTask().execute();
        videosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAnalytics.sendEventAnalytics("Videos Album", "Clicked");
                // position indexes albumsList, the same list that GetBitmapTask hands to the
                // adapter.
                final String albumName = albumsList.get(position).getAlbumName();
                getPhoto(albumName);
                showInterstitialAd();
            }
        });
        return view;
    }


    private void initializeView(View view) {
        videosGrid = (GridView) view.findViewById(R.id.videos_grid);
        noVideosText = (TextView) view.findViewById(R.id.no_videos_text);
    }

    public void getPhoto(String albumName) {
        imagesList.clear();
        // The album name is bound through whereArgs instead of being spliced into the SQL.
        final String where = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
        final String[] whereArgs = new String[]{albumName};
        final String orderBy = MediaStore.Video.Media.DATE_TAKEN;
        // Each volume is sorted newest DATE_TAKEN first, but MergeCursor returns all external rows
        // before the internal ones, so the combined order is not fully by date.
        final Cursor externalImageCursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, whereArgs, orderBy + " DESC");
        final Cursor internalImageCursor = getActivity().getContentResolver().query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, null, where, whereArgs, orderBy + " DESC");
        final Cursor cursor = new MergeCursor(new Cursor[]{externalImageCursor, internalImageCursor});
        while (cursor.moveToNext()) {
            String absolutePathOfImage;
            String displayName;
            String album;
            String date_;
            String latitude;
            String longitude;
            int id;
            absolutePathOfImage = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            // _ID is read as text and parsed; a non-numeric value would throw
            // NumberFormatException.
            id = Integer.parseInt(cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            displayName = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
            album = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
            date_ = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED));
            latitude = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE));
            longitude = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE));

            PhotoModel photoModel = new PhotoModel();
            photoModel.setId(id);
            photoModel.setFilename(displayName);
            photoModel.setAlbum(album);
            photoModel.setdate_(date_);
            photoModel.setLatitude(latitude);
            photoModel.setLongitude(longitude);
            photoModel.setPath(absolutePathOfImage);

            imagesList.add(photoModel);
        }
        // An empty result only shows a toast. Otherwise the list goes through the Serializable
        // overload of putExtra, so every PhotoModel must serialize.
        if (imagesList.isEmpty())
            Toast.makeText(getActivity(), "No Videos to play", Toast.LENGTH_SHORT).show();
        else {
            Intent i = new Intent(getActivity(), VideoGridActivity.class);
            i.putExtra("imagesData", imagesList);
            i.putExtra("albumName", albumName);
            startActivity(i);
        }
        // Closing the MergeCursor also closes both underlying cursors.
        cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the albums each time the fragment resumes, picking up videos added while it was
        // hidden.
        new LoadVideoAlbumTask().execute();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Also reloads when the fragment becomes the visible page, but only once isunlocked is
        // set.
        if (visible && isunlocked) {
            new LoadVideoAlbumTask().execute();
        }
    }

    private void showInterstitialAd() {
        InterstitialAdSingleton.getInstance(getContext()).showInterstitial();
    }


    /**
     * Collects one entry per album name in the background, then publishes the entries to the
     * shared list on the main thread.
     */
    public class LoadVideoAlbumTask extends AsyncTask<String, Void, String> {
        /**
         * Album names already seen, used so that only the first row of each album is taken; the
         * contains check is a linear search.
         */
        private ArrayList<String> albumsNew = new ArrayList<>();
        // Filled off the main thread; the albums list the grid reads changes only on it.
        private ArrayList<VideoAlbumsModel> videoAlbums = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            albumsNew.clear();
        }

        @Override
        protected String doInBackground(String... strings) {
            Uri externalUri;
            Uri internalUri;
            externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            internalUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

            // Only these columns are needed: the album name, plus a file path to use as the
            // thumbnail.
            final String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Video.Media.LATITUDE, MediaStore.Video.Media.LONGITUDE};

            // The selection closes the WHERE clause early to group the rows by album
            final Cursor externalCursor = mContext.getContentResolver().query(externalUri, columns, MediaStore.Video.Media.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME, null, null);

            // Same grouped query against internal storage; the merged cursor may repeat an album
            // name that was already seen in external storage.
            final Cursor internalCursor = mContext.getContentResolver().query(internalUri, columns, MediaStore.Video.Media.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME, null, null);

            final Cursor cursor = new MergeCursor(new Cursor[]{externalCursor, internalCursor});
            albumsNew.clear();
            while (cursor.moveToNext()) {
                final String albumName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                final String thumbnailPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                // The first row of an album supplies its thumbnail. If that file is missing, the
                // album is dropped entirely because its name is already recorded; for example,
                // "Camera" is omitted when its first row's path does not exist.
                if (!albumsNew.contains(albumName)) {
                    albumsNew.add(albumName);
                    VideoAlbumsModel videoAlbumsModel = new VideoAlbumsModel();
                    videoAlbumsModel.setAlbumName(albumName);
                    videoAlbumsModel.setThumbnailPath(thumbnailPath);
                    File file = new File(thumbnailPath);
                    if (file.exists()) {
                        videoAlbums.add(videoAlbumsModel);
                    }
                }
            }
            cursor.close();
            // The result string is unused; onPostExecute ignores it.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread; because albumsList aliases this list, an adapter already on
            // screen sees the new contents at once.
            SplashActivity.videoAlbumData.clear();
            SplashActivity.videoAlbumData.addAll(videoAlbums);
            albumsList = SplashActivity.videoAlbumData;

            // Chained here so the thumbnails are built from the refreshed list.
            new GetBitmapTask().execute();

        }
    }


    /**
     * Must be created on the main thread after onCreate, because its fields build a dialog from
     * mContext and copy albumsList at construction.
     */
    class GetBitmapTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog = new ProgressDialog(mContext);
        // Taken on the main thread; each load builds its thumbnails anew, index for index.
        private ArrayList<VideoAlbumsModel> albums = new ArrayList<>(albumsList);
        private ArrayList<Bitmap> bitmaps = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {


            // Replaced on every run, sized to the copied album list.
            bitmapPaths = new String[albums.size()];

            for (int i = 0; i < albums.size(); i++) {
                bitmapPaths[i] = albums.get(i).getThumbnailPath();
            }
            for (int i = 0; i < bitmapPaths.length; i++) {
                File imgFile = new File(bitmapPaths[i]);
                if (imgFile.exists()) {
                    // createVideoThumbnail can return null for an unreadable video. A null is
                    // added in both branches so that bitmaps stays index-aligned with albums.
                    Bitmap bitmapVideo = ThumbnailUtils.createVideoThumbnail(imgFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                    bitmaps.add(bitmapVideo);
                } else {
                    bitmaps.add(null);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();

            // The new bitmaps replace the old list, and the adapter is rebuilt so the grid matches
            // the refreshed albums.
            bitmapList = bitmaps;
            gridCustomAdapterVideos = new GridCustomAdapterVideos(mContext, albumsList, bitmapList);
            videosGrid.setAdapter(gridCustomAdapterVideos);
            // The grid shows only when both lists are non-empty; otherwise the empty-state text is
            // shown.
            if (bitmapList.size() != 0 && albumsList.size() != 0) {
                videosGrid.setVisibility(View.VISIBLE);
                noVideosText.setVisibility(View.GONE);
            } else {
                videosGrid.setVisibility(View.GONE);
                noVideosText.setVisibility(View.VISIBLE);
            }
        }
    }

}
