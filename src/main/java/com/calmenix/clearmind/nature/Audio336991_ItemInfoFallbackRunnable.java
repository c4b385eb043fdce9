package com.calmenix.clearmind.nature;

/**
 * Shows the track info dialog with only the item's own title and description; every other field is
 * blank.
 */
final class Audio336991_ItemInfoFallbackRunnable
	implements Runnable
{
	final Audio336991 this$0;
	final AudioItem val$item;

	Audio336991_ItemInfoFallbackRunnable(Audio336991 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
