/*
 * Guards a private collection of images and videos behind a stored password, then shows their
 * thumbnails in a grid. On first run it shows the setup layout, otherwise the password form; a
 * correct password starts GetBitmaps and reveals the grid. GetBitmaps is a static nested task, so
 * it works only through the static fields here: context, the view references, directory,
 * mSharedPreference and the lists. It drops entries whose file is gone from the app's files
 * folder, writes the trimmed name, path and album lists back to preferences, builds thumbnails and
 * hands them to a new PhotoAdapter. Grid positions index the name list and the stored path list in
 * parallel, and a click opens the image screen or the video screen.
 */
package com.example.utility.galleryapp.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.button.MaterialButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.ForgetPasswordActivity;
import com.example.utility.galleryapp.activity.PrivateDetailedImage;
import com.example.utility.galleryapp.activity.QuestionActivity;
import com.example.utility.galleryapp.activity.VideoGridActivity;
import com.example.utility.galleryapp.activity.VideoPlayActivity;
import com.example.utility.galleryapp.adapter.PhotoAdapter;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.preferences.SharedPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrivateFragment extends Fragment {

    /**
     * The views are static so GetBitmaps can reach them; they refer to whatever initializeView
     * last found.
     */
    private static LinearLayout initialLayout;
    private static LinearLayout passwordLayout;
    private static TextView noImagesText;
    private static GridView privateGird;
    private TextInputLayout passwordFieldLayout;
    private TextInputEditText passwordEditText;
    private MaterialButton addSecurityButton;
    private MaterialButton forgetPasswordButton;
    private MaterialButton enterButton;
    /**
     * File names inside directory, in grid order.
     */
    public static ArrayList<String> privatePictures = new ArrayList<>();
    /**
     * Stored paths kept at the same index as privatePictures; each click passes one on as the
     * filePath extra.
     */
    public static ArrayList<String> privatePicturesPaths = new ArrayList<>();
    private boolean firstRun;
    /**
     * Context that GetBitmaps uses for its progress dialog and preference reads; onCreate sets it
     * and onResume resets it.
     */
    public static Context context;
    private static SharedPreference mSharedPreference;
    /**
     * Thumbnails the grid shows; each finished GetBitmaps replaces the whole list.
     */
    public static ArrayList<Bitmap> bitmapsListNew = new ArrayList<>();
    /**
     * The app's files folder, set at the end of onCreateView and used to resolve each stored name.
     */
    private static File directory;
    public static PhotoAdapter adapter;
    private AnalyticSingletonClass mAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before any GetBitmaps is built, because its constructor creates the progress
        // dialog from this context.
        context = getContext();
        mAnalytics = new AnalyticSingletonClass(getContext());
        mSharedPreference = new SharedPreference(getContext());
        privatePictures = SharedPreference.loadSharedPreferencesLogList(getContext());
        privatePicturesPaths = mSharedPreference.getPrivateItemsPaths();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_private, container, false);

        // Sending screen analytics
        mAnalytics.sendScreenAnalytics(getActivity(), "Private Module Screen");

        initializeView(view);
        privateGird.setVisibility(View.GONE);

        // set inputtype and transformation for password
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // create share preference object
        mSharedPreference = new SharedPreference(getActivity());
        // When firstRun is true the setup button shows, otherwise the password form.
        firstRun = mSharedPreference.getFirstRun();
        noImagesText.setVisibility(View.GONE);
        if (firstRun) {
            initialLayout.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.GONE);
        } else {
            initialLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.VISIBLE);
        }

        //forget password button listener
        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalytics.sendEventAnalytics("Forget Password Button", "Clicked");
                startActivity(new Intent(getActivity(), ForgetPasswordActivity.class));
            }
        });

        // enter button listener
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String securityPassword = mSharedPreference.getpassword();
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Compares the entry with the stored password as plain strings. On a match the
                // grid is loaded again and the password controls are hidden, which lets
                // onPostExecute tell that the user is logged in.
                if (passwordEditText.getText().toString().equals(securityPassword)) {
                    passwordFieldLayout.setError(null);
                    new GetBitmaps().execute("");
                    Toast.makeText(getActivity(), "Successful", Toast.LENGTH_SHORT).show();
                    privateGird.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.GONE);
                    enterButton.setVisibility(View.GONE);
                    forgetPasswordButton.setVisibility(View.GONE);
                    // Login Event
                    mAnalytics.sendEventAnalytics("Private Module", "Logged In");
                } else {
                    // A wrong entry shows an error and clears the field.
                    passwordFieldLayout.setError("Incorrect Password");
                    passwordEditText.setText("");
                }
            }
        });

        //image/video grid view listener
        privateGird.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The paths are reread so changes made by the opened screens are seen; position
                // must be in range for both this list and privatePictures.
                privatePicturesPaths = mSharedPreference.getPrivateItemsPaths();
                // A .jpg suffix on the stored path picks the image screen; any other suffix is
                // treated as a video.
                if (privatePicturesPaths.get(position).endsWith(".jpg")) {
                    mAnalytics.sendEventAnalytics("Private Image", "Selected");
                    Intent intent = new Intent(getActivity(), PrivateDetailedImage.class);
                    intent.putExtra("position", position);
                    intent.putExtra("filePath", privatePicturesPaths.get(position));
                    startActivity(intent);
                } else {
                    mAnalytics.sendEventAnalytics("Private Video", "Selected");
                    // The video is resolved by its name in directory and made readable by all
                    // users before its absolute path goes to the player.
                    File f = new File(directory, privatePictures.get(position));
                    f.setReadable(true, false);
                    Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                    intent.putExtra("absolutepath", f.getAbsolutePath());
                    intent.putExtra("position", position);
                    intent.putExtra("isprivate", true);
                    intent.putExtra("filePath", privatePicturesPaths.get(position));
                    startActivity(intent);
                }
            }
        });

        //add security button listener
        addSecurityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), QuestionActivity.class));
            }
        });

        // directory must be set here because onViewCreated starts GetBitmaps next, and that task
        // resolves every name against it.
        ContextWrapper cw = new ContextWrapper(getContext());
        directory = cw.getFilesDir();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs right after the view exists, so the grid is filled behind the password form and
        // stays hidden until the password matches.
        GetBitmaps getBitmapsTask = new GetBitmaps();
        getBitmapsTask.execute();

    }

    private void initializeView(View view) {
        noImagesText = (TextView) view.findViewById(R.id.no_images_text);
        initialLayout = (LinearLayout) view.findViewById(R.id.initial_step_layout);
        passwordLayout = (LinearLayout) view.findViewById(R.id.password_input_layout);
        passwordFieldLayout = (TextInputLayout) view.findViewById(R.id.password_layout);
        passwordEditText = (TextInputEditText) view.findViewById(R.id.password_edit_text);
        addSecurityButton = (MaterialButton) view.findViewById(R.id.add_security_button);
        forgetPasswordButton = (MaterialButton) view.findViewById(R.id.forget_password_button);
        enterButton = (MaterialButton) view.findViewById(R.id.enter_button);
        privateGird = (GridView) view.findViewById(R.id.private_grid);
    }

    /**
     * Being static, the task holds no reference to the fragment; all input and output go through
     * the static fields, so these must be set before execute is called.
     */
    public static class GetBitmaps extends AsyncTask<String, Void, Void> {

        private ProgressDialog progressDialog;
        // Filled in the background and shown only in onPostExecute, so a task still running
        // never adds to the list the grid shows or another task fills.
        private ArrayList<Bitmap> bitmaps = new ArrayList<>();

        public GetBitmaps() {
            // The dialog is built from the static context, so context must point at a live
            // activity whenever a task is created.
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            privatePictures = SharedPreference.loadSharedPreferencesLogList(context);
            List<String> allUriStrings = new ArrayList<String>();
            // The paths and album names are kept in step with the names, one entry each.
            ArrayList<String> paths = mSharedPreference.getPrivateItemsPaths(), albums = mSharedPreference.getPrivateAlbumsName();
            ArrayList<String> keptPaths = new ArrayList<>(), keptAlbums = new ArrayList<>();
            // Example: for names [a.jpg, b.mp4, c.jpg] with b.mp4 gone, the loop keeps [a.jpg,
            // c.jpg] and the path and album entries at indexes 0 and 2, giving two thumbnails.
            for (int i = 0; i < privatePictures.size(); i++) {
                File f = new File(directory, privatePictures.get(i));
                if (f.exists()) {
                    allUriStrings.add(privatePictures.get(i));
                    keptPaths.add(paths.get(i));
                    keptAlbums.add(albums.get(i));
                    Bitmap bitmap = null;
                    // Images get a downsampled decode near 200 pixels and other files get a video
                    // mini thumbnail. Either result may be null and is still added, so thumbnail
                    // indexes match the names.
                    if (privatePictures.get(i).endsWith(".jpg")) {
                        bitmap = getThumbnailBitmap(f.getAbsolutePath(), 200);
                    } else {
                        bitmap = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                    }
                    bitmaps.add(bitmap);
                }
            }
            // Writes the trimmed lists back, so later reads and grid positions cover only files
            // that still exist.
            privatePictures = (ArrayList<String>) allUriStrings;
            SharedPreference.saveData(context, (ArrayList<String>) allUriStrings);
            mSharedPreference.setPrivateItemPaths(keptPaths);
            mSharedPreference.setPrivateAlbumsName(keptAlbums);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Runs on the main thread, so replacing the list and the adapter here happens on the
            // same thread that draws the grid.
            bitmapsListNew = bitmaps;
            adapter = new PhotoAdapter(context, bitmapsListNew, null);
            // An empty list shows the no-images text only when both the setup and password layouts
            // are hidden, that is after a correct password; before login the text stays hidden.
            if (bitmapsListNew.size() == 0) {
                if (passwordLayout.getVisibility() == View.GONE && initialLayout.getVisibility() == View.GONE) {
                    privateGird.setVisibility(View.GONE);
                    noImagesText.setVisibility(View.VISIBLE);
                } else {
                    noImagesText.setVisibility(View.GONE);
                }
            } else {
                noImagesText.setVisibility(View.GONE);
            }
            privateGird.setAdapter(adapter);
        }
    }

    /**
     * Decodes a file at reduced size: it reads only the bounds first, then decodes with
     * inSampleSize set to the longer side divided by thumbnailSize. BitmapFactory rounds that down
     * to a power of two, so a 4000x3000 photo gives 20, used as 16, for about 250x188. A longer
     * side under thumbnailSize gives 0 and a full-size decode. It returns null when the bounds
     * cannot be read.
     */
    private static Bitmap getThumbnailBitmap(final String path, final int thumbnailSize) {
        Bitmap bitmap;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if ((bounds.outWidth == -1) || (bounds.outHeight == -1)) {
            return null;
        }
        int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
                : bounds.outWidth;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = originalSize / thumbnailSize;
        bitmap = BitmapFactory.decodeFile(path, opts);
        return bitmap;
    }

    @Override
    public void onResume() {
        super.onResume();
        passwordEditText.setText("");
        // Reloads only when a task has already built an adapter and the shared context is one of
        // the three screens opened from the grid. context is then reset to this fragment's host
        // before the new task builds its dialog.
        if (adapter != null) {
            if (context instanceof VideoGridActivity || context instanceof PrivateDetailedImage || context instanceof VideoPlayActivity) {
                context = getContext();
                GetBitmaps getBitmapsTask = new GetBitmaps();
                getBitmapsTask.execute();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The field is also cleared in onResume, so a returning screen starts with an empty
        // password.
        passwordEditText.setText("");
    }
}
