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
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// Artist, album and year stay blank here. Only the item's own title and description are
		// shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// A fresh result opens at the top.
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		// The fields are set, so dialog 2 opens with this item's text.
		outer.showDialog(2);
	}
}
