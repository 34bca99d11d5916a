/*
 * Built by TrackLookup either with failed true and null info, or with failed false and whatever
 * tags were read.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

/**
 * How a track lookup ended: failed, or with the info it found, which is null when the track has
 * no tags.
 */
public class LookupResult {
	public final boolean failed;
	public final TrackInfo trackInfo;

	public LookupResult(boolean failed, TrackInfo trackInfo) {
		this.failed = failed;
		this.trackInfo = trackInfo;
	}
}
