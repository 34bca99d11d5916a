/*
 * Declares what clients can do with the audio cache, with every item keyed by its URI string, and
 * a listener for status changes. The player activity gets an implementation from the bound
 * service's binder. It calls setCurrentFile with its cache file before using the per-URI methods.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.app.PendingIntent;

/**
 * What clients of the audio cache can ask of it; AudioCacheService implements it and hands itself
 * out through ServiceBinder.
 */
public interface AudioCacheManager {
	/** Told of every status change of a cached item. */
	interface StatusListener {
		void onStatusChanged(String uriString, CacheItem.Status status);
	}

	boolean downloadFile(String uriString);

	boolean enqueueDownload(String uriString, boolean overwriteIfAlreadyExists, boolean andPlayImmediately, PendingIntent intentToPlay);

	void setCurrentFile(String filename);

	void cancelDownload(String uriString);

	boolean deleteCachedFile(String uriString);

	CacheItem getCacheItem(String uriString);

	boolean isItemPresent(String uriString);

	boolean isItemCached(String uriString);

	String getCachedFilePath(String uriString);

	String getTempFilePath(String uriString);

	String getCacheDirectory();

	void loadCacheIfNeeded(String filename);
}
