/*
 * Runnable that opens Audio337386's track info dialog for one item without a lookup result,
 * removing the wait dialog first.
 */
package com.calmenix.clearmind.nature;

final class Audio337386_ItemInfoFallbackRunnable implements Runnable {

	final Audio337386 outer;
	final AudioItem item;

	Audio337386_ItemInfoFallbackRunnable(final Audio337386 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio337386.DIALOG_GETTING_TRACK_INFO);
		// Clearing the task and item leaves no lookup pending.
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// Artist, album and year stay blank here. Only the item's own title and description are
		// shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		// Shoutcast is blanked too, like the other lookup fields.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// A fresh result opens at the top.
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		// The fields are set, so the info dialog opens with this item's text.
		outer.showDialog(Audio337386.DIALOG_SHOW_TRACK_INFO);
	}
}
