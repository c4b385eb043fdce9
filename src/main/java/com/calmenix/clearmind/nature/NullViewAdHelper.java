package com.calmenix.clearmind.nature;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * View ad helper that never preloads. Both show methods always return false, and its type is
 * AdTypes.DISABLED.
 */
public final class NullViewAdHelper extends ViewAdHelperBase {

    @Override
    protected final int getType() {
        return AdTypes.DISABLED;
    }

    @Override
    protected final boolean shouldPreload() {
        return false;
    }

    @Override
    protected final boolean showInView(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean showInGroup(Activity activity, ViewGroup parent, int layoutResourceId) {
        return false;
    }

}
