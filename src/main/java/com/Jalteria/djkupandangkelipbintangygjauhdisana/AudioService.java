/*
 * Plays one track at a time with a MediaPlayer that prepares asynchronously and starts in
 * onPrepared. Each play request replaces any earlier player. The playlist is a static field set by
 * the playlist manager's callbacks, so completion can find the next track without binding. When a
 * track ends, the service finds the current URL in that playlist and plays the entry after it. It
 * stops after the last track, or when the URL is not in the playlist.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service. ACTION_PLAY plays a track from its source, a cached file or its
 * URL; when a track ends, the next track of the playlist the managers handed on is played.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	static final String ACTION_PLAY = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioService.action.PLAY";
	static final String EXTRA_URL = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioService.extra.URL";
	static final String EXTRA_SOURCE = "com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioService.extra.SOURCE";

	/**
	 * Volatile so that a playlist set on another thread is seen when onCompletion reads it.
	 */
	private static volatile Playlist playlist;
	private MediaPlayer player;
	/**
	 * URL of the playing track, used to find its place in the playlist; the data source may be a
	 * file path instead.
	 */
	private String currentUrl;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/** Plays the track of the given URL from the given source. */
	static Intent createPlayIntent(Context context, String url, String source) {
		return new Intent(ACTION_PLAY, null, context, AudioService.class)
				.putExtra(EXTRA_URL, url)
				.putExtra(EXTRA_SOURCE, source);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_SOURCE));
		}
		// The system does not restart the service after its process is killed unless new start
		// requests are pending.
		return START_NOT_STICKY;
	}

	private void play(String url, String source) {
		if (player != null) {
			// Releasing the old player first keeps only one alive, so a new request cuts off the
			// current track.
			player.release();
		}
		currentUrl = url;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(source);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist current = playlist;
		// With files [a, b, c] and a just finished, the index is 0 and b plays. After c, index + 1
		// equals the size, so the service stops.
		int index = current != null ? current.files.indexOf(currentUrl) : -1;
		if (index >= 0 && index + 1 < current.files.size()) {
			String next = current.files.get(index + 1);
			// The next track is played from its URL, which serves as both key and source.
			play(next, next);
		} else {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
