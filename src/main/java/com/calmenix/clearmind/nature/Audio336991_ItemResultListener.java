package com.calmenix.clearmind.nature;

final class Audio336991_ItemResultListener
	implements MediaResolver.ResolveListener
{
	final Audio336991 this$0;
	final AudioItem val$item;

	Audio336991_ItemResultListener(Audio336991 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo2)
	{
		this$0.showTrackInfo(val$item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		default:
			return;

		// Only codes -3 and -1 keep the failing text in lastBadHtml; other codes are ignored.
		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
			break;
		}
	}
}
