/*
 * Starts the app the way a launcher would, from the package's launch intent; launch is shared with
 * AppShellTest, so both go through the same path. The start test prints the home toolbar's title
 * and each list item to standard output instead of asserting on them.
 */
package com.calmenix.clearmind.nature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, its host here: runs the launcher intent and prints what the
 * home screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Opens the activity that the launcher intent names, as the launcher would. */
    static ActivityController<? extends Activity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity;
        // getComponent would then throw a NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            // Loads the class named in the intent's component by reflection; asSubclass throws
            // ClassCastException if that class is not an Activity.
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, resume and visible, so its views
            // can be read straight away.
            return Robolectric.buildActivity(activityClass, intent).setup();
        } catch (ClassNotFoundException e) {
            // A launch intent that names a class missing from the test classpath fails the caller
            // with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() {
        Activity home = launch().get();
        System.out.println("Screen: " + ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        ListView list = (ListView) home.findViewById(R.id.list);
        // Prints each item's toString in adapter order; an empty adapter prints only the title
        // line.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
