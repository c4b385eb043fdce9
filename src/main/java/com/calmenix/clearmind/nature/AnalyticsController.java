/*
 * Keeps one static context whose presence is the on/off switch for analytics.
 */
package com.calmenix.clearmind.nature;

import android.content.Context;

/**
 * Whether the app's analytics are on. initialize turns them on for an application context and
 * shutdown turns them off; the About screen shows its analytics notice only while they are on.
 */
final class AnalyticsController {

    private static Context appContext;

    private AnalyticsController() {
    }

    static void initialize(Context context) {
        appContext = context;
    }

    static void shutdown() {
        appContext = null;
    }

    static boolean isEnabled() {
        // Nothing else is checked, so any initialize call with a non-null context counts as
        // enabled.
        return appContext != null;
    }
}
