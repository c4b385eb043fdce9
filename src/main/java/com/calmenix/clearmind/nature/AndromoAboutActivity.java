package com.calmenix.clearmind.nature;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set view
        setContentView(R.layout.about_layout);

        // Set toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar the action bar comes from the theme, if it has one, which is why the
        // action bar is null-checked below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Configure action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title string is a format pattern, and the app name fills its placeholder.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView txt;

        // Update TextViews
        txt = (TextView) findViewById(R.id.app_version);
        if (txt != null) {
            // Html.fromHtml renders any markup that the formatted string contains instead of
            // showing the tags as text.
            txt.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getVersionName(this))));
        }

        txt = (TextView) findViewById(R.id.app_developer);
        if (txt != null) {
            // The developer name is wrapped in bold tags and rendered through Html.fromHtml, and
            // the view is made visible whatever its layout default.
            txt.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>capis</b>")));
            txt.setVisibility(View.VISIBLE);
        }

        txt = (TextView) findViewById(R.id.build_version);
        if (txt != null) {
            txt.setText(getString(R.string.about_dialog_build_version, "5.0.16/454"));
        }

        txt = (TextView) findViewById(R.id.copyright);
        if (txt != null) {
            txt.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        View view;

        view = findViewById(R.id.analytics_notice);
        if (view != null) {
            // The analytics notice appears only while AnalyticsController reports analytics as
            // enabled.
            view.setVisibility(AnalyticsController.isEnabled() ? View.VISIBLE : View.GONE);
        }

        view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // The platform credit, logo, banner and custom text below are all hidden.
        view = findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.custom_text);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled above, and finish returns to the previous screen.
        // The item is still passed to super, and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screen caption; built but not used
        new StringBuilder("About ").append(getString(R.string.app_name));
    }
}
