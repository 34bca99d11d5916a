/*
 * Each start call runs one lookup on a new thread, and both listener calls come from that thread,
 * not from the main one.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever, from a file path or a URL, off the main
 * thread. Trouble is reported through onStatus (STATUS_FAILED, STATUS_NO_INFO), then the outcome
 * through onResult.
 */
public class TrackLookup {
	static final int STATUS_FAILED = -1;
	static final int STATUS_NO_INFO = -3;

	interface ResultListener {
		void onResult(LookupResult result);

		void onStatus(String message, int code);
	}

	private final Context context;
	private final String source;
	private final ResultListener listener;

	public TrackLookup(Context context, String source, ResultListener listener) {
		// Only the application context is kept, so the lookup thread doesn't hold on to a passed
		// Activity.
		this.context = context.getApplicationContext();
		this.source = source;
		this.listener = listener;
	}

	public void start() {
		new Thread(this::lookUp, "TrackLookup").start();
	}

	private void lookUp() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// URLs go through the overload that takes request headers, here none; anything else is
			// read as a local path.
			if (source.startsWith("http:") || source.startsWith("https:")) {
				retriever.setDataSource(source, new HashMap<String, String>());
			} else {
				retriever.setDataSource(source);
			}
			TrackInfo info = new TrackInfo(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
			// A source with none of the three tags counts as success with no info: onStatus gets
			// STATUS_NO_INFO, then onResult gets a non-failed result with null info.
			if (info.title == null && info.artist == null && info.album == null) {
				listener.onStatus(context.getString(R.string.no_track_info), STATUS_NO_INFO);
				info = null;
			}
			listener.onResult(new LookupResult(false, info));
		} catch (RuntimeException e) {
			// String.valueOf turns a null exception message into "null" instead of passing null
			// on.
			listener.onStatus(String.valueOf(e.getMessage()), STATUS_FAILED);
			listener.onResult(new LookupResult(true, null));
		} finally {
			try {
				retriever.release();
			} catch (IOException | RuntimeException e) {
				// Nothing is left to free.
			}
		}
	}
}
