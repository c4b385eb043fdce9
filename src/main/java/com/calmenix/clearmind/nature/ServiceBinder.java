/*
 * Hands a service to clients in the same process through a binder. serviceRef.get() returns null
 * once the service has been garbage-collected, so clients must check for null.
 */
package com.calmenix.clearmind.nature;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's own services: a client in this process takes the service from
 * serviceRef. The reference is weak, so a client that keeps the binder does not keep the service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
