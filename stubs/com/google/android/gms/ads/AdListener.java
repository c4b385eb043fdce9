/*
 * Its hooks are called only by InterstitialAd in this folder.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener: the events an interstitial reports. No ad service is
 * reached; InterstitialAd in this folder reports them.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
