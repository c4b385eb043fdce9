/*
 * Runnable that fills Audio336991's track info fields from the item alone and shows dialog 2.
 */
package com.calmenix.clearmind.nature;

/**
 * Shows the track info dialog with only the item's own title and description; every other field is
 * blank.
 */
final class Audio336991_ItemInfoFallbackRunnable
	implements Runnable
{
	final Audio336991 outer;
	final AudioItem item;

	Audio336991_ItemInfoFallbackRunnable(Audio336991 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Clears the pending task and item so no lookup is treated as still running.
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Resets the scroll so the dialog opens at the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
