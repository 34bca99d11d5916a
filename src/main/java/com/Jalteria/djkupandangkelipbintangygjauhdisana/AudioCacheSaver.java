/*
 * Writes a registered cache state to disk on the IntentService worker thread while the service
 * runs in the foreground, then reports by local broadcast. The map comes from
 * AudioCacheService.getCacheMap. save and startInForeground are static so that AudioCacheUpdater
 * can reuse them with its own map. The foreground notification is removed before the broadcast
 * goes out.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the cache state registered under EXTRA_FILENAME to the file of that name in the app's
 * private files, in the foreground, and broadcasts SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.FILENAME";
	private static final String BROADCAST_SAVED = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheSaver.broadcast.ERROR";
	/**
	 * Channel id of the foreground notification, which AudioCacheUpdater also uses through
	 * startInForeground.
	 */
	private static final String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";
	/**
	 * Both AudioCacheSaver and AudioCacheUpdater post their foreground notification under this id.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The service goes to the foreground before any file work, which a service started with
		// startForegroundService needs within its time limit.
		startInForeground(this);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// ERROR is the default, so a name with no registered map also reports ERROR, with no stack
		// trace logged.
		String action = BROADCAST_ERROR;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map != null) {
				save(this, filename, map);
				action = BROADCAST_SAVED;
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		// The true argument removes the notification as well as leaving the foreground.
		stopForeground(true);
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Writes the map's saved form to the named file in the app's private files. */
	static void save(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		// The JSON is built before the file is opened, so a JSONException leaves the earlier file
		// untouched.
		String json = map.toJson();
		// MODE_PRIVATE replaces whatever the file held before.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	/** Puts a service started with startForegroundService in the foreground while it works. */
	static void startInForeground(Service service) {
		service.startForeground(NOTIFICATION_ID,
				new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_AUDIO_CACHE)
						.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setOngoing(true)
						.build());
	}
}
