/*
 * Resolver listener for one item of Audio336991: results go to showTrackInfo with that item, and
 * two error codes store the URL.
 */
package com.calmenix.clearmind.nature;

final class Audio336991_ItemResultListener
	implements MediaResolver.ResolveListener
{
	final Audio336991 outer;
	final AudioItem item;

	Audio336991_ItemResultListener(Audio336991 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		// Listed first, but a switch picks by value, so any code other than the two cases below
		// returns here.
		default:
			return;

		// Only the codes that say the URL gives no stats keep it in lastBadHtml; other codes are
		// ignored.
		case MediaResolver.HTTP_ERROR:
		case MediaResolver.NOT_STATS:
			outer.lastBadHtml = url;
			break;
		}
	}
}
