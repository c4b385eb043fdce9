/*
 * On a failed lookup, removes Audio336995's wait dialog and shows a long toast in its place.
 */
package com.calmenix.clearmind.nature;

import android.widget.Toast;

final class Audio336995_ItemInfoFailedRunnable implements Runnable {
  final Audio336995 outer;

  Audio336995_ItemInfoFailedRunnable(Audio336995 audio336995) {
      outer = audio336995;
  }

  @Override
  public final void run() {
      outer.removeDialog(Audio336995.DIALOG_WAIT);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
