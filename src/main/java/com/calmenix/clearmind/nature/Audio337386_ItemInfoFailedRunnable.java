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
		// Dialog 3 is removed before the failure message is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
