/*
 * A single-method callback, so a lambda can serve as one.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

/**
 * Takes the track info a lookup found.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
