/*
 * Holds the cache index in memory as two maps keyed by the same string: items for the CacheItem
 * records and sizes for the saved int. It writes and reads them as a binary file. Every entry is
 * made through obtainItem, so a key present in sizes always has an item too. The getters and
 * setters lock the map itself, while the status setters and mergeFrom call statusListener only
 * after leaving the lock. A file replaced through setItemPath or mergeFrom goes to a
 * FileDeleteTask, whose result reaches deleteListener. save and load share one field order, and
 * AudioCacheLoader and AudioCacheSaver call them from their worker threads.
 */
package com.mivorio.dev717264.app887919;

import android.content.Context;
import android.net.Uri;

import com.mivorio.dev717264.app887919.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per key (a track URI) with the name of its file in the cache
 * directory, and one saved int per key (the position the screens reset on rewind). It is kept as
 * a .dat file in the app's files directory. The methods may be called from several threads.
 */
public class AudioCacheMap {

    /**
     * path is the full path of the replaced file, and success is the outcome FileDeleteTask
     * reported for it.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A map nobody works with; AudioCacheService replaces it with a fresh one.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Hears about every status change. Called outside the lock, on the caller's thread.
     */
    PlaylistLoader.StatusListener statusListener;

    /**
     * Hears whether the file of an entry was deleted when the entry got another file.
     */
    DeleteListener deleteListener;

    /**
     * Guarded by the owning map's monitor. mergeFrom reads another map's items only while holding
     * that map's lock.
     */
    private final Map<String, CacheItem> items;
    /**
     * A key may lack an int, because mergeFrom copies only non-null ones. save then writes 0 for
     * it.
     */
    private final Map<String, Integer> sizes;

    public AudioCacheMap() {
        // Starts with capacity 16 and no delete listener; EMPTY is built this way.
        this(16, null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        items = new HashMap<>(capacity);
        sizes = new HashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    /**
     * The downloads go to "audio" in the app's cache directory, which Android passes to every app
     * process as java.io.tmpdir.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Must be called holding the lock. New entries have the state NONE and the file name "".
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = "";
            items.put(key, item);
        }
        return item;
    }

    public final synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry itself, or CacheItem.empty() for an unknown key.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * True when the entry is marked downloaded, whether or not it has a file name.
     */
    public final synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public final synchronized CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheState.NONE;
    }

    /**
     * The name of the entry's file in the cache directory, "" when it has none.
     */
    public final synchronized String getItemFile(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * Takes a key, or a file name as CacheItem.fileName holds it, and gives the full path of the
     * file in the cache directory. "" when the key's entry has no file.
     */
    public final synchronized String getItemPath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        // A key with an entry gives that entry's file name, and any other string is taken as a
        // file name. So getItemPath("a.mp3") gives the path of "audio/a.mp3" under java.io.tmpdir
        // even when no entry uses that name.
        String fileName = (item != null) ? item.fileName : keyOrFileName;
        if (fileName == null || fileName.length() == 0)
            return "";
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * A path in the cache directory named after the key's last path segment that neither a file
     * on disk nor another entry uses, so a download never lands on an old or partial file.
     */
    public final synchronized String createItemPath(String key) {
        // getLastPathSegment is null for a URI with no path, so such keys fall back to "audio".
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        // Every character other than a letter, digit, dot, underscore or hyphen becomes "_". For
        // example, "my song!.mp3" becomes "my_song_.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");

        File directory = new File(getDirectory());
        String fileName = name;
        // Tries name, then 1_name, 2_name and so on. If "my_song_.mp3" exists on disk and
        // "1_my_song_.mp3" belongs to another key, the result is "2_my_song_.mp3". A key's own
        // entry does not block a name, so a key gets its own file name back when that file is not
        // on disk.
        for (int i = 1; new File(directory, fileName).exists() || isFileNameTaken(key, fileName); i++)
            fileName = i + "_" + name;
        return new File(directory, fileName).getPath();
    }

    /**
     * A linear scan of all entries, run under the lock that createItemPath holds.
     */
    private boolean isFileNameTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName))
                return true;
        }
        return false;
    }

    /**
     * Records the file of an entry. A different file the entry had before is deleted in the
     * background, and the result goes to deleteListener.
     */
    public final synchronized void setItemPath(String key, String path) {
        // Only the last part of path is stored, so the file is always looked up inside the cache
        // directory.
        setFileName(key, obtainItem(key), new File(path).getName());
    }

    private void setFileName(final String key, CacheItem item, String fileName) {
        String oldFileName = item.fileName;
        item.fileName = fileName;
        // Nothing is deleted when the entry had no file or keeps the same name, so setting the
        // same path twice never removes the live file.
        if (oldFileName != null && oldFileName.length() > 0 && !oldFileName.equals(fileName)) {
            final String oldPath = new File(getDirectory(), oldFileName).getPath();
            if (new File(oldPath).exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // The listener is read when the delete finishes, so the one set at that
                        // moment is the one called.
                        DeleteListener listener = deleteListener;
                        if (listener != null)
                            listener.onDeleteResult(key, oldPath, success);
                    }
                });
                task.execute(oldPath);
            }
        }
    }

    public final synchronized void setItemDownloaded(String key, boolean downloaded) {
        // Creates the entry when it is missing, so marking an unknown key makes a new entry with
        // an empty file name.
        obtainItem(key).downloaded = downloaded;
    }

    public final synchronized void setItemSize(String key, int size) {
        obtainItem(key);
        sizes.put(key, size);
    }

    /**
     * statusListener hears only real changes.
     */
    public final void setItemStatus(String key, CacheState state) {
        // The compare and write happen under the lock and the callback after it. The listener
        // therefore never runs while this map's monitor is held, and other threads are not blocked
        // by it.
        boolean changed;
        synchronized (this) {
            CacheItem item = obtainItem(key);
            changed = (item.state != state);
            item.state = state;
        }
        if (changed)
            notifyStatusChanged(key, state);
    }

    /**
     * Sets the status together with the int saved for the key.
     */
    public final void setItemStatusAt(String key, int size, CacheState state) {
        // These are two separate locked steps, so another thread can see the new int before it
        // sees the new state.
        setItemSize(key, size);
        setItemStatus(key, state);
    }

    private void notifyStatusChanged(String key, CacheState state) {
        PlaylistLoader.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    /**
     * Takes over the other map's entries, which are the newer ones: their state and int win, and
     * their file when they have one. A file of this map that gets replaced is deleted.
     */
    public final void mergeFrom(AudioCacheMap other) {
        // Copies of the other map's entries are taken under its lock first, then applied under
        // this lock. The two monitors are never held together, so two maps merging into each other
        // cannot deadlock.
        List<String> keys = new ArrayList<>();
        List<CacheItem> others = new ArrayList<>();
        List<Integer> otherSizes = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Field copies, so changes made to the other map's items after the snapshot do not
                // leak in.
                CacheItem copy = new CacheItem();
                copy.fileName = entry.getValue().fileName;
                copy.downloaded = entry.getValue().downloaded;
                copy.state = entry.getValue().state;
                keys.add(entry.getKey());
                others.add(copy);
                otherSizes.add(other.sizes.get(entry.getKey()));
            }
        }

        List<String> changedKeys = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                CacheItem from = others.get(i);
                CacheItem item = obtainItem(key);
                // An entry of the other map with no file keeps this map's file and downloaded
                // flag; only the state and the int are taken from it.
                if (from.fileName.length() > 0) {
                    setFileName(key, item, from.fileName);
                    item.downloaded = from.downloaded;
                }
                if (item.state != from.state)
                    changedKeys.add(key);
                item.state = from.state;
                if (otherSizes.get(i) != null)
                    sizes.put(key, otherSizes.get(i));
            }
        }

        for (String key : changedKeys)
            notifyStatusChanged(key, getItemStatus(key));
    }

    /**
     * Writes the index under name in the app's files directory. It goes through a temporary file,
     * so a cancelled or failed save keeps the previous index.
     */
    public final synchronized void save(Context context, String name, Cancellable task) throws IOException {
        // getFileStreamPath resolves name inside the app's files directory, the same place
        // openFileInput reads from in load.
        File file = context.getFileStreamPath(name);
        File tempFile = new File(file.getPath() + ".tmp");
        boolean complete = false;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
        try {
            // The layout is the entry count, then for each entry its key, file name, downloaded
            // flag, state name and int. load reads the same order, so the two must change
            // together.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // A cancel part way through leaves complete false, and the finally block deletes
                // the half-written temp file.
                if (task.isCancelled())
                    break;
                CacheItem item = entry.getValue();
                Integer size = sizes.get(entry.getKey());
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                // Keys without a saved int are written as 0.
                out.writeInt((size != null) ? size : 0);
            }
            complete = !task.isCancelled();
        } finally {
            out.close();
            if (!complete)
                tempFile.delete();
        }
        // The temp file takes the index's place only after a complete write. A failed rename is
        // reported as an IOException.
        if (complete && !tempFile.renameTo(file))
            throw new IOException("Unable to write " + file.getPath());
    }

    /**
     * Reads the index saved under name into this map; entries it holds replace those with the same
     * key. Throws FileNotFoundException when no index was saved under the name. A cancelled load
     * stops after the entry it is reading.
     */
    public final void load(Context context, String name, Cancellable task) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports separately.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        try {
            int count = in.readInt();
            // The lock is held for the whole read, so other threads never see a half-read batch
            // except after a cancel.
            synchronized (this) {
                for (int i = 0; i < count && !task.isCancelled(); i++) {
                    String key = in.readUTF();
                    CacheItem item = obtainItem(key);
                    item.fileName = in.readUTF();
                    item.downloaded = in.readBoolean();
                    // States are stored by name(), so a state read back must still exist in
                    // CacheState under the same name.
                    item.state = CacheState.valueOf(in.readUTF());
                    sizes.put(key, in.readInt());
                }
            }
        } finally {
            in.close();
        }
    }
}
