/*
 * Reads versionName from this app's own package info and returns "" if the package manager cannot
 * find the package.
 */
package com.calmenix.clearmind.nature;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name from its package info.
 */
final class VersionHelper {

    private VersionHelper() {
    }

    static String getVersionName(Context context) {
        try {
            // versionName is null when the manifest declares no version name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
