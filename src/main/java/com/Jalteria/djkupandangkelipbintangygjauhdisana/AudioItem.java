/*
 * An immutable pair of a track's URL, which is also its cache key, and its display name.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

/**
 * A track of the player's grid: its address and the name it is shown under.
 */
public class AudioItem {
	public final String url;
	public final String name;

	public AudioItem(String url, String name) {
		this.url = url;
		this.name = name;
	}
}
