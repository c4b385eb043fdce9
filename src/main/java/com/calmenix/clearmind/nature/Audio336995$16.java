package com.calmenix.clearmind.nature;

final class Audio336995$16 implements MediaResolver.ResolveListener {
    final Audio336995 outer;
    final AudioItem item;

    Audio336995$16(Audio336995 audio336995, AudioItem paramAudioItem) {
        outer = audio336995;
        item = paramAudioItem;
    }

    @Override
    public final void onResolved(MediaInfo paramString) {
        Audio336995.access$3100(outer, item, paramString);
    }

    @Override
    public final void onFailed(String paramString, int paramInt) {
        // Only codes -3 and -1 keep the failure text. Any other code leaves lastBadHtml unchanged.
        if ((paramInt == -3) || (paramInt == -1)) {
        	outer.lastBadHtml = paramString;        	        
        }
    }
}
