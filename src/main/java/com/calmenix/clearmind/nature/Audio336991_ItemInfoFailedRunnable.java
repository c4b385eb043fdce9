/*
 * On a failed lookup, removes dialog 3 from Audio336991 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.calmenix.clearmind.nature;

import android.widget.Toast;

final class Audio336991_ItemInfoFailedRunnable
	implements Runnable
{
	final Audio336991 outer;

	Audio336991_ItemInfoFailedRunnable(Audio336991 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
