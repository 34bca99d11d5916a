/*
 * Holds one URI's cache state as plain public fields. A new item starts READY and uncached, with
 * progress 0 and an empty, not null, file path.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

/**
 * The cache state of one URI: its status, download progress, whether its file is cached and the
 * path of that file.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public Status status = Status.READY;
	public int progress;
	public boolean cached;
	public String filePath = "";

	/** A new item that is not cached, READY, with no path. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
