/*
 * Receives a lookup result for one item and shows it in Audio337386's track info dialog, writing
 * the shared fields first; it matches the fallback runnable except for artist, album and year.
 */
package com.calmenix.clearmind.nature;

final class Audio337386_ItemLoadedCallback implements TrackInfoListener {

	final Audio337386 outer;
	final AudioItem item;

	Audio337386_ItemLoadedCallback(final Audio337386 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio337386.DIALOG_GETTING_TRACK_INFO);
		// The finished task and its item are cleared so no lookup is left pending.
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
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
		// Shoutcast is blanked whether or not a result came.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// A fresh result opens at the top.
		outer.trackInfoScrollY = 0;

		// The fields are set before the info dialog is shown.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio337386.DIALOG_SHOW_TRACK_INFO);
	}
}
