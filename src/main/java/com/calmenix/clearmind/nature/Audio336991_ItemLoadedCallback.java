/*
 * Removes dialog 3, copies a lookup result for one item into Audio336991's track info fields and
 * shows dialog 2.
 */
package com.calmenix.clearmind.nature;

final class Audio336991_ItemLoadedCallback
	implements TrackInfoListener
{
	final Audio336991 outer;
	final AudioItem item;

	Audio336991_ItemLoadedCallback(Audio336991 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		outer.removeDialog(3);
		// Clearing the pending task and item ends the lookup.
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// When there is no result, artist, album and year are blanked so values from an earlier
		// track are not shown.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is cleared either way; the title and description come from the item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Set before showDialog so the flag is already true when the dialog is shown.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
