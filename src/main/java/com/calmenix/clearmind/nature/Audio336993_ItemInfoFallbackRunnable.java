/*
 * Fills Audio336993's track info fields from the item alone, then shows the stream info dialog,
 * for when no lookup result is used.
 */
package com.calmenix.clearmind.nature;

// shows the track info dialog without lookup details
    final class Audio336993_ItemInfoFallbackRunnable implements Runnable {

		@Override
		public final void run() {
			// Same result as the lookup listener with every lookup field empty.
			owner.removeDialog(Audio336993.DIALOG_WAITING_ID);

	    	// Clears the running task and its item, so no lookup is left pending.
	    	owner.trackInfoTask = null;
	    	owner.trackInfoItem = null;

	    	// Only title and description are known without a lookup.
	    	owner.trackInfoTitle = item.title;
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
	    	owner.trackInfoShoutcast = "";
	    	owner.trackInfoDescription = item.description;

		    // The dialog opens scrolled to the top.
		    owner.trackInfoScrollY = 0;

	    	// Set before showDialog so it is true while the dialog is shown.
	    	owner.showingTrackInfo = true;

	    	owner.showDialog(Audio336993.DIALOG_STREAM_INFO_ID);
		}

   		Audio336993_ItemInfoFallbackRunnable(Audio336993 owner, AudioItem audioItem) {
	   		this.owner = owner;
	   		item = audioItem;
  		}

  		final Audio336993 owner;
  		final AudioItem item;
    };
