package com.calmenix.clearmind.nature;

import android.app.Activity;

/**
 * Base of the helpers that load and show a full-screen ad between screens.
 */
public abstract class InterstitialHelperBase {

    protected abstract int getType();

    protected abstract boolean shouldPreload();

    protected abstract boolean load(Activity activity);

    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void release();

    protected void destroy() {
        release();
    }

    /** Called when an ad could not be loaded; the helper then reports not loaded. */
    void onLoadFailed() {
    }

    /** Called once an ad has closed and the app's audio is settled again. */
    void resumeAfterAd() {
    }
}
