package com.calmenix.clearmind.nature;

final class Audio336988$18 implements Runnable {
    final /* synthetic */ AudioItem val$audioItem;
    final /* synthetic */ Audio336988 this$0;

    Audio336988$18(final Audio336988 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Unlike the listener path,
        // access$5300 runs here before the fields are assigned.
        this.this$0.removeDialog(3);
        Audio336988.access$5100(this.this$0);
        Audio336988.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio336988.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
