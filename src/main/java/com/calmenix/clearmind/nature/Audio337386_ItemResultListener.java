/*
 * Resolver listener for one item of Audio337386: results go to postTrackInfo with that item, and
 * two error codes store the URL.
 */
package com.calmenix.clearmind.nature;

final class Audio337386_ItemResultListener implements MediaResolver.ResolveListener {

	final Audio337386 outer;
	final AudioItem item;
	
	Audio337386_ItemResultListener(Audio337386 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// The result is paired with the item given at construction.
		outer.postTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only the codes that say the URL gives no stats keep it in lastBadHtml. Other errors are
		// dropped here.
		if (code == MediaResolver.HTTP_ERROR
				|| code == MediaResolver.NOT_STATS) {
			// Remember the URL for these result codes
			outer.lastBadHtml = url;
		}
	}
}
