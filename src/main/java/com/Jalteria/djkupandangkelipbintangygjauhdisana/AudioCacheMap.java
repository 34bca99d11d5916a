/*
 * Keeps one CacheItem per URI in an access-ordered LinkedHashMap, so every get or put moves that
 * entry to the end and the first entry is the least recently used. Setters create missing items
 * through obtain, which trims the map back to capacity and deletes the cached files of dropped
 * items. toJson and fromJson give the saved form that the saver, loader and updater use. Public
 * methods lock the map, and mergeFrom also locks the other map.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.app.Application;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache state of one file: an item per URI, kept in least recently used order. Past its
 * capacity the least recently used item is dropped, and its cached file deleted.
 */
public class AudioCacheMap {
	/** Told of each file the map deletes itself; updated is false when it could not be removed. */
	public interface FileDeleteListener {
		void onFileDeleted(String path, String errorMsg, boolean updated);
	}

	/** A map that holds nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Assigned by the owner after construction; fromJson never sets it, so a loaded map reports no
	 * status changes until one is assigned.
	 */
	public AudioCacheManager.StatusListener statusListener;
	public FileDeleteListener deleteListener;

	private final int capacity;
	/**
	 * The true argument orders iteration by access, and get counts as access, so the read methods
	 * below also reorder entries.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean isItemPresent(String uriString) {
		return uriString != null && items.containsKey(uriString);
	}

	public synchronized boolean isItemCached(String uriString) {
		CacheItem item = items.get(uriString);
		return item != null && item.cached;
	}

	public synchronized CacheItem.Status getStatus(String uriString) {
		CacheItem item = items.get(uriString);
		// An unknown URI reads as READY without creating an item, so a query never evicts
		// anything.
		return item != null ? item.status : CacheItem.Status.READY;
	}

	public synchronized void setStatus(String uriString, CacheItem.Status status) {
		CacheItem item = obtain(uriString);
		// The listener hears only real changes; setting the same status again is silent, though
		// obtain may still have created the item.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uriString, status);
			}
		}
	}

	public synchronized void setCached(String uriString, boolean cached) {
		obtain(uriString).cached = cached;
	}

	public synchronized void setProgress(String uriString, int progress) {
		obtain(uriString).progress = progress;
	}

	public synchronized void setProgress(String uriString, int progress, CacheItem.Status status) {
		setProgress(uriString, progress);
		setStatus(uriString, status);
	}

	public synchronized CacheItem getCacheItem(String uriString) {
		CacheItem item = items.get(uriString);
		return item != null ? item : CacheItem.empty();
	}

	/** The path the item's file is stored at, or the one it will be downloaded to. */
	public synchronized String getCachedFilePath(String uriString) {
		CacheItem item = items.get(uriString);
		// An item whose path is empty, as after setFilePath with null, falls back to the computed
		// path.
		return item != null && item.filePath.length() > 0 ? item.filePath : makeFilePath(uriString);
	}

	/** Where the item's file is written while it downloads. */
	public synchronized String getTempFilePath(String uriString) {
		return getCachedFilePath(uriString) + HttpTransfer.TEMP_SUFFIX;
	}

	/** The audio folder in the application's cache directory. */
	public String getCacheDirectory() {
		Application app = NetworkUtil.getApplication();
		// Returns an empty string when NetworkUtil has no application.
		return app != null ? new File(app.getCacheDir(), "audio").getPath() : "";
	}

	/** A path in the cache directory that is unique to the URI and ends in its file name. */
	public String makeFilePath(String uriString) {
		// The hex hash-code prefix keeps apart two URIs whose guessed file names match, for
		// example two URLs that both end in track.mp3.
		String name = Integer.toHexString(uriString.hashCode()) + "_" + URLUtil.guessFileName(uriString, null, null);
		return new File(getCacheDirectory(), name).getPath();
	}

	public synchronized void setFilePath(String uriString, String path) {
		obtain(uriString).filePath = path != null ? path : "";
	}

	/** Takes every item of the other map, which replaces an item of the same URI here. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Items are put by reference, not copied, so later changes through either map show in
		// both. A put on an existing URI also counts as access and moves that URI to the end.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
		// Trimming runs once after all puts, so the least recently used items of the combined set
		// are dropped.
		trim();
	}

	/** The saved form: each item's URI, file path, cached flag and status, eldest first. */
	public synchronized String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		// Iteration runs eldest first, and fromJson re-adds items in array order, so a save and
		// load keeps the same recency order.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.filePath)
					.put("cached", item.cached).put("status", item.status.name()));
		}
		return array.toString();
	}

	/** A map of the given capacity holding the items of a saved form. */
	public static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		// Progress is not part of the saved form, so loaded items keep the progress that
		// CacheItem.empty gives them.
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// obtain trims as it goes, so a saved form longer than capacity keeps only its last
			// entries, and the files of the dropped ones are deleted. For example, five entries
			// with capacity 3 keep the last three.
			CacheItem item = map.obtain(o.getString("uri"));
			item.filePath = o.getString("path");
			item.cached = o.getBoolean("cached");
			try {
				item.status = CacheItem.Status.valueOf(o.getString("status"));
			} catch (IllegalArgumentException e) {
				throw new JSONException("Unknown status " + o.getString("status"));
			}
		}
		return map;
	}

	/**
	 * Not synchronized itself; every caller already holds this map's lock, or, in fromJson, owns a
	 * map that nothing else sees yet.
	 */
	private CacheItem obtain(String uriString) {
		CacheItem item = items.get(uriString);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uriString, item);
			trim();
		}
		return item;
	}

	/** Drops the least recently used items past the capacity, deleting their cached files. */
	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		// The size check comes first, so a map within capacity never advances the iterator.
		// it.remove keeps the iterator valid while entries are dropped.
		while (items.size() > capacity && it.hasNext()) {
			Map.Entry<String, CacheItem> eldest = it.next();
			it.remove();
			CacheItem item = eldest.getValue();
			if (item.cached && item.filePath.length() > 0) {
				File file = new File(item.filePath);
				// A file that is already gone counts as deleted.
				boolean deleted = file.delete() || !file.exists();
				if (deleteListener != null) {
					deleteListener.onFileDeleted(eldest.getKey(), item.filePath, deleted);
				}
			}
		}
	}
}
