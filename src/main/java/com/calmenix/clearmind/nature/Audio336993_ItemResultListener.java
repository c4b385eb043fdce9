/*
 * Bridges the resolver to Audio336993 for one item: results are shown through showTrackInfo and
 * two error codes record the URL.
 */
package com.calmenix.clearmind.nature;

// receives the result of a track info lookup
    final class Audio336993_ItemResultListener implements MediaResolver.ResolveListener {

    	@Override
    	public final void onTrackInfo(TrackInfo aTrackInfo) {
    	    // The item given at construction is passed along with the result.
    	    owner.showTrackInfo(item, aTrackInfo);
    	}

    	@Override
    	public final void onError(String trackUri, int statusCode) {
    	    // Only the codes that say the URL gives no stats record the uri in owner.lastBadHtml;
    	    // all other codes are dropped.
    	    switch(statusCode) {
    	    // Both codes fall through to the same store, and only the latest URL is kept.
    	    case MediaResolver.HTTP_ERROR:
    		case MediaResolver.NOT_STATS:
    		owner.lastBadHtml = trackUri;
    		break;
    	    default:
    		// the error is ignored
    	    }
    	}

   		/**
   		 * The item is fixed at construction, so each lookup needs its own listener.
   		 */
   		Audio336993_ItemResultListener(Audio336993 owner, AudioItem audioItem) {
	   		this.owner = owner;
	   		item = audioItem;
  		}

  		final Audio336993 owner;
  		final AudioItem item;
    };
