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
		outer.postTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int code) {
		// Only codes -3 and -1 keep the error text in lastBadHtml. Other errors are dropped here.
		if (code == -3
				|| code == -1) {
			// Remember the error text for these result codes
			outer.lastBadHtml = error;
		}
	}
}
