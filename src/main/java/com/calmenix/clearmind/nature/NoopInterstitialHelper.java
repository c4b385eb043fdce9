/*
 * Interstitial helper that reports the disabled type and does nothing. shouldPreload, load, show
 * and isLoaded all return false and release is empty, so no ad is ever fetched or displayed.
 */
package com.calmenix.clearmind.nature;

import android.app.Activity;

public final class NoopInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected final int getType() {
        return AdTypes.DISABLED;
    }

    @Override
    protected final boolean shouldPreload() {
        return false;
    }

    @Override
    protected final boolean load(Activity activity) {
        return false;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void release() {
    }

}
