/*
 * Fixed once built; TrackLookup fills it from the retriever's title, artist and album keys.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

/**
 * A track's tags; each is null when the track doesn't have it.
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;

	public TrackInfo(String title, String artist, String album) {
		this.title = title;
		this.artist = artist;
		this.album = album;
	}
}
