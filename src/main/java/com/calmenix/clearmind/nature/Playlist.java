/*
 * Holds an unmodifiable copy of a screen's tracks together with a mutable current index, shuffle
 * order and modes. Navigation goes through play positions: playPosition maps an item index to its
 * place in the active order, and playOrderIndex maps a place back to an index, so advance and
 * previous work the same way in SEQUENTIAL and SHUFFLE. Lists are built by Builder on the caller's
 * thread, or by BackgroundWork subclasses: PlaylistExpander from the four resource arrays and
 * PlaylistLoader from a JSON file that save wrote. Both workers share a state in which a cancel is
 * not overwritten by a later finish.
 */
package com.calmenix.clearmind.nature;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A sound screen's track list with its current index, its play order and its modes. One object is
 * shared by a screen and AudioService once the service plays it, so indexes and state are shared
 * rather than copied.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the list moves on: the user asked for the next track, or the playing one ended. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * One generator is shared by the shuffles of all lists.
     */
    private static final Random RANDOM = new Random();

    /** The key that tells lists apart, "AudioNNNNNN/playlist_..."; it names the asset folder. */
    public final String id;
    public final String title;
    /** The assets folder of the list's asset tracks: the part of the id before its last "/". */
    public final String folder;
    public final LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The screen that shows this list. */
    public final String ownerClassName;
    /**
     * volatile, so that a write made on one thread is seen by readers on other threads.
     */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The item indexes in shuffled play order; followed only while shuffleMode is SHUFFLE. */
    private volatile int[] order;
    /**
     * -1 means no current track. setCurrentIndex does no range check, so other out-of-range values
     * can occur, and getCurrentItem then returns null.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items, LoadMode loadMode, ShuffleMode shuffleMode,
             RepeatMode repeatMode, String ownerClassName) {
        this.id = id;
        this.title = title;
        this.loadMode = loadMode;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.ownerClassName = ownerClassName;
        // For "AudioNNN/playlist_x" this gives "AudioNNN". A null id, an id without "/", or one
        // whose only "/" is first gives null.
        this.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : null;
        // Copied and wrapped, so later changes to the caller's list cannot reach this one and
        // nothing can modify the items.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // Starts as the identity order 0..n-1, so a list that was never shuffled plays in sequence
        // even in SHUFFLE mode.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when the screen's arrays hold bundled (asset) tracks. Such a list is loaded from or
     * expanded into its file through the playlist manager.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // An empty files array never counts as expandable, whatever the types say.
        if (context.getResources().getStringArray(trackFilesResId).length == 0) {
            return false;
        }
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Called before lists are compared; a list's id and items never change, so nothing is due. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps an argument of -1 from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    /** The uri of the track at index, the key of its cache record; null for an invalid index. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and yields -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: another object, or a copy loaded or expanded later, with the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether both lists would play their items in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares the order arrays element by element. Two never-shuffled lists of equal size
        // match, because both hold the identity order.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Makes a new random play order that starts with the current track. Switching back to
     * SEQUENTIAL does not undo it; it is followed only while shuffleMode is SHUFFLE.
     */
    public void shuffle() {
        // Every index except the current one is shuffled, and a valid current index is then put
        // first so playback continues from it. For example, with 4 items and current index 2, the
        // order could become [2, 0, 3, 1].
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        int[] shuffled = new int[rest.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = rest.get(i);
        }
        // The new array is swapped in whole, so a reader of the volatile field never sees a
        // half-filled order.
        order = shuffled;
    }

    /**
     * Moves to the next track in play order. At the end it wraps unless repeat is OFF, and then
     * it stays and returns false. A track that ended is played again under ONE_TRACK.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only on TRACK_ENDED; a MANUAL advance moves on as usual.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, playPosition gives -1, so the next position is 0 and the first
        // track in play order is chosen.
        int position = playPosition(currentIndex) + 1;
        // For example, with 3 items at position 2, position 3 wraps to 0 under ONE_TRACK or
        // ALL_TRACKS. Under OFF the index is kept and the method returns false.
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrderIndex(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps unless repeat is OFF. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            // Under OFF the list stays on its first position instead of wrapping. With 3 items and
            // repeat on, position -1 becomes 2.
            position = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
        currentIndex = playOrderIndex(position);
    }

    private int playPosition(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A local copy, so a single array is scanned even if shuffle() swaps in a new one
            // meanwhile.
            int[] playOrder = order;
            for (int i = 0; i < playOrder.length; i++) {
                if (playOrder[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return isValidIndex(index) ? index : -1;
    }

    private int playOrderIndex(int position) {
        // order always holds one entry per item, because shuffle keeps every index and fromJson
        // only copies an order of matching length. Any position below size() is therefore in
        // range.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Items from a screen's four parallel arrays; null when their lengths differ. */
    static List<AudioItem> itemsFrom(String[] files, String[] titles, String[] descriptions, String[] types,
                                     BackgroundWork work) {
        // All four arrays must have the same length; any mismatch rejects the whole list rather
        // than pairing entries wrongly.
        if (titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
            return null;
        }
        List<AudioItem> list = new ArrayList<>();
        // work is null when called from Builder. A PlaylistExpander stops adding items once
        // cancelled, which leaves a partial list.
        for (int i = 0; i < files.length && (work == null || !work.isCancelled()); i++) {
            // Album, artist and year are not in the resource arrays, so they stay null.
            list.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null,
                    AudioItem.TrackType.parse(types[i])));
        }
        return list;
    }

    /** Builds a screen's list on the calling thread, from its arrays or as an empty skeleton. */
    public static class Builder {

        public String playlistId;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId) {
            List<AudioItem> read = itemsFrom(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(trackTypesResId), null);
            // Mismatched arrays keep the previous items, empty by default, instead of failing the
            // build.
            if (read != null) {
                items = read;
            }
            return this;
        }

        public Playlist build() {
            // title is always null for lists built here.
            return new Playlist(playlistId, null, items, loadMode, shuffleMode, repeatMode, ownerClassName);
        }
    }

    /** Work that a manager runs on its worker thread and may cancel from the main thread. */
    abstract static class BackgroundWork {

        public enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;

        /** Ends a run in the given state, unless it was cancelled meanwhile. */
        void finish(LoadState end) {
            // A cancel may come from another thread while the work runs; this check keeps an
            // earlier cancel from being overwritten by FINISHED or FAILED.
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public void cancel() {
            state = LoadState.CANCELLED;
        }
    }

    /** Saves a list as JSON in the app's private files, and loads it back. */
    public static class PlaylistLoader extends BackgroundWork {

        /** When the loaded file was last written, in ms since the epoch. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. Content that is not a
         * playlist leaves the loader failed, and a cancel while it reads leaves it cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and keeps its previous playlist.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Reading stops early on a cancel. The partial bytes may then fail to parse, but
                // finish keeps CANCELLED either way.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // getFileStreamPath points to the same private file that openFileInput just read.
            lastModified = context.getFileStreamPath(filename).lastModified();
            try {
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                finish(LoadState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
            }
        }

        /** The loaded list. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                finish(LoadState.FINISHED);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                // The state is already FAILED here; the JSON error is rethrown as IOException, so
                // callers handle a single exception type for both kinds of failure.
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // put with a null value leaves the key out, and fromJson's optString calls turn a
                // missing key back into null.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("trackType", item.trackType.name()));
            }
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("playerState", playlist.playerState.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("order", order)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), item.optString("album", null),
                        item.optString("artist", null), item.optString("year", null),
                        AudioItem.TrackType.valueOf(item.getString("trackType"))));
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items,
                    json.has("loadMode") ? LoadMode.valueOf(json.getString("loadMode")) : null,
                    ShuffleMode.valueOf(json.getString("shuffleMode")),
                    RepeatMode.valueOf(json.getString("repeatMode")), json.optString("ownerClassName", null));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            // The saved index is restored as is, without a range check.
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            // A saved order whose length differs from the items is ignored, which leaves the
            // identity order from the constructor.
            if (order.length() == items.size()) {
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            return playlist;
        }
    }

    /** Builds a list from a screen's four arrays on a manager's worker thread; it can be cancelled. */
    public static class PlaylistExpander extends BackgroundWork {

        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final String id;
        private final String title;
        private List<AudioItem> items;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = LoadState.RUNNING;
            // Passing this lets itemsFrom stop once this expander is cancelled.
            items = itemsFrom(files, titles, descriptions, trackTypes, this);
            // A cancel that came meanwhile keeps CANCELLED, even though items may then hold a
            // partial list.
            finish(items != null ? LoadState.FINISHED : LoadState.FAILED);
            return this;
        }

        /** The expanded list; null when the arrays did not fit together. */
        public Playlist build() {
            if (items == null) {
                // Also null when expand was never called.
                return null;
            }
            return new Playlist(id, title, items, loadMode, shuffleMode, repeatMode, ownerClassName);
        }
    }
}
