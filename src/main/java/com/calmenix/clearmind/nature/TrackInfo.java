/*
 * One immutable class holds both kinds of result. The file constructor fills the four tags and
 * zeroes the stream stats; the stream constructor leaves the tags null and fills the stats. Both
 * delegate to one private constructor that sets every field. empty() returns one shared instance,
 * so a lookup that reaches no data can be told apart from a file that simply has no tags.
 */
package com.calmenix.clearmind.nature;

/**
 * What a track-info lookup found: the tags of a file (title, artist, album, year) or the server
 * stats of a live stream. A tag missing from the file is null.
 */
public class TrackInfo {

    /**
     * Built with the file constructor, so its tags are null, its stats are 0 and its songTitle is
     * "". A file with no tags produces a new instance with the same content, and that instance is
     * not identical to EMPTY.
     */
    private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null);

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** The stream server's status: 0 is offline, anything else online. */
    public final int online;
    /**
     * These counts and the bitrate are stored as given; file results hold 0 in each.
     */
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /** The tags of a file. */
    TrackInfo(String title, String artist, String album, String year) {
        // File results carry songTitle "" rather than null.
        this(title, artist, album, year, 0, 0, 0, 0, 0, 0, "");
    }

    /** The stats of a live stream, with the title of the song it plays now. */
    TrackInfo(int online, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
              int bitrate, String songTitle) {
        // songTitle is stored as given, so a null passed in by the caller stays null.
        this(null, null, null, null, online, currentListeners, uniqueListeners, peakListeners, maxListeners,
                bitrate, songTitle);
    }

    private TrackInfo(String title, String artist, String album, String year, int online,
                      int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
                      int bitrate, String songTitle) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that found nothing; callers compare it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song a live stream plays now; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
