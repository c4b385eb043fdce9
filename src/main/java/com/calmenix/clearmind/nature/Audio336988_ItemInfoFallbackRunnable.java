/*
 * Opens the track info dialog for one audio item when no lookup result is used, filling the
 * activity's shared track info fields first.
 */
package com.calmenix.clearmind.nature;

final class Audio336988_ItemInfoFallbackRunnable implements Runnable {
    final AudioItem audioItem;
    final Audio336988 outer;

    Audio336988_ItemInfoFallbackRunnable(final Audio336988 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the item's title and description.
        outer.removeDialog(Audio336988.GET_TRACK_INFO_DIALOG);
        // Clearing the task and pending item marks the lookup as over for the activity.
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        // The dialog reopens at the top, not where an earlier track was scrolled.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio336988.TRACK_INFO_DIALOG);
    }
}
