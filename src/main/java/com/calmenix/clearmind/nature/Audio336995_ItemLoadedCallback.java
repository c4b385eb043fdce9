package com.calmenix.clearmind.nature;

final class Audio336995_ItemLoadedCallback implements TrackInfoListener {
    final Audio336995 outer;
    final AudioItem item;

    Audio336995_ItemLoadedCallback(Audio336995 audio336995, AudioItem paramAudioItem) {
        outer = audio336995;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramString) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year fields instead of leaving them null.
        // Title and description always come from the item.
        if (paramString != null) {
            outer.trackInfoArtist = paramString.artist;
            outer.trackInfoAlbum = paramString.album;
            outer.trackInfoYear = paramString.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2).
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
