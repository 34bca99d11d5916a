/*
 * Marks one URI as downloaded in a named cache state and writes that state back to disk, on the
 * IntentService worker thread, in the foreground. It prefers the map AudioCacheService holds in
 * memory, so a status listener set on that map hears the DOWNLOADED change. Otherwise it reads the
 * saved file with AudioCacheLoader.read, or starts an empty map; such a map is saved but not
 * registered.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY, EXTRA_PATH) in the cache state of the file it was made
 * for (EXTRA_AUDIO_CACHE_FILENAME), in the foreground, and saves that state. The SAVED or ERROR
 * broadcast carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_SAVED = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheUpdater.broadcast.ERROR";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.KEY";
	private static final String EXTRA_PATH = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are dropped before the service enters the foreground, and
		// they send no broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		AudioCacheSaver.startInForeground(this);
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		// The broadcast is built as ERROR and switched to SAVED only after the save succeeds.
		Intent broadcast = new Intent(BROADCAST_ERROR);
		try {
			// A state that is in memory is updated there; otherwise the saved one, or a new one.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file starts a fresh map; any other read failure ends as ERROR.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// The first setter on a new key creates its item through obtain, which may evict and
			// delete the least recently used item.
			map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
			broadcast.setAction(BROADCAST_SAVED);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		stopForeground(true);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the request, including the key, path and cache file
		// name, so receivers can tell which download was saved.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
