/*
 * Robolectric tests of the app's shell. Launching through AppStart.launch must reach HomeActivity
 * with an application context. The About screen opened from the home menu must show the expected
 * texts and close on Up. AspectRatioImageView must size itself from its drawable's ratio and its
 * fit attribute.
 */
package com.calmenix.clearmind.nature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void launcherIntentOpensHomeAfterApplicationStart() {
        Activity home = AppStart.launch().get();

        assertTrue(home instanceof HomeActivity);
        assertNotNull(AndromoApplication.getAppContext());
        // The toolbar shows the app name as the home screen's title.
        assertEquals("Clear Mind Nature", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void aboutOpensFromHomeMenuAndUpFinishesIt() {
        Activity home = AppStart.launch().get();
        shadowOf(home).clickMenuItem(R.id.about);
        // clickMenuItem only records the intent to start; building the activity from that intent
        // with setup runs the About screen up to resumed and visible.
        Intent started = shadowOf(home).getNextStartedActivity();
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();

        assertEquals("About Clear Mind Nature", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by capis", text(about, R.id.app_developer));
        // These literal texts depend on the app's resources, so changing a string resource changes
        // what this test expects.
        assertEquals("Build 5.0.16/454", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));
        // The analytics notice is hidden in this configuration.
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // Selecting android.R.id.home, the Up button, must finish the screen rather than start
        // another one.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void aspectRatioImageViewFitsItsRatios() {
        // fit="width" with a 200x100 bitmap and an exact width of 300 px gives a height of 300 *
        // 100 / 200 = 150, well under the 1000 px at-most limit.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // With both sides fitted under at-most limits of 400 by 100, the height limit decides: 100
        // px high at the 2:1 ratio gives 200 px wide, instead of 400 by 200.
        AspectRatioImageView both = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height").build());
        // Reuses the same 2:1 drawable, so only the attributes differ from the first case.
        both.setImageDrawable(view.getDrawable());
        both.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // An ancestor id that no ancestor has: the search ends at the window's root, with no limit.
        AspectRatioImageView unmatched = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")
                        .addAttribute(R.attr.parentId, "@id/list").addAttribute(R.attr.widthRatio, "0.5").build());
        unmatched.setImageDrawable(view.getDrawable());
        // The view is attached to an activity's window before it is measured, so its ancestor
        // search has a root at which to stop.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        unmatched.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // The exact 300 px width stands, because widthRatio has no matched ancestor to apply to.
        assertEquals(300, unmatched.getMeasuredWidth());
    }

    /**
     * Returns a TextView's text as a String so it can be compared with a literal.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
