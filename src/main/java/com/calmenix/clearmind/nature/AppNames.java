/*
 * Looks up the app's display name from its application info.
 */
package com.calmenix.clearmind.nature;

import android.content.Context;

/**
 * The app's name for the share text of a screen that has nothing better to name.
 */
final class AppNames {

    private AppNames() {
    }

    /** The resource id of the app's label, 0 when the label is not a resource. */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameId) {
        // A label given as a resource id is loaded as a string; a literal label (id 0) goes
        // through the package manager instead.
        return appNameId != 0 ? context.getString(appNameId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
