/*
 * Drives the gallery app's private vault end to end under Robolectric: setting up a question and a
 * four-character password, unlocking the private page, opening and restoring locked pictures and
 * videos, and recovering a forgotten password. Each test builds real activities, clicks their
 * views, then checks the views, toasts, started intents, files under the emulated DCIM folder and
 * the values SharedPreference reads back. Helpers chain the screens: setUpVault walks
 * QuestionActivity then SavePasswordActivity, lock appends an item to the three saved vault lists,
 * and unlock opens home on the private page and enters a password. setUp runs before each test and
 * resets shared state first.
 */
package com.example.utility.galleryapp.vault;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.AlbumsActivity;
import com.example.utility.galleryapp.activity.ForgetPasswordActivity;
import com.example.utility.galleryapp.activity.PrivateDetailedImage;
import com.example.utility.galleryapp.activity.QuestionActivity;
import com.example.utility.galleryapp.activity.SavePasswordActivity;
import com.example.utility.galleryapp.activity.VideoGridActivity;
import com.example.utility.galleryapp.activity.VideoPlayActivity;
import com.example.utility.galleryapp.fragment.PrivateFragment;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes decoded bitmaps carry real pixels, which the colour checks at (48,
 * 36) depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VaultTest {
    /**
     * Application context shared by every helper; intents and each SharedPreference here are built
     * on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Emulated DCIM folder; restored items are looked for in album subfolders under it.
     */
    private File dcim;

    @Before
    public void setUp() {
        // The adapter is a static field, so building new activities does not clear it; it is
        // nulled so no grid state carries over from an earlier test.
        PrivateFragment.adapter = null;
        dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        MediaStoreProvider.register();
        // Storage permissions start granted; restoreWithMissingFileOrNoPermission denies them
        // partway through.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // First run on the private page -> question + answer -> password twice -> home,
    // opened on the private page ("title" = "password"; mended: it once went under another
    // name), now asking for the password.
    @Test
    public void setUpFromPrivatePage() throws Exception {
        AlbumsActivity home = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        Media.settle();
        home.findViewById(R.id.private_button).performClick();
        Media.settle();
        // With no vault set yet, the private page shows the initial step instead of a password
        // field.
        assertEquals(View.VISIBLE, page(home).findViewById(R.id.initial_step_layout).getVisibility());
        page(home).findViewById(R.id.add_security_button).performClick();

        // The intent started by the add-security button is used as the question screen's intent;
        // question index 1 is chosen.
        Intent back = setUpVault(shadowOf(home).getNextStartedActivity(), 1, "Paris", "1234");
        AlbumsActivity after = open(AlbumsActivity.class, back);
        // The pager's item 2 is the private page, so the intent returned by the password screen
        // lands home there.
        assertEquals(2, ((ViewPager) after.findViewById(R.id.album_pager)).getCurrentItem());
        assertEquals("Private Gallery", text(after, R.id.toolbar_title));
        assertEquals(View.GONE, page(after).findViewById(R.id.initial_step_layout).getVisibility());
        assertEquals(View.VISIBLE, page(after).findViewById(R.id.password_input_layout).getVisibility());
    }

    // An empty answer is refused; the password is capped at four characters;
    // mismatched passwords show the message and save nothing; the saved settings outlive the
    // screens that saved them.
    @Test
    public void setUpRules() throws Exception {
        QuestionActivity question = open(QuestionActivity.class, new Intent(app, QuestionActivity.class));
        // Submit is clicked with the answer field still empty.
        question.findViewById(R.id.submit_button).performClick();
        assertEquals("Please enter an answer", error(question, R.id.answer_layout));
        // No started activity proves the refused answer did not move on.
        assertNull(shadowOf(question).getNextStartedActivity());

        SavePasswordActivity save = open(SavePasswordActivity.class, new Intent(app, SavePasswordActivity.class));
        type(save, R.id.password_field, "12345");
        // Typing "12345" leaves "1234", so the field's filter keeps only the first four
        // characters.
        assertEquals("1234", text(save, R.id.password_field));
        // "1243" has the right length but differs from "1234", so only the match rule can refuse
        // it.
        type(save, R.id.confirm_password_field, "1243");
        save.findViewById(R.id.save_password_button).performClick();
        assertEquals("Password does not match", error(save, R.id.confirm_password_layout));
        assertEquals("", text(save, R.id.confirm_password_field));
        assertNull(shadowOf(save).getNextStartedActivity());
        // The first-run flag still being true shows the mismatch saved nothing.
        assertTrue(new SharedPreference(app).getFirstRun());

        setUpVault(new Intent(app, QuestionActivity.class), 4, "Pizza", "9876");
        SharedPreference saved = new SharedPreference(app);
        assertEquals(4, saved.getQuestionNo());
        assertEquals("Pizza", saved.getAnswer());
        assertEquals("9876", saved.getpassword());
        assertFalse(saved.getFirstRun());
    }

    // A password under four characters is refused even when both fields match; a
    // pasted text past four characters is capped without a crash, its trailing space dropped.
    @Test
    public void shortOrPastedPasswords() {
        SavePasswordActivity save = open(SavePasswordActivity.class, new Intent(app, SavePasswordActivity.class));
        // Both fields get the same text each pass, so only the length rule can refuse "" and "12".
        for (String password : new String[]{"", "12"}) {
            type(save, R.id.password_field, password);
            type(save, R.id.confirm_password_field, password);
            save.findViewById(R.id.save_password_button).performClick();
            // This error sits on save_password_layout, a different layout from the mismatch error
            // on confirm_password_layout.
            assertEquals("Password must have 4 characters", error(save, R.id.save_password_layout));
            assertNull(shadowOf(save).getNextStartedActivity());
        }
        assertTrue(new SharedPreference(app).getFirstRun());
        assertEquals("", new SharedPreference(app).getpassword());

        // "12345 " keeps "1234": the fifth character and the trailing space both fall past the
        // cap.
        type(save, R.id.password_field, "12345 ");
        assertEquals("1234", text(save, R.id.password_field));
        type(save, R.id.confirm_password_field, "123 5");
        // "123 5" becomes "123", so the text is cut at the space rather than just stripped of it,
        // which would have left "1235".
        assertEquals("123", text(save, R.id.confirm_password_field));
    }

    // The right password shows the private grid; a tap on a picture opens it in
    // PrivateDetailedImage, a tap on a video plays it in VideoPlayActivity.
    @Test
    public void unlockShowsGridAndOpensItems() throws Exception {
        setUpVault(new Intent(app, QuestionActivity.class), 0, "Rex", "1234");
        // Locked items are made in the app's files dir, not DCIM, so they appear only through the
        // vault lists.
        lock("Camera", Media.picture(new File(app.getFilesDir(), "red.jpg"), Color.RED));
        File clip = lock("Movies", Media.video(new File(app.getFilesDir(), "clip.mp4")));
        AlbumsActivity home = unlock("1234");
        GridView grid = page(home).findViewById(R.id.private_grid);
        // The grid fills in the background; both locked items must arrive before the toast and
        // taps are checked.
        await(() -> grid.getAdapter().getCount() == 2);
        assertEquals("Successful", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, grid.getVisibility());

        // Position 0 is the picture, the first item locked.
        tap(grid, 0);
        PrivateDetailedImage detail = open(PrivateDetailedImage.class, shadowOf(home).getNextStartedActivity());
        Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.image_preview)).getDrawable()).getBitmap();
        // The decoded picture is checked at its full 64-pixel width.
        assertEquals(64, shown.getWidth());
        int pixel = shown.getPixel(48, 36);
        // Loose bounds allow for JPEG colour shifts while still telling red from blue.
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);

        tap(grid, 1);
        VideoPlayActivity player = open(VideoPlayActivity.class, shadowOf(home).getNextStartedActivity());
        VideoView video = player.findViewById(R.id.video_view);
        // Only the path part of the video URI is compared with the clip's file path.
        assertEquals(clip.getPath(), Uri.parse(shadowOf(video).getVideoURIString()).getPath());
        assertEquals(View.VISIBLE, player.findViewById(R.id.unlock_icon).getVisibility());
    }

    // Lock, then unlock on one home screen: a video locked through VideoGridActivity, home resumed,
    // the private page unlocks (mended: the reload once ran with the finished album screen as
    // context and crashed) with the video's badge; playing the video and coming back keeps it.
    @Test
    public void unlockAfterLockingVideoFromAlbum() throws Exception {
        // The returned intent is kept so home opens the way the password screen starts it.
        Intent back = setUpVault(new Intent(app, QuestionActivity.class), 0, "Rex", "1234");
        lock("Camera", Media.picture(new File(app.getFilesDir(), "red.jpg"), Color.RED));
        // This video sits in DCIM/Movies unlocked; it is locked through the album screen below.
        Media.video(new File(dcim, "Movies/clip.mp4"));
        // The controller is kept so home can be paused and resumed later.
        ActivityController<AlbumsActivity> home = Robolectric.buildActivity(AlbumsActivity.class, back).setup();
        Media.settle();
        // Switches home to the video page, where albums of videos are listed.
        home.get().findViewById(R.id.video_button).performClick();
        GridView albums = page(home.get(), VideoFragment.class).findViewById(R.id.videos_grid);
        await(() -> albums.getChildCount() == 1);
        tap(albums, 0);
        VideoGridActivity album = open(VideoGridActivity.class, shadowOf(home.get()).getNextStartedActivity());
        GridView videos = album.findViewById(R.id.video_grid);
        await(() -> videos.getChildCount() == 1);
        // A long click selects the video so the private icon acts on it.
        videos.getChildAt(0).performLongClick();
        album.findViewById(R.id.private_icon).performClick();
        // The album screen finishes once the video is moved into the vault.
        await(album::isFinishing);

        // Pause then resume stands in for coming back to home after the album screen closes.
        home.pause().resume();
        home.get().findViewById(R.id.private_button).performClick();
        type(page(home.get()), R.id.password_edit_text, "1234");
        page(home.get()).findViewById(R.id.enter_button).performClick();
        GridView grid = page(home.get()).findViewById(R.id.private_grid);
        // Two cells: the picture locked earlier and the video just locked.
        await(() -> grid.getChildCount() == 2);
        // Only the video's cell shows the video badge; the picture's badge stays gone.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.video_icon_).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.video_icon_).getVisibility());

        tap(grid, 1);
        open(VideoPlayActivity.class, shadowOf(home.get()).getNextStartedActivity());
        // Returning from the player must not lose the badge; the grid is reloaded and checked
        // again.
        home.pause().resume();
        Media.settle();
        await(() -> grid.getChildCount() == 2);
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.video_icon_).getVisibility());
    }

    // The password entered before the page's first load has decoded its thumbnails
    // (the app's background work still busy) shows each private picture once.
    @Test
    public void unlockWhileThumbnailsLoad() throws Exception {
        setUpVault(new Intent(app, QuestionActivity.class), 0, "Rex", "1234");
        lock("Camera", Media.picture(new File(app.getFilesDir(), "red.jpg"), Color.RED));
        lock("Holidays", Media.picture(new File(app.getFilesDir(), "blue.jpg"), Color.BLUE));
        // Latch that holds the blocking task until the password has been entered.
        CountDownLatch busy = new CountDownLatch(1);
        // AsyncTask.execute(Runnable) runs on AsyncTask's serial executor, so app work queued the
        // same way waits behind this task until the latch opens.
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of silently releasing the executor.
                throw new AssertionError(e);
            }
        });
        // The "password" title extra opens home directly on the private page.
        AlbumsActivity home = Robolectric.buildActivity(AlbumsActivity.class,
                new Intent(app, AlbumsActivity.class).putExtra("title", "password")).setup().get();
        type(page(home), R.id.password_edit_text, "1234");
        page(home).findViewById(R.id.enter_button).performClick();
        // Released only after the enter click, so unlock and the first load overlap.
        busy.countDown();
        Media.settle();
        // Exactly two cells: each locked picture once, not once per load.
        assertEquals(2, ((GridView) page(home).findViewById(R.id.private_grid)).getAdapter().getCount());
    }

    // A wrong or an empty password shows the error and keeps the grid hidden.
    @Test
    public void wrongOrEmptyPasswordKeepsGridHidden() throws Exception {
        setUpVault(new Intent(app, QuestionActivity.class), 0, "Rex", "1234");
        lock("Camera", Media.picture(new File(app.getFilesDir(), "red.jpg"), Color.RED));
        // Each pass opens a fresh home screen through unlock.
        for (String wrong : new String[]{"4321", ""}) {
            View page = page(unlock(wrong));
            assertEquals("Incorrect Password", error(page, R.id.password_layout));
            assertEquals(View.GONE, page.findViewById(R.id.private_grid).getVisibility());
            // The password field stays up so the user can try again.
            assertEquals(View.VISIBLE, page.findViewById(R.id.password_input_layout).getVisibility());
        }
    }

    // Unlocking the SECOND of two private pictures puts it back in its own album and
    // leaves the first in the vault (mended: the position once went under another extra name);
    // a private video's unlock puts it back in its album.
    @Test
    public void restoreFromVault() throws Exception {
        setUpVault(new Intent(app, QuestionActivity.class), 0, "Rex", "1234");
        File first = lock("Camera", Media.picture(new File(app.getFilesDir(), "red.jpg"), Color.RED));
        File second = lock("Holidays", Media.picture(new File(app.getFilesDir(), "blue.jpg"), Color.BLUE));
        File clip = lock("Movies", Media.video(new File(app.getFilesDir(), "clip.mp4")));
        AlbumsActivity home = unlock("1234");
        GridView grid = page(home).findViewById(R.id.private_grid);
        // Three items, in lock order: red picture, blue picture, clip.
        await(() -> grid.getAdapter().getCount() == 3);

        // Position 1 is the second picture, the blue one in Holidays.
        tap(grid, 1);
        Activity detail = open(PrivateDetailedImage.class, shadowOf(home).getNextStartedActivity());
        detail.findViewById(R.id.unlock_icon).performClick();
        await(detail::isFinishing);
        // The restored file must land in its own album folder under DCIM.
        File[] restored = new File(dcim, "Holidays").listFiles();
        assertEquals(1, restored.length);
        int pixel = BitmapFactory.decodeFile(restored[0].getPath()).getPixel(48, 36);
        // The restored file is the blue picture, not the red one beside it in the vault.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        assertFalse(second.exists());
        assertTrue(first.exists());
        // Nothing is written to the first picture's album.
        assertFalse(new File(dcim, "Camera").exists());
        // The grid drops the restored picture, so the clip moves from 2 to 1.
        assertEquals(2, grid.getAdapter().getCount());

        // Position 1 is now the clip because the blue picture left the grid.
        tap(grid, 1);
        Activity player = open(VideoPlayActivity.class, shadowOf(home).getNextStartedActivity());
        player.findViewById(R.id.unlock_icon).performClick();
        await(player::isFinishing);
        assertEquals(1, new File(dcim, "Movies").list().length);
        assertFalse(clip.exists());
        SharedPreference vault = new SharedPreference(app);
        // All three saved lists shrink in step, leaving only the first picture's name, path and
        // album.
        assertEquals(Collections.singletonList("red.jpg"), SharedPreference.loadSharedPreferencesLogList(app));
        assertEquals(Collections.singletonList(first.getPath()), vault.getPrivateItemsPaths());
        assertEquals(Collections.singletonList("Camera"), vault.getPrivateAlbumsName());
    }

    // A private file gone from the disk leaves all three saved lists, so the tap
    // and the unlock reach the right picture and album; without the storage permission the
    // unlock moves nothing and keeps the picture in the vault until it is allowed.
    @Test
    public void restoreWithMissingFileOrNoPermission() throws Exception {
        setUpVault(new Intent(app, QuestionActivity.class), 0, "Rex", "1234");
        // The red picture is locked, then its file deleted; delete must succeed for the case to
        // hold.
        assertTrue(lock("Camera", Media.picture(new File(app.getFilesDir(), "red.jpg"), Color.RED)).delete());
        File blue = lock("Holidays", Media.picture(new File(app.getFilesDir(), "blue.jpg"), Color.BLUE));
        File green = lock("Trips", Media.picture(new File(app.getFilesDir(), "green.jpg"), Color.GREEN));
        AlbumsActivity home = unlock("1234");
        GridView grid = page(home).findViewById(R.id.private_grid);
        // Only two cells: the picture whose file is gone is not shown.
        await(() -> grid.getAdapter().getCount() == 2);

        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Position 0 is the blue picture, since the missing red one no longer takes a place.
        tap(grid, 0);
        Activity detail = open(PrivateDetailedImage.class, shadowOf(home).getNextStartedActivity());
        detail.findViewById(R.id.unlock_icon).performClick();
        Media.settle();
        // Without permission the detail screen stays open and the file stays put.
        assertFalse(detail.isFinishing());
        assertTrue(blue.exists());
        assertEquals(2, grid.getAdapter().getCount());
        // Camera is already gone from the album list while Holidays and Trips stay, so the missing
        // file's entry was removed but the blue one was not.
        assertEquals(Arrays.asList("Holidays", "Trips"), new SharedPreference(app).getPrivateAlbumsName());

        // Only write permission is granted back, and that is enough for the restore to go through.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.unlock_icon).performClick();
        await(detail::isFinishing);
        File[] restored = new File(dcim, "Holidays").listFiles();
        assertEquals(1, restored.length);
        // The restored file in Holidays is the blue picture.
        assertTrue(Color.blue(BitmapFactory.decodeFile(restored[0].getPath()).getPixel(48, 36)) > 200);
        assertFalse(blue.exists());
        SharedPreference vault = new SharedPreference(app);
        // After the restore only the green picture remains in all three lists.
        assertEquals(Collections.singletonList("green.jpg"), SharedPreference.loadSharedPreferencesLogList(app));
        assertEquals(Collections.singletonList(green.getPath()), vault.getPrivateItemsPaths());
        assertEquals(Collections.singletonList("Trips"), vault.getPrivateAlbumsName());
    }

    // Forget Password asks the saved question; a wrong answer shows the error, the right
    // one leads to SavePasswordActivity.
    @Test
    public void forgotPassword() throws Exception {
        // Question index 3 and a mixed-case answer are saved.
        setUpVault(new Intent(app, QuestionActivity.class), 3, "Oak School", "1234");
        AlbumsActivity home = open(AlbumsActivity.class, new Intent(app, AlbumsActivity.class).putExtra("title", "password"));
        page(home).findViewById(R.id.forget_password_button).performClick();
        ForgetPasswordActivity forgot = open(ForgetPasswordActivity.class, shadowOf(home).getNextStartedActivity());
        // The shown question is entry 3 of question_arrays, so the saved number is the spinner
        // position.
        assertEquals(app.getResources().getStringArray(R.array.question_arrays)[3], text(forgot, R.id.question_text));

        // The lower-case answer is refused, so the answer check is case-sensitive.
        type(forgot, R.id.answer_field, "oak school");
        forgot.findViewById(R.id.verify_button).performClick();
        assertEquals("Incorrect Answer", error(forgot, R.id.answer_layout));
        assertNull(shadowOf(forgot).getNextStartedActivity());

        type(forgot, R.id.answer_field, "Oak School");
        forgot.findViewById(R.id.verify_button).performClick();
        // The right answer leads to the password screen to set a new password.
        assertEquals(SavePasswordActivity.class.getName(),
                shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
    }

    // Question screen (from the given intent) then password screen; returns the intent home.
    private Intent setUpVault(Intent questionIntent, int question, String answer, String password) {
        // The question screen opens from the given intent, so callers choose how it was reached.
        QuestionActivity q = open(QuestionActivity.class, questionIntent);
        ((Spinner) q.findViewById(R.id.question_spinner)).setSelection(question);
        type(q, R.id.answer_field, answer);
        q.findViewById(R.id.submit_button).performClick();
        // The toast confirms the answer was saved before moving on.
        assertEquals("Answer Saved", ShadowToast.getTextOfLatestToast());
        // The password screen is opened from the intent the question screen started, keeping the
        // chain as the app builds it.
        SavePasswordActivity save = open(SavePasswordActivity.class, shadowOf(q).getNextStartedActivity());
        type(save, R.id.password_field, password);
        type(save, R.id.confirm_password_field, password);
        save.findViewById(R.id.save_password_button).performClick();
        // The intent the password screen starts, or null if saving was refused and nothing
        // started.
        return shadowOf(save).getNextStartedActivity();
    }

    // Puts a file made in the app's files dir into the vault as the app's move code does:
    // its name, path and album appended to the three saved lists.
    private File lock(String album, File file) {
        SharedPreference vault = new SharedPreference(app);
        // Item names go through the static load and save pair; paths and albums go through the
        // instance's getters and setters.
        ArrayList<String> names = SharedPreference.loadSharedPreferencesLogList(app);
        names.add(file.getName());
        SharedPreference.saveData(app, names);
        // All three lists get one entry per call in the same order, so index i in each describes
        // the same item; the list checks after a restore depend on that match.
        ArrayList<String> paths = vault.getPrivateItemsPaths();
        paths.add(file.getPath());
        vault.setPrivateItemPaths(paths);
        ArrayList<String> albums = vault.getPrivateAlbumsName();
        albums.add(album);
        vault.setPrivateAlbumsName(albums);
        return file;
    }

    // Home on the private page (as SavePasswordActivity opens it), password typed and entered.
    private AlbumsActivity unlock(String password) throws Exception {
        // Each call opens a new home screen on the private page.
        AlbumsActivity home = open(AlbumsActivity.class, new Intent(app, AlbumsActivity.class).putExtra("title", "password"));
        type(page(home), R.id.password_edit_text, password);
        page(home).findViewById(R.id.enter_button).performClick();
        // Settles after enter so the unlock's work has run before callers check the page.
        Media.settle();
        return home;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // views are read.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        try {
            Media.settle();
        } catch (InterruptedException e) {
            // Turns the interruption into an assertion failure so callers need not declare
            // InterruptedException.
            throw new AssertionError(e);
        }
        return activity;
    }

    private static View page(AlbumsActivity home) {
        return page(home, PrivateFragment.class);
    }

    /**
     * Looks up a page by fragment type among home's fragments and returns its view.
     */
    private static View page(AlbumsActivity home, Class<? extends Fragment> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        // Fails at once if home holds no fragment of that type.
        throw new AssertionError("no page " + type);
    }

    // Runs the main looper until background work has brought the condition about (<= 10 s).
    private static void await(Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 50 ms, about 10 s; each round drains the main looper, then sleeps
        // so background threads can progress.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The last check asserts, so a timeout fails the test instead of passing silently.
        assertTrue(done.call());
    }

    private static void tap(GridView grid, int position) {
        // The position serves as both position and id; getChildAt counts visible cells, so this
        // matches the adapter position only while the first item is on screen.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static void type(Object screen, int id, String text) {
        // setText runs the view's input filters, which is why the length caps show up in the typed
        // text.
        VaultTest.<TextView>find(screen, id).setText(text);
    }

    private static String text(Object screen, int id) {
        return VaultTest.<TextView>find(screen, id).getText().toString();
    }

    private static <V extends View> V find(Object screen, int id) {
        // The screen must be an Activity or a View; anything else fails the cast.
        return screen instanceof Activity ? ((Activity) screen).<V>findViewById(id) : ((View) screen).<V>findViewById(id);
    }

    private static String error(Object screen, int id) {
        CharSequence error = VaultTest.<TextInputLayout>find(screen, id).getError();
        // Null when no error is set, so a missing message fails the equality checks.
        return error == null ? null : error.toString();
    }
}
