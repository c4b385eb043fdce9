/*
 * Loads and shows AdMob interstitial ads for one ad unit and pauses the app's audio while an ad is
 * on screen. load creates a fresh InterstitialAd on the application context and requests an ad
 * with the test device list, plus a non-personalized flag when personalization is not allowed. The
 * listener drops the ad when it fails or is closed, so isLoaded turns false until load runs again.
 * showInterstitial acts only on a loaded ad: it records the activity and pause flags in static
 * fields of InterstitialHelperBase and asks AudioService to pause. onAdClosed reads those same
 * fields to ask for a resume, clears them and calls resumeAfterAd.
 */
package com.calmenix.clearmind.nature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {

    /**
     * Current ad object; null before the first load and again after a failed load, a close,
     * release or destroy, which is what isLoaded and showInterstitial test.
     */
    InterstitialAd interstitialAd;

    private String adUnitId;

    public AdMobInterstitialHelper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds each id in devices to builder and returns that same builder; a null builder or an empty
     * list leaves it unchanged.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> devices) {
        if (builder != null && (!devices.isEmpty())) {
            for (int i = 0; i < devices.size(); i++) {
                String deviceId = devices.get(i);
                builder.addTestDevice(deviceId);
            }
        }
        return builder;
    }

    private static AdRequest buildAdRequest() {
        final String[] testDevices = {
                "C39203941AC786B976B85F06ACEB89BE",
                "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB",
                "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF",
                "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70",
                "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28",

        };
        // One id is added directly and nine come from the array, so the request carries ten test
        // device ids.
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        final List<String> devices = Arrays.asList(testDevices);
        builder = addTestDevices(builder, devices);

        String environment = "";
        List<String> lines = new ArrayList<>();
        if (environment != "") {
            String[] data = environment.split("\\s*,\\s*");
            lines = environment.isEmpty() ? lines : Arrays.asList(data);

            builder = addTestDevices(builder, lines);
        }

        // The npa=1 extra for the AdMob adapter asks for non-personalized ads only.
        if (!AdHelper.isPersonalizedAllowed()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    @Override
    protected final int getType() {
        return AdTypes.ADMOB;
    }

    @Override
    protected final boolean shouldPreload() {
        return true;
    }

    @Override
    protected final boolean load(Activity activity) {
        // A null activity creates no ad and reports false; otherwise true means the fetch was
        // started, and the result arrives later through the listener.
        if (activity != null) {
            initializeInterstitial(activity);
            return true;
        }
        return false;
    }

    @Override
    protected final boolean show(Activity activity) {
        return showInterstitial(activity);
    }

    @Override
    protected final boolean isLoaded() {
        // The field is nulled on failure or close, so this stays false after either until the next
        // load succeeds.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final void release() {
        // Only the reference is dropped; the audio state set in showInterstitial is left as it is.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final void destroy() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    private void initializeInterstitial(Activity activity) {
        new StringBuilder("initializeInterstitial: AdMob unitID - ").append(adUnitId);
        // Each load builds a new ad on the application context, replacing any earlier one, so
        // loading while an ad is ready discards it.
        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.setAdUnitId(adUnitId);
        if (interstitialAd == null) {
            return;
        }
        if (!interstitialAd.isLoaded()) {
            AdRequest adRequest = buildAdRequest();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public final void onAdLoaded() {
                    // Pool unit check; the result is not used
                    "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
                }

                @Override
                public final void onAdFailedToLoad(int errorCode) {
                    // Pool unit check; the result is not used
                    "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
                    // Dropping the failed ad makes isLoaded false before onLoadFailed lets the
                    // base class react.
                    interstitialAd = null;
                    onLoadFailed();
                }

                @Override
                public final void onAdOpened() {
                    // Pool unit check; the result is not used
                    "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
                }

                @Override
                public final void onAdClosed() {
                    // The shown ad is dropped, so load must run again before the next show can
                    // succeed.
                    interstitialAd = null;
                    Context context = InterstitialHelperBase.adContext;
                    // Audio was asked to pause only when showInterstitial found the service
                    // running and kept adContext set; otherwise there is nothing to undo.
                    if (context != null && InterstitialHelperBase.audioServiceExists) {
                        InterstitialHelperBase.unregisterPausedReceiver(context);
                        // Resume the audio that was paused for the ad
                        if (InterstitialHelperBase.pausedAudioItem != null) {
                            // The saved item goes back with PLAY_IF_PAUSED so the service can
                            // resume it, then is cleared so a later close cannot resend it; with
                            // no item, the pending pause wait is cancelled instead.
                            Intent intent = new Intent("com.calmenix.clearmind.nature.audio.action.PLAY_IF_PAUSED",
                                    null, context, AudioService.class);
                            intent.putExtra("com.calmenix.clearmind.nature.extra.AUDIO_ITEM",
                                    InterstitialHelperBase.pausedAudioItem);
                            context.startService(intent);
                            InterstitialHelperBase.pausedAudioItem = null;
                        } else {
                            InterstitialHelperBase.awaitingPause = false;
                        }
                    }
                    // adContext is cleared in every case, so no activity is held after the ad,
                    // before resumeAfterAd hands control back.
                    InterstitialHelperBase.adContext = null;
                    resumeAfterAd();
                }
            });
            interstitialAd.loadAd(adRequest);
        }
    }

    private boolean showInterstitial(Activity activity) {
        new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // The activity, the PAUSED receiver and awaitingPause=true are all set before the
            // pause request goes out; onAdClosed later reads them to undo the pause.
            InterstitialHelperBase.adContext = activity;
            InterstitialHelperBase.registerPausedReceiver(activity);
            InterstitialHelperBase.awaitingPause = true;
            // startService returns null when no matching service exists, and that result decides
            // whether the pause state is kept.
            InterstitialHelperBase.audioServiceExists = activity.startService(
                    new Intent("com.calmenix.clearmind.nature.audio.action.PAUSE_IF_PLAYING",
                            null, activity, AudioService.class)) != null;
            new StringBuilder("Audio service exists: ").append(InterstitialHelperBase.audioServiceExists);
            // With no service no pause will come, so the state set above is rolled back, but the
            // ad is still shown.
            if (!InterstitialHelperBase.audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                InterstitialHelperBase.adContext = null;
                InterstitialHelperBase.awaitingPause = false;
                InterstitialHelperBase.unregisterPausedReceiver(activity);
            }
            // Returns true once show is called; the close is handled later by the listener.
            interstitialAd.show();
            return true;
        }
        return false;
    }

}
