/*
 * Lets the user pick a target album for the pictures passed in the intent, then copies or moves
 * them there off the main thread. onCreate takes a snapshot of SplashActivity.albumModelsData into
 * albumsList and starts GetBitmapsTask, which decodes one small thumbnail per album before it
 * attaches the adapter. A tap turns the album's thumbnail path into its folder and hands that
 * folder to MovingFiles. MovingFiles writes each file, updates the media store and scanner, flags
 * AlbumFragment and returns to AlbumsActivity.
 */
package com.example.utility.galleryapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.adapter.AlbumListAdapter;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.fragment.AlbumFragment;
import com.example.utility.galleryapp.model.AlbumModel;
import com.example.utility.galleryapp.model.PhotoModel;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lists the albums; a tap copies the pictures of the "filepath" extra into that album's folder,
 * or moves them there when DetailImageActivity.moveCopy is "move", then returns home.
 */
public class MovePhotoActivity extends AppCompatActivity {
    private ListView albumListView;
    /**
     * Replaced in onCreate by the list from the "filepath" extra; each PhotoModel's path names one
     * file to copy or move.
     */
    private ArrayList<PhotoModel> filesPaths = new ArrayList<>();
    /**
     * Own copy of the shared album list, so a later reload of SplashActivity.albumModelsData
     * doesn't shift the positions that tap handling looks up.
     */
    private ArrayList<AlbumModel> albumsList = new ArrayList<>();
    private AnalyticSingletonClass mAnalytics;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_photo);
        mAnalytics = new AnalyticSingletonClass(this);
        mAnalytics.sendScreenAnalytics(this, "Move Photo Screen");
        albumListView = (ListView) findViewById(R.id.album_list);
        filesPaths = (ArrayList<PhotoModel>) getIntent().getSerializableExtra("filepath");
        albumsList = new ArrayList<>(SplashActivity.albumModelsData);

        // The banner is added to the ads_layout container and loaded here; onDestroy releases it.
        adView = new AdView(this, getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
        ((RelativeLayout) findViewById(R.id.ads_layout)).addView(adView);
        adView.loadAd();

        new GetBitmapsTask().execute();
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAnalytics.sendEventAnalytics("Move Photo Album", "Clicked");
                // The album has no folder field, so its folder is taken as the directory that
                // holds its thumbnail picture; e.g. Pictures/Trip/a.jpg gives Pictures/Trip.
                new MovingFiles(new File(albumsList.get(position).getThumbnailPath()).getParentFile()).execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the banner created in onCreate.
        adView.destroy();
    }

    // Decodes one thumbnail per album, then shows the list.
    private class GetBitmapsTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {
        @Override
        protected ArrayList<Bitmap> doInBackground(Void... voids) {
            ArrayList<Bitmap> bitmapsList = new ArrayList<>();
            for (int i = 0; i < albumsList.size(); i++) {
                // Size 100 is smaller than the 200 the album grid uses; a thumbnail file that no
                // longer exists adds a null, which keeps the bitmaps index for index with
                // albumsList.
                bitmapsList.add(AlbumFragment.getThumbnailBitmap(albumsList.get(i).getThumbnailPath(), 100));
            }
            return bitmapsList;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> bitmapsList) {
            // The adapter is set only after decoding, so the list is empty and can't be tapped
            // until then.
            albumListView.setAdapter(new AlbumListAdapter(MovePhotoActivity.this, albumsList, bitmapsList));
        }
    }

    private class MovingFiles extends AsyncTask<Void, Void, Void> {
        private File albumFolder;
        /**
         * Read once, when the task is constructed, so the whole batch is either moved or copied.
         */
        private boolean isMove = DetailImageActivity.moveCopy.equals("move");

        MovingFiles(File albumFolder) {
            this.albumFolder = albumFolder;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a worker thread; each file is handled on its own, so a failure skips only
            // that file.
            for (int i = 0; i < filesPaths.size(); i++) {
                File source = new File(filesPaths.get(i).getPath());
                File destination = new File(albumFolder, source.getName());
                // A picture already in this folder stays as it is.
                if (destination.equals(source)) {
                    continue;
                }
                // A same-named picture already there is kept: the new one takes a free name.
                for (int n = 1; destination.exists(); n++) {
                    // Example: with a.jpg and 1_a.jpg already in the folder, the loop tries
                    // 1_a.jpg, then 2_a.jpg, and stops there.
                    destination = new File(albumFolder, n + "_" + source.getName());
                }
                try {
                    copyFile(source, destination);
                } catch (IOException e) {
                    e.printStackTrace();
                    // After a failed copy the source is left in place and the scanner isn't told
                    // about the destination.
                    continue;
                }
                // A move deletes the file and the media store row whose DATA column is its path,
                // so the old entry leaves its old album.
                if (isMove) {
                    source.delete();
                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{source.getPath()});
                }
                // Asks the media scanner to index the new file so it appears in its album.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destination)));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Tells AlbumFragment that the albums changed.
            AlbumFragment.isImageChanged = true;
            Toast.makeText(MovePhotoActivity.this, isMove ? "Moved to album" : "Copied to album", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(MovePhotoActivity.this, AlbumsActivity.class);
            intent.putExtra("title", "MovePhoto");
            // With CLEAR_TOP an AlbumsActivity already in the back stack comes to the front and
            // the screens above it close; finish also removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Streams the bytes in 8 KB chunks until read returns -1 at the end of the file;
     * FileOutputStream creates the destination or truncates it.
     */
    private static void copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(destination);
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        out.close();
    }
}
