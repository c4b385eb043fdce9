/*
 * Holds the immutable fields of one track and decides identity by uri plus track type, ignoring
 * the descriptive text. TrackType decides what a track can do: only URL tracks are downloadable,
 * and any track that is not an asset is shareable. Parceling writes the six strings and then the
 * type name in a fixed order, which CREATOR reads back in the same order.
 */
package com.calmenix.clearmind.nature;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels in intent extras and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Where a track's sound comes from, as named in a screen's track-types array. */
    public enum TrackType {
        /** A file bundled in the app's assets, in the playlist's folder. */
        ASSET,
        /** An audio file on a web server, which may be downloaded. */
        URL,
        /** A live stream from a stream server. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Reads "asset", "url" or "live_stream", in any case; anything else is an asset. */
        static TrackType parse(String value) {
            for (TrackType type : values()) {
                // The value is trimmed and upper-cased with Locale.US so that " Url " matches URL
                // whatever the device locale is; a null value is compared as null, matches no name
                // and falls through to ASSET.
                if (type.name().equals(value == null ? null : value.trim().toUpperCase(Locale.US))) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * A shared placeholder; because its uri is null, isSameTrack returns false for it against any
     * item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final TrackType trackType;

    AudioItem(String uri, String title, String description, String album, String artist, String year,
              TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.trackType = trackType;
    }

    /** A placeholder that is the same track as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A track on the web, whose address can be passed on. */
    public boolean hasShareableUrl() {
        // True for both URL and LIVE_STREAM.
        return trackType != TrackType.ASSET;
    }

    /** A track whose file can be downloaded into the cache. */
    public boolean isDownloadable() {
        return trackType == TrackType.URL;
    }

    /** The same source: same uri and type. False for null and for an item without uri. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    /**
     * Null-safe on both sides: false when a is null, and isSameTrack rejects a null b.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type goes as its name and is read back by TrackType.valueOf; the write order here
        // must match the read order in CREATOR.
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the readString calls take uri, title,
            // description, album, artist and year in the order writeToParcel wrote them.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
