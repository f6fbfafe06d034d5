/*
 * Robolectric tests of the album screen and the picture detail screen, reached the way a user gets
 * there: pictures written into DCIM folders, the splash scan, home, then a tap on an album. From
 * there the tests drive taps, long presses and dialog buttons. The helpers at the end chain these
 * steps and wait on the main looper with until. Results are read from the files on disk, the
 * static picture lists of AlbumFragment, the toasts and the started intents. Move and copy go
 * through MovePhotoActivity, whose finishing intent leads back home. The private flows are checked
 * through the files directory and the shared preference lists, and one test holds the AsyncTask
 * executor to run the thumbnail loader batch by batch.
 */
package com.example.utility.galleryapp.pictures;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.AlbumsActivity;
import com.example.utility.galleryapp.activity.CollageActivity;
import com.example.utility.galleryapp.activity.CollageFilterActivity;
import com.example.utility.galleryapp.activity.DetailImageActivity;
import com.example.utility.galleryapp.activity.ImageDisplayActivity;
import com.example.utility.galleryapp.activity.MovePhotoActivity;
import com.example.utility.galleryapp.activity.SplashActivity;
import com.example.utility.galleryapp.fragment.AlbumFragment;
import com.example.utility.galleryapp.host.Media;
import com.example.utility.galleryapp.host.MediaStoreProvider;
import com.example.utility.galleryapp.model.AlbumModel;
import com.example.utility.galleryapp.preferences.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {
    /**
     * JUnit makes a new instance for each test, so these start fresh every time; homeController is
     * set by home() for tests that pause and resume home.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
    private ActivityController<AlbumsActivity> homeController;

    // Thumbnails load in batches of 10; tap opens the detail; back leaves selection mode;
    // long press + menu deletes; select-all + delete empties the album and drops it from home.
    @Test
    public void albumPicturesSelectAndDelete() throws Exception {
        // Twelve pictures span more than one batch, so selection and delete also cover pictures
        // from the second batch.
        File[] trip = pictures("Trip", 12);
        pictures("Home", 1);
        AlbumsActivity home = home();
        ImageDisplayActivity album = open(home, "Trip");
        AbsListView grid = album.findViewById(R.id.photo_grid);
        assertEquals(12, grid.getAdapter().getCount());

        tap(grid, 3);
        Intent detail = shadowOf(album).getNextStartedActivity();
        assertEquals(DetailImageActivity.class.getName(), detail.getComponent().getClassName());
        // The detail receives the tapped position as its index extra.
        assertEquals(3, detail.getIntExtra("index", -1));

        View menu = album.findViewById(R.id.menu_button);
        longPress(grid, 0);
        assertEquals(View.VISIBLE, menu.getVisibility());
        album.onBackPressed(); // leaves selection mode, stays open
        assertFalse(album.isFinishing());
        assertEquals(View.GONE, menu.getVisibility());
        // Leaving selection mode also clears the checked flag of the picture the long press
        // selected.
        assertFalse(AlbumFragment.imagesList.get(0).isChecked());

        longPress(grid, 0);
        tap(grid, 1); // in selection mode a tap selects
        // The paths are read before the delete because the static list changes with it.
        String first = AlbumFragment.imagesList.get(0).getPath(), second = AlbumFragment.imagesList.get(1).getPath();
        deleteSelected(menu);
        assertFalse(new File(first).exists());
        assertFalse(new File(second).exists());
        // Twelve less the two deleted leaves ten cells.
        assertEquals(10, grid.getAdapter().getCount());
        assertFilesInStep();

        album.<TextView>findViewById(R.id.select_all_checkbox).performClick();
        deleteSelected(menu);
        for (File f : trip) assertFalse(f.exists());
        // Deleting every picture finishes the album screen, and home drops the album, leaving only
        // Home.
        assertTrue(album.isFinishing());
        assertEquals(1, home.<AbsListView>findViewById(R.id.albums_grid).getAdapter().getCount());
        assertEquals("Home", SplashActivity.albumModelsData.get(0).getAlbumName());
    }

    // A second album opened in the same run shows its own pictures.
    @Test
    public void secondAlbumOpenedShowsItsPictures() throws Exception {
        pictures("Trip", 3);
        pictures("Home", 2);
        AlbumsActivity home = home();
        ImageDisplayActivity trip = open(home, "Trip");
        trip.onBackPressed();
        ImageDisplayActivity album = open(home, "Home");
        // Two, rather than three or five, shows the static picture list was refilled for the
        // second album and not kept from the first.
        assertEquals(2, album.<AbsListView>findViewById(R.id.photo_grid).getAdapter().getCount());
    }

    // Moving the 2nd of 4 pictures from the album's menu: grid keeps the other 3, the file
    // lands in the target album's folder and leaves the source; then home on the photos page.
    @Test
    public void moveSelectedPictureToAnotherAlbum() throws Exception {
        pictures("Trip", 4);
        pictures("Home", 1);
        AlbumsActivity home = home();
        ImageDisplayActivity album = open(home, "Trip");
        AbsListView grid = album.findViewById(R.id.photo_grid);
        // The long press selects index 1, the second of the four pictures.
        longPress(grid, 1);
        File moved = new File(AlbumFragment.imagesList.get(1).getPath());
        album.findViewById(R.id.menu_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_move).performClick();
        // The grid and the list shrink as soon as Move is chosen, before a target album is picked,
        // and no remaining picture stays checked.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(3, AlbumFragment.imagesList.size());
        for (int i = 0; i < 3; i++) {
            assertNotEquals(moved.getPath(), AlbumFragment.imagesList.get(i).getPath());
            assertFalse(AlbumFragment.imagesList.get(i).isChecked());
        }
        assertFilesInStep();

        // The target album is picked on the next screen; the intent it finishes with goes home
        // with the "MovePhoto" title and clear-top, which home maps to the photos page.
        Intent done = moveTo(shadowOf(album).getNextStartedActivity(), "Home");
        assertEquals("Moved to album", ShadowToast.getTextOfLatestToast());
        assertFalse(moved.exists());
        assertTrue(new File(dcim, "Home/" + moved.getName()).exists());
        assertEquals(AlbumsActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("MovePhoto", done.getStringExtra("title"));
        assertTrue((done.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    // Copy from the detail's dialog keeps both files; moving a picture into its own album
    // leaves it in place.
    @Test
    public void copyFromDetailAndMoveIntoOwnAlbum() throws Exception {
        pictures("Trip", 2);
        pictures("Home", 1);
        AlbumsActivity home = home();
        // Copy is reached from the detail of the album's first picture.
        DetailImageActivity detail = detail(open(home, "Trip"), 0);
        File picture = new File(AlbumFragment.imagesList.get(0).getPath());
        detail.findViewById(R.id.menu_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_copy).performClick();
        moveTo(shadowOf(detail).getNextStartedActivity(), "Home");
        assertEquals("Copied to album", ShadowToast.getTextOfLatestToast());
        assertTrue(picture.exists());
        assertTrue(new File(dcim, "Home/" + picture.getName()).exists());

        detail.findViewById(R.id.menu_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_move).performClick();
        // Moving into Trip, the picture's own album, must leave the file at its path.
        moveTo(shadowOf(detail).getNextStartedActivity(), "Trip");
        assertTrue(picture.exists());
    }

    // With an album emptied, back home every other album shows its own
    // picture (mended: the grid kept the old thumbnails index for index).
    @Test
    public void emptiedAlbumLeavesOthersTheirThumbnails() throws Exception {
        // Three one-picture albums with distinct colours, so each thumbnail's colour tells whose
        // picture it shows.
        Media.picture(new File(dcim, "Amber/IMG_0.jpg"), Color.RED);
        Media.picture(new File(dcim, "Beach/IMG_0.jpg"), Color.GREEN);
        Media.picture(new File(dcim, "Coast/IMG_0.jpg"), Color.BLUE);
        AlbumsActivity home = home();
        ImageDisplayActivity album = open(home, "Amber");
        album.<TextView>findViewById(R.id.select_all_checkbox).performClick();
        deleteSelected(album.findViewById(R.id.menu_button));
        assertTrue(album.isFinishing());
        // Pausing and resuming home makes it reload after Amber was emptied.
        homeController.pause().resume();
        AbsListView grid = home.findViewById(R.id.albums_grid);
        until(() -> grid.getChildCount() == 2);
        Media.settle();
        for (int i = 0; i < 2; i++) {
            View cell = grid.getChildAt(i);
            Bitmap thumb = ((BitmapDrawable) cell.<ImageView>findViewById(R.id.image).getDrawable()).getBitmap();
            // The bottom-right pixel is sampled; Beach should read full green and no blue, Coast
            // full blue and no green, each within 60 to allow for JPEG loss and scaling.
            int c = thumb.getPixel(thumb.getWidth() - 1, thumb.getHeight() - 1);
            String label = ((TextView) cell.findViewById(R.id.label_text)).getText().toString();
            assertEquals(label, label.equals("Beach") ? 255 : 0, Color.green(c), 60);
            assertEquals(label, label.equals("Coast") ? 255 : 0, Color.blue(c), 60);
        }
    }

    // Moving the album's thumbnail picture away leaves no empty file behind at its old
    // path (mended: home decoded the stale path) and the album lists only what is left.
    @Test
    public void movingThumbnailPictureLeavesNoEmptyFile() throws Exception {
        pictures("Trip", 2);
        pictures("Home", 1);
        AlbumsActivity home = home();
        File thumb = null;
        // The scan's thumbnail path for Trip is taken before anything changes.
        for (AlbumModel a : SplashActivity.albumModelsData) {
            if (a.getAlbumName().equals("Trip")) thumb = new File(a.getThumbnailPath());
        }
        ImageDisplayActivity album = open(home, "Trip");
        // With two pictures, pos is the index of the thumbnail picture in the album's list,
        // whichever order the list was sorted into.
        int pos = AlbumFragment.imagesList.get(0).getPath().equals(thumb.getPath()) ? 0 : 1;
        DetailImageActivity detail = detail(album, pos);
        detail.findViewById(R.id.menu_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_move).performClick();
        // Home is rebuilt from the intent the move screen finishes with, so it loads its albums
        // after the move.
        AlbumsActivity after = Robolectric.buildActivity(AlbumsActivity.class, moveTo(shadowOf(detail).getNextStartedActivity(), "Home")).setup().get();
        Media.settle();
        assertFalse(thumb.exists());
        // Trip's folder holds only the picture that stayed, with no file recreated at the old
        // thumbnail path.
        assertEquals(1, new File(dcim, "Trip").list().length);
        open(after, "Trip");
        assertEquals(1, AlbumFragment.imagesList.size());
    }

    // A picture moved onto a same-named one in the target album takes a free name; both
    // pictures stay.
    @Test
    public void moveOntoSameNameKeepsBoth() throws Exception {
        File red = pictures("Trip", 1)[0];
        // The blue picture has the same name as the red one, but sits in the target album.
        File blue = Media.picture(new File(dcim, "Home/" + red.getName()), Color.BLUE);
        DetailImageActivity detail = detail(open(home(), "Trip"), 0);
        detail.findViewById(R.id.menu_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_move).performClick();
        moveTo(shadowOf(detail).getNextStartedActivity(), "Home");
        assertEquals("Moved to album", ShadowToast.getTextOfLatestToast());
        assertFalse(red.exists());
        File[] both = new File(dcim, "Home").listFiles();
        assertEquals(2, both.length);
        int blues = 0;
        for (File f : both) {
            // Each file is decoded and one pixel sampled; exactly one blue file means the original
            // kept its content and the moved red picture took another name.
            int c = BitmapFactory.decodeFile(f.getPath()).getPixel(63, 47);
            blues += Color.blue(c) > 200 ? 1 : 0;
        }
        assertEquals(1, blues);
        assertTrue(blue.exists());
    }

    // The album's lock button moves the selected picture into the vault.
    @Test
    public void lockButtonMovesSelectedToVault() throws Exception {
        pictures("Trip", 2);
        AlbumsActivity home = home();
        ImageDisplayActivity album = open(home, "Trip");
        AbsListView grid = album.findViewById(R.id.photo_grid);
        // The long press selects the first picture, which the lock button then acts on.
        longPress(grid, 0);
        File picture = new File(AlbumFragment.imagesList.get(0).getPath());
        album.findViewById(R.id.private_icon).performClick();
        // The vault move runs in the background, so the looper is run until the grid shows one
        // picture.
        until(() -> grid.getAdapter().getCount() == 1);
        assertVaulted(picture, "Trip");
        assertEquals(1, grid.getAdapter().getCount());
    }

    // The detail's private button moves the shown picture into the vault.
    @Test
    public void detailPrivateButtonMovesToVault() throws Exception {
        pictures("Trip", 2);
        DetailImageActivity detail = detail(open(home(), "Trip"), 1);
        // Position 1 is the second picture of the album.
        File picture = new File(AlbumFragment.imagesList.get(1).getPath());
        detail.findViewById(R.id.private_button).performClick();
        // The detail finishes once the vault move is done.
        until(detail::isFinishing);
        assertVaulted(picture, "Trip");
        assertTrue(detail.isFinishing());
        assertEquals(1, AlbumFragment.imagesList.size());
    }

    // The detail shows the picture; share sends it via a chooser; camera with no camera
    // app does nothing; the menu goes home; delete removes the file.
    @Test
    public void detailShowsSharesDeletesAndGoesHome() throws Exception {
        pictures("Trip", 2);
        DetailImageActivity detail = detail(open(home(), "Trip"), 0);
        File picture = new File(AlbumFragment.imagesList.get(0).getPath());
        assertRed(((BitmapDrawable) detail.<ImageView>findViewById(R.id.main_image_view).getDrawable()).getBitmap());

        detail.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri is opened through the content resolver and must decode to the same red
        // picture.
        assertRed(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream)));

        detail.findViewById(R.id.toolbar).findViewById(R.id.camera_button).performClick();
        // With no camera app to resolve the intent, nothing is started.
        assertNull(shadowOf(detail).getNextStartedActivity());

        detail.findViewById(R.id.toolbar).findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The overflow popup is the newest window, and its list's first row reads Home.
        ListView popup = (ListView) find(popupRoot(), ListView.class);
        assertEquals("Home", ((TextView) find(popup.getChildAt(0), TextView.class)).getText().toString());
        popup.performItemClick(popup.getChildAt(0), 0, 0);
        Intent homeIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(AlbumsActivity.class.getName(), homeIntent.getComponent().getClassName());
        assertTrue((homeIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        detail.findViewById(R.id.menu_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_delete).performClick();
        // Delete asks for confirmation first; yes presses the positive button.
        yes();
        assertFalse(picture.exists());
        assertTrue(detail.isFinishing());
        // One of the two pictures is left, and the file list still matches the picture list.
        assertEquals(1, AlbumFragment.imagesList.size());
        assertFilesInStep();
    }

    // Same-named pictures from different albums each keep their own private copy.
    @Test
    public void vaultKeepsSameNamedPictures() throws Exception {
        // All three albums hold a file named IMG_0.jpg, so only distinct vault paths can keep all
        // three.
        pictures("Trip", 1);
        pictures("Home", 1);
        pictures("Beach", 1);
        AlbumsActivity home = home();
        DetailImageActivity detail = detail(open(home, "Trip"), 0);
        // The three pictures take three routes into the vault: the detail button, the lock icon
        // after a long press, and the detail button again.
        detail.findViewById(R.id.private_button).performClick();
        until(detail::isFinishing);
        ImageDisplayActivity album = open(home, "Home");
        longPress(album.findViewById(R.id.photo_grid), 0);
        album.findViewById(R.id.private_icon).performClick();
        until(album::isFinishing);
        DetailImageActivity beach = detail(open(home, "Beach"), 0);
        beach.findViewById(R.id.private_button).performClick();
        until(beach::isFinishing);
        List<String> paths = new SharedPreference(app).getPrivateItemsPaths();
        List<String> names = SharedPreference.loadSharedPreferencesLogList(app);
        // Three distinct paths that all exist mean no copy replaced another; the name log stays
        // index-aligned with the path list.
        assertEquals(3, new HashSet<>(paths).size());
        for (int i = 0; i < 3; i++) {
            assertTrue(new File(paths.get(i)).exists());
            assertEquals(new File(paths.get(i)).getName(), names.get(i));
        }
    }

    // A picture that cannot be read stays in its album: neither the lock button nor
    // the detail's private button records or removes it, and share sends nothing.
    @Test
    public void unreadablePictureStaysInAlbum() throws Exception {
        File bad = pictures("Trip", 2)[0];
        // Overwriting the file with text bytes leaves a file the decoder cannot read.
        Files.write(bad.toPath(), "not a picture".getBytes());
        ImageDisplayActivity album = open(home(), "Trip");
        // The album's list order is not fixed, so pos finds where the unreadable file ended up.
        int pos = AlbumFragment.imagesList.get(0).getPath().equals(bad.getPath()) ? 0 : 1;
        longPress(album.findViewById(R.id.photo_grid), pos);
        album.findViewById(R.id.private_icon).performClick();
        Media.settle();
        assertTrue(bad.exists());
        assertEquals(2, AlbumFragment.imagesList.size());
        // Back here only leaves selection mode, keeping the album open for the detail tap.
        album.onBackPressed();
        DetailImageActivity detail = detail(album, pos);
        detail.findViewById(R.id.share_button).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        detail.findViewById(R.id.private_button).performClick();
        Media.settle();
        assertTrue(bad.exists());
        assertFalse(detail.isFinishing());
        // Nothing was added to the private name log.
        assertTrue(SharedPreference.loadSharedPreferencesLogList(app).isEmpty());
    }

    // While thumbnails load (loader held after the first batch of 10): a picture gone from
    // its folder keeps its cell; back that only leaves selection mode lets the rest load; a
    // detail delete or a select-all delete meanwhile neither skips a picture nor crashes.
    @Test
    public void thumbnailsKeepStepWhileLoading() throws Exception {
        // Fourteen pictures make a first batch of 10 and a rest of 4.
        File[] trip = pictures("Trip", 14);
        AlbumsActivity home = home();
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTask work is collected in held instead of running, so the test
        // decides when each part runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AbsListView albums = home.findViewById(R.id.albums_grid);
        // The tap fills the static picture list, so index 2 can be deleted from disk before the
        // album screen loads it.
        tap(albums, 0);
        assertTrue(new File(AlbumFragment.imagesList.get(2).getPath()).delete());
        ActivityController<ImageDisplayActivity> album = firstBatch(home, held);
        AbsListView grid = album.get().findViewById(R.id.photo_grid);
        longPress(grid, 0);
        album.get().onBackPressed();
        runHeld(held);
        // All 14 cells remain although one file is gone from its folder.
        assertEquals(14, grid.getAdapter().getCount());

        tap(albums, 0);
        album = firstBatch(home, held);
        grid = album.get().findViewById(R.id.photo_grid);
        // This detail opens while the rest of the loader is still held.
        DetailImageActivity detail = detail(album.get(), 3);
        detail.findViewById(R.id.menu_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_delete).performClick();
        yes();
        album.pause().resume();
        runHeld(held);
        // Twelve: 14 less the file deleted from disk earlier and the one deleted from the detail.
        assertEquals(12, grid.getAdapter().getCount());

        tap(albums, 0);
        album = firstBatch(home, held);
        album.get().<TextView>findViewById(R.id.select_all_checkbox).performClick();
        deleteSelected(album.get().findViewById(R.id.menu_button));
        runHeld(held);
        // With the held work run after the select-all delete, the album still finishes and every
        // file is gone.
        assertTrue(album.get().isFinishing());
        for (File f : trip) assertFalse(f.exists());
    }

    // Filter opens the filter screen with the picture's bytes; Sticker opens the collage
    // screen with the picture's path.
    @Test
    public void editOptionsOpenFilterAndSticker() throws Exception {
        pictures("Trip", 1);
        DetailImageActivity detail = detail(open(home(), "Trip"), 0);
        String path = AlbumFragment.imagesList.get(0).getPath();
        detail.findViewById(R.id.edit_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.filter_button).performClick();
        Intent filter = shadowOf(detail).getNextStartedActivity();
        assertEquals(CollageFilterActivity.class.getName(), filter.getComponent().getClassName());
        // The filter screen gets the picture encoded as bytes in the intent, and they must decode
        // to red.
        byte[] bytes = filter.getByteArrayExtra("byte_array");
        assertRed(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        assertNotNull(Robolectric.buildActivity(CollageFilterActivity.class, filter).setup().get());

        detail.findViewById(R.id.edit_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sticker_button).performClick();
        Intent sticker = shadowOf(detail).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), sticker.getComponent().getClassName());
        // Sticker passes the path, not the bytes.
        assertEquals(path, sticker.getStringExtra("image"));
    }

    // --- the app's way there ---

    private File[] pictures(String album, int n) throws Exception {
        // Files are IMG_0.jpg upward in each album and all red, so the same names recur across
        // albums.
        File[] files = new File[n];
        for (int i = 0; i < n; i++) {
            files[i] = Media.picture(new File(dcim, album + "/IMG_" + i + ".jpg"), Color.RED);
        }
        return files;
    }

    // The start: splash scans the media store and opens home (photos page).
    private AlbumsActivity home() throws Exception {
        // Registering the media store and granting the permission before the splash lets it scan
        // at once instead of asking.
        MediaStoreProvider.register();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The controller is kept so a test can pause and resume home later.
        homeController = Robolectric.buildActivity(AlbumsActivity.class, Media.awaitStarted(splash)).setup();
        Media.settle();
        return homeController.get();
    }

    // Taps the album on the home grid and opens the screen it starts.
    private ImageDisplayActivity open(AlbumsActivity home, String name) throws Exception {
        AbsListView grid = home.findViewById(R.id.albums_grid);
        // The loop goes on after a match, and labels are read from the laid-out children.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.label_text)).getText().toString().equals(name)) {
                grid.performItemClick(cell, i, i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        ImageDisplayActivity album = Robolectric.buildActivity(ImageDisplayActivity.class, intent).setup().get();
        AbsListView photos = album.findViewById(R.id.photo_grid);
        // Waits until the grid's adapter exists and holds as many cells as the static picture
        // list.
        until(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == AlbumFragment.imagesList.size());
        return album;
    }

    // Opens the album home started; of its held loader only the first batch runs.
    private ActivityController<ImageDisplayActivity> firstBatch(AlbumsActivity home, List<Runnable> held) {
        ActivityController<ImageDisplayActivity> album = Robolectric.buildActivity(ImageDisplayActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Running the first held runnable and then idling delivers its results to the screen.
        held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        return album;
    }

    private static void runHeld(List<Runnable> held) {
        while (!held.isEmpty()) held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DetailImageActivity detail(ImageDisplayActivity album, int pos) {
        tap(album.<AbsListView>findViewById(R.id.photo_grid), pos);
        // Builds the detail from the intent the tap started.
        return Robolectric.buildActivity(DetailImageActivity.class, shadowOf(album).getNextStartedActivity()).setup().get();
    }

    // MovePhotoActivity: taps the named album in its list; returns the intent it starts.
    private Intent moveTo(Intent intent, String name) throws Exception {
        // Only a move or a copy hands off to MovePhotoActivity; any other intent fails here.
        assertEquals(MovePhotoActivity.class.getName(), intent.getComponent().getClassName());
        MovePhotoActivity move = Robolectric.buildActivity(MovePhotoActivity.class, intent).setup().get();
        ListView list = move.findViewById(R.id.album_list);
        // The album list fills in the background, so this waits for rows.
        until(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.list_item_title)).getText().toString().equals(name)) {
                list.performItemClick(row, i, i);
            }
        }
        // The screen finishes after the pick, and the intent it started last is returned.
        until(move::isFinishing);
        return shadowOf(move).getNextStartedActivity();
    }

    // Runs the main looper until the condition holds, for at most 20 s.
    private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Stops as soon as the condition holds; if it never does, the loop just ends and the
        // asserts that follow report the failure.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            Media.settle();
        }
    }

    private static void tap(AbsListView grid, int pos) {
        // The id argument repeats the position, as in the other item clicks.
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
    }

    private static void longPress(AbsListView grid, int pos) {
        // The long click must be handled, or the test fails here rather than later.
        assertTrue(grid.getChildAt(pos).performLongClick());
    }

    private static void deleteSelected(View menu) {
        menu.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_delete).performClick();
        // Confirms the dialog that the delete item raises.
        yes();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the confirm run before the test reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertVaulted(File picture, String album) {
        // The vault copy keeps the picture's name inside the app's files directory.
        File vaulted = new File(app.getFilesDir(), picture.getName());
        assertTrue(vaulted.exists());
        assertFalse(picture.exists());
        SharedPreference prefs = new SharedPreference(app);
        // These checks expect a single entry and read index 0, so they hold only when this is the
        // first picture vaulted in the test.
        assertEquals(1, SharedPreference.loadSharedPreferencesLogList(app).size());
        assertEquals(picture.getName(), SharedPreference.loadSharedPreferencesLogList(app).get(0));
        assertEquals(vaulted.getPath(), prefs.getPrivateItemsPaths().get(0));
        assertEquals(album, prefs.getPrivateAlbumsName().get(0));
    }

    // AlbumFragment's file list stays index for index with its picture list.
    private static void assertFilesInStep() {
        // The sizes are compared first, so the index loop cannot run past either list.
        assertEquals(AlbumFragment.imagesList.size(), AlbumFragment.imageFiles.size());
        for (int i = 0; i < AlbumFragment.imageFiles.size(); i++) {
            assertEquals(AlbumFragment.imagesList.get(i).getPath(), AlbumFragment.imageFiles.get(i).getPath());
        }
    }

    private static void assertRed(Bitmap b) {
        // The bottom-right pixel must be strongly red and weakly green and blue; the margins allow
        // for JPEG loss.
        int c = b.getPixel(b.getWidth() - 1, b.getHeight() - 1);
        assertTrue(Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60);
    }

    private static View popupRoot() {
        // The last registered root is the newest window, the popup.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    /**
     * Depth-first search that returns the first view of the given type, or null.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
