package com.calmenix.clearmind.nature;

final class Audio336995_ItemResultListener implements MediaResolver.ResolveListener {
    final Audio336995 outer;
    final AudioItem item;

    Audio336995_ItemResultListener(Audio336995 audio336995, AudioItem paramAudioItem) {
        outer = audio336995;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramString) {
        outer.showTrackInfo(item, paramString);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 keep the failure text. Any other code leaves lastBadHtml unchanged.
        if ((paramInt == -3) || (paramInt == -1)) {
        	outer.lastBadHtml = paramString;        	        
        }
    }
}
