/*
 * Keeps the one locator in a nested holder class, so the instance is created only when Holder is
 * first read.
 */
package com.calmenix.clearmind.nature;

/**
 * The app-wide service locator; Holder.INSTANCE is its only instance, created when the holder is
 * first read.
 */
final class ServiceLocator {

    private ServiceLocator() {
    }

    static final class Holder {

        static final ServiceLocator INSTANCE = new ServiceLocator();
    }
}
