/*
 * Listener that takes one lookup result for an item and shows it in Audio336993's stream info
 * dialog; its steps match the fallback runnable except that artist, album and year may come from
 * the result.
 */
package com.calmenix.clearmind.nature;

// track info available
	final class Audio336993_ItemLoadedCallback implements TrackInfoListener {

    	@Override
    	public final void onTrackInfo(final TrackInfo track) {
    		// The wait dialog is removed before the info dialog is shown at the end.
    		owner.removeDialog(Audio336993.DIALOG_WAITING_ID);

	    	// The finished task and its item are cleared so nothing is left pending.
	    	owner.trackInfoTask = null;
	    	owner.trackInfoItem = null;

	    	// Title and description always come from the item, not from the lookup result.
	    	owner.trackInfoTitle = item.title;

		    // A null result clears the fields so values from an earlier track are not shown.
		    if (track != null) {
		    	owner.trackInfoArtist = track.artist;
			    owner.trackInfoAlbum = track.album;
			    owner.trackInfoYear = track.year;
		    }
			else {
				// no track info is available
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
	    	// Cleared whether or not a result arrived.
	    	owner.trackInfoShoutcast = "";
	    	owner.trackInfoDescription = item.description;

	    	// Each new result starts scrolled to the top.
	    	owner.trackInfoScrollY = 0;

	    	// Set before the dialog opens.
	    	owner.showingTrackInfo = true;

	    	owner.showDialog(Audio336993.DIALOG_STREAM_INFO_ID);
    	}

   		Audio336993_ItemLoadedCallback(Audio336993 owner, AudioItem audioItem) {
	   		this.owner = owner;
	   		item = audioItem;
  		}

  		final Audio336993 owner;
  		final AudioItem item;
    };
