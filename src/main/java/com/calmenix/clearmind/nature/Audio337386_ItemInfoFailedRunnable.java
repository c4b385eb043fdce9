/*
 * Runnable for a failed lookup in Audio337386: it removes the wait dialog and shows a long toast,
 * and opens no info dialog.
 */
package com.calmenix.clearmind.nature;

import android.widget.Toast;

final class Audio337386_ItemInfoFailedRunnable implements Runnable {

	final Audio337386 outer;
	
	Audio337386_ItemInfoFailedRunnable(final Audio337386 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		// The wait dialog is removed before the failure message is shown.
		outer.removeDialog(Audio337386.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
