/*
 * Keeps one CacheItem per uri key in an access-ordered LinkedHashMap, guarded by the instance
 * lock. Per-key methods normalise the key with key(). Every setter rebuilds the whole CacheItem
 * through update, which reports state changes to statusListener. When a new key becomes PLAYING or
 * STREAMING, update stops the previously current key. Any put past maxSize drops the least
 * recently accessed entry. readFrom and writeTo move the map to and from the JSON stream that
 * AudioCacheLoader and AudioCacheSaver use.
 */
package com.mivorio.dev614087.app990880;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Status of the tracked uris, least recently used first, capped at maxSize keys. Evicting a
 * persisted entry deletes its file. Keys are uris without a trailing '/'.
 */
public class AudioCacheMap {

    /**
     * Called only for evicted entries that are persisted and have a file name; deleted is true
     * also when the file did not exist.
     */
    public interface EvictionListener {
        void onFileDeleted(String fromUri, String localPath, boolean deleted);
    }

    /**
     * With maxSize 0, any put evicts the entry just added, so this shared instance holds nothing
     * after a put returns.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are copied to a local before the null check, so a concurrent
     * change to null cannot slip between the check and the call.
     */
    volatile StatusListener statusListener;
    volatile EvictionListener evictionListener;

    /**
     * With accessOrder true, both get and put move a key to the newest end, so the eldest entry,
     * the one eviction removes, is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;
    /** Last key set to PLAYING or STREAMING. */
    private String currentKey = "";

    public AudioCacheMap(final int maxSize, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each insert. With maxSize 2, adding a third key gives size 3 >
                // 2, so the eldest entry is removed; at or under the cap nothing is touched.
                if (size() <= maxSize) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                if (item.persisted && item.fileName.length() > 0) {
                    final File file = new File(getCacheDirectory() + item.fileName);
                    // The entry is evicted even when delete fails; only the listener learns of it,
                    // through deleted being false.
                    final boolean deleted = !file.exists() || file.delete();
                    final EvictionListener listener = AudioCacheMap.this.evictionListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    private static String key(String k) {
        return k != null && k.endsWith("/") ? k.substring(0, k.length() - 1) : k;
    }

    /**
     * Never returns null, so setters can copy the unchanged fields forward even for a key with no
     * entry yet.
     */
    private CacheItem itemOrEmpty(String k) {
        final CacheItem item = items.get(key(k));
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Stores the entry and reports a status change. PLAYING or STREAMING on a new key stops the
     * previous playing key.
     */
    private void update(String k, CacheItem.CacheState state, boolean persisted, String fileName, int progress) {
        k = key(k);
        // The new item is stored before the state comparison, so changes to file name, persisted
        // and progress are kept even when no event fires.
        final CacheItem old = items.put(k, new CacheItem(state, persisted, fileName, progress));
        // An unknown key counts as NONE, so creating an entry in NONE reports nothing. Setting the
        // same state again also returns here and leaves currentKey alone.
        if ((old != null ? old.state : CacheItem.CacheState.NONE) == state) {
            return;
        }
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
            final String previous = currentKey;
            currentKey = k;
            // Moving one key from PLAYING to STREAMING finds previous equal to k, so the key does
            // not stop itself.
            final CacheItem prev = previous.equals(k) ? null : items.get(previous);
            if (prev != null && (prev.state == CacheItem.CacheState.PLAYING || prev.state == CacheItem.CacheState.STREAMING)) {
                // This recursion ends after one level, since STOPPED is neither PLAYING nor
                // STREAMING. The get above has already moved the previous key to the newest end.
                update(previous, CacheItem.CacheState.STOPPED, prev.persisted, prev.fileName, prev.progress);
            }
        }
        final StatusListener listener = statusListener;
        // The listener runs on the caller's thread while this map's lock is held, because every
        // caller of update is synchronized.
        if (listener != null) {
            listener.onStatusChanged(k, state);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        return new LinkedHashMap<>(items);
    }

    /** Adds the other map's entries; an entry already here is kept. */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken under the other map's lock, which is released before this map's
        // lock is taken, so the two locks are never held together.
        final Map<String, CacheItem> others = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                // Entries are copied without key normalisation or status events. Each put may
                // evict this map's eldest entry and delete its file if it is persisted.
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    public synchronized boolean isTracked(String k) {
        return items.containsKey(key(k));
    }

    public synchronized boolean hasLocalFile(String k) {
        return itemOrEmpty(k).persisted;
    }

    /** A key with no entry is taken as a file name. */
    public synchronized String getLocalPath(String k) {
        final CacheItem item = items.get(key(k));
        final String name = item != null ? item.fileName : k;
        // A key whose entry has an empty or null file name gives "" rather than the bare cache
        // directory.
        return name == null || name.length() == 0 ? "" : getCacheDirectory() + name;
    }

    /** Downloads are written straight to the entry's file, so the partial file has the same path. */
    public synchronized String getTempPath(String k) {
        return getLocalPath(k);
    }

    public synchronized String getCacheDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.mivorio.dev614087.app990880/cache/";
    }

    /** File name guessed from the uri, with "_0001", "_0002"... before the extension while taken. */
    public synchronized String generateTempPath(String uri) {
        final String k = key(uri);
        String name = URLUtil.guessFileName(uri, null, null);
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; isTaken(k, name); i++) {
            name = base + String.format(Locale.US, "_%04x", i) + extension;
        }
        return name;
    }

    private boolean isTaken(String k, String name) {
        if (new File(getCacheDirectory() + name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            // The uri's own entry is skipped, so asking again for the same uri may return the name
            // it already holds, unless that file exists on disk.
            if (!e.getKey().equals(k) && name.equals(e.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setItemTempPath(String k, String name) {
        final CacheItem item = itemOrEmpty(k);
        update(k, item.state, item.persisted, name, item.progress);
    }

    public synchronized void setItemStatus(String k, CacheItem.CacheState status) {
        final CacheItem item = itemOrEmpty(k);
        update(k, status, item.persisted, item.fileName, item.progress);
    }

    public synchronized CacheItem.CacheState getItemStatus(String k) {
        return itemOrEmpty(k).state;
    }

    public synchronized void setItemPersisted(String k, boolean persisted) {
        final CacheItem item = itemOrEmpty(k);
        update(k, item.state, persisted, item.fileName, item.progress);
    }

    public synchronized void setItemProgress(String k, int progress) {
        final CacheItem item = itemOrEmpty(k);
        update(k, item.state, item.persisted, item.fileName, progress);
    }

    public synchronized void setItemProgressStatus(String k, int progress, CacheItem.CacheState status) {
        final CacheItem item = itemOrEmpty(k);
        update(k, status, item.persisted, item.fileName, progress);
    }

    public synchronized CacheItem getCacheItem(String k) {
        return itemOrEmpty(k);
    }

    /** Reads {"version":1,"currentKey","items":{uri:{"state","persisted","fileName","progress"}}}. */
    public synchronized void readFrom(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // The whole stream is buffered before parsing because JSONObject needs the complete text;
        // the stream is left open for the caller to close.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            final JSONObject root = new JSONObject(bytes.toString("UTF-8"));
            // currentKey is replaced before any item is parsed. Entries are added on top of
            // whatever the map already holds, and the version field is never checked.
            currentKey = root.optString("currentKey", "");
            final JSONObject list = root.getJSONObject("items");
            for (Iterator<String> keys = list.keys(); keys.hasNext(); ) {
                final String k = keys.next();
                final JSONObject o = list.getJSONObject(k);
                // Uses items.put directly, so keys are not normalised and no status events fire.
                // The maxSize cap still applies: a file with more entries than the cap keeps only
                // maxSize of them and deletes evicted persisted files.
                items.put(k, new CacheItem(CacheItem.CacheState.valueOf(o.getString("state")),
                        o.getBoolean("persisted"), o.getString("fileName"), o.getInt("progress")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // An unknown state name makes valueOf throw IllegalArgumentException; both that and
            // malformed JSON come out as IOException, possibly after some entries were already
            // added.
            throw new IOException(e);
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        try {
            final JSONObject list = new JSONObject();
            // Entries are written in access order, eldest first; the stream is flushed but not
            // closed.
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                final CacheItem item = e.getValue();
                list.put(e.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("persisted", item.persisted)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
            }
            final JSONObject root = new JSONObject()
                    .put("version", 1)
                    .put("currentKey", currentKey)
                    .put("items", list);
            out.write(root.toString().getBytes("UTF-8"));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
