package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries by key, the audio URL. The saver, loader and updater services use it
 * on their own threads, so the entries are read and changed under the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told when a file left over by a merge has been deleted, or could not be.
     */
    public interface CacheDeleteListener {
        void onFileDeleted(String key, String deletedFilePath, boolean result);
    }

    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    public CacheDeleteListener deleteListener;
    /**
     * Insertion order is kept, so save writes entries in the order they were first added and load
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of the key, added if it is missing.
     */
    private CacheItem entry(String key) {
        // Callers must hold the map's lock, except load, which fills a map no other thread can see
        // yet.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Reports the status to the status listener when it differs from the entry's.
     */
    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = entry(key);
            // Same status: no change and no report.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener is read once and called outside the lock, so other threads are not held up
        // while it runs and a concurrent reset to null cannot throw.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    synchronized void setFilePath(String key, String filePath) {
        entry(key).filePath = filePath;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The entry's file path, or "" when there is no entry.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry, or an empty one when there is none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty entry is not stored, so hasEntry stays false.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The folder in the app's files that holds the downloaded audio.
     */
    String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A new path in the cache folder, used by no entry and no file yet, with the URL's extension.
     */
    synchronized String generateFilePath(String url) {
        // Example: ".../song.mp3" gives "audio_cache/a1.mp3", or a2.mp3 if a1.mp3 exists or is
        // used; no dot or no last path segment gives no extension.
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        // A path counts as used only once an entry stores it, so two calls before setFilePath can
        // return the same path.
        for (int i = 1; ; i++) {
            String path = new File(getCacheDirectory(), "a" + i + extension).getPath();
            if (!new File(path).exists() && !usesPath(path)) {
                return path;
            }
        }
    }

    private boolean usesPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the other map's entries. Where both hold a key, the other's entry is kept unless only
     * this one is cached; a file left over by the entry dropped is deleted and reported to the
     * delete listener.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                final String key = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(key);
                CacheItem loser = theirs;
                // The other's entry wins when this map has no entry, this entry is not cached, or
                // both are cached; this entry wins only when it alone is cached.
                if (mine == null || !mine.cached || theirs.cached) {
                    items.put(key, theirs);
                    loser = mine;
                }
                CacheItem winner = items.get(key);
                // The dropped entry's file is deleted only when it has a path, that path differs
                // from the kept entry's, and the file exists.
                if (loser != null && loser.filePath.length() > 0 && !loser.filePath.equals(winner.filePath)
                        && new File(loser.filePath).exists()) {
                    final String path = loser.filePath;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // Read when the delete finishes, so whichever listener is set then is
                            // told.
                            CacheDeleteListener listener = deleteListener;
                            if (listener != null) {
                                listener.onFileDeleted(key, path, result);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    /**
     * Writes the entries to the app's private file of that name.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // Format: entry count, then per entry the key, path, cached flag, status name and
        // progress; load reads the same order.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads a map written by save; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A count of zero or less gives an empty map; a repeated key reuses its entry, so the
            // later fields win.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readUTF());
                item.filePath = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown name throws IllegalArgumentException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        return map;
    }
}
