package com.calmenix.clearmind.nature;

import android.widget.Toast;

final class Audio336988_ItemInfoFailedRunnable implements Runnable {
    final /* synthetic */ Audio336988 this$0;

    Audio336988_ItemInfoFailedRunnable(final Audio336988 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
