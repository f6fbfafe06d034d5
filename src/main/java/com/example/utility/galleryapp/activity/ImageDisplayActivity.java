/*
 * Shows an album's pictures in a grid and lets the user select them to delete, move, copy or move
 * into app-private storage, while thumbnails are decoded in background batches. State is shared
 * through static fields: photosData is bound to AlbumFragment.imagesList, bitmapListR holds
 * thumbnails in the same index order for the pictures loaded so far, and globalCurrentIndex and
 * isCompleted track loading progress between runs of GetBitmapsNew. Static helpers such as
 * deleteImage reach the screen through the static context field, so they work only while this
 * activity is the one that last ran onCreate. A banner ad is loaded on resume, retried every ten
 * seconds while offline, stopped on pause and destroyed with the screen.
 */
package com.example.utility.galleryapp.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.adapter.PhotoAdapter;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;
import com.example.utility.galleryapp.fragment.AlbumFragment;
import com.example.utility.galleryapp.model.PhotoModel;
import com.example.utility.galleryapp.preferences.SharedPreference;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageDisplayActivity extends AppCompatActivity {

	/**
	 * Set to this activity in onCreate; deleteImage and MovingFiles use it for the content
	 * resolver and cast it back to ImageDisplayActivity for the intent and finish().
	 */
	private static Context context;
	/**
	 * Created in GetBitmaps only when there is at least one picture; the static helpers and
	 * loaders notify it after changing the lists.
	 */
	private static PhotoAdapter adapter;
	/**
	 * Reloaded from preferences before each name is appended in MovingFiles, so names from earlier
	 * pictures in the same run are kept.
	 */
	private static ArrayList<String> privateFilesPaths = new ArrayList<>();
	private static File directory;
	private static SharedPreference sharedPreference;
	/**
	 * Assigned AlbumFragment.imagesList itself, so each removal here also shrinks the album
	 * fragment's list.
	 */
	public static ArrayList<PhotoModel> photosData = new ArrayList<>();
	/**
	 * Entry i is the thumbnail of photosData entry i, or null for a missing or unreadable file;
	 * while loading, it covers only a prefix of photosData.
	 */
	public static ArrayList<Bitmap> bitmapListR = new ArrayList<>();
	/**
	 * Becomes true when the last picture has been decoded or the loader was cancelled; a loader
	 * that starts with it true decodes nothing.
	 */
	private static boolean isCompleted;
	/**
	 * Index of the next picture to decode; each loader run continues from it.
	 */
	private static int globalCurrentIndex;
	private static int index;
	/**
	 * The latest loader; every GetBitmapsNew run checks this field's cancel flag, which
	 * onBackPressed sets.
	 */
	private static GetBitmapsNew getBitmapsNew;
	/**
	 * True after a long press; grid taps then toggle selection instead of opening the detail
	 * screen.
	 */
	boolean selectMultiple = false;
	private GridView gridView;
	private ImageButton privateFile;
	private static ImageButton imageButton;
	private AnalyticSingletonClass mAnalytics;
	private CheckBox selectAll;
	private static final String LOG_TAG = "Ads";
	public static String albumName = "";
	private RelativeLayout adLayout;
	private AdView adView;
	private final Handler adsHandler = new Handler();
	/**
	 * Delay in ms before the next ad retry; it becomes networkRefreshTime once a retry finds no
	 * network.
	 */
	private int timerValue = 3000;
	private int networkRefreshTime = 10000; /*10 Seconds*/
	private static AlertDialog deletePhotoDialog;

	/**
	 * Sets up the toolbar with select-all shown and the menu, private and camera buttons hidden,
	 * binds photosData, starts ads and wires listeners. GetBitmaps runs last because it needs
	 * gridView and selectAll already found.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_display);
		// Loading starts again from the first picture for each new screen.
		globalCurrentIndex = 0;
		context = this;

		mAnalytics = new AnalyticSingletonClass(this);
		mAnalytics.sendScreenAnalytics(this, "Images List Screen");
		directory = new ContextWrapper(getApplicationContext()).getFilesDir();
		sharedPreference = new SharedPreference(this);
		selectMultiple = false;


		gridView = (GridView) findViewById(R.id.photo_grid);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.toolbar);
		TextView titleText = (TextView) linearLayout.findViewById(R.id.toolbar_title);
		imageButton = (ImageButton) linearLayout.findViewById(R.id.menu_button);
		// The menu and private buttons appear only once something is selected.
		imageButton.setVisibility(View.GONE);
		ImageButton cameraButton;
		selectAll = (CheckBox) linearLayout.findViewById(R.id.select_all_checkbox);
		selectAll.setVisibility(View.VISIBLE);
		privateFile = (ImageButton) linearLayout.findViewById(R.id.private_icon);
		privateFile.setVisibility(View.GONE);
		adLayout = (RelativeLayout) findViewById(R.id.ads_layout);
		cameraButton = (ImageButton) linearLayout.findViewById(R.id.camera_button);
		cameraButton.setVisibility(View.GONE);

		photosData = AlbumFragment.imagesList;
		titleText.setText("Pictures");

		// Creates adView, which startAdsCall in onResume uses, so this must run during onCreate.
		initializeAds();

		privateFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// MovingFiles deletes originals after copying only when moveCopy is "move".
				DetailImageActivity.moveCopy = "move";
				mAnalytics.sendEventAnalytics("Move to private", "Clicked");
				MovingFiles movingFiles = new MovingFiles();
				movingFiles.execute();
			}
		});


		// Brings every item into line with the checkbox, toggling only items in the opposite
		// state, so items already matching stay untouched.
		selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (selectAll.isChecked()) {
					imageButton.setVisibility(View.VISIBLE);
					privateFile.setVisibility(View.VISIBLE);
					for (int i = 0; i < photosData.size(); i++) {
						if (!photosData.get(i).isChecked()) {
							photosData.get(i).toggleChecked();
							adapter.notifyDataSetChanged();
						}
					}
				} else {
					imageButton.setVisibility(View.GONE);
					privateFile.setVisibility(View.GONE);
					for (int i = 0; i < photosData.size(); i++) {
						if (photosData.get(i).isChecked()) {
							photosData.get(i).toggleChecked();
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});

		// Opens a borderless dialog offering delete, move and copy; the edit and upload buttons
		// are hidden on this screen.
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				final Dialog dialog = new Dialog(ImageDisplayActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				//..we need to set layout for dialog.
				dialog.setContentView(R.layout.menu_dialog_custom);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				Button menuEdit = (Button) dialog.findViewById(R.id.menu_edit);
				menuEdit.setVisibility(View.GONE);
				Button menuUpload = (Button) dialog.findViewById(R.id.menu_upload);
				menuUpload.setVisibility(View.GONE);
				Button menuDelete = (Button) dialog.findViewById(R.id.menu_delete);
				// Deletion waits for a Yes in a confirmation dialog before deleteImage runs.
				menuDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectMultiple = false;
						dialog.dismiss();
						mAnalytics.sendEventAnalytics("Delete Button","Clicked");
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ImageDisplayActivity.this);
						dialogBuilder.setMessage("Do you want to delete the selected item?");
						dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								deleteImage();
								imageButton.setVisibility(View.GONE);
							}
						});
						dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						});
						deletePhotoDialog = dialogBuilder.create();
						deletePhotoDialog.show();
					}
				});
				Button menuMove = (Button) dialog.findViewById(R.id.menu_move);
				// Sends the checked items to MovePhotoActivity, then removes them from the lists
				// here at once, without waiting for that screen to finish.
				menuMove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mAnalytics.sendEventAnalytics("Move Button","Clicked");
						selectMultiple = false;
						DetailImageActivity.moveCopy = "move";
						ArrayList<PhotoModel> selectedListPath = new ArrayList<>();
						// Captured once before the loops; the removal loop below lowers it as
						// entries go.
						int size = photosData.size();

						for (int i = 0; i < size; i++) {
							if (photosData.get(i).isChecked()) {
								selectedListPath.add(photosData.get(i));
							}
						}

						Intent intent = new Intent(ImageDisplayActivity.this, MovePhotoActivity.class);
						intent.putExtra("movearray", true);
						intent.putExtra("filepath", selectedListPath);
						startActivity(intent);
						// photosData is AlbumFragment.imagesList, so its imageFiles entry goes too.
						// A picture whose thumbnail is not loaded yet has none to remove.
						for (int i = 0; i < size; i++) {
							if (photosData.get(i).isChecked()) {
								if (i < bitmapListR.size()) bitmapListR.remove(i);
								photosData.remove(i);
								AlbumFragment.imageFiles.remove(i);
								// Example: with A,B,C,D and B,C checked, i=1 removes B, size drops
								// to 3 and i returns to 1, where C now sits and is removed; i=1
								// then holds D, which stays.
								size--;
								i--;
							}
						}
						// Loading goes on from the first picture still without a thumbnail.
						globalCurrentIndex = bitmapListR.size();
						// Example: with 10 thumbnails loaded and 25 pictures left this stays
						// false; it only records the state for the next GetBitmapsNew run.
						isCompleted = globalCurrentIndex >= photosData.size();
						adapter.notifyDataSetChanged();


						int imagesListSize = AlbumFragment.imagesList.size();

						// The checked entries of AlbumFragment's two lists went in the loop above,
						// so this finds none left.
						for (int i = 0; i < imagesListSize; i++) {
							if (AlbumFragment.imagesList.get(i).isChecked()) {
								AlbumFragment.imageFiles.remove(i);
								AlbumFragment.imagesList.remove(i);
								imagesListSize--;
								i--;
							}
						}

						// Refreshes the album fragment's grid, whose list shrank above.
						AlbumFragment.gridCustomAdapter.notifyDataSetChanged();

						dialog.dismiss();
					}
				});

				Button menuCopy = (Button) dialog.findViewById(R.id.menu_copy);
				// Passes the checked items to MovePhotoActivity with "copyarray"; nothing is
				// removed from the lists here.
				menuCopy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						mAnalytics.sendEventAnalytics("Copy Button","Clicked");
						selectMultiple = false;
						DetailImageActivity.moveCopy = "copy";
						ArrayList<PhotoModel> selectedListPath = new ArrayList<>();
						for (int i = 0; i < photosData.size(); i++) {
							if (photosData.get(i).isChecked()) {
								selectedListPath.add(photosData.get(i));
							}
						}
						Intent intent = new Intent(ImageDisplayActivity.this, MovePhotoActivity.class);
						intent.putExtra("copyarray", true);
						intent.putExtra("filepath", selectedListPath);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		// In selection mode a tap toggles the item; otherwise the detail screen opens with the
		// grid position as "index".
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				if (selectMultiple || selectAll.isChecked()) {
					photosData.get(pos).toggleChecked();
					adapter.notifyDataSetChanged();
				} else {
					Intent gotoDetail = new Intent(ImageDisplayActivity.this, DetailImageActivity.class);
					gotoDetail.putExtra("index", pos);
					startActivity(gotoDetail);
				}
			}

		});

		// Enters selection mode and checks the pressed item; returning true consumes the long
		// press so the click listener does not also run.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
				privateFile.setVisibility(View.VISIBLE);
				photosData.get(pos).toggleChecked();
				adapter.notifyDataSetChanged();
				selectMultiple = true;
				imageButton.setVisibility(View.VISIBLE);
				return true;
			}

		});
		getBitmapsNew = new GetBitmapsNew();
		GetBitmaps();
	}

	/**
	 * Static so MovingFiles can call it. The first pass deletes the MediaStore row matching each
	 * checked path whose file still exists; the second pass removes the checked entries from the
	 * lists. If the album is then empty, its entry is dropped from SplashActivity's list by name
	 * and the screen closes.
	 */
	private static void deleteImage() {

		int size = photosData.size();


		for (int i = 0; i < size; i++) {
			if (photosData.get(i).isChecked()) {

				// A checked path with no file skips the resolver call but is still removed from
				// the lists in the next pass.
				File file = new File(photosData.get(i).getPath());
				if (file.exists()) {
					context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
							new String[]{photosData.get(i).getPath()});
				}

			}

		}

		// Removes checked entries from the lists at the same index (imageFiles too, as photosData
		// is AlbumFragment.imagesList); a thumbnail not loaded yet has none to remove. i-- rechecks
		// the element shifted into slot i, and size-- keeps the bound in step with the list.
		for (int i = 0; i < size; i++) {
			if (photosData.get(i).isChecked()) {
				if (i < bitmapListR.size()) bitmapListR.remove(i);
				photosData.remove(i);
				AlbumFragment.imageFiles.remove(i);
				size--;
				i--;
			}

		}
		// Loading goes on from the first picture still without a thumbnail.
		globalCurrentIndex = bitmapListR.size();
		isCompleted = globalCurrentIndex >= photosData.size();

		index = ((ImageDisplayActivity) context).getIntent().getIntExtra("albumindex", 0);

		adapter.notifyDataSetChanged();
		// photosData is this same list, so zero here means the album has no pictures left.
		if (AlbumFragment.imagesList.size() == 0) {

			albumName = ((ImageDisplayActivity) context).getIntent().getStringExtra("albumName");

			// Removes the album entries whose name equals the "albumName" extra.
			for (int a = 0; a < SplashActivity.albumModelsData.size(); a++) {
				if (SplashActivity.albumModelsData.get(a).getAlbumName().equals(albumName)) {

					SplashActivity.albumModelsData.remove(a);
				}
			}
			((ImageDisplayActivity) context).finish();
		}
		AlbumFragment.gridCustomAdapter.notifyDataSetChanged();
	}

	/**
	 * Decodes twice: first only the bounds, then with inSampleSize set to the larger side divided
	 * by thumbnailSize. Example: 4000x3000 with 200 gives 20, which the decoder rounds down to a
	 * power of two, 16, giving about 250x188; a side under 200 gives 0, which decodes at full
	 * size.
	 */
	private static Bitmap getThumbnailBitmap(String path, int thumbnailSize) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		// The decoder reports -1 for a file it cannot read, so the caller gets null.
		if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
			return null;

		int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
				: bounds.outWidth;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = originalSize / thumbnailSize;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * A first back press only leaves selection mode and unchecks every item; a back press outside
	 * selection mode closes the screen.
	 */
	@Override
	public void onBackPressed() {

		if (selectMultiple) {

			selectMultiple = false;
			privateFile.setVisibility(View.GONE);
			imageButton.setVisibility(View.GONE);
			selectAll.setVisibility(View.VISIBLE);
			for (int i = 0; i < photosData.size(); i++) {
				if (photosData.get(i).isChecked()) {
					photosData.get(i).toggleChecked();
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			// The loader is cancelled only when the screen closes.
			getBitmapsNew.cancel(true);
			finish();
		}
	}

	/**
	 * Resets loading, then starts one loader per ten pictures plus one, e.g. three for 25.
	 * AsyncTask.execute runs tasks one after another, so each picks up at globalCurrentIndex where
	 * the previous stopped: 0 to 9, 10 to 19, then 20 to 24.
	 */
	public void GetBitmaps() {
		bitmapListR.clear();
		isCompleted = false;
		globalCurrentIndex = 0;
		// With no pictures there is nothing to select.
		if (photosData.size() < 1) {
			selectAll.setVisibility(View.GONE);
		}
		if (photosData.size() > 0) {
			for (int i = 0; i < (photosData.size() / 10) + 1; i++) {
				if (!isCompleted) {
					getBitmapsNew = new GetBitmapsNew();
					getBitmapsNew.execute();
					// A new adapter over the same two lists replaces the previous one on each
					// pass; the last stays bound to the grid.
					adapter = new PhotoAdapter(ImageDisplayActivity.this, bitmapListR, photosData);
					gridView.setAdapter(adapter);
				} else {
					break;
				}
			}
		}
	}

	// Decodes thumbnails for the next batch of up to 10 photos.
	private static class GetBitmapsNew extends AsyncTask<Void, Void, Void> {


		@Override
		protected Void doInBackground(Void... voids) {
			// An emptied list is rebound to AlbumFragment.imagesList before decoding.
			if (photosData.size() == 0) {
				photosData = AlbumFragment.imagesList;
			}
			if (!isCompleted) {
				// Decodes at most 10 pictures per run. Example with 25 pictures: the third run
				// starts at 20 and stops at 24, the last index.
				for (int i = 0; i < 10; i++) {
					File file = new File(photosData.get(globalCurrentIndex).getPath());

					// A missing file adds a null bitmap, so bitmapListR stays index for index
					// with photosData.
					if (file.exists()) {
						Bitmap b = getThumbnailBitmap(file.getAbsolutePath(), 200);

						bitmapListR.add(b);
					} else {
						bitmapListR.add(null);
					}

					// Checked before the increment, so after the last picture the index stays on
					// it and isCompleted ends loading.
					if (globalCurrentIndex == photosData.size() - 1) {
						isCompleted = true;
						break;
					}
					globalCurrentIndex++;

					// Back press cancelled the loader: the index resets and loading is marked done
					// so queued runs decode nothing.
					if (getBitmapsNew.isCancelled()) {
						globalCurrentIndex = 0;
						isCompleted = true;
						break;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * For each checked picture: decodes it fully, saves it as JPEG in internal storage, records
	 * its name, path and album in preferences, then deletes the original file and its MediaStore
	 * row. onPostExecute then removes the moved entries from the lists through deleteImage.
	 */
	private static class MovingFiles extends AsyncTask<Integer, Void, Void> {

		/**
		 * Built from the static context when the task is created in the click listener on the UI
		 * thread.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(context);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.show();
			progressDialog.setMessage("Moving image file from gallery to private album.");
			// The dialog cannot be dismissed while files are moving.
			progressDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Integer... integers) {
			File privateCopy;
			for (int i = 0; i < photosData.size(); i++) {
				if (photosData.get(i).isChecked()) {
					AlbumFragment.isImageChanged = true;
					DetailImageActivity.moveCopy = "move";
					String name = photosData.get(i).getFilename();
					// An undecodable file gives null here, which makes compress below throw and
					// lands in the catch.
					Bitmap bitmap = BitmapFactory.decodeFile(photosData.get(i).getPath());
					String path = photosData.get(i).getPath();

					directory = new ContextWrapper(context).getFilesDir();

					// Only a final ".jpg" is cut before ".jpg" is added: "a.jpg" is saved as
					// "a.jpg", while "a.png" has no match and is saved as "a.png.jpg".
					String[] parts = name.split("\\.jpg$");

					name = parts[0] + ".jpg";

					// Saved in the app's internal files directory. A same-named private picture
					// there is kept: this one takes a free name.
					privateCopy = new File(directory, name);
					// Example: if a.jpg is taken, 1_a.jpg is tried, then 2_a.jpg, until a name is
					// free.
					for (int n = 1; privateCopy.exists(); n++) {
						privateCopy = new File(directory, n + "_" + name);
					}
					// The chosen name, prefix included, is what the preferences record.
					name = privateCopy.getName();

					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(privateCopy);

						// A failed compress is turned into an exception so it takes the same skip
						// path as any other write error.
						if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
							throw new IOException("Not written: " + privateCopy);
						}

					} catch (Exception e) {
						e.printStackTrace();
						// A picture that could not be copied is not recorded, and it stays
						// unchecked in the album.
						photosData.get(i).toggleChecked();
						continue;
					} finally {
						try {
							if (fos != null) fos.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Three records are appended per copied picture: the file name here, the full
					// path, then the album name.
					privateFilesPaths = sharedPreference.loadSharedPreferencesLogList(context);
					privateFilesPaths.add(name);

					sharedPreference.saveData(context, privateFilesPaths);

					//Now saving name of albums and path of images.
					ArrayList<String> privateFilesPath = sharedPreference.getPrivateItemsPaths();


					privateFilesPath.add(privateCopy.getPath());

					sharedPreference.setPrivateItemPaths(privateFilesPath);

					ArrayList<String> privateAlbumNames = sharedPreference.getPrivateAlbumsName();
					privateAlbumNames.add(photosData.get(i).getAlbum());
					sharedPreference.setPrivateAlbumsName(privateAlbumNames);


					File fileToRemove = new File(path);

					// Removes the original file and its MediaStore row once the private copy is
					// written.
					if (DetailImageActivity.moveCopy.equals("move")) {
						fileToRemove.delete();
						context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{path});
					}


				}
			}
			return null;
		}

		/**
		 * Dismisses the progress dialog, then deleteImage drops the checked entries; their files
		 * were deleted above, so its exists() check skips the MediaStore call for them.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			progressDialog.dismiss();
			deleteImage();
			imageButton.setVisibility(View.GONE);

		}


	}
	
	/**
	 * Online only when an active network exists and reports both connected and available; no
	 * active network gives false.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
			return true;
		}
		return false;
	}

	/**
	 * Resumes the ad cycle each time the screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Gives onBackPressed a loader to cancel when none was created yet.
		if (getBitmapsNew == null) {
			getBitmapsNew = new GetBitmapsNew();
		}

		// After changes in the detail screen, the list is rebound and loading goes on from the
		// first picture still without a thumbnail.
		if (DetailImageActivity.isDataChanged) {
			DetailImageActivity.isDataChanged = false;
			photosData = AlbumFragment.imagesList;
			globalCurrentIndex = bitmapListR.size();
			isCompleted = globalCurrentIndex >= photosData.size();
			new GetBitmapsNew().execute();
		}

		startAdsCall();

	}

	@Override
	protected void onPause() {
		super.onPause();
		stopAdsCall();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		try {
			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

		destroyAds();
	}

	/**
	 * Creates a 50dp banner using the unit id from resources, adds it to the layout and loads it
	 * at once; it is shown only while online, and the listener set here updates that later.
	 */
	private void initializeAds() {

		adView = new AdView(ImageDisplayActivity.this, getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
		adLayout.addView(adView);
		adView.loadAd();
		if (isNetworkConnected()) {
			adView.setVisibility(View.VISIBLE);
		} else {
			adView.setVisibility(View.GONE);
		}
		setAdsListener();

	}

	private Runnable sendUpdatesAdsToUI = new Runnable() {
		public void run() {

			Log.v(LOG_TAG, "Recall");
			updateUIAds();
		}
	};

	/**
	 * Online, the banner loads once and nothing is rescheduled; offline, a retry is posted after
	 * networkRefreshTime, 10 s, and repeats until a network appears or stopAdsCall runs.
	 */
	private final void updateUIAds() {
		if (isNetworkConnected()) {
			adView.loadAd();
		} else {

			timerValue = networkRefreshTime;
			adsHandler.removeCallbacks(sendUpdatesAdsToUI);
			adsHandler.postDelayed(sendUpdatesAdsToUI, timerValue);

		}
	}


	/**
	 * Removing callbacks first keeps repeated resumes from queuing duplicate runs; the first run
	 * is posted with no delay.
	 */
	public void startAdsCall() {

		Log.i(LOG_TAG, "Starts");
		if (isNetworkConnected()) {
			adView.setVisibility(View.VISIBLE);
		} else {
			adView.setVisibility(View.GONE);
		}
		adsHandler.removeCallbacks(sendUpdatesAdsToUI);
		adsHandler.postDelayed(sendUpdatesAdsToUI, 0);

	}

	public void stopAdsCall() {

		Log.e(LOG_TAG, "Ends");
		adsHandler.removeCallbacks(sendUpdatesAdsToUI);
	}

	/**
	 * adView is null afterwards, so no ad call may run after this.
	 */
	public void destroyAds() {
		Log.e(LOG_TAG, "Destroy");
		adView.destroy();
		adView = null;
	}


	/**
	 * Shows the banner on load and hides it on error, logging a readable reason.
	 */
	private void setAdsListener() {

		/* Setting Listener on Ads */

		adView.setAdListener(new AdListener() {

			@Override
			public void onError(Ad ad, AdError adError) {

				Log.d(LOG_TAG, "onAdFailedToLoad: " + getErrorReason(adError.getErrorCode()));
				adView.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded(Ad ad) {
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdClicked(Ad ad) {
				Log.d(LOG_TAG, "onAdClicked");
			}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		});

	}

	/**
	 * Maps four ad error codes to text; any other code gives an empty string.
	 */
	private String getErrorReason(int errorCode) {

		String errorReason = "";
		switch (errorCode) {


			case AdError.NETWORK_ERROR_CODE:
				errorReason = "Network Error";
				break;
			case AdError.NO_FILL_ERROR_CODE:
				errorReason = "No Fill";
				break;
			case AdError.SERVER_ERROR_CODE:
				errorReason = "Server Error";
				break;
			case AdError.INTERNAL_ERROR_CODE:
				errorReason = "Internal Error";
				break;
			default:
		}
		return errorReason;
	}


}
