/*
 * Runs a collage editor: the photo path from the launching Intent is decoded into every piece of a
 * puzzle view whose layout comes from CollageUtils, and the user can rotate, flip or replace
 * pieces, change the background and corner radius, add draggable text and stickers, and pick
 * frames fetched from a server. Toolbar buttons go through one onClick switch that toggles bottom
 * panels with circular reveal and conceal animations, and a set of boolean flags records which
 * panels are open. Sticker URLs arrive through a broadcast receiver registered only between
 * onResume and onPause. The next button captures the collage container as a JPEG byte array and
 * hands it to CollageFilterActivity. A banner ad is refreshed through a main-thread Handler while
 * the activity is resumed.
 */
package com.example.utility.galleryapp.activity;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.adapter.CollageFrameSelectionAdapter;
import com.example.utility.galleryapp.adapter.StickerCategoryChooserAdapter;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.customedittext.StickerTextView;
import com.example.utility.galleryapp.customedittext.StickerView;
import com.example.utility.galleryapp.helper.CollageUtils;
import com.example.utility.galleryapp.model.DegreeSeekBar;
import com.example.utility.galleryapp.model.DraggableTextView;
import com.example.utility.galleryapp.model.DraggableView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.xiaopo.flying.puzzle.PuzzleLayout;
import com.xiaopo.flying.puzzle.PuzzlePiece;
import com.xiaopo.flying.puzzle.PuzzleView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listener roles itself: onClick(View) serves the edit toolbar buttons,
 * onProgressChanged serves the text size bar, and onColorSelected receives the text color chosen
 * in colorPickerDialog.
 */
public class CollageActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,ColorPickerSwatch.OnColorSelectedListener {

    public String photo;

    /**
     * Shared by the decode loop in onCreate and by onActivityResult; each use opens a new stream
     * and closes it right after decoding.
     */
    private InputStream inputStream;
    private CollageFrameSelectionAdapter mAdapter;

    /**
     * Parallel to categoryNames: index i of both arrays describes the same sticker category, so
     * both arrays must keep the same length and order (seven entries each).
     */
    private int[] categoryIcons = {R.drawable.category_mouth,R.drawable.category_face,R.drawable.category_glasses,R.drawable.category_moustache,
            R.drawable.category_hairs,R.drawable.category_hats,R.drawable.category_others};
    private String[] categoryNames = {"Mouths","Faces","Glasses","Moustaches","Hairs","Hats & Heads","Others"};
    /**
     * type, pieceSize and themeId come from Intent extras and select the layout in
     * CollageUtils.getPuzzleLayout; pieceSize also sets how many times the photo is decoded and
     * added as a piece.
     */
    private int type = 0;
    private int pieceSize = 0;
    private int themeId = 0;
    private PuzzleLayout collageLayout;
    private PuzzleView collageView;
    /**
     * Reused for the corner radius even though it is a degree bar; its value goes straight to
     * setPieceRadian.
     */
    private DegreeSeekBar roundCornerMeasureSeekbar;
    public ImageButton flipHorizontalButton;
    public ImageButton flipVerticalButton;
    public ImageButton frameButton;
    public ImageButton borderColorButton;
    public ImageButton roundCornerButton;
    public ImageButton textSizeButton;
    public ImageButton textColorButton;
    public ImageButton replaceImageButton;
    public ImageButton rotateImageButton;
    public ImageButton collageEditBarButton;
    private LinearLayout collageEditBarLayout;
    /**
     * Each is*Visible flag mirrors whether its panel is shown, and every reveal or conceal call
     * must flip the matching flag, or the next toggle will act in the wrong direction.
     */
    private boolean isCollageEditBarVisible = false;
    private boolean isRoundCornerSeekbarVisible = false;
    private RelativeLayout framesBarLayout;
    private RecyclerView collageFramesView;
    private boolean isFramesBarVisible = false;
    private AnalyticSingletonClass mAnalytics;
    public StickerTextView stickerView;
    public ImageButton stickerButton;
    public ImageButton textButton;
    /**
     * Used as the id of each new DraggableTextView and then incremented; since the list only grows
     * here, a text view's id equals its index in draggableTextViewArray, which selectedTextId
     * relies on.
     */
    public int textViewCount = 0;
    private LinearLayout textEditBar;
    private boolean isTextEditBarVisible = false;
    private boolean isTextSizeBarVisible = false;
    private RelativeLayout textSizeBarLayout;
    public DraggableTextView draggableTextView;
    public ArrayList<StickerView> stickerViewArray = new ArrayList<>();//add the added stickers to this array
    /**
     * Holds every text view added by the text button in creation order; list index and view id
     * stay equal as long as no entry is removed.
     */
    public ArrayList<DraggableView> draggableTextViewArray = new ArrayList<>();
    /**
     * Sticker counterpart of textViewCount: each sticker's id is its position in stickerViewArray.
     */
    private int stickerViewCount = 0;
    private boolean isStickersBarVisible = false;
    private RecyclerView stickerCategoryView;
    private RelativeLayout stickersBarLayout;
    private StickerCategoryChooserAdapter adapter;
    private StickerUrlBroadcast stickerUrlBroadcast;
    private ColorPickerDialog colorPickerDialog;
    /**
     * Set from the id of the text view whose edit panel was opened, then used as a list index by
     * onProgressChanged and onColorSelected.
     */
    private int selectedTextId = 0;
    private SeekBar textSizeBar;
    public ImageView frameView;
    public ImageView mainImage;
    private static final String LOG_TAG = "Ads";
    private RelativeLayout adLayout;
    private AdView adView;
    private int adCount = 0;

    // Get a handler that can be used to post to the main thread
    private final Handler adsHandler = new Handler();
    /**
     * Delay in milliseconds for re-posting the ad refresh; updateUIAds sets it to
     * networkRefreshTime while offline.
     */
    private int timerValue = 3000;//milliseconds
    /**
     * Retry interval while offline: 10000 ms, so the refresh is retried every 10 seconds until a
     * network is back.
     */
    private int networkRefreshTime = 10000;

    /**
     * Posted on adsHandler, so updateUIAds always runs on the main thread where the AdView may be
     * touched.
     */
    private Runnable sendUpdatesAdsToUI = new Runnable() {
        public void run() {
            Log.v(LOG_TAG, "Recall");
            // reload content
            updateUIAds();
        }
    };
    /**
     * Filled by parseResponse from the server reply; it stays null when no response with a
     * "Return" array has arrived, and it is handed to the frame adapter in every case.
     */
    private String[] frames;
    /**
     * The host literal in this URL is swapped in getFrames for the "server_host" preference before
     * the request is sent.
     */
    public String framesURL = "http://203.0.113.10/~example/photo-frames/webservice.php";
    private Bitmap image;
    /**
     * Static, so it is shared by every instance of this activity; the undo button acts only while
     * it is non-null and restores frameView to it.
     */
    public static Bitmap savedBitmap;
    private File savePath;
    public AlertDialog removeFrameAlert;
    public static ImageButton undoButton;
    /**
     * Static flag set when text is added; onBackPressed asks before discarding only while it is
     * true, and being static it keeps its value across instances.
     */
    public static Boolean changes = false;
    public ImageButton nextButton;
    /**
     * Request code 15 sent with the image chooser and checked again in onActivityResult.
     */
    private int PICK_IMAGE = 15;
    /**
     * Container that receives added stickers and text views and that getCollageBitmap captures, so
     * anything added here ends up in the exported image.
     */
    private RelativeLayout collageLayoutBoundary;
    /**
     * Created by getFrames and stopped in onDestroy so that pending frame requests do not deliver
     * into a destroyed activity.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the layout must exist before initializeView attaches it to
        // collageView, and the views must be found before pieces are added or listeners are set.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collage);
        mAnalytics  = new AnalyticSingletonClass(CollageActivity.this);
        mAnalytics.sendScreenAnalytics(CollageActivity.this, "Picture Edit Screen");

        // Defaults when an extra is missing: type 0, one piece, theme 0.
        type = getIntent().getIntExtra("type", 0);
        pieceSize = getIntent().getIntExtra("piece_size", 1);
        themeId = getIntent().getIntExtra("theme_id", 0);
        photo = getIntent().getStringExtra("image");
        collageLayout = CollageUtils.getPuzzleLayout(type, pieceSize, themeId);
        colorPickerDialog = new ColorPickerDialog();

        initializeView();
        initializeAds();

        // This second dialog replaces the one created above, and it is the instance that gets this
        // activity as its color listener and is shown by the text color button.
        colorPickerDialog = new ColorPickerDialog();
        // Created here but registered only in onResume and unregistered in onPause, so sticker
        // broadcasts are received only while the activity is in the foreground.
        stickerUrlBroadcast = new StickerUrlBroadcast();
        //Assign the selected image to every piece of the puzzle view
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;//Decode at half resolution
        // Opens and decodes the same file once per piece, so every piece holds its own Bitmap.
        // With inSampleSize 2 a 4000x3000 photo decodes to 2000x1500, a quarter of the pixels. If
        // the file cannot be opened, that piece is skipped, so the view can end up with fewer
        // pieces than pieceSize.
        for (int i = 0; i < pieceSize; i++) {
            Uri imageUri = Uri.parse("file://" + photo);
            try {
                inputStream = getContentResolver().openInputStream(imageUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                continue;
            }
            // BitmapFactory.decodeStream returns null for data it cannot decode, and that result
            // is passed on as the piece as it is.
            image = BitmapFactory.decodeStream(inputStream, null, options);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            collageView.addPiece(image);
        }
        // The bar starts at the view's current line size (4, set in initializeView) and runs from
        // 0 to 45; each scroll step sets that value as the piece corner radius.
        roundCornerMeasureSeekbar.setCurrentDegrees(collageView.getLineSize());
        roundCornerMeasureSeekbar.setDegreeRange(0, 45);
        roundCornerMeasureSeekbar.setScrollingListener(new DegreeSeekBar.ScrollingListener() {
            @Override
            public void onScrollStart() {

            }

            @Override
            public void onScroll(int degreesChanged) {
                collageView.setPieceRadian(degreesChanged);
            }

            @Override
            public void onScrollEnd() {

            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the selection handling first keeps the selection handles out of the
                // captured bitmap.
                collageView.clearHandling();
                Bitmap bitmapCollage = getCollageBitmap(collageLayoutBoundary);
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // Compresses at JPEG quality 70 and sends the whole byte array as the "byte_array"
                // extra to the filter screen; this activity stays on the back stack.
                bitmapCollage.compress(Bitmap.CompressFormat.JPEG, 70, bs);
                byte[] b = bs.toByteArray();
                Intent intent = new Intent(CollageActivity.this, CollageFilterActivity.class);
                intent.putExtra("byte_array", b);
                startActivity(intent);
            }
        });
        // Every edit-bar button shares the onClick(View) switch, which tells them apart by view
        // id.
        replaceImageButton.setOnClickListener(this);
        rotateImageButton.setOnClickListener(this);
        collageEditBarButton.setOnClickListener(this);
        stickerButton.setOnClickListener(this);
        frameButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        flipHorizontalButton.setOnClickListener(this);
        flipVerticalButton.setOnClickListener(this);
        borderColorButton.setOnClickListener(this);
        roundCornerButton.setOnClickListener(this);
        textSizeButton.setOnClickListener(this);
        textColorButton.setOnClickListener(this);
        // Text colors picked in this dialog reach onColorSelected, which colors the text view at
        // selectedTextId.
        colorPickerDialog.setOnColorSelectedListener(this);
        textSizeBar.setOnSeekBarChangeListener(this);

        // The category chooser gets the icon and name arrays plus the fragment manager and is
        // shown as a horizontal, fixed-size list.
        adapter = new StickerCategoryChooserAdapter(this, categoryIcons, categoryNames, getSupportFragmentManager());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        stickerCategoryView.setLayoutManager(layoutManager);
        stickerCategoryView.setHasFixedSize(true);
        stickerCategoryView.setAdapter(adapter);
        //To fetch the frames from server
        if (isNetworkConnected())
            getFrames();
        else
            Toast.makeText(CollageActivity.this, "No internet connected can't load frames", Toast.LENGTH_SHORT).show();

        // Piece selection needs no extra work here; the edit actions later ask
        // collageView.getSelectedPiece() directly.
        collageView.setOnPieceSelectedListener(new PuzzleView.OnPieceSelectedListener() {
            @Override
            public void onPieceSelected(PuzzlePiece puzzlePiece, int position) {

            }
        });
    }


    /**
     * Looks up all views, configures the toolbar and sets up collageView. It must run after
     * collageLayout is set and before anything in onCreate uses the buttons, seekbars or
     * collageLayoutBoundary.
     */
    private void initializeView() {
        //Initialize the toolbar icons
        LinearLayout mTopToolbar = (LinearLayout) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) mTopToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Edit Picture");
        ImageView menuViewButton = (ImageView) mTopToolbar.findViewById(R.id.menu_button);
        ImageView saveButton = (ImageView) mTopToolbar.findViewById(R.id.save_icon);
        undoButton = (ImageButton) mTopToolbar.findViewById(R.id.undo_icon);
        nextButton = (ImageButton) mTopToolbar.findViewById(R.id.next_button);
        ImageButton cameraButton = (ImageButton) mTopToolbar.findViewById(R.id.camera_button);
        // Camera, menu and save icons are hidden and only undo and next remain; the save listener
        // below is still attached to the hidden icon.
        cameraButton.setVisibility(View.GONE);
        menuViewButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo does nothing until savedBitmap holds a bitmap; confirming puts that bitmap
                // back into frameView and hides the undo button.
                if (savedBitmap != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CollageActivity.this);
                    builder.setMessage("Do you want to remove the frame from image?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            frameView.setImageBitmap(savedBitmap);
                            undoButton.setVisibility(View.GONE);
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    removeFrameAlert = builder.create();
                    removeFrameAlert.show();
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CollageActivity.this, R.style.DialogStyle);
                alertDialogBuilder.setMessage("Do you want to save this picture?");
                alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reads the drawing cache of the collage container as the image to save.
                        Bitmap bitmap = collageLayoutBoundary.getDrawingCache();
                        FileOutputStream fos = null;
                        try {
                            // Writes to a "Gallery App" folder on external storage with a name of
                            // "edited_" plus the current time in milliseconds and ".jpg", so each
                            // save gets a new file.
                            savePath = new File(Environment.getExternalStorageDirectory() + "/Gallery App", "edited_" + System.currentTimeMillis() + ".jpg");
                            fos = new FileOutputStream(savePath, true);
                            // Saved at JPEG quality 100, unlike the quality 70 used when handing
                            // the collage to the filter screen.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            if (fos != null) {
                                fos.close();
                            }
                            Toast.makeText(CollageActivity.this, "Picture Saved", Toast.LENGTH_SHORT).show();
                            // The media scanner broadcast makes the new file appear in gallery
                            // listings.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(savePath)));
                            Intent intent = new Intent(CollageActivity.this, ImageDisplayActivity.class);
                            startActivity(intent);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // finish() runs after the try block, so the activity closes whether or not
                        // writing succeeded.
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.create().show();
            }
        });
        collageLayoutBoundary = (RelativeLayout) findViewById(R.id.collage_layout);
        collageView = (PuzzleView) findViewById(R.id.collage_view);
        // The layout decides how many slots exist and where they are; pieces are added in onCreate
        // after this. Dividing lines are not drawn, and a padding of 10 leaves a gap around each
        // piece.
        collageView.setPuzzleLayout(collageLayout);
        collageView.setTouchEnable(true);
        collageView.setNeedDrawLine(false);
        collageView.setNeedDrawOuterLine(false);
        collageView.setLineSize(4);
        collageView.setLineColor(getResources().getColor(R.color.colorPrimary));
        collageView.setSelectedLineColor(getResources().getColor(R.color.colorPrimary));
        collageView.setHandleBarColor(getResources().getColor(R.color.colorPrimary));
        collageView.setAnimateDuration(300);
        // This background is what the border color button changes later, and it shows through the
        // padding around the pieces.
        collageView.setBackgroundColor(getResources().getColor(R.color.colorControlHighlight));
        collageView.setPiecePadding(10);
        roundCornerMeasureSeekbar = (DegreeSeekBar) findViewById(R.id.round_corner_measure_seekbar);
        // Starts at 0 here; onCreate then resets it to the view's line size.
        roundCornerMeasureSeekbar.setCurrentDegrees(0);
        textSizeBar = (SeekBar) findViewById(R.id.text_size_seekbar);
        frameView = (ImageView) findViewById(R.id.image_frame);
        mainImage = (ImageView) findViewById(R.id.main_image_view);
        // The main image is decoded at full resolution, unlike the half-size pieces, and stretched
        // with FIT_XY to fill its view.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(photo).getAbsolutePath());
        mainImage.setImageBitmap(bitmap);
        mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
        replaceImageButton = (ImageButton) findViewById(R.id.change_image_button);
        rotateImageButton = (ImageButton) findViewById(R.id.rotate_image_button);
        collageEditBarButton = (ImageButton) findViewById(R.id.collage_edit_bar_button);
        stickerButton = (ImageButton) findViewById(R.id.stickers_button);
        frameButton = (ImageButton) findViewById(R.id.frames_button);
        textButton = (ImageButton) findViewById(R.id.text_button);
        flipHorizontalButton = (ImageButton) findViewById(R.id.flip_horizontal_image_button);
        flipVerticalButton = (ImageButton) findViewById(R.id.flip_vertical_image_button);
        borderColorButton = (ImageButton) findViewById(R.id.border_color_image_button);
        roundCornerButton = (ImageButton) findViewById(R.id.round_corner_image_button);
        textSizeButton = (ImageButton) findViewById(R.id.text_size_button);
        textColorButton = (ImageButton) findViewById(R.id.text_color_button);
        collageEditBarLayout = (LinearLayout) findViewById(R.id.collage_edit_bar);
        textEditBar = (LinearLayout) findViewById(R.id.text_edit_bar);
        stickersBarLayout = (RelativeLayout) findViewById(R.id.sticker_tab);
        framesBarLayout = (RelativeLayout) findViewById(R.id.frames_tab);
        textSizeBarLayout = (RelativeLayout) findViewById(R.id.text_size_bar);
        stickerCategoryView = (RecyclerView) findViewById(R.id.stickers_category_view);
        collageFramesView = (RecyclerView) findViewById(R.id.collage_frame_view);
        adLayout = (RelativeLayout) findViewById(R.id.ads_layout);
    }

    @Override
    public void onClick(View view) {
        // Piece actions (replace, rotate, flip) check that a piece is selected first and otherwise
        // show a toast. Panel buttons toggle: a second press conceals the panel, while a first
        // press closes the other open panels and then reveals its own. Grey marks the active
        // button, black an inactive one.
        switch (view.getId()) {
            case R.id.change_image_button:
                if (collageView.getSelectedPiece() == false) {
                    Toast.makeText(this, "Please select the image to replace", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The picked image comes back in onActivityResult under PICK_IMAGE.
                    startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE);
                }
                break;
            case R.id.rotate_image_button:
                if (collageView.getSelectedPiece() == false) {
                    Toast.makeText(this, "Please select the image to rotate", Toast.LENGTH_SHORT).show();
                } else {
                    // Each press turns the selected piece by 90 degrees, so four presses return it
                    // to its start.
                    collageView.rotate(90.f);
                }

                break;
            case R.id.collage_edit_bar_button:
                if (isCollageEditBarVisible) {
                    collageEditBarButton.setBackgroundColor(getResources().getColor(R.color.black));
                    isCollageEditBarVisible = false;
                    animatedConceal(collageEditBarLayout);
                } else {
                    // Before opening the edit bar, each other open panel is concealed and its flag
                    // cleared, so the panels do not stack on each other.
                    if (isTextSizeBarVisible) {
                        isTextSizeBarVisible = false;
                        animatedConceal(textSizeBarLayout);
                    }
                    if (isTextEditBarVisible) {
                        textButton.setBackgroundColor(getResources().getColor(R.color.black));
                        isTextEditBarVisible = false;
                        animatedConceal(textEditBar);
                    }
                    if (isFramesBarVisible) {
                        frameButton.setBackgroundColor(getResources().getColor(R.color.black));
                        isFramesBarVisible = false;
                        animatedConceal(framesBarLayout);
                    }
                    if (isRoundCornerSeekbarVisible) {
                        isRoundCornerSeekbarVisible = false;
                        animatedConceal(roundCornerMeasureSeekbar);
                    }

                    if (isStickersBarVisible) {
                        stickerButton.setBackgroundColor(getResources().getColor(R.color.black));
                        isStickersBarVisible = false;
                        animatedConceal(stickersBarLayout);
                    }
                    collageEditBarButton.setBackgroundColor(getResources().getColor(R.color.grey));
                    isCollageEditBarVisible = true;
                    animatedReveal(collageEditBarLayout);
                }
                break;
            case R.id.flip_horizontal_image_button:
                if (collageView.getSelectedPiece() == false) {
                    Toast.makeText(this, "Please select the image to flip", Toast.LENGTH_SHORT).show();
                } else {
                    collageView.flipHorizontally();

                }
                break;
            case R.id.flip_vertical_image_button:
                if (collageView.getSelectedPiece() == false) {
                    Toast.makeText(this, "Please select the image to flip", Toast.LENGTH_SHORT).show();
                } else {
                    collageView.flipVertically();
                }
                break;
            case R.id.border_color_image_button:
                // Uses a fresh dialog each time, separate from colorPickerDialog, so border colors
                // never reach onColorSelected; the chosen color becomes the collageView
                // background. The palette comes from the colors_array resource and is laid out in
                // 4 columns.
                final int[] colors = getResources().getIntArray(R.array.colors_array);
                final ColorPickerDialog colorPicker = new ColorPickerDialog();
                colorPicker.initialize(R.string.color_border_choose, colors, R.color.black, 4, colors.length);
                colorPicker.show(getFragmentManager(), "dialog");
                colorPicker.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                    public void onColorSelected(int color) {
                        collageView.setBackgroundColor(color);
                    }
                });
                break;
            // The radius bar is opened from inside the edit bar, so opening it closes the edit
            // bar. Concealing the bar also clears its flag inside animatedConceal.
            case R.id.round_corner_image_button:
                if (isRoundCornerSeekbarVisible) {
                    isRoundCornerSeekbarVisible = false;
                    animatedConceal(roundCornerMeasureSeekbar);
                } else {
                    if (isCollageEditBarVisible) {
                        collageEditBarButton.setBackgroundColor(getResources().getColor(R.color.black));
                        isCollageEditBarVisible = false;
                        animatedConceal(collageEditBarLayout);
                    }
                    isRoundCornerSeekbarVisible = true;
                    animatedReveal(roundCornerMeasureSeekbar);
                }
                break;
            case R.id.frames_button:
                if (isFramesBarVisible) {
                    frameButton.setBackgroundColor(getResources().getColor(R.color.black));
                    isFramesBarVisible = false;
                    animatedConceal(framesBarLayout);
                } else {
                    if (isTextSizeBarVisible) {
                        isTextSizeBarVisible = false;
                        animatedConceal(textSizeBarLayout);
                    }
                    if (isTextEditBarVisible) {
                        textButton.setBackgroundColor(getResources().getColor(R.color.black));
                        isTextEditBarVisible = false;
                        animatedConceal(textEditBar);
                    }
                    if (isStickersBarVisible) {
                        stickerButton.setBackgroundColor(getResources().getColor(R.color.black));
                        isStickersBarVisible = false;
                        animatedConceal(stickersBarLayout);
                    }
                    if (isRoundCornerSeekbarVisible) {
                        isRoundCornerSeekbarVisible = false;
                        animatedConceal(roundCornerMeasureSeekbar);
                    }
                    if (isCollageEditBarVisible) {
                        collageEditBarButton.setBackgroundColor(getResources().getColor(R.color.black));
                        isCollageEditBarVisible = false;
                        animatedConceal(collageEditBarLayout);
                    }
                    // Besides highlighting the frames button, the sticker and text buttons are set
                    // back to black.
                    frameButton.setBackgroundColor(getResources().getColor(R.color.grey));
                    stickerButton.setBackgroundColor(getResources().getColor(R.color.black));
                    textButton.setBackgroundColor(getResources().getColor(R.color.black));
                    isFramesBarVisible = true;
                    animatedReveal(framesBarLayout);
                }
                break;
            case R.id.stickers_button:
                if (isStickersBarVisible) {
                    stickerButton.setBackgroundColor(getResources().getColor(R.color.black));
                    isStickersBarVisible = false;
                    animatedConceal(stickersBarLayout);
                } else {
                    if (isTextSizeBarVisible) {
                        isTextSizeBarVisible = false;
                        animatedConceal(textSizeBarLayout);
                    }
                    if (isTextEditBarVisible) {
                        textButton.setBackgroundColor(getResources().getColor(R.color.black));
                        isTextEditBarVisible = false;
                        animatedConceal(textEditBar);
                    }
                    if (isFramesBarVisible) {
                        frameButton.setBackgroundColor(getResources().getColor(R.color.black));
                        isFramesBarVisible = false;
                        animatedConceal(framesBarLayout);
                    }
                    if (isRoundCornerSeekbarVisible) {
                        isRoundCornerSeekbarVisible = false;
                        animatedConceal(roundCornerMeasureSeekbar);
                    }
                    if (isCollageEditBarVisible) {
                        collageEditBarButton.setBackgroundColor(getResources().getColor(R.color.black));
                        isCollageEditBarVisible = false;
                        animatedConceal(collageEditBarLayout);
                    }

                    stickerButton.setBackgroundColor(getResources().getColor(R.color.grey));
                    frameButton.setBackgroundColor(getResources().getColor(R.color.black));
                    textButton.setBackgroundColor(getResources().getColor(R.color.black));
                    isStickersBarVisible = true;
                    animatedReveal(stickersBarLayout);
                }
                break;
            // Each press adds a new text view and marks the screen as changed. The size bar is
            // reset to 0, which fires onProgressChanged when the progress actually changes,
            // applying that size to the text view at selectedTextId. Every open panel is then
            // closed, including the text edit bar.
            case R.id.text_button:
                changes = true;
                textSizeBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.grey_light), PorterDuff.Mode.MULTIPLY);
                stickerButton.setBackgroundColor(getResources().getColor(R.color.black));
                frameButton.setBackgroundColor(getResources().getColor(R.color.black));
                textButton.setBackgroundColor(getResources().getColor(R.color.grey));
                textSizeBar.setProgress(0);
                if (isFramesBarVisible) {
                    frameButton.setBackgroundColor(getResources().getColor(R.color.black));
                    isFramesBarVisible = false;
                    animatedConceal(framesBarLayout);
                }
                if (isTextSizeBarVisible) {
                    isTextSizeBarVisible = false;
                    animatedConceal(textSizeBarLayout);
                }
                if (isTextEditBarVisible) {
                    textButton.setBackgroundColor(getResources().getColor(R.color.black));
                    isTextEditBarVisible = false;
                    animatedConceal(textEditBar);
                }
                if (isStickersBarVisible) {
                    stickerButton.setBackgroundColor(getResources().getColor(R.color.black));
                    isStickersBarVisible = false;
                    animatedConceal(stickersBarLayout);
                }
                if (isRoundCornerSeekbarVisible) {
                    isRoundCornerSeekbarVisible = false;
                    animatedConceal(roundCornerMeasureSeekbar);
                }
                if (isCollageEditBarVisible) {
                    collageEditBarButton.setBackgroundColor(getResources().getColor(R.color.black));
                    isCollageEditBarVisible = false;
                    animatedConceal(collageEditBarLayout);
                }
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                draggableTextView = new DraggableTextView(this);
                draggableTextView.setId(textViewCount);
                // Assumes DraggableTextView already carries MarginLayoutParams from its
                // constructor; getLayoutParams would otherwise give null or fail the cast.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) draggableTextView.getLayoutParams();
                layoutParams.width = Math.round(getResources().getDimension(R.dimen._150sdp));
                layoutParams.height = Math.round(getResources().getDimension(R.dimen._125sdp));
                // nextInt(499) yields 0 to 498, so each margin falls between 1 and 499 pixels; for
                // example a draw of 0 gives 1 and a draw of 498 gives 499.
                layoutParams.leftMargin = new Random().nextInt(499) + 1;
                layoutParams.topMargin = new Random().nextInt(499) + 1;
                draggableTextView.setLayoutParams(layoutParams);
                // The id is assigned before the increment, so the first text view gets id 0,
                // matching its index 0 in the list.
                textViewCount++;
                draggableTextViewArray.add(draggableTextView);
                collageLayoutBoundary.addView(draggableTextView);
                break;
            case R.id.text_size_button:
                // Acts only when one of the text views holds focus, and a window has only one
                // focused view, so at most one entry toggles the size bar. Opening it closes the
                // text edit bar.
                for (int i = 0; i < draggableTextViewArray.size(); i++) {
                    if (draggableTextViewArray.get(i).hasFocus()) {
                        if (isTextSizeBarVisible) {
                            isTextSizeBarVisible = false;
                            animatedConceal(textSizeBarLayout);
                        } else {
                            if (isTextEditBarVisible) {
                                textButton.setBackgroundColor(getResources().getColor(R.color.black));
                                isTextEditBarVisible = false;
                                animatedConceal(textEditBar);
                            }
                            isTextSizeBarVisible = true;
                            animatedReveal(textSizeBarLayout);
                        }
                    }
                }
                break;
            case R.id.text_color_button:
                // Opens the shared colorPickerDialog only when a text view is focused, so a chosen
                // color always has a text view to apply to.
                for (int i = 0; i < draggableTextViewArray.size(); i++) {
                    if (draggableTextViewArray.get(i).hasFocus()) {
                        final int[] textColors = getResources().getIntArray(R.array.colors_array);
                        colorPickerDialog.initialize(R.string.color_text_choose, textColors, R.color.colorControlHighlight, 4, textColors.length);
                        colorPickerDialog.show(getFragmentManager(), "dialog");
                    }
                }
                break;
        }
    }

    // Shows the view with a circular reveal animation
    private void animatedReveal(View view) {
        // The reveal grows from the view's center to half its larger side; a 600x200 view reveals
        // from (300, 100) out to radius 300. The view must be made visible for the reveal to show,
        // and before Lollipop it just appears without animation.
        int cx = view.getMeasuredWidth() / 2;
        int cy = view.getMeasuredHeight() / 2;
        int radius = Math.max(view.getWidth(), view.getHeight()) / 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, radius);
            view.setVisibility(View.VISIBLE);
            anim.start();
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    // Hides the view with a circular conceal animation
    private void animatedConceal(final View myView) {

        // Shrinks from half the view's width to nothing around its center, for example 300 to 0
        // for a 600-wide view. The view becomes GONE only when the animation ends, while before
        // Lollipop it is set INVISIBLE at once and keeps its space. The round-corner flag is
        // cleared here, so callers hiding that bar stay in step.
        int cx = myView.getMeasuredWidth() / 2;
        int cy = myView.getMeasuredHeight() / 2;

        int initialRadius = myView.getWidth() / 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Animator anim =
                    ViewAnimationUtils.createCircularReveal(myView, cx, cy, initialRadius, 0);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    myView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            if (myView == roundCornerMeasureSeekbar) isRoundCornerSeekbarVisible = false;
            anim.start();
        } else {
            myView.setVisibility(View.INVISIBLE);
            if (myView == roundCornerMeasureSeekbar) isRoundCornerSeekbarVisible = false;
        }
    }

    /**
     * Hides sticker and text borders, captures the container, then shows them again, so the
     * returned bitmap holds only the collage content. The stickerView and draggableTextView fields
     * are set whenever a sticker or text view is added, so each loop runs only after at least one
     * was added.
     */
    private Bitmap getCollageBitmap(RelativeLayout layoutboundary) {


        if(stickerView != null) {
            for(int i = 0; i < stickerViewArray.size(); i++) {
                if(!(stickerViewArray.get(i) == null)){
                    stickerViewArray.get(i).setBorderInvisible();
                }
            }
        }

        if(draggableTextView != null) {
            for(int i = 0; i < draggableTextViewArray.size(); i++) {
                if(!(draggableTextViewArray.get(i) == null)){
                    draggableTextViewArray.get(i).setBordersAndIconsInvisible();
                }
            }
        }


        //Capture the layout into a bitmap
        layoutboundary.setDrawingCacheEnabled(true);
        // The borders must be hidden before the cache is built; building first would bake the
        // borders and icons into the image.
        layoutboundary.buildDrawingCache();
        Bitmap bmap = Bitmap.createBitmap(layoutboundary.getDrawingCache());
        layoutboundary.setDrawingCacheEnabled(false);


        //Redraw the borders of stickerViews and textViews, after having finished getting the bitmap
        if(stickerView != null) {
            // Borders are shown again only after the bitmap has been created from the cache.
            for(int i = 0; i < stickerViewArray.size(); i++) {
                if(!(stickerViewArray.get(i) == null)){
                    stickerViewArray.get(i).setBorderVisible();
                }
            }
        }

        if(draggableTextView != null) {
            for(int i = 0; i < draggableTextViewArray.size(); i++) {
                if(!(draggableTextViewArray.get(i) == null)){
                    draggableTextViewArray.get(i).setBordersAndIconsVisible();
                }
            }
        }

        return bmap;
    }


    /**
     * Makes the given text view the edit target: its id becomes selectedTextId, and its edit
     * button is the only one left pressed. The view must be in draggableTextViewArray, because
     * indexOf returns -1 otherwise and get(-1) throws. Every other panel is closed and the text
     * edit bar is revealed even if it was already open.
     */
    public void showTextEditPanel(DraggableView view) {

        selectedTextId = view.getId();
        int indexOfDraggableTextView = draggableTextViewArray.indexOf(view);

        //reset all pressedEditTextButtons
        for(int i = 0; i < draggableTextViewArray.size(); i++) {
            // Every text view's edit button is released first, so exactly one is left pressed
            // after the next step.
            draggableTextViewArray.get(i).setUnPressedEditButton();
        }

        draggableTextViewArray.get(indexOfDraggableTextView).setPressedEditButton(view);
        isTextEditBarVisible = false;

        if (isTextSizeBarVisible) {
            isTextSizeBarVisible = false;
            animatedConceal(textSizeBarLayout);
        }

        if (isStickersBarVisible) {
            stickerButton.setBackgroundColor(getResources().getColor(R.color.black));
            isStickersBarVisible = false;
            animatedConceal(stickersBarLayout);
        }

        if (isFramesBarVisible) {
            isFramesBarVisible = false;
            animatedConceal(framesBarLayout);
        }
        if (isRoundCornerSeekbarVisible) {
            isRoundCornerSeekbarVisible = false;
            animatedConceal(roundCornerMeasureSeekbar);
        }
        if (isCollageEditBarVisible) {
            collageEditBarButton.setBackgroundColor(getResources().getColor(R.color.black));
            isCollageEditBarVisible = false;
            animatedConceal(collageEditBarLayout);
        }

        // The frames conceal above does not recolor frameButton, but this block sets it, the
        // sticker button and the text button to their proper colors anyway.
        textButton.setBackgroundColor(getResources().getColor(R.color.grey));
        stickerButton.setBackgroundColor(getResources().getColor(R.color.black));
        frameButton.setBackgroundColor(getResources().getColor(R.color.black));
        isTextEditBarVisible = true;
        animatedReveal(textEditBar);
    }


    /**
     * Conceals the text edit bar and the text size bar when open, and turns the text button back
     * to black in either case.
     */
    public void hideEditTextPanel() {
        if (isTextEditBarVisible) {
            textButton.setBackgroundColor(getResources().getColor(R.color.black));
            isTextEditBarVisible = false;
            animatedConceal(textEditBar);

        }
        if (isTextSizeBarVisible) {
            textButton.setBackgroundColor(getResources().getColor(R.color.black));
            isTextSizeBarVisible = false;
            animatedConceal(textSizeBarLayout);

        }
    }

    //To fetch the frames from server
    private void getFrames() {
        // Called from onCreate only when a network is up. Sends a PUT with the JSON body
        // {"action":"getPhotoFramesUrls"} and hands the reply to parseResponse on the main thread;
        // on failure it shows a toast.
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "getPhotoFramesUrls");
        // Rewrites the stored URL field, so the preferred host stays in framesURL; when the
        // preference is unset the fallback is the same literal, which leaves the URL as it was.
        framesURL = framesURL.replace("203.0.113.10", PreferenceManager.getDefaultSharedPreferences(this).getString("server_host", "203.0.113.10"));

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                framesURL,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        parseResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(CollageActivity.this, "There was an error while fetching frames from the server", Toast.LENGTH_SHORT).show();
            }
        });

        // A new RequestQueue is made on each call and kept in the field that onDestroy stops.
        queue = Volley.newRequestQueue(this);
        queue.add(jsonObjReq);
    }


    //Parse the json response and retrieved frames are set to the array
    private void parseResponse(JSONObject response) {
        // Expects {"Return": [{"URL": "..."}, ...]}; a reply with two entries gives a frames array
        // of length 2 holding the two URLs in order. If an entry lacks "URL", the JSONException
        // leaves the remaining slots null. Without "Return", frames keeps its earlier value, and
        // the adapter is built from frames in every case.
        if (response.has("Return")) {
            try {
                JSONArray nearbyArray = response.getJSONArray("Return");
                frames = new String[nearbyArray.length()];
                for (int i = 0; i < nearbyArray.length(); i++) {
                    JSONObject jsonObject = nearbyArray.getJSONObject(i);
                    String url = jsonObject.getString("URL");
                    frames[i] = url;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(CollageActivity.this, "There was an error while fetching frames from the server", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(CollageActivity.this, "There was an error while fetching frames from the server", Toast.LENGTH_SHORT).show();
        }
        // The frame list is a horizontal, fixed-size RecyclerView on a black background.
        mAdapter = new CollageFrameSelectionAdapter(CollageActivity.this, frames);
        LinearLayoutManager layoutManager = new LinearLayoutManager(CollageActivity.this, LinearLayoutManager.HORIZONTAL, false);
        collageFramesView.setLayoutManager(layoutManager);
        collageFramesView.setHasFixedSize(true);
        collageFramesView.setBackgroundColor(getResources().getColor(R.color.black));
        collageFramesView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for PICK_IMAGE is handled; other request codes and cancelled
        // pickers are ignored.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            try {
                inputStream = getContentResolver().openInputStream(imageUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoded at half resolution like the original pieces so that replaced pieces match
            // their size.
            options.inSampleSize = 2;
            image = BitmapFactory.decodeStream(inputStream, null, options);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            collageView.replace(image);
        }
    }

    /**
     * The home button goes straight to the superclass back handling and skips the discard dialog
     * in this class's onBackPressed. The method returns false even when it handled the item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
        }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The progress value is used directly as the text size of the view at selectedTextId, so a
        // progress of 24 calls setTextSize(24). selectedTextId must be below the list size,
        // because get throws for an index out of range before the null check is reached.
        if (draggableTextViewArray.size() > 0) {
            if (draggableTextViewArray.get(selectedTextId) != null) {
                draggableTextViewArray.get(selectedTextId).setTextSize(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onColorSelected(int color) {
        // Has no size check, so it relies on the text color button, which shows the dialog only
        // when a text view is focused and therefore the list is non-empty.
        draggableTextViewArray.get(selectedTextId).setTextColor(color);
    }

    /**
     * Asks before leaving only after text has been added; "Yes" runs the normal back handling and
     * then finish(), while "No" just closes the dialog.
     */
    public void onBackPressed() {
        if (changes) {
            new AlertDialog.Builder(this)
                    .setMessage("Do you want to discard changes!")
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CollageActivity.super.onBackPressed();
                            finish();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();

        }

    }

    /**
     * Inner, non-static receiver so it can add to this activity's sticker list and container. Each
     * "sticker_url" extra becomes a new sticker view, 150sdp square, whose id is its index in
     * stickerViewArray.
     */
    public class StickerUrlBroadcast extends BroadcastReceiver {
        String stickerUrl;

        @Override
        public void onReceive(Context context, Intent intent) {
            stickerUrl = intent.getStringExtra("sticker_url");
            stickerView = new StickerTextView(context, stickerUrl);
            stickerView.setLayoutParams(new ViewGroup.LayoutParams(Math.round(getResources().getDimension(R.dimen._150sdp)),
                    Math.round(getResources().getDimension(R.dimen._150sdp))));
            stickerView.setId(stickerViewCount);
            stickerViewCount++;
            stickerViewArray.add(stickerView);
            collageLayoutBoundary.addView(stickerView);
        }
    }

    /**
     * Returns true if the device has an active network that is connected and available.
     *
     * @return whether a network connection is available
     */
    public boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when there is no default network, and the && chain
        // stops there before calling isConnected.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();

        return isConnected;
    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause keeps the two calls paired. startAdsCall
        // posts the ad refresh with no delay.
        super.onResume();
        nextButton.setVisibility(View.VISIBLE);;
        registerReceiver(stickerUrlBroadcast, new IntentFilter("sticker_broadcast"));
        startAdsCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the refresh here means no ad runnable is pending by the time onDestroy calls
        // destroyAds.
        unregisterReceiver(stickerUrlBroadcast);
        stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // getCurrentFocus() can be null when nothing has focus, and the NullPointerException from
        // the chained call is caught so that destroy goes on.
        try{
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0); // hide
        }catch(NullPointerException e){
            e.printStackTrace();
        }

        destroyAds();
        // Stopping the queue cancels frame requests still in flight.
        if (queue != null) queue.stop();
    }

    /**
     * Needs adLayout from initializeView, so it must run after it. The ad load is requested
     * whatever the network state, but the view is only shown when connected. The listener is
     * attached after loadAd is called.
     */
    private void initializeAds() {
        adView = new AdView(this, getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
        adLayout.addView(adView);
        adView.loadAd();
        if(isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        setAdsListener();
    }

    private final void updateUIAds() {
        // Online, it requests one new ad and does not reschedule itself. Offline, it reposts
        // itself after networkRefreshTime, so it retries every 10 seconds until a network is back
        // and then loads once.
        if(isNetworkConnected()) {
            adView.loadAd();
        } else {
            // retry later while offline
            timerValue = networkRefreshTime;
            // Removing pending callbacks before posting keeps at most one refresh runnable
            // waiting.
            adsHandler.removeCallbacks(sendUpdatesAdsToUI);
            adsHandler.postDelayed(sendUpdatesAdsToUI, timerValue);
        }
    }

    // Starts the ad refresh calls
    public void startAdsCall() {

        // Sets the ad view's visibility from the current network state, then queues one immediate
        // refresh after clearing any pending one.
        Log.i(LOG_TAG, "Starts");
        if(isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);
    }

    // Stops the ad refresh calls
    public void stopAdsCall() {

        // Removes any pending refresh so nothing touches the ad view while the activity is paused.
        Log.e(LOG_TAG, "Ends");
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
    }

    /**
     * Destroy preloaded Ad
     */
    public void destroyAds() {
        Log.e(LOG_TAG, "Destroy");
        // Sets the field to null after destroying the ad view, so this must run only after
        // stopAdsCall has removed the refresh runnable.
        adView.destroy();
        adView = null;
    }

    private void setAdsListener() {
        // A loaded ad shows the banner and an error hides it, logging a readable reason taken from
        // getErrorReason.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded(Ad ad) {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(LOG_TAG,"onAdFailedToLoad: " + getErrorReason(adError.getErrorCode()));
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(LOG_TAG, "onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }

        });
    }


    private String getErrorReason(int errorCode) {
        // Maps the four known ad error codes to short labels; any other code gives an empty
        // string.
        String errorReason = "";
        switch(errorCode) {
            case AdError.NETWORK_ERROR_CODE:
                errorReason = "Network Error";
                break;
            case AdError.INTERNAL_ERROR_CODE:
                errorReason = "Internal Error";
                break;
            case AdError.NO_FILL_ERROR_CODE:
                errorReason = "No Fill";
                break;
            case AdError.SERVER_ERROR_CODE:
                errorReason = "Server Error";
                break;
        }
        return errorReason;
    }
}
