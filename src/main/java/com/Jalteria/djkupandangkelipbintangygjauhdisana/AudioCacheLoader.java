/*
 * Reads a cache state saved as JSON in the app's private files on the IntentService worker thread.
 * It hands the resulting map to AudioCacheService.registerCacheMap and reports the outcome by
 * local broadcast. read is static because AudioCacheUpdater also calls it directly, without this
 * service running. The exception type tells the three outcomes apart: a missing file, any other
 * read or JSON failure, or success.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache state saved under EXTRA_FILENAME, registers it under that name and broadcasts
 * LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read. Each broadcast
 * carries the name and EXTRA_MERGE_AND_DELETE as the request had it.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.MERGE_AND_DELETE";
	private static final String BROADCAST_LOADED = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action;
		try {
			// registerCacheMap is reached only when read returns, so a failing file never gets
			// registered under the name.
			AudioCacheService.registerCacheMap(filename, read(this, filename));
			action = BROADCAST_LOADED;
		} catch (FileNotFoundException e) {
			action = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			action = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The flag defaults to false when the request lacks it, and it is echoed unchanged for the
		// receiver to act on.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Reads the cache state saved in the named file of the app's private files. */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			// The file is read in 8 KiB chunks, and only the n bytes each read returns are copied,
			// so a short last chunk adds no stale bytes.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		}
		// The bytes are decoded as UTF-8 to match AudioCacheSaver.save. The map takes the
		// service's default capacity, not one stored in the file.
		return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.getDefaultCacheSize());
	}
}
