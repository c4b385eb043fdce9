/*
 * Takes a lookup result for one item, writes it into Audio336995's track info fields and shows the
 * info dialog; it differs from the fallback runnable only in using the result's artist, album and
 * year.
 */
package com.calmenix.clearmind.nature;

final class Audio336995_ItemLoadedCallback implements TrackInfoListener {
    final Audio336995 outer;
    final AudioItem item;

    Audio336995_ItemLoadedCallback(Audio336995 audio336995, AudioItem audioItem) {
        outer = audio336995;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The wait dialog is removed before the info dialog is shown.
        outer.removeDialog(Audio336995.DIALOG_WAIT);
        // Clearing the pending task and item marks the lookup as finished.
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year fields instead of leaving them null.
        // Title and description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked whether or not a result arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // A new result starts at the top.
        outer.trackInfoScrollY = 0;
        // Set before the info dialog is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio336995.DIALOG_TRACK_INFO);
    }
}
