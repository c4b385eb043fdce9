/*
 * Holds the app's two ad helpers as static state and routes the screens' ad calls to them.
 * initialize must run before loadBannerAd or refreshAds, since both call through these fields,
 * which stay null until then.
 */
package com.calmenix.clearmind.nature;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The app's ad facade. The code names no ad unit, so initialize picks the helpers that show no
 * ads: a disabled interstitial and a banner that stays empty.
 */
final class AdHelper {

    private static InterstitialHelperBase interstitialHelper;
    private static ViewAdHelperBase bannerHelper;

    private AdHelper() {
    }

    static void initialize() {
        interstitialHelper = new DisabledInterstitialHelper();
        bannerHelper = new NullBannerAdHelper();
    }

    /** No consent has been asked for, so only non-personalized ads may be requested. */
    static boolean isPersonalizedAllowed() {
        return false;
    }

    /** Shows the banner in contentAdLayout; false when there is no layout or no ad. */
    static boolean loadBannerAd(Activity activity, LinearLayout contentAdLayout) {
        // The layout check comes first, so a null layout returns false without reaching the banner
        // helper.
        return contentAdLayout != null && bannerHelper.showInGroup(activity, contentAdLayout, 0);
    }

    /** Drops the current interstitial, so that the next one is loaded fresh. */
    static void refreshAds() {
        interstitialHelper.release();
    }
}
