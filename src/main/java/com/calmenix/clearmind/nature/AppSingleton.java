/*
 * Keeps one AppSingleton in InstanceHolder, created when the holder is first used.
 */
package com.calmenix.clearmind.nature;

public final class AppSingleton {

    private AppSingleton() {
    }

    static final class InstanceHolder {

        public static final AppSingleton instance = new AppSingleton();
    }
}
