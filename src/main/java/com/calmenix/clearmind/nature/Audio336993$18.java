package com.calmenix.clearmind.nature;

// shows the track info dialog without lookup details
    final class Audio336993$18 implements Runnable {

		@Override
		public final void run() {
			// Same result as the lookup listener with every lookup field empty. Here the animation
			// starts before the fields are set.
			owner.removeDialog(3);

	    	owner.savePlaybackPosition();

		    owner.startRefreshAnimation();

	    	// Only title and description are known without a lookup.
	    	owner.trackInfoTitle = item.title;
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
	    	owner.trackInfoShoutcast = "";
	    	owner.trackInfoDescription = item.description;

		    owner.refreshList();

	    	owner.showTrackInfo = true;

	    	owner.showDialog(2);
		}

   		Audio336993$18(Audio336993 theUABC, AudioItem audioItem) {
	   		owner = theUABC;
	   		item = audioItem;
  		}

  		final Audio336993 owner;
  		final AudioItem item;
    };
