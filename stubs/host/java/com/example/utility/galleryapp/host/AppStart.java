/*
 * The app's start in its host: Robolectric stands in for the Android device here. It does the
 * host's part (media, permissions, stand-in services) and launches the app's own launcher
 * activity. Run with: mvn -B test -Dtest=AppStart
 */
package com.example.utility.galleryapp.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.utility.galleryapp.activity.AlbumsActivity;
import com.example.utility.galleryapp.activity.SplashActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_host", server.getHost()).commit();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        Media.picture(new File(dcim, "Camera/IMG_0001.jpg"), Color.RED);
        Media.picture(new File(dcim, "Camera/IMG_0002.jpg"), Color.GREEN);
        Media.picture(new File(dcim, "Holidays/beach.jpg"), Color.BLUE);
        Media.video(new File(dcim, "Movies/clip.mp4"));
        MediaStoreProvider.register();
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent home = Media.awaitStarted(splash);
        Activity albums = Robolectric.buildActivity(AlbumsActivity.class, home).setup().get();
        Media.settle();

        View root = albums.getWindow().getDecorView();
        ArrayList<String> names = new ArrayList<>();
        collectTexts(root.findViewById(com.example.utility.galleryapp.R.id.albums_grid), names);
        System.out.println("Home screen albums: " + names);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/home.png");
        FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Home screen picture: " + png.getAbsolutePath());
        server.stop();
    }

    private static void collectTexts(View view, ArrayList<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
