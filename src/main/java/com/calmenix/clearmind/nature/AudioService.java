package com.calmenix.clearmind.nature;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service every sound screen plays through.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
