package com.calmenix.clearmind.nature;

/**
 * Resolver callback bound to one audio item; resolved stream details go back to the activity with
 * that item.
 */
final class Audio336988_ItemResultListener implements MediaResolver.ResolveListener {
    final /* synthetic */ AudioItem val$audioItem;
    final /* synthetic */ Audio336988 this$0;

    Audio336988_ItemResultListener(final Audio336988 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$audioItem, streamInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 store the message in lastBadHtml; other codes are dropped.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastBadHtml = s;
    }
}
