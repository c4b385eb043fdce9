/*
 * Runnable that shows Audio336995's track info dialog for one item using only the item's own text.
 */
package com.calmenix.clearmind.nature;

final class Audio336995_ItemInfoFallbackRunnable implements Runnable {
	final Audio336995 outer;
	final AudioItem item;

	Audio336995_ItemInfoFallbackRunnable(Audio336995 audio336995, AudioItem audioItem) {
		outer = audio336995;
		item = audioItem;
	}

	@Override
	public final void run() {
		// The path without track info: artist, album, year and shoutcast are blanked, and only the
		// item's title and description are shown.
		outer.removeDialog(Audio336995.DIALOG_WAIT);
		// Clears the pending task and item so the lookup counts as done.
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The dialog opens at the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio336995.DIALOG_TRACK_INFO);
	}
}
