/*
 * Has only abstract methods and no state: each subclass supplies its ad type, whether to preload,
 * and two ways to place an ad, either in a given view or by inflating a layout resource into a
 * parent.
 */
package com.calmenix.clearmind.nature;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the helpers that show an ad inside the app's own views (banner, inline, native).
 */
public abstract class ViewAdHelperBase {

    protected abstract int getType();

    protected abstract boolean shouldPreload();

    protected abstract boolean showInView(Activity activity, View view);

    public abstract boolean showInGroup(Activity activity, ViewGroup parent, int layoutResourceId);
}
