package com.calmenix.clearmind.nature;

import android.widget.Toast;

final class Audio336991_ItemInfoFailedRunnable
	implements Runnable
{
	final Audio336991 this$0;

	Audio336991_ItemInfoFailedRunnable(Audio336991 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Closes dialog 3 first; a duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
