/*
 * Drives the collage editor, its filter screen and the editor page's pick-and-crop path under
 * Robolectric through real clicks, touches and activity results. Outcomes are checked largely by
 * drawing views into bitmaps and sampling pixels. Each test starts a local server and stores its
 * host in the default preferences under "server_host"; the frames and stickers checks rely on it,
 * and pointing the host at "/missing" makes those requests fail. The fixed screen qualifier and
 * native graphics make drawn sizes and colours predictable. settle and await advance the main
 * looper so that posted work and background results are applied before asserting.
 */
package com.example.utility.galleryapp.editor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.colorpicker.ColorPickerSwatch;
import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.AlbumsActivity;
import com.example.utility.galleryapp.activity.CollageActivity;
import com.example.utility.galleryapp.activity.CollageFilterActivity;
import com.example.utility.galleryapp.activity.SplashActivity;
import com.example.utility.galleryapp.customedittext.StickerTextView;
import com.example.utility.galleryapp.fragment.EditImageFragment;
import com.example.utility.galleryapp.fragment.Stickers;
import com.example.utility.galleryapp.host.Media;
import com.example.utility.galleryapp.host.MediaStoreProvider;
import com.example.utility.galleryapp.host.StandInServer;
import com.example.utility.galleryapp.model.DraggableTextView;
import com.squareup.picasso.PicassoProvider;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder under external storage where the pictures used by the tests are written.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Edit");
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        MediaStoreProvider.register();
        // Storage permissions are granted up front, so the activities' permission checks pass
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Static fields on the activities outlive a single activity, so they are reset here to
        // keep one test's values from reaching the next.
        SplashActivity.albumModelsData.clear();
        CollageActivity.savedBitmap = null;
        CollageActivity.changes = false;
        Robolectric.setupContentProvider(PicassoProvider.class); // created at app start on a device
        server = StandInServer.start();
        // The host is stored before any activity is built, so the first requests already use it.
        host(server.getHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // The detail screen's "Edit picture" opens the collage on the picture; Next hands the
    // capture, without the text box's icons, to the filter screen.
    @Test
    public void editPictureThenNext() throws Exception {
        CollageActivity a = collage(Color.RED);
        View pieces = a.findViewById(R.id.collage_view);
        // Expects the picture's white area in the top-left quarter and the passed colour at the
        // bottom-right sample point.
        assertEquals(0, whiteQuarter(pieces));
        assertTrue(like(Color.RED, shot(pieces).getPixel(pieces.getWidth() * 3 / 4, pieces.getHeight() * 3 / 4)));
        a.findViewById(R.id.text_button).performClick();
        // The new text box is the first entry of the activity's list.
        View box = a.draggableTextViewArray.get(0);
        // Lets the box be laid out, so getLeft and getTop hold its real position.
        settle();
        View layout = a.findViewById(R.id.collage_layout);
        Intent next = next(a);
        assertEquals(CollageFilterActivity.class.getName(), next.getComponent().getClassName());
        // The capture travels as JPEG bytes under "byte_array". Its width must equal the layout's,
        // so the whole collage area is sent.
        byte[] jpeg = next.getByteArrayExtra("byte_array");
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(layout.getWidth(), sent.getWidth());
        // Hiding the box and redrawing gives the reference that the capture should match where the
        // box is.
        box.setVisibility(View.INVISIBLE);
        Bitmap without = shot(layout);
        // Same 24 dp icon size as DraggableView, 48 px at this density of 2. The icon's square at
        // the box's top-left is compared, and a mean channel difference under 25 means neither the
        // icon nor its dark background was captured.
        int icon = Math.round(24 * a.getResources().getDisplayMetrics().density);
        // the delete icon's corner of the box looks as if the box were not there
        assertTrue(meanDiff(sent, without, box.getLeft(), box.getTop(), icon) < 25);
    }

    // A piece must be selected by a tap; flip, rotate and replace change the drawing.
    @Test
    public void piecesFlipRotateReplace() throws Exception {
        CollageActivity a = collage(Color.RED);
        View pieces = a.findViewById(R.id.collage_view);
        // With no piece selected, both actions only warn by Toast, and the replace warning must
        // not start the picker.
        a.findViewById(R.id.rotate_image_button).performClick();
        assertEquals("Please select the image to rotate", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.change_image_button).performClick();
        assertEquals("Please select the image to replace", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // A tap at the centre selects a piece for the actions that follow.
        tap(pieces, pieces.getWidth() / 2f, pieces.getHeight() / 2f);
        a.findViewById(R.id.flip_horizontal_image_button).performClick();
        // The horizontal flip moves white from top-left (0) to top-right (1). The vertical flip
        // then takes it to bottom-right (3), and the rotation maps bottom-right to bottom-left
        // (2), as a clockwise quarter turn does.
        assertEquals(1, whiteQuarter(pieces));
        a.findViewById(R.id.flip_vertical_image_button).performClick();
        assertEquals(3, whiteQuarter(pieces));
        a.findViewById(R.id.rotate_image_button).performClick();
        assertEquals(2, whiteQuarter(pieces));
        a.findViewById(R.id.change_image_button).performClick();
        // The replace picker is answered with a blue picture. whiteQuarter back at 0 means the new
        // picture shows in its own orientation.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        File blue = Media.picture(new File(dir, "blue.jpg"), Color.BLUE);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blue)));
        assertEquals(0, whiteQuarter(pieces));
        assertTrue(like(Color.BLUE, shot(pieces).getPixel(pieces.getWidth() * 3 / 4, pieces.getHeight() * 3 / 4)));
    }

    // The tapped swatch colours the lines between pieces; dragging the degree bar
    // rounds the pieces' corners (the border colour shows in the corner).
    @Test
    public void borderColourAndRoundCorners() throws Exception {
        CollageActivity a = collage(Color.RED);
        View pieces = a.findViewById(R.id.collage_view);
        a.findViewById(R.id.collage_edit_bar_button).performClick();
        a.findViewById(R.id.border_color_image_button).performClick();
        // Swatch 8's colour, which pickSwatch reads from colors_array.
        int colour = pickSwatch(8);
        // The point 3 px in from the left edge, halfway down, is expected to show the border line.
        assertTrue(like(colour, shot(pieces).getPixel(3, pieces.getHeight() / 2)));
        // The point at 12,12 lies in the picture's white corner while the corners are still
        // square.
        assertTrue(like(Color.WHITE, shot(pieces).getPixel(12, 12)));
        a.findViewById(R.id.round_corner_image_button).performClick();
        View bar = a.findViewById(R.id.round_corner_measure_seekbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        long t = SystemClock.uptimeMillis();
        // A touch drag from x 600 to x 100 moves the bar as a finger would. The rounded corner
        // then uncovers the border colour at 12,12.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 10, 0));
        assertTrue(like(colour, shot(pieces).getPixel(12, 12)));
    }

    // Text adds a box to type in; its panel's colour and size act on it; delete removes it.
    @Test
    public void textBox() throws Exception {
        CollageActivity a = collage(Color.RED);
        ViewGroup layout = a.findViewById(R.id.collage_layout);
        a.findViewById(R.id.text_button).performClick();
        DraggableTextView box = (DraggableTextView) a.draggableTextViewArray.get(0);
        assertEquals(layout, box.getParent());
        // Child 0 is the main view, because setMainView inserts it at index 0 after the
        // constructor added the delete and edit icons, which become children 1 and 2.
        EditText text = (EditText) box.getChildAt(0);
        text.setText("Hello");
        // The text has no focus yet, so this first click focuses it and the focus listener opens
        // the panel.
        box.getChildAt(2).performClick(); // edit icon
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_edit_bar).getVisibility());
        a.findViewById(R.id.text_color_button).performClick();
        // The chosen swatch's colour must arrive unchanged on the EditText.
        assertEquals(pickSwatch(3), text.getCurrentTextColor());
        a.findViewById(R.id.text_size_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_size_bar).getVisibility());
        ((SeekBar) a.findViewById(R.id.text_size_seekbar)).setProgress(30);
        // Progress 30 is expected as 30 sp, which is 30 times scaledDensity: 60 px at font scale 1
        // here, within half a pixel.
        assertEquals(30 * a.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.5);
        // Changing the colour and size must keep the typed text.
        assertEquals("Hello", text.getText().toString());
        box.getChildAt(1).performClick(); // delete icon
        // The delete icon detaches the box from its parent.
        assertNull(box.getParent());
    }

    // Frames from the frames service are listed with their pictures; one applied shows
    // over the collage, and undo (Yes) takes it away.
    @Test
    public void frames() throws Exception {
        CollageActivity a = collage(Color.RED);
        a.findViewById(R.id.frames_button).performClick();
        RecyclerView list = a.findViewById(R.id.collage_frame_view);
        // The frame list fills only after the service answers, so the test waits for its two rows
        // and then for the first thumbnail to load.
        await(() -> list.getChildCount() == 2);
        ImageView thumb = list.getChildAt(0).findViewById(R.id.image_frame);
        await(() -> thumb.getDrawable() != null);
        list.getChildAt(0).findViewById(R.id.frame_tab).performClick();
        await(() -> a.frameView.getDrawable() != null);
        // A non-transparent pixel near the corner shows that a frame picture is drawn over the
        // collage.
        assertNotEquals(0, Color.alpha(shot(a.frameView).getPixel(2, 2)));
        assertEquals(View.VISIBLE, CollageActivity.undoButton.getVisibility());
        // Undo asks for confirmation, and the positive button accepts it.
        CollageActivity.undoButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, Color.alpha(shot(a.frameView).getPixel(2, 2)));
        assertEquals(View.GONE, CollageActivity.undoButton.getVisibility());
    }

    // A sticker category opens the Stickers dialog with that category's stickers; a pick
    // puts a StickerTextView with the sticker's picture on the collage.
    @Test
    public void stickers() throws Exception {
        CollageActivity a = collage(Color.RED);
        a.findViewById(R.id.stickers_button).performClick();
        RecyclerView categories = a.findViewById(R.id.stickers_category_view);
        // Waits for more than one category, because the tap below uses the second row.
        await(() -> categories.getChildCount() > 1);
        categories.getChildAt(1).findViewById(R.id.category_tab).performClick(); // Faces
        // stickersDialog settles first, so the dialog shown by the category tap is attached under
        // its tag.
        Stickers dialog = stickersDialog(a);
        RecyclerView grid = dialog.getView().findViewById(R.id.stickers_view);
        // The chosen category is expected to list exactly one sticker.
        await(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.sticker_tab).performClick();
        settle();
        assertEquals(1, a.stickerViewArray.size());
        StickerTextView sticker = (StickerTextView) a.stickerViewArray.get(0);
        assertEquals(a.findViewById(R.id.collage_layout), sticker.getParent());
        ImageView picture = (ImageView) sticker.getChildAt(0);
        // The sticker's picture loads asynchronously, hence the wait before checking its drawable.
        await(() -> picture.getDrawable() != null);
        // The pick also dismisses the dialog.
        assertFalse(dialog.isAdded());
    }

    // A sticker picked after the editor was left and came back is added once; a closed
    // editor takes no more picks.
    @Test
    public void stickerAddedOnceAfterResume() throws Exception {
        ActivityController<CollageActivity> c = editor(Color.RED);
        CollageActivity a = c.get();
        // A pause and resume come first, so the count of 1 below shows that one broadcast adds one
        // sticker after the editor has returned to the foreground.
        c.pause().resume();
        // The pick is sent directly as a "sticker_broadcast" carrying a sticker URL on the server,
        // without the dialog.
        Intent pick = new Intent("sticker_broadcast").putExtra("sticker_url", "http://" + server.getHost() + "/stickers/faces/face1.png");
        app.sendBroadcast(pick);
        settle();
        assertEquals(1, a.stickerViewArray.size());
        // After the editor is destroyed, the same broadcast must leave the count unchanged.
        c.pause().stop().destroy();
        app.sendBroadcast(pick);
        settle();
        assertEquals(1, a.stickerViewArray.size());
    }

    // Error path: the services answering with an error give the code's Toasts.
    @Test
    public void serviceErrors() throws Exception {
        // Every request now goes to a path under "/missing", so the services answer with errors.
        host(server.getHost() + "/missing");
        CollageActivity a = collage(Color.RED);
        // The frames request starts with the editor, so its error Toast shows without any tap.
        await(() -> "There was an error while fetching frames from the server".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.stickers_button).performClick();
        RecyclerView categories = a.findViewById(R.id.stickers_category_view);
        await(() -> categories.getChildCount() > 1);
        categories.getChildAt(0).findViewById(R.id.category_tab).performClick();
        Stickers dialog = stickersDialog(a);
        await(() -> "There was an error while getting stickers from server".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog's load bar must be hidden once the error is handled.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.stickers_load_bar).getVisibility());
    }

    // Error path: the dialog closed before the service's error answer; the editor goes on.
    @Test
    public void stickersClosedBeforeAnswer() throws Exception {
        host(server.getHost() + "/missing");
        CollageActivity a = collage(Color.RED);
        a.findViewById(R.id.stickers_button).performClick();
        RecyclerView categories = a.findViewById(R.id.stickers_category_view);
        await(() -> categories.getChildCount() > 1);
        categories.getChildAt(0).findViewById(R.id.category_tab).performClick();
        // Runs the pending transaction so the dialog can be found under its tag and dismissed
        // before the error answer arrives.
        a.getSupportFragmentManager().executePendingTransactions();
        ((Stickers) a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name")).dismiss();
        a.getSupportFragmentManager().executePendingTransactions();
        // Real time for the background request to end; settle then delivers anything it posted.
        // Neither the error Toast nor a finish may follow.
        Thread.sleep(1500);
        settle();
        assertNotEquals("There was an error while getting stickers from server", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    // The filter screen lists 18 filters; INKWELL picked and saved writes a grey picture
    // into "Gallery App", then goes home.
    @Test
    public void filterAndSave() throws Exception {
        // The editor's capture is the filter screen's input, so the test can later compare it with
        // the saved file.
        Intent next = next(collage(Color.RED));
        CollageFilterActivity f = Robolectric.buildActivity(CollageFilterActivity.class, next).setup().get();
        RecyclerView list = f.findViewById(R.id.collage_filter_view);
        assertEquals(18, list.getAdapter().getItemCount());
        // Row 11 may be off screen, so the list is scrolled to it and the test waits until a view
        // holder is bound there.
        list.scrollToPosition(11);
        await(() -> list.findViewHolderForAdapterPosition(11) != null);
        View item = list.findViewHolderForAdapterPosition(11).itemView;
        assertEquals("INKWELL", ((TextView) item.findViewById(R.id.filter_name)).getText().toString());
        item.findViewById(R.id.filter_preview).performClick();
        // Saving asks for confirmation first.
        f.findViewById(R.id.save_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Picture Saved", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Gallery App").listFiles();
        // Exactly one file must have been written, which holds only if the folder starts empty.
        assertEquals(1, saved.length);
        byte[] jpeg = next.getByteArrayExtra("byte_array");
        Bitmap before = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Bitmap after = BitmapFactory.decodeFile(saved[0].getPath());
        // The bottom-right sample point is red before the filter. After it, the three channels lie
        // within 20 of each other, which is grey.
        int x = before.getWidth() * 3 / 4, y = before.getHeight() * 3 / 4;
        assertTrue(like(Color.RED, before.getPixel(x, y)));
        int c = after.getPixel(x, y);
        assertTrue(Math.abs(Color.red(c) - Color.green(c)) < 20 && Math.abs(Color.red(c) - Color.blue(c)) < 20);
        assertEquals(AlbumsActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
    }

    // Error path: the picture can't be written ("Gallery App" is a file): the error shows and
    // the filter screen stays for another try.
    @Test
    public void filterSaveFails() throws Exception {
        // A plain file named "Gallery App" blocks a folder of that name. createNewFile returns
        // false if the name already exists, which fails the test early.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Gallery App").createNewFile());
        CollageFilterActivity f = Robolectric.buildActivity(CollageFilterActivity.class, next(collage(Color.RED))).setup().get();
        f.findViewById(R.id.save_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("There was an error while saving this collage", ShadowToast.getTextOfLatestToast());
        assertFalse(f.isFinishing());
        // No screen may start after the failure.
        assertNull(shadowOf(f).getNextStartedActivity());
    }

    // The editor page picks a picture, crops it (left edge dragged past the white quarter)
    // and opens the collage on the cropped picture.
    @Test
    public void editorPageCropsThenEdits() throws Exception {
        File picture = Media.picture(new File(dir, "a.jpg"), Color.RED);
        AlbumsActivity home = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        Intent crop = pickAndCrop(home, picture);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        View cropView = screen.getChildAt(0);
        // The cropper is expected to fit the 64 by 48 picture centred in its view. scale is the
        // smaller ratio: a 640 by 960 px view gives min(10, 20) = 10, and left = (640 - 640) / 2 =
        // 0.
        float scale = Math.min(cropView.getWidth() / 64f, cropView.getHeight() / 48f);
        float left = (cropView.getWidth() - 64 * scale) / 2, mid = cropView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The crop window's left edge is dragged 40 picture pixels right, leaving 64 - 40 = 24,
        // which the width check below allows within 1.
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, mid, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, left + 40 * scale, mid, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, left + 40 * scale, mid, 0));
        // Child 1 of the cropper's screen is expected to be the Crop control.
        screen.getChildAt(1).performClick(); // Crop
        assertTrue(cropper.isFinishing());
        // The cropper's result is handed back to the page by hand, as the system would deliver it.
        shadowOf(home).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), edit.getComponent().getClassName());
        Bitmap cropped = BitmapFactory.decodeFile(edit.getStringExtra("image"));
        assertEquals(24, cropped.getWidth(), 1);
        CollageActivity a = Robolectric.buildActivity(CollageActivity.class, edit).setup().get();
        View pieces = a.findViewById(R.id.collage_view);
        // The crop cut away the white top-left quarter, so no quarter is white and the top-left
        // sample is red.
        assertEquals(-1, whiteQuarter(pieces));
        assertTrue(like(Color.RED, shot(pieces).getPixel(pieces.getWidth() / 4, pieces.getHeight() / 4)));
    }

    // Error path: a picked file the cropper can't read ends the crop with the error code,
    // and the page shows the code's Toast instead of opening the collage.
    @Test
    public void editorPageCropFails() throws Exception {
        // A video written under a .jpg name gives the cropper a file it cannot decode.
        File notAPicture = Media.video(new File(dir, "broken.jpg"));
        AlbumsActivity home = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        Intent crop = pickAndCrop(home, notAPicture);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper is expected to finish at once, during setup.
        assertTrue(cropper.isFinishing());
        shadowOf(home).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals("There was an error while cropping the image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // Opens the editor page, taps its button, answers the picker with the file; returns the crop intent.
    private Intent pickAndCrop(AlbumsActivity home, File file) throws Exception {
        home.findViewById(R.id.edit_button).performClick();
        settle();
        EditImageFragment page = null;
        // The editor page is found by type among the attached fragments; a later match replaces an
        // earlier one.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EditImageFragment) page = (EditImageFragment) fragment;
        }
        page.getView().findViewById(R.id.edit_picture_button).performClick();
        // The picker must be a GET_CONTENT request, and it is answered with the file's Uri.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The started-activity queue still holds the picker and crop intents. Clearing it makes
        // the caller's next getNextStartedActivity return only what starts afterwards.
        shadowOf(home).clearNextStartedActivities();
        return crop;
    }

    private void host(String host) {
        // commit writes synchronously, so the host is stored before the next activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_host", host).commit();
    }

    // CollageActivity opened as the detail screen's "Edit picture" opens it.
    private CollageActivity collage(int colour) throws Exception {
        return editor(colour).get();
    }

    private ActivityController<CollageActivity> editor(int colour) throws Exception {
        // The colour is part of the file name, so pictures in different colours go to different
        // files.
        File picture = Media.picture(new File(dir, "IMG_" + colour + ".jpg"), colour);
        Intent intent = new Intent(app, CollageActivity.class).putExtra("image", picture.getPath());
        // setup takes the activity from creation to visible; settle then runs the work it posted.
        ActivityController<CollageActivity> c = Robolectric.buildActivity(CollageActivity.class, intent).setup();
        settle();
        return c;
    }

    private Intent next(CollageActivity a) throws Exception {
        a.nextButton.performClick();
        // Returns the intent the button started, or null if none started.
        return shadowOf(a).getNextStartedActivity();
    }

    private Stickers stickersDialog(CollageActivity a) throws Exception {
        settle();
        return (Stickers) a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
    }

    // Taps swatch i of the colour picker dialog on screen; returns its colour.
    private int pickSwatch(int i) throws Exception {
        settle();
        ArrayList<View> swatches = new ArrayList<>();
        // Swatches are gathered in depth-first view order from the latest dialog, so swatch i is
        // expected to match entry i of colors_array.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), swatches);
        swatches.get(i).performClick();
        settle();
        return app.getResources().getIntArray(R.array.colors_array)[i];
    }

    private static void collect(View v, ArrayList<View> swatches) {
        if (v instanceof ColorPickerSwatch) swatches.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), swatches);
        }
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time, with no move between them, count as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Bitmap shot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view at its current size. The view must be laid out, because a zero width or
        // height makes createBitmap throw.
        v.draw(new Canvas(b));
        return b;
    }

    // Which quarter of the view (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right) shows white; -1 none.
    private static int whiteQuarter(View v) {
        Bitmap b = shot(v);
        int found = -1;
        for (int i = 0; i < 4; i++) {
            // Samples the centre of each quarter: for a 400 by 600 view, quarter 1 is read at
            // (300, 150) and quarter 2 at (100, 450). When several quarters are white, the highest
            // index wins.
            if (like(Color.WHITE, b.getPixel(b.getWidth() * (1 + 2 * (i % 2)) / 4, b.getHeight() * (1 + 2 * (i / 2)) / 4))) found = i;
        }
        return found;
    }

    private static boolean like(int a, int b) {
        // Red, green and blue must each differ by less than 40; alpha is ignored.
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    private static double meanDiff(Bitmap a, Bitmap b, int x0, int y0, int size) {
        double sum = 0;
        for (int x = x0; x < x0 + size; x++) {
            for (int y = y0; y < y0 + size; y++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
            }
        }
        // Gives the average absolute difference per channel over the size by size square starting
        // at x0, y0. One channel off by 60 on every pixel gives 60 / 3 = 20. The square must lie
        // inside both bitmaps.
        return sum / (3.0 * size * size);
    }

    private static void settle() {
        // Advances the main looper's clock by 500 ms, running delayed work that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // Runs the main looper until the condition holds (background threads post back), up to ~20 s.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 400 rounds of 50 ms looper time plus 50 ms real sleep, about 20 s in all. The
        // real sleep lets background threads finish and post back.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Fails if the condition is still false after the last round.
        assertTrue(condition.getAsBoolean());
    }
}
