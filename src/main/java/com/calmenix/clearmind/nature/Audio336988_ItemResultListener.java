/*
 * Connects the stream resolver to Audio336988: a result goes to showTrackInfo and certain errors
 * record the bad URL.
 */
package com.calmenix.clearmind.nature;

/**
 * Resolver callback bound to one audio item; resolved stream details go back to the activity with
 * that item.
 */
final class Audio336988_ItemResultListener implements MediaResolver.ResolveListener {
    final AudioItem audioItem;
    final Audio336988 outer;

    Audio336988_ItemResultListener(final Audio336988 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo streamInfo) {
        // The result is passed on unchanged, paired with the item this listener was made for.
        outer.showTrackInfo(audioItem, streamInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only the codes that say the URL gives no stats store it in lastBadHtml; other codes are
        // dropped.
        if (code != MediaResolver.HTTP_ERROR && code != MediaResolver.NOT_STATS) {
            return;
        }
        // Only the latest such URL is kept; each one replaces the last.
        outer.lastBadHtml = url;
    }
}
