/*
 * Lazy singleton through a nested holder class; class initialisation of Holder makes the first
 * read thread-safe without locking.
 */
package com.calmenix.clearmind.nature;

/**
 * The app-wide component registry; Holder.INSTANCE is its only instance, created when the holder
 * is first read.
 */
final class ComponentRegistry {

    private ComponentRegistry() {
    }

    static final class Holder {

        static final ComponentRegistry INSTANCE = new ComponentRegistry();
    }
}
