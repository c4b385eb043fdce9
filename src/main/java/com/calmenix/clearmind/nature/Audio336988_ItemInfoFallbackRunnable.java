package com.calmenix.clearmind.nature;

final class Audio336988_ItemInfoFallbackRunnable implements Runnable {
    final /* synthetic */ AudioItem val$audioItem;
    final /* synthetic */ Audio336988 this$0;

    Audio336988_ItemInfoFallbackRunnable(final Audio336988 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
