package com.google.ads.mediation.admob;

/**
 * Stand-in for the ads SDK's AdMob mediation adapter. The app only names its class, as the key of
 * a request's network extras.
 */
public final class AdMobAdapter {
}
