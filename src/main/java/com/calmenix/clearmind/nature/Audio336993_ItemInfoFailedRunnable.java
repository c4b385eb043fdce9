/*
 * Runnable posted when a lookup fails: removes Audio336993's waiting dialog and shows a long
 * toast; the info dialog is not opened.
 */
package com.calmenix.clearmind.nature;

import android.widget.Toast;

// failed to get track info
    final class Audio336993_ItemInfoFailedRunnable implements Runnable {

    	@Override
    	public final void run() {
    		// The wait dialog is removed on failure too so it does not stay open behind the toast.
    		owner.removeDialog(Audio336993.DIALOG_WAITING_ID);
	    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

   		Audio336993_ItemInfoFailedRunnable(Audio336993 owner) {
	   		this.owner = owner;
  		}

  		/**
  		 * The activity whose dialog and context are used.
  		 */
  		final Audio336993 owner;
    };
