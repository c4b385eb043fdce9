/*
 * Holds the static state shared by all ad helpers and one application-wide receiver for
 * AudioService's PAUSED broadcast. Subclasses supply loading, showing and release, and destroy()
 * only releases. The receiver stores the reported item in pausedAudioItem only while awaitingPause
 * is set, then clears the flag, so a later PAUSED broadcast does not replace the saved item.
 * registerPausedReceiver and unregisterPausedReceiver each do nothing when the receiver is already
 * in the state they would set.
 */
package com.calmenix.clearmind.nature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base of the helpers that load and show a full-screen ad between screens. While an ad shows, the
 * app's audio is paused: the helper asks AudioService to pause, and the paused receiver keeps the
 * item that AudioService reports paused, so that it can be resumed when the ad closes.
 */
public abstract class InterstitialHelperBase {

    /** The activity that shows the ad, while it shows. */
    static Context adContext;
    /** Whether AudioService could be asked to pause for the ad. */
    static boolean audioServiceExists;
    /** The item that AudioService paused for the ad; null when nothing was paused. */
    static AudioItem pausedAudioItem;
    /** Set while a PAUSED broadcast is awaited. */
    static boolean awaitingPause;

    /**
     * At most one receiver exists, and it is registered on the application context, so it outlives
     * any single activity.
     */
    private static BroadcastReceiver pausedReceiver;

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

    static void registerPausedReceiver(Context context) {
        // The guard makes repeated calls harmless; without it a second receiver would be
        // registered and the first could no longer be unregistered.
        if (pausedReceiver == null) {
            pausedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    if (awaitingPause) {
                        pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                        awaitingPause = false;
                    }
                }
            };
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PAUSED);
            // The filter also accepts PAUSED intents that carry the DEFAULT category; an intent
            // with any category that is missing from the filter does not match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered on the application context, and unregistered on that same context in
            // unregisterPausedReceiver, because an unregister must use the context that registered
            // the receiver.
            context.getApplicationContext().registerReceiver(pausedReceiver, filter);
        }
    }

    static void unregisterPausedReceiver(Context context) {
        if (pausedReceiver != null) {
            context.getApplicationContext().unregisterReceiver(pausedReceiver);
            // Cleared so that a later registerPausedReceiver creates and registers a fresh
            // receiver.
            pausedReceiver = null;
        }
    }
}
