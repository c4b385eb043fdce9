/*
 * Keeps only a loaded flag: the context, ad unit id and request go unused, whereas the SDK loads
 * over the network asynchronously and may fail.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ads SDK's interstitial. No ad service is reached: loadAd reports the ad loaded
 * at once, and show opens it and closes it again after AD_SHOWN_MILLIS on the main thread, as a
 * user would dismiss it.
 */
public final class InterstitialAd {

    public static final long AD_SHOWN_MILLIS = 5000L;

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final AdListener listener = adListener;
        if (listener != null) {
            listener.onAdOpened();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onAdClosed();
                }
            }, AD_SHOWN_MILLIS);
        }
    }
}
