/*
 * Lets the user pick an image, gets storage permission first, and passes the picked image through
 * a crop screen. The crop result opens the collage screen with the cropped file path and then
 * shows an interstitial ad. A button tap either starts the picker or asks for read and write
 * storage permission. The permission result either starts a picker or shows an explanation dialog,
 * whose Allow button asks again under a second request code. onActivityResult routes by request
 * code: a picked image goes to the cropper, the crop result goes to the collage screen, and a
 * result under PIC_CAPTURED is rotated by its EXIF orientation before it is handed on.
 */
package com.example.utility.galleryapp.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.button.MaterialButton;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.CollageActivity;
import com.example.utility.galleryapp.ads.InterstitialAdSingleton;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class EditImageFragment extends Fragment {

    private MaterialButton editButton;
    /**
     * Activity request code for both image pickers; onActivityResult matches it and sends the
     * returned URI to the cropper.
     */
    private int SELECT_PICTURE = 2;
    /**
     * Request code 1. onActivityResult treats a result under it as a captured photo, and
     * onRequestPermissionsResult matches the button's permission request against it, because that
     * request passes the literal 1.
     */
    private int PIC_CAPTURED = 1;
    /**
     * Folder that makeImageFile builds names under; it stays empty until onActivityResult stores a
     * picked image's URI path here.
     */
    private String filePath = "";
    /**
     * Holds the last name that makeImageFile built.
     */
    private String imageName = "";
    private AnalyticSingletonClass mAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalytics = new AnalyticSingletonClass(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_image, container, false);
        initializeView(view);
        mAnalytics.sendScreenAnalytics(getActivity(), "Choose Image Screen");
        // select picture listener
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mAnalytics.sendEventAnalytics("Select Image to edit", "Clicked");

                // The picker opens directly only when both storage permissions are already
                // granted; otherwise the request below uses code 1, which
                // onRequestPermissionsResult handles as PIC_CAPTURED.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent in = new Intent();
                    in.setType("image/*");
                    in.setAction(Intent.ACTION_GET_CONTENT);
                    // The result comes back to onActivityResult under SELECT_PICTURE, which hands
                    // the URI to the cropper.
                    startActivityForResult(in, SELECT_PICTURE);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        });
        return view;
    }

    private void initializeView(View view) {
        editButton = (MaterialButton) view.findViewById(R.id.edit_picture_button);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int[] error = {2, 2, 2};
        // Starts at 2, which is neither PERMISSION_GRANTED (0) nor PERMISSION_DENIED (-1), so the
        // denial checks below fire only after a refused result has been copied in.
        int[] storage = {2, 2};
        if (requestCode == PIC_CAPTURED) {
            int success = 0;
            // One granted entry is enough to set success. For results [GRANTED, DENIED] the picker
            // opens; for [DENIED, DENIED] storage becomes [-1, -1] and the explanation dialog is
            // shown.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    success = 1;
                } else {
                    storage[0] = grantResults[0];
                    storage[1] = grantResults[1];
                }
            }
            if (success != 0) {
                Intent in = new Intent();
                Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/Selfie Expert/");
                // Picks from the shared media store's image collection through a chooser; the
                // result returns under SELECT_PICTURE.
                in.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                in.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(in, "Select Picture"), SELECT_PICTURE);
            } else if (storage[0] == PackageManager.PERMISSION_DENIED) {
                checkStoragePermission();
            } else if (storage[1] == PackageManager.PERMISSION_DENIED) {
                checkStoragePermission();
            }
        } else if (requestCode == 2) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                checkStoragePermission();
            } else {
                Intent in = new Intent();
                Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/Selfie Expert/");
                in.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                in.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(in, "Select Picture"), SELECT_PICTURE);
            }
        }
    }

    /**
     * Shows the explanation dialog only while write permission is missing; if write is granted it
     * does nothing, even when read is not. Allow asks for write permission under code 2, which
     * leads back to onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Storage Read/Write Permission Required");
            builder.setMessage("This app requires read storage permission in order to load pictures from gallery and save images from selfies");
            builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Builds a File under filePath named by the current time in milliseconds followed by one
     * random digit from 1 to 8; for example, 1234567 and 3 give "12345673.jpg". The name is also
     * kept in imageName, and nothing is written to disk here.
     */
    private File makeImageFile() {
        Random rand = new Random();
        int random = rand.nextInt(8) + 1;
        imageName = String.valueOf(System.currentTimeMillis()) + random + ".jpg";
        File photo = new File(filePath, imageName);
        return photo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Under PIC_CAPTURED the result code only has to differ from cancelled; the other branches
        // below require RESULT_OK.
        if (requestCode == PIC_CAPTURED) {

            if (resultCode != Activity.RESULT_CANCELED) {
                File newPhoto = makeImageFile();
                // Asks the media scanner to index the file so it appears in gallery listings.
                getActivity().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newPhoto)));

                if (newPhoto.exists()) {

                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(newPhoto.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A missing orientation tag reads as ORIENTATION_UNDEFINED, which the default
                    // case below handles by returning without opening the collage screen.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    Bitmap bmtemp = BitmapFactory.decodeFile(newPhoto.getAbsolutePath());
                    // Each rotate case overwrites the same file with a full-quality JPEG of the
                    // rotated bitmap, since the false flag truncates instead of appending. A write
                    // error is only logged, and the collage screen still opens afterwards.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            Bitmap TempBitmap = rotateImage(bmtemp, 90);
                            try {
                                FileOutputStream fo = new FileOutputStream(newPhoto, false);
                                TempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                                fo.close();
                            } catch (FileNotFoundException e) {
                                Log.d("Store Error", "File not found: " + e.getMessage());
                            } catch (IOException e) {
                                Log.d("Store Error", "Error accessing file: " + e.getMessage());
                            }
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            Bitmap TempBitmap1 = rotateImage(bmtemp, 180);
                            try {
                                FileOutputStream fo = new FileOutputStream(newPhoto, false);
                                TempBitmap1.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                                fo.close();
                            } catch (FileNotFoundException e) {
                                Log.d("Store Error", "File not found: " + e.getMessage());
                            } catch (IOException e) {
                                Log.d("Store Error", "Error accessing file: " + e.getMessage());
                            }
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            Bitmap bitmap = rotateImage(bmtemp, 270);
                            try {
                                FileOutputStream fo = new FileOutputStream(newPhoto, false);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                                fo.close();
                            } catch (FileNotFoundException e) {
                                Log.d("Store Error", "File not found: " + e.getMessage());
                            } catch (IOException e) {
                                Log.d("Store Error", "Error accessing file: " + e.getMessage());
                            }
                            break;

                        // The image is already upright, so the file is not rewritten and the
                        // collage screen opens at once.
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;

                        default:
                            return;
                    }
                    Intent intent = new Intent(getContext(), CollageActivity.class);
                    intent.putExtra("image", newPhoto.getPath());
                    startActivity(intent);
                }
            }

        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                if (data != null) {
                    Uri imageUri = data.getData();
                    // Stores the picked URI's path as the folder that makeImageFile uses.
                    filePath = imageUri.getPath();
                    // Passing this fragment makes the crop result return to this onActivityResult
                    // under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(imageUri).start(getContext(), EditImageFragment.this);
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri resultUri = result.getUri();
                // The collage screen receives the cropped file path in the "image" extra, and the
                // ad is shown right after it is launched.
                Intent intent = new Intent(getContext(), CollageActivity.class);
                intent.putExtra("image", resultUri.getPath());
                startActivity(intent);
                showInterstitialAd();
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Toast.makeText(getContext(), "There was an error while cropping the image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a new filtered bitmap rotated by degree. For 90 or 270 the width and height swap, so
     * a 400x300 source becomes 300x400.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return bmp;
    }

    /**
     * Shows the ad held by the shared interstitial instance for this context.
     */
    private void showInterstitialAd() {
        InterstitialAdSingleton.getInstance(getContext()).showInterstitial();
    }

}
