/*
 * Integer codes for ad networks, kept as constants in a class that cannot be instantiated.
 */
package com.calmenix.clearmind.nature;

/**
 * The ad networks a helper can serve; a helper's getType returns one of them.
 */
final class AdTypes {

    static final int DISABLED = 0;
    static final int ADMOB = 1;

    private AdTypes() {
    }
}
