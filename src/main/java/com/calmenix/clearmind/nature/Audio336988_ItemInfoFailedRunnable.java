/*
 * Ends a failed track info lookup: it removes the waiting dialog and shows a long toast instead of
 * the info dialog.
 */
package com.calmenix.clearmind.nature;

import android.widget.Toast;

final class Audio336988_ItemInfoFailedRunnable implements Runnable {
    final Audio336988 outer;

    Audio336988_ItemInfoFailedRunnable(final Audio336988 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio336988.GET_TRACK_INFO_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
