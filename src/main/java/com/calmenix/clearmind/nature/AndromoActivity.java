/*
 * Shared screen base: onCreate runs the subclass's setContentView hook, then finds and installs
 * the toolbar, then sets the Up arrow, and finally posts the delayed ad load; onPostCreate reports
 * the toolbar colour once creation is done. Up and About are handled in onOptionsItemSelected, and
 * Up relies on ParentChecker to find which declared parent activity to return to. Subclasses
 * supply the layout, the parent class names and the on/off switches through the abstract methods.
 */
package com.calmenix.clearmind.nature;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view through the setContentView() hook,
 * installs the toolbar, shows the Up arrow when the parent screen can be reached and leads there,
 * adds the About item to a menu that asks for it, and calls the ad and toolbar-colour hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null when the toolbar is disabled or the layout has no view with the toolbar id;
     * onPostCreate checks for that.
     */
    protected Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /** Sets this screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** The toolbar's colours once known; -1 when a colour is not known. */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar only exists once the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            } else {
                Log.e("AndromoActivity", "Could not find toolbar in layout.");
            }
        }
        // With no toolbar installed this may be null, and the Up arrow is then skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The ad is loaded again once the screen is laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable runs after the current message, so a screen finished during
                // onCreate never loads an ad.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Gradient or image backgrounds report nothing, and the foreground colour is never worked
        // out here.
        if (background instanceof ColorDrawable) {
            onToolbarSwatchReady(((ColorDrawable) background).getColor(), -1);
        }
    }

    protected void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        }
    }

    /** Adds the About item when showAbout is set; the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAbout) {
        if (showAbout) {
            inflater.inflate(R.menu.andromo_menu, menu);
        }
        return true;
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the parent is not reachable, the Home press falls through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = ParentChecker.parentIntent(this);
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP closes the screens above an existing parent and hands
                // it the intent instead of starting a second copy.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // This screen finishes even when no parent resolves, so Up still leaves it.
            finish();
            return true;
        }
        if (item.getItemId() == R.id.about) {
            // About opens on top of this screen without finishing it.
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent, the first class named in getParentClassNamesArray() that
     * this app declares as an activity, can be reached. Every parent here is a screen of the
     * "material" platform that the screens ask for.
     */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String platform) {
            // Reachable means at least one named class resolves.
            return parentIntent(activity) != null;
        }

        static Intent parentIntent(AndromoActivity activity) {
            // Names are tried in array order and the first one the package manager resolves wins;
            // an empty array gives null.
            for (String className : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setComponent(new ComponentName(activity, className));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
            return null;
        }
    }
}
