/*
 * Robolectric tests of the home screen's picture-album grid. Each test plants three pictures in
 * two DCIM folders, lets the splash screen scan them, and opens home with the intent the splash
 * started. The tests then tap album cells and read the thumbnails. They check the static picture
 * list the fragment fills for the album screen, the toast for an album emptied since the scan, and
 * the reload that the change flag triggers. They also check the banner slot across pause, resume
 * and destroy.
 */
package com.example.utility.galleryapp.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.AlbumsActivity;
import com.example.utility.galleryapp.activity.ImageDisplayActivity;
import com.example.utility.galleryapp.activity.SplashActivity;
import com.example.utility.galleryapp.fragment.AlbumFragment;
import com.example.utility.galleryapp.host.Media;
import com.example.utility.galleryapp.host.MediaStoreProvider;
import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumFragmentTest {
    /**
     * DCIM root of the emulated external storage; the tests change files under it after the scan
     * to make home's data stale.
     */
    File dcim;
    ActivityController<AlbumsActivity> controller;
    AlbumsActivity home;
    GridView grid;

    @Before
    public void startHome() throws Exception {
        // The album list, the picture list and the change flag are static, so they are reset here;
        // otherwise albums from one test would leak into the next.
        SplashActivity.albumModelsData.clear();
        AlbumFragment.imagesList.clear();
        AlbumFragment.isImageChanged = false;
        dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        Media.picture(new File(dcim, "Camera/a.jpg"), Color.RED);
        Media.picture(new File(dcim, "Camera/b.jpg"), Color.GREEN);
        Media.picture(new File(dcim, "Holidays/c.jpg"), Color.BLUE);
        // The provider and the permission must be in place before the splash starts, or it would
        // find no pictures or ask for the permission instead of scanning.
        MediaStoreProvider.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.STORAGE);
        // Home is built from the intent the splash actually started, so it gets the same extras as
        // in a real start.
        Intent intent = Media.awaitStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        controller = Robolectric.buildActivity(AlbumsActivity.class, intent).setup();
        home = controller.get();
        Media.settle();
        grid = home.findViewById(R.id.albums_grid);
    }

    /**
     * Returns the index of the laid-out grid child whose label equals the album name, or -1 when
     * no shown cell has it; only the children are searched, not the adapter.
     */
    int cell(String album) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.label_text)).getText().equals(album)) {
                return i;
            }
        }
        return -1;
    }

    // The albums show with their thumbnails; a tap opens the album's pictures.
    @Test
    public void albumTapOpensItsPictures() throws Exception {
        int camera = cell("Camera");
        assertTrue(cell("Holidays") >= 0);
        ImageView thumb = grid.getChildAt(camera).findViewById(R.id.image);
        Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // Comparing the pixel count accepts a 64 by 48 thumbnail in either orientation: 3072
        // pixels.
        assertEquals(64 * 48, bitmap.getWidth() * bitmap.getHeight());
        // Changing a.jpg's time after the scan but before the tap shows the order is worked out at
        // tap time: newest first puts b.jpg at 0 and a.jpg at 1.
        new File(dcim, "Camera/a.jpg").setLastModified(1_000_000_000_000L);
        // The id argument repeats the position.
        grid.performItemClick(grid.getChildAt(camera), camera, camera);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageDisplayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Camera", open.getStringExtra("albumName"));
        assertEquals(2, AlbumFragment.imagesList.size());
        assertEquals("Camera", AlbumFragment.imagesList.get(0).getAlbum());
        // newest first
        assertEquals(new File(dcim, "Camera/a.jpg").getPath(), AlbumFragment.imagesList.get(1).getPath());
    }

    // An album emptied since the scan only says so; a change flag reloads the albums.
    @Test
    public void emptiedAlbumSaysNoPicturesAndChangesReload() throws Exception {
        // Deleting after the scan leaves the Holidays cell on screen though its folder is now
        // empty.
        new File(dcim, "Holidays/c.jpg").delete();
        int holidays = cell("Holidays");
        grid.performItemClick(grid.getChildAt(holidays), holidays, holidays);
        assertEquals("No Pictures to show", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Setting the flag before pause and resume makes home reload; with Holidays gone only
        // Camera is left, at index 0, and the flag is cleared again.
        AlbumFragment.isImageChanged = true;
        controller.pause().resume();
        Media.settle();
        assertEquals(1, grid.getChildCount());
        assertEquals(0, cell("Camera"));
        assertFalse(AlbumFragment.isImageChanged);
    }

    // The banner sits empty in ads_layout (no ad fills) and home runs on; the album tap
    // above opens its pictures though the interstitial never loads.
    @Test
    public void bannerStaysEmptyAndHomeRunsOn() throws Exception {
        View banner = ((ViewGroup) home.findViewById(R.id.ads_layout)).getChildAt(0);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // With no ad filled, the banner view has no children but still stays visible.
        assertEquals(0, ((ViewGroup) banner).getChildCount());
        controller.pause().resume();
        Media.settle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The full teardown checks that home can be destroyed with the banner in place.
        controller.pause().stop().destroy();
        Media.settle();
        assertTrue(home.isDestroyed());
    }
}
