/*
 * Keeps cache entries keyed by track address in a LinkedHashMap ordered by access, so iteration
 * runs from least to most recently used. Creating an entry or merging another map trims the
 * unpinned oldest entries past maxSize. Their files are deleted outside the lock, and each
 * deletion is reported through deleteListener. Status changes go to statusListener, and save and
 * load round-trip the entries as JSON in a file.
 */
package com.LorbeTix.MusicSince50;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by track address, the least recently used first. Past maxSize entries, the
 * oldest whose file isn't kept is dropped.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /**
     * With maxSize 0, trimming drops every entry that isn't pinned.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int maxSize;
    /**
     * Access order: get and put move an entry to the end and containsKey does not, so contains
     * leaves the order alone while getItem marks the entry used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Never null; an unknown or null address yields CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory()
    {
        return new File(MusicApplication.context.getCacheDir(), "audio").getAbsolutePath();
    }

    /** The file of a cached track, or of a file name in the cache directory. */
    public synchronized String getItemPath(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            return getDirectory() + "/" + key;
        }
        // An entry without a fileName falls back to the hash name from getDownloadPath.
        return item.fileName != null ? getDirectory() + "/" + item.fileName : getDownloadPath(key);
    }

    public String getTempPath(String uri)
    {
        return getItemPath(uri) + ".part";
    }

    /** A file name made from the address, keeping its extension. */
    public String getDownloadPath(String uri)
    {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + extension;
    }

    public synchronized void setPendingPath(String uri, String path)
    {
        // Only the name is stored; getItemPath puts the cache directory back in front.
        entry(uri).fileName = new File(path).getName();
    }

    /** The track's file is downloaded and kept. */
    public synchronized boolean isAvailable(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public synchronized CacheItem.CacheState getItemStatus(String uri)
    {
        return getItem(uri).state;
    }

    public void setItemStatus(String uri, CacheItem.CacheState state)
    {
        synchronized (this) {
            entry(uri).state = state;
        }
        // The listener is called after the lock is released.
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public void setItemStatusWithSize(String uri, int size, CacheItem.CacheState state)
    {
        setItemSize(uri, size);
        setItemStatus(uri, state);
    }

    public synchronized void setItemSize(String uri, int size)
    {
        entry(uri).size = size;
    }

    public synchronized void setItemFlag(String uri, boolean pinned)
    {
        entry(uri).pinned = pinned;
    }

    /** Takes the other map's entries for the tracks this one doesn't hold, or doesn't keep a file of. */
    public void mergeFrom(AudioCacheMap other)
    {
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                    CacheItem mine = items.get(e.getKey());
                    // An entry held here is replaced only when the other map pins it and this one
                    // doesn't; an entry pinned here always stays.
                    if (mine == null || (!mine.pinned && e.getValue().pinned)) {
                        items.put(e.getKey(), e.getValue());
                    }
                }
            }
        }
        // Merging can push the size past maxSize.
        trim();
    }

    private CacheItem entry(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim();
            // Put again in case trim dropped the new entry, as when maxSize is 0 or every older
            // entry is pinned; the entry returned is then always in the map.
            items.put(uri, item);
        }
        return item;
    }

    private void trim()
    {
        ArrayList<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Pinned entries are skipped, so the map can stay over maxSize. Example with maxSize 2
            // and A (pinned), B, C, D oldest first: B and C go, A and D stay.
            while (items.size() > maxSize && it.hasNext()) {
                Map.Entry<String, CacheItem> e = it.next();
                if (!e.getValue().pinned) {
                    it.remove();
                    if (e.getValue().fileName != null) {
                        dropped.add(new String[] {e.getKey(), getDirectory() + "/" + e.getValue().fileName});
                    }
                }
            }
        }
        // Files are deleted after the lock is released; a missing file counts as deleted.
        for (String[] d : dropped) {
            File file = new File(d[1]);
            boolean deleted = !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onDelete(d[0], d[1], deleted);
            }
        }
    }

    /** Writes the entries to a file. */
    synchronized void save(File file) throws IOException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            try {
                // org.json's put with a null value removes the key, so an entry without a file
                // name has no "fileName", which load reads back as null through optString.
                json.put(e.getKey(), new JSONObject().put("pinned", item.pinned).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("size", item.size));
            } catch (JSONException x) {
                throw new IOException(x);
            }
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(json.toString());
        }
    }

    /** Reads a map that save() wrote. */
    static AudioCacheMap load(File file) throws IOException, JSONException
    {
        // A loaded map has the default maxSize and no listeners, and it isn't trimmed until an
        // entry is added or a map is merged into it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject o = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.pinned = o.getBoolean("pinned");
            item.fileName = o.optString("fileName", null);
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.size = o.getInt("size");
            map.items.put(uri, item);
        }
        return map;
    }
}
