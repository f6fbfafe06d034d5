/*
 * Shows the About Us screen: it inflates its layout and reports a screen view to analytics. It
 * then reuses the shared toolbar, setting its title and hiding both its camera and menu buttons.
 */
package com.example.utility.galleryapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.analytics.AnalyticSingletonClass;

public class AboutUsActivity extends AppCompatActivity {
    private AnalyticSingletonClass mAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // The helper is created here because sendScreenAnalytics is called on it on the next line;
        // the string labels this screen's view event.
        this.mAnalytics = new AnalyticSingletonClass(this);
        this.mAnalytics.sendScreenAnalytics(this, "About Us screen");
        initializeView();
    }

    private void initializeView() {
        // Title and buttons are looked up inside the toolbar view, by the same ids AlbumsActivity
        // looks up in its own toolbar.
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar_aboutUs);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText("About Us");
        ((ImageButton) toolbar.findViewById(R.id.camera_button)).setVisibility(View.GONE);
        ((ImageView) toolbar.findViewById(R.id.menu_button)).setVisibility(View.GONE);
    }
}
