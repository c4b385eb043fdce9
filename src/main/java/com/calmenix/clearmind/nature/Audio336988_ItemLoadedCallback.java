package com.calmenix.clearmind.nature;

final class Audio336988_ItemLoadedCallback implements TrackInfoListener {
    final /* synthetic */ AudioItem val$audioItem;
    final /* synthetic */ Audio336988 this$0;

    Audio336988_ItemLoadedCallback(final Audio336988 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Removes dialog 3 first and opens dialog 2 only after every trackInfo field is assigned.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank and the title
        // and description taken from the audio item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
