package com.calmenix.clearmind.nature;

final class ItemLoadedCallback implements ItemLoadedListener {

	final Audio337386 outer;
	final AudioItem item;

	ItemLoadedCallback(final Audio337386 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.removeMetadata();
		outer.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked so values from an earlier track
		// do not carry into the dialog.
		if (trackInfo != null) {
			// We have track info. Show it in the track info
			// screen
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Build the information string
		outer.buildTrackInfoString();

		// The fields are set and the string built before dialog 2 is shown.
		outer.showingTrackInfo = true;
		outer.updateMetadata();
		outer.showDialog(2);
	}
}
