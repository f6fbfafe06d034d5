/*
 * Supplies the five pages of a view pager in a fixed order: albums, videos, private items, image
 * editing and drive. Each page gets a new fragment when the pager asks for it.
 */
package com.example.utility.galleryapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.example.utility.galleryapp.fragment.AlbumFragment;
import com.example.utility.galleryapp.fragment.DriveFragment;
import com.example.utility.galleryapp.fragment.EditImageFragment;
import com.example.utility.galleryapp.fragment.PrivateFragment;
import com.example.utility.galleryapp.fragment.VideoFragment;

public class ViewpagerAdapterCustom extends FragmentPagerAdapter {
    public ViewpagerAdapterCustom(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The case numbers set the page order; moving a case moves its page.
        switch (position) {
            case 0:
                return new AlbumFragment();
            case 1:
                return new VideoFragment();
            case 2:
                return new PrivateFragment();
            case 3:
                return new EditImageFragment();
            case 4:
                return new DriveFragment();
        }
        // Null is reached only for positions outside 0 to 4, which getCount keeps the pager from
        // asking for.
        return null;
    }

    @Override
    public int getCount() {
        return 5;
    }
}
