/*
 * Keeps an ordered map from track URL to CacheItem records and implements the cache interface on
 * it: every setter goes through update, which builds a new record from the old one plus the
 * changed fields, and every getter reads one record through getItem. The map also serializes
 * itself as JSON for the cache file and as a parcel for intents, both in insertion order.
 */
package com.calmenix.clearmind.nature;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmenix.clearmind.nature.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's records, one per track URL. It is used from the main thread and from
 * background tasks, so every access holds its lock; the listener is called outside it. It goes to
 * the saver and comes back from the loader as a Parcelable, without its listener.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /** A map that stands for none. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps records in the order their URLs were first added; replacing a record
     * keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Volatile because update reads it outside the lock, from whichever thread made the change.
     */
    private volatile CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A missing record reads as CacheItem.empty(), so callers always get a record.
        return item != null ? item : CacheItem.empty();
    }

    /** A folder of the app's private files, which the system does not clear on its own. */
    @Override
    public String getCacheDirPath() {
        // AndromoApplication.getAppContext() must return a context by the time this is called.
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        update(url, null, null, null, progress);
    }

    @Override
    public void setProgressWithStatus(String url, int progress, CacheStatus status) {
        update(url, status, null, null, progress);
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        update(url, status, null, null, null);
    }

    @Override
    public void setFilePath(String url, String filePath) {
        update(url, null, filePath, null, null);
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        update(url, null, null, downloaded, null);
    }

    /**
     * Replaces the URL's record, adding one if needed; a null value keeps the record's own. The
     * listener hears of a changed status.
     */
    private void update(String url, CacheStatus status, String filePath, Boolean downloaded, Integer progress) {
        CacheStatus old;
        CacheItem item;
        synchronized (this) {
            // Read and write happen under one lock, so two threads changing different fields of
            // one URL cannot drop each other's change.
            CacheItem previous = getItem(url);
            old = previous.status;
            // Example: with the record {NONE, "/a", false, 0}, setProgress(url, 55) stores {NONE,
            // "/a", false, 55}; the status is the same, so the listener is not called.
            item = new CacheItem(status != null ? status : previous.status,
                    filePath != null ? filePath : previous.filePath,
                    downloaded != null ? downloaded : previous.downloaded,
                    progress != null ? progress : previous.progress);
            items.put(url, item);
        }
        // The listener is read once and called after the lock is released, so its code never runs
        // while the map is locked.
        CacheListener l = listener;
        if (l != null && item.status != old) l.onStatusChanged(url, item.status);
    }

    @Override
    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isCompleted(String url) {
        return getItem(url).downloaded;
    }

    @Override
    public CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public String getTempPath(String url) {
        String filePath = getFilePath(url);
        // An empty file path gives an empty temp path instead of a path derived from nothing.
        return filePath.length() > 0 ? FileDownloader.tempPath(filePath) : "";
    }

    /** The file is named by the SHA-1 of the URL. */
    @Override
    public String createFilePath(String url) {
        try {
            // SHA-1 yields 20 bytes, so the name is 40 hex characters; the same URL always gives
            // the same name, and nothing is created on disk.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // %02x turns each byte, negative ones included, into exactly two lowercase hex
                // digits.
                name.append(String.format("%02x", b));
            }
            return new File(getCacheDirPath(), name.toString()).getPath();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-1, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /** The records as the cache file keeps them. */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each record becomes {url, status, filePath, downloaded, progress}, with the status
            // stored by its enum name.
            array.put(new JSONObject().put("url", entry.getKey()).put("status", item.status.name())
                    .put("filePath", item.filePath).put("downloaded", item.downloaded)
                    .put("progress", item.progress));
        }
        return new JSONObject().put("items", array);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A later entry with the same url replaces an earlier one; a missing key throws
            // JSONException and an unknown status name throws IllegalArgumentException.
            map.items.put(item.getString("url"), new CacheItem(CacheStatus.valueOf(item.getString("status")),
                    item.getString("filePath"), item.getBoolean("downloaded"), item.getInt("progress")));
        }
        return map;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count goes first so createFromParcel knows how many records follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeString(item.filePath);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // Arguments are evaluated left to right, so the reads match the write order: url,
                // status, filePath, downloaded, progress.
                map.items.put(in.readString(), new CacheItem(CacheStatus.valueOf(in.readString()),
                        in.readString(), in.readInt() != 0, in.readInt()));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
