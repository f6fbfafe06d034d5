package com.example.utility.galleryapp.videos;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.AlbumsActivity;
import com.example.utility.galleryapp.activity.SplashActivity;
import com.example.utility.galleryapp.activity.VideoGridActivity;
import com.example.utility.galleryapp.activity.VideoPlayActivity;
import com.example.utility.galleryapp.fragment.VideoFragment;
import com.example.utility.galleryapp.host.Media;
import com.example.utility.galleryapp.host.MediaStoreProvider;
import com.example.utility.galleryapp.preferences.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File movies;
    private ActivityController<AlbumsActivity> home;

    @Before
    public void setUp() {
        movies = new File(Environment.getExternalStorageDirectory(), "DCIM/Movies");
        MediaStoreProvider.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity.videoAlbumData.clear();
        SplashActivity.albumModelsData.clear();
    }

    // The videos page lists the album; a tap opens its videos, a tap on one plays it.
    @Test
    public void videoAlbumOpensAndPlays() throws Exception {
        File clip = Media.video(new File(movies, "clip.mp4"));
        VideoGridActivity album = openAlbum(1);
        GridView videos = album.findViewById(R.id.video_grid);

        tap(videos, 0);
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(clip.getPath(), Uri.parse(video.getVideoURIString()).getPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, player.findViewById(R.id.unlock_icon).getVisibility());
    }

    // Long press selects the second video; the lock moves it into the app's files dir
    // and the vault's three lists, and it leaves the album and its grid.
    @Test
    public void lockMovesVideoToVault() throws Exception {
        File first = Media.video(new File(movies, "new.mp4"));
        File second = Media.video(new File(movies, "old.mp4"));
        second.setLastModified(first.lastModified() - 5000);
        VideoGridActivity album = openAlbum(2);
        GridView videos = album.findViewById(R.id.video_grid);

        videos.getChildAt(1).performLongClick();
        album.findViewById(R.id.private_icon).performClick();
        await(() -> videos.getAdapter().getCount() == 1);

        File locked = new File(app.getFilesDir(), "old.mp4");
        assertTrue(locked.exists());
        assertFalse(second.exists());
        assertTrue(first.exists());
        SharedPreference vault = new SharedPreference(app);
        assertEquals(Collections.singletonList("old.mp4"), SharedPreference.loadSharedPreferencesLogList(app));
        assertEquals(Collections.singletonList(locked.getPath()), vault.getPrivateItemsPaths());
        assertEquals(Collections.singletonList("Movies"), vault.getPrivateAlbumsName());
    }

    // In selection mode a tap selects instead of playing and Back only leaves
    // selection mode; select-all + lock empties the album, closes it and the videos page drops it.
    @Test
    public void selectionAndLockingAll() throws Exception {
        Media.video(new File(movies, "a.mp4"));
        Media.video(new File(movies, "b.mp4"));
        VideoGridActivity album = openAlbum(2);
        GridView videos = album.findViewById(R.id.video_grid);
        View lock = album.findViewById(R.id.private_icon);

        videos.getChildAt(0).performLongClick();
        tap(videos, 1);
        assertNull(shadowOf(album).getNextStartedActivity());
        album.onBackPressed();
        assertFalse(album.isFinishing());
        assertEquals(View.GONE, lock.getVisibility());

        album.findViewById(R.id.select_all_checkbox).performClick();
        lock.performClick();
        await(album::isFinishing);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), sorted(app.getFilesDir().list()));
        assertEquals(0, movies.list().length);

        home.pause().resume();
        View page = page(VideoFragment.class);
        await(() -> page.findViewById(R.id.no_videos_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.videos_grid).getVisibility());
    }

    // A second home opened and closed leaves the first one's videos page following the
    // albums (mended: the page's views were shared and the reload went to the closed home), each
    // album with its own thumbnail (mended: earlier loads' thumbnails stayed in front).
    @Test
    public void videosPageFollowsAlbumsWithTheirThumbnails() throws Exception {
        File gone = new File(movies, "a.mp4");
        frame(gone, 8);
        frame(new File(movies.getParentFile(), "Trips/b.mp4"), 6);
        GridView albums = videosPage(2);
        Robolectric.buildActivity(AlbumsActivity.class).setup().pause().stop().destroy();
        gone.delete();
        home.pause().resume();
        await(() -> albums.getChildCount() == 1);
        assertEquals("Trips", ((TextView) albums.getChildAt(0).findViewById(R.id.label_text)).getText().toString());
        ImageView thumbnail = albums.getChildAt(0).findViewById(R.id.image);
        assertEquals(6, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    // A listed video whose file is gone: each video keeps its cell, so a tap plays
    // the one shown (mended: cells moved up and played the wrong one); locking all moves the other
    // and keeps the gone one out of the vault (mended: the vault recorded it as moved).
    @Test
    public void goneVideoKeepsItsCellAndStaysOutOfVault() throws Exception {
        File gone = Media.video(new File(movies, "new.mp4"));
        File kept = Media.video(new File(movies, "old.mp4"));
        kept.setLastModified(gone.lastModified() - 5000);
        Intent open = albumIntent();
        gone.delete();
        VideoGridActivity album = Robolectric.buildActivity(VideoGridActivity.class, open).setup().get();
        GridView videos = album.findViewById(R.id.video_grid);
        await(() -> videos.getChildCount() == 2);
        tap(videos, 1);
        assertEquals(kept.getPath(), shadowOf(album).getNextStartedActivity().getStringExtra("absolutepath"));

        album.findViewById(R.id.select_all_checkbox).performClick();
        album.findViewById(R.id.private_icon).performClick();
        await(() -> !kept.exists() && videos.getChildCount() == 1);
        assertEquals(Collections.singletonList("old.mp4"), SharedPreference.loadSharedPreferencesLogList(app));
        assertEquals(Collections.singletonList("Movies"), new SharedPreference(app).getPrivateAlbumsName());
    }

    // Locking two videos of one name (DCIM/Movies and Movies are both the album "Movies"): both
    // reach the vault (mended: the second copy overwrote the first).
    @Test
    public void lockKeepsSameNamedVideos() throws Exception {
        Media.video(new File(movies, "clip.mp4"));
        Media.video(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"));
        VideoGridActivity album = openAlbum(2);
        album.findViewById(R.id.select_all_checkbox).performClick();
        album.findViewById(R.id.private_icon).performClick();
        await(album::isFinishing);
        assertEquals(Arrays.asList("1_clip.mp4", "clip.mp4"), sorted(app.getFilesDir().list()));
        assertEquals(Arrays.asList("clip.mp4", "1_clip.mp4"), SharedPreference.loadSharedPreferencesLogList(app));
        assertEquals(2, new java.util.HashSet<>(new SharedPreference(app).getPrivateItemsPaths()).size());
    }

    // Unlocking when the video can't go back (storage permission denied; its album's folder can't be
    // made): it stays in the vault and the player stays open (mended: the vault dropped it and the
    // screen closed as if it was restored).
    @Test
    public void unlockThatCannotMoveKeepsVideoInVault() throws Exception {
        File clip = Media.video(new File(app.getFilesDir(), "clip.mp4"));
        SharedPreference vault = new SharedPreference(app);
        SharedPreference.saveData(app, new ArrayList<>(Collections.singletonList("clip.mp4")));
        vault.setPrivateItemPaths(new ArrayList<>(Collections.singletonList(clip.getPath())));
        vault.setPrivateAlbumsName(new ArrayList<>(Collections.singletonList("Movies")));
        Intent play = new Intent(app, VideoPlayActivity.class).putExtra("absolutepath", clip.getPath())
                .putExtra("filePath", clip.getPath()).putExtra("isprivate", true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < 2; i++) {
            VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
            player.findViewById(R.id.unlock_icon).performClick();
            Media.settle();
            assertFalse(player.isFinishing());
            assertTrue(clip.exists());
            assertEquals(Collections.singletonList("clip.mp4"), SharedPreference.loadSharedPreferencesLogList(app));
            assertEquals(Collections.singletonList(clip.getPath()), vault.getPrivateItemsPaths());
            assertEquals(Collections.singletonList("Movies"), vault.getPrivateAlbumsName());
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            movies.getParentFile().mkdirs();
            movies.createNewFile();
        }
    }

    // A video whose frame (as the device's retriever gives it, for its thumbnail) is size x size.
    private static void frame(File file, int size) throws Exception {
        Media.video(file);
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + size);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + size);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
    }

    // Home and the videos button; waits for the videos page to show the given number of albums.
    private GridView videosPage(int count) throws Exception {
        home = Robolectric.buildActivity(AlbumsActivity.class).setup();
        home.get().findViewById(R.id.video_button).performClick();
        GridView albums = page(VideoFragment.class).findViewById(R.id.videos_grid);
        await(() -> albums.getVisibility() == View.VISIBLE && albums.getChildCount() == count);
        return albums;
    }

    // The videos page, then a tap on its (only) album; returns the intent that opens the album.
    private Intent albumIntent() throws Exception {
        GridView albums = videosPage(1);
        assertEquals("Movies", ((TextView) albums.getChildAt(0).findViewById(R.id.label_text)).getText().toString());
        tap(albums, 0);
        return shadowOf(home.get()).getNextStartedActivity();
    }

    // The album opened; waits for its grid to show the given number of videos.
    private VideoGridActivity openAlbum(int count) throws Exception {
        Intent open = albumIntent();
        VideoGridActivity album = Robolectric.buildActivity(VideoGridActivity.class, open).setup().get();
        GridView videos = album.findViewById(R.id.video_grid);
        await(() -> videos.getAdapter().getCount() == count && videos.getChildCount() == count);
        return album;
    }

    private View page(Class<? extends Fragment> type) {
        for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type);
    }

    private static void tap(AdapterView<?> grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    // Runs the main looper until background work has brought the condition about (<= 10 s).
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private static java.util.List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
