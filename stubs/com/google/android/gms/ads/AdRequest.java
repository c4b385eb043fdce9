/*
 * Keeps copies of the builder's test devices and extras; unlike the SDK's request, it carries no
 * targeting and is never sent.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ads SDK's ad request: the test devices and the network extras that the app
 * puts in it. It is never sent anywhere.
 */
public final class AdRequest {

    final List<String> testDevices;
    final Map<Class<?>, Bundle> networkExtras;

    AdRequest(Builder builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        networkExtras = new HashMap<>(builder.networkExtras);
    }

    public static final class Builder {

        private final List<String> testDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
