/*
 * Reads resource ids and colours from a context's theme. getThemedContext wraps a context in
 * another theme, and the colour getters read attributes from whatever context they are given, so
 * passing the wrapped context yields that theme's colours.
 */
package com.calmenix.clearmind.nature;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of the app's themes, as the sound screens tint their controls with the colours of the
 * toolbar's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute names, 0 when the theme does not set it. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; resourceId stays 0
        // when that value is a literal, such as an inline colour, rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Creates a new wrapper on every call and changes neither the given context nor its theme.
     */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, as a toolbar title shows it. */
    static int getPrimaryColor(Context context) {
        // Returns 0, which is fully transparent, when the theme does not set textColorPrimary.
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or defaultColor when the theme has none. */
    static int getSecondaryColor(Context context, int defaultColor) {
        return getAttrColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int defaultColor) {
        // The array holds one attribute, so its value is at index 0. When the attribute is a
        // colour state list, getColor returns that list's default colour.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            // recycle runs in finally so the array goes back even when getColor throws; the array
            // must not be used after this.
            values.recycle();
        }
    }
}
