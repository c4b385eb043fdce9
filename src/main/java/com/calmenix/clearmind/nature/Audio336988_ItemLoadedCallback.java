/*
 * Receives a lookup result for one audio item and copies it into the activity's track info fields,
 * then opens the info dialog; the same fields are filled by the fallback runnable.
 */
package com.calmenix.clearmind.nature;

final class Audio336988_ItemLoadedCallback implements TrackInfoListener {
    final AudioItem audioItem;
    final Audio336988 outer;

    Audio336988_ItemLoadedCallback(final Audio336988 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Removes the wait dialog first and opens the info dialog only after every trackInfo field is assigned.
        outer.removeDialog(Audio336988.GET_TRACK_INFO_DIALOG);
        // The task and pending item are cleared so the activity treats no lookup as running.
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank and the title
        // and description taken from the audio item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is always cleared, since this path has nothing to fill it with.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        // Scroll starts at the top for each new result.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio336988.TRACK_INFO_DIALOG);
    }
}
