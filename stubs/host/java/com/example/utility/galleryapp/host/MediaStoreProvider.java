// Stand-in for the device's media store (the "media" content provider), a plain stand-in written
// for this project: Robolectric has none. It indexes the files under external storage the way the
// device's scanner does (a folder is an album) and answers MediaStore's images and video tables.
package com.example.utility.galleryapp.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm");
    // Ids stay the same for a path as long as the process lives, as the device's do.
    private static final Map<String, Long> ids = new HashMap<String, Long>();
    private SQLiteDatabase db;

    // Registers the provider for authority "media" in the running Robolectric test.
    // Also puts the public folders (DCIM, ...) under external storage, as on the device.
    public static MediaStoreProvider register() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " bucket_display_name TEXT, date_modified INTEGER, datetaken INTEGER, latitude REAL, longitude REAL)");
        }
        return true;
    }

    // content://media/<external|internal>/<images|video>/media[/<id>]; the selection goes into
    // WHERE (...) as on the device, so a ") GROUP BY (" inside it groups the rows.
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String table = segments.get(1);
        db.delete(table, null, null);
        if (segments.get(0).equals("external")) {
            scan(Environment.getExternalStorageDirectory(), table.equals("images") ? IMAGES : VIDEOS, table);
        }
        String where = segments.size() > 3 ? "_id=" + ContentUris.parseId(uri) : selection == null ? null : "(" + selection + ")";
        Cursor cursor = db.query(table, projection, where, selectionArgs, null, null, sortOrder);
        // Reads the rows now, before another query refills the table.
        cursor.getCount();
        return cursor;
    }

    private void scan(File dir, List<String> types, String table) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                scan(file, types, table);
            } else if (types.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US))) {
                ContentValues values = new ContentValues();
                values.put("_id", idOf(file.getPath()));
                values.put("_data", file.getPath());
                values.put("_display_name", name);
                values.put("bucket_display_name", dir.getName());
                values.put("date_modified", file.lastModified() / 1000);
                values.put("datetaken", file.lastModified());
                db.insert(table, null, values);
            }
        }
    }

    private static long idOf(String path) {
        Long id = ids.get(path);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(path, id);
        }
        return id;
    }

    // Removes the matching rows and their files.
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        int count = cursor.getCount();
        while (cursor.moveToNext()) {
            new File(cursor.getString(0)).delete();
        }
        cursor.close();
        return count;
    }

    // MediaStore.Images.Media.insertImage: a new JPEG named after _display_name in Pictures/,
    // written through openFile.
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        dir.mkdirs();
        String name = values.getAsString("_display_name");
        File file = new File(dir, name + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + " (" + i + ").jpg");
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(uri, idOf(file.getPath()));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        if (!cursor.moveToFirst()) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(cursor.getString(0));
        cursor.close();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    // The only update is insertImage's is_pending=0; rows come from the files here, so nothing is
    // pending and the matching rows are only counted.
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Cursor cursor = query(uri, new String[]{"_id"}, selection, selectionArgs, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
