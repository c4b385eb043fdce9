package com.calmenix.clearmind.nature;

import android.widget.Toast;

// failed to get track info
    final class Audio336993_ItemInfoFailedRunnable implements Runnable {

    	@Override
    	public final void run() {
    		// Dialog 3 is removed on failure too so it does not stay open behind the toast.
    		owner.removeDialog(3);
	    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

   		Audio336993_ItemInfoFailedRunnable(Audio336993 theUABC) {
	   		owner = theUABC;
  		}

  		final Audio336993 owner;
    };
