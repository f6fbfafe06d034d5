/*
 * Robolectric tests of the launcher screen, with three pictures in two DCIM folders and one video
 * registered. When the storage permission is granted the splash scans right away; otherwise it
 * requests the permission and waits for the result. Started activities are read back through
 * opensHome, which drains the shadow's queue of started intents, so each start of home is counted
 * once. The tests check the scanned album lists, which are static fields of the splash, and that
 * home opens exactly once across the permission result and later resumes.
 */
package com.example.utility.galleryapp.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.AlbumsActivity;
import com.example.utility.galleryapp.activity.SplashActivity;
import com.example.utility.galleryapp.host.Media;
import com.example.utility.galleryapp.host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * Order matters: the splash's request is compared to this array element by element, and the
     * home and album tests reuse it to grant the same pair.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void media() throws Exception {
        // The album lists are static, so they are emptied here and the counts come from this
        // test's media only.
        SplashActivity.albumModelsData.clear();
        SplashActivity.videoAlbumData.clear();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        Media.picture(new File(dcim, "Camera/a.jpg"), Color.RED);
        Media.picture(new File(dcim, "Camera/b.jpg"), Color.GREEN);
        Media.picture(new File(dcim, "Holidays/c.jpg"), Color.BLUE);
        // A video in its own folder gives one video album, apart from the two picture albums.
        Media.video(new File(dcim, "Movies/clip.mp4"));
        MediaStoreProvider.register();
    }

    // The launcher with the permission granted scans the albums and opens home with them.
    @Test
    public void startShowsAlbumsOnPhotosPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent home = Media.awaitStarted(splash);
        assertEquals(AlbumsActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, SplashActivity.videoAlbumData.size());
        assertEquals("Movies", SplashActivity.videoAlbumData.get(0).getAlbumName());
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, home).setup().get();
        Media.settle();
        assertEquals("Picture Albums", ((TextView) albums.findViewById(R.id.toolbar_title)).getText());
        GridView grid = albums.findViewById(R.id.albums_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Building each cell from the adapter with no recycled view covers every album, not
            // just the laid-out children; the names are sorted because the scan order is not part
            // of the check.
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(R.id.label_text)).getText().toString());
        }
        names.sort(null);
        assertEquals("[Camera, Holidays]", names.toString());
    }

    // Without the permission the launcher asks for it and loads nothing; a denial
    // keeps it waiting, the grant loads the albums and opens home.
    @Test
    public void withoutPermissionAsksAndWaits() throws Exception {
        // No permission is granted here, so setup ends with a request rather than a scan.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Media.settle();
        assertArrayEquals(STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // opensHome consumes the intents it reads, so each later check sees only the starts made
        // since.
        assertFalse(opensHome(splash));
        assertTrue(SplashActivity.albumModelsData.isEmpty());
        int requestCode = shadowOf(splash).getLastRequestedPermission().requestCode;
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // The results go straight to the callback and the shadow application is never granted the
        // permission here, so the grant result alone must trigger the scan.
        splash.onRequestPermissionsResult(requestCode, STORAGE, new int[]{denied, denied});
        Media.settle();
        assertFalse(opensHome(splash));
        splash.onRequestPermissionsResult(requestCode, STORAGE, new int[]{granted, granted});
        Media.settle();
        assertTrue(opensHome(splash));
        // Two picture albums, Camera and Holidays; the Movies video is not counted in this list.
        assertEquals(2, SplashActivity.albumModelsData.size());
    }

    // The grant and the resume after the permission dialog open home once; a later
    // resume does not open it again.
    @Test
    public void grantOpensHomeOnce() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Pausing first mimics the permission dialog covering the splash, so the grant arrives
        // while paused and the resume comes after it.
        SplashActivity splash = controller.pause().get();
        int granted = PackageManager.PERMISSION_GRANTED;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode,
                STORAGE, new int[]{granted, granted});
        controller.resume();
        Media.settle();
        // An extra pause and resume must not start home a second time.
        controller.pause().resume();
        Media.settle();
        int homes = 0;
        while (opensHome(splash)) homes++;
        assertEquals(1, homes);
    }

    /**
     * Takes started intents off the shadow's queue until one names home, returning true, or the
     * queue runs out, returning false; intents with no component are skipped.
     */
    private static boolean opensHome(Activity splash) {
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(AlbumsActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
