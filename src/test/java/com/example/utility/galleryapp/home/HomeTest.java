/*
 * Robolectric tests of the home screen's five pages and its menus. Each test plants one picture
 * and registers the media store. It then either goes through the splash with the storage
 * permission or builds home directly with a title extra. The bottom buttons, the back key and the
 * title extra are checked through assertPage, which ties the pager's page to the toolbar title and
 * the activated button. The overflow menu is driven by finding the popup's list in the newest
 * window and clicking an item by its text, and each item's outgoing intent is read back from the
 * activity's shadow.
 */
package com.example.utility.galleryapp.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.AboutUsActivity;
import com.example.utility.galleryapp.activity.AlbumsActivity;
import com.example.utility.galleryapp.activity.SplashActivity;
import com.example.utility.galleryapp.host.Media;
import com.example.utility.galleryapp.host.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    /**
     * The buttons and the titles are in pager order, so index i of each belongs to page i.
     */
    static final int[] BUTTONS = {R.id.photo_button, R.id.video_button, R.id.private_button,
            R.id.edit_button, R.id.drive_button};
    static final String[] TITLES = {"Picture Albums", "Video Albums", "Private Gallery", "Editor", "Drive"};
    AlbumsActivity home;

    @Before
    public void media() throws Exception {
        // Both album lists are static and would otherwise carry albums over from another test.
        SplashActivity.albumModelsData.clear();
        SplashActivity.videoAlbumData.clear();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        Media.picture(new File(dcim, "Camera/a.jpg"), Color.RED);
        MediaStoreProvider.register();
    }

    // Lets the pages' background work (e.g. the private page's) finish within this test.
    @After
    public void settle() throws Exception {
        Media.settle();
    }

    // Opens home the way the launcher does, with the storage permission granted.
    AlbumsActivity start() throws Exception {
        // StartTest.STORAGE is the same permission pair the splash asks for; granting it up front
        // makes the splash scan instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.STORAGE);
        Intent intent = Media.awaitStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        home = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().get();
        Media.settle();
        return home;
    }

    /**
     * Checks one page three ways: the pager's current item, the matching title, and that the
     * button at that index alone is activated; the message names the failing button.
     */
    void assertPage(int page) {
        assertEquals(page, ((ViewPager) home.findViewById(R.id.album_pager)).getCurrentItem());
        assertEquals(TITLES[page], ((TextView) home.findViewById(R.id.toolbar_title)).getText());
        for (int i = 0; i < BUTTONS.length; i++) {
            assertEquals("button " + i, i == page, home.findViewById(BUTTONS[i]).isActivated());
        }
    }

    // The bottom buttons switch pages, button and title follow; back steps one page left.
    @Test
    public void buttonsAndBackMoveThroughPages() throws Exception {
        start();
        assertPage(0);
        // The order visits every page once and then jumps from photos straight to Drive, so the
        // back presses later start from page 4.
        for (int page : new int[]{1, 2, 3, 4, 0, 4}) {
            home.findViewById(BUTTONS[page]).performClick();
            assertPage(page);
        }
        // From page 4 each back press steps one page left, down to 0, without finishing the
        // activity.
        for (int page = 3; page >= 0; page--) {
            home.onBackPressed();
            assertPage(page);
        }
        assertFalse(home.isFinishing());
    }

    // Back on the photos page asks to rate or exit; Feedback opens the store, Exit quits.
    @Test
    public void backOnPhotosShowsExitDialog() throws Exception {
        start().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Would you like to rate us?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that work posted by the click runs before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("https://market.android.com/details?id=" + home.getPackageName(), market.getDataString());
        // A second back press on the photos page shows the dialog again; its negative button
        // finishes home.
        home.onBackPressed();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    // The title extra picks the first page; an unknown one falls back to photos.
    @Test
    public void titleExtraPicksFirstPage() {
        // The extras and the expected pages are index-aligned: "password" opens page 2, and both
        // "MovePhoto" and an unknown value open page 0.
        String[] titles = {"password", "MovePhoto", "other"};
        int[] pages = {2, 0, 0};
        for (int i = 0; i < titles.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumsActivity.class);
            // Home is built directly here, without the splash and without a granted permission,
            // since only the first page is checked.
            home = Robolectric.buildActivity(AlbumsActivity.class, intent.putExtra("title", titles[i])).setup().get();
            assertPage(pages[i]);
        }
    }

    // Clicks the home menu's item with this title in the shown popup list.
    Intent menu(String title) {
        // The popup appears only after the main looper runs, and it is the most recently added
        // window, so the last view in the window manager's list is searched.
        home.findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(home.getWindowManager())).getViews();
        ListView list = findList(windows.get(windows.size() - 1));
        // The loop does not stop at a match; with no matching title nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null; the loop condition
     * ends at once for views that are not groups.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The menu shares the app, opens the policy and the store page, and About Us.
    @Test
    public void menuItemsOpenTheirTargets() throws Exception {
        start();
        Intent share = menu("Share App");
        // The share item wraps a send intent in a chooser, and the shared text ends with the app's
        // own package id as the query.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + home.getPackageName()));
        Intent policy = menu("Privacy Policy");
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://apps.example/privacy-policy.html", policy.getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=" + home.getPackageName(),
                menu("Rate Us").getDataString());
        Intent about = menu("About Us");
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        AboutUsActivity screen = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        assertEquals("About Us", ((TextView) screen.findViewById(R.id.toolbar_title)).getText());
    }

    // Offline, Share App only says so and the banner is hidden.
    @Test
    public void offlineShareWarnsAndHidesBanner() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Clearing the active network before start means the activity sees no connection from its
        // first setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        // Offline, Share App starts nothing, so menu returns null and only the toast remains.
        assertNull(menu("Share App"));
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, ((ViewGroup) home.findViewById(R.id.ads_layout)).getChildAt(0).getVisibility());
    }

    // The drive button opens the Drive page with its view.
    @Test
    public void drivePageOpens() throws Exception {
        start().findViewById(R.id.drive_button).performClick();
        // The page switch is idled through before the Drive fragment's view is looked up among the
        // fragment manager's fragments.
        shadowOf(Looper.getMainLooper()).idle();
        assertPage(4);
        View drive = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.example.utility.galleryapp.fragment.DriveFragment)
                .findFirst().get().getView();
        assertTrue(drive.isShown());
        // The Drive view's first child is the text label with the page name.
        assertEquals("Drive", ((TextView) ((ViewGroup) drive).getChildAt(0)).getText());
    }
}
