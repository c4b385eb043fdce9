/*
 * Resolver listener for one item of Audio336995: results go to showTrackInfo with that item, and
 * error codes HTTP_ERROR and NOT_STATS store the URL.
 */
package com.calmenix.clearmind.nature;

final class Audio336995_ItemResultListener implements MediaResolver.ResolveListener {
    final Audio336995 outer;
    final AudioItem item;

    Audio336995_ItemResultListener(Audio336995 audio336995, AudioItem audioItem) {
        outer = audio336995;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The item is the one fixed at construction, so each lookup uses its own listener.
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only the codes that say the URL gives no stats keep it. Any other code leaves lastBadHtml
        // unchanged.
        if ((code == MediaResolver.HTTP_ERROR) || (code == MediaResolver.NOT_STATS)) {
        	outer.lastBadHtml = url;        	        
        }
    }
}
