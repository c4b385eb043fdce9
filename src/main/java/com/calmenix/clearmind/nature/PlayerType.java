/*
 * Names the playback kind of the sound screens; STREAM is the only one.
 */
package com.calmenix.clearmind.nature;

/**
 * How the sound screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
