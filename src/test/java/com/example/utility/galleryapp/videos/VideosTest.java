package com.example.utility.galleryapp.videos;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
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

    // Job 15: the videos page lists the album; a tap opens its videos, a tap on one plays it.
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

    // Job 16: long press selects the second video; the lock moves it into the app's files dir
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

    // Job 16 rules: in selection mode a tap selects instead of playing and Back only leaves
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

    // Home, the videos button, then a tap on the (only) album the videos page shows; waits for
    // its grid to show the given number of videos.
    private VideoGridActivity openAlbum(int count) throws Exception {
        home = Robolectric.buildActivity(AlbumsActivity.class).setup();
        home.get().findViewById(R.id.video_button).performClick();
        GridView albums = page(VideoFragment.class).findViewById(R.id.videos_grid);
        await(() -> albums.getVisibility() == View.VISIBLE && albums.getChildCount() == 1);
        assertEquals("Movies", ((TextView) albums.getChildAt(0).findViewById(R.id.label_text)).getText().toString());
        tap(albums, 0);
        Intent open = shadowOf(home.get()).getNextStartedActivity();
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
