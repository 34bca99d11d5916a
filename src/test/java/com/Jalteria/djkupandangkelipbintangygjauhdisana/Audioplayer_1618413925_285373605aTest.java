package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1618413925_285373605aTest {
	/** Starts the app as the launcher does, runs the services it starts and prints the screen. */
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.bindCacheService();
		Audioplayer_1618413925_285373605a activity = Robolectric.buildActivity(Audioplayer_1618413925_285373605a.class).setup().get();
		host.runServices();
		RecyclerView grid = activity.findViewById(R.id.track_grid);
		grid.measure(1080, 1920);
		grid.layout(0, 0, 1080, 1920);
		StringBuilder screen = new StringBuilder();
		for (int i = 0; i < grid.getChildCount(); i++) {
			screen.append(((TextView) grid.getChildAt(i).findViewById(R.id.track_name)).getText()).append(" | ")
					.append(((TextView) grid.getChildAt(i).findViewById(R.id.track_state)).getText()).append('\n');
		}
		System.out.print(screen);
		assertEquals("Track 1 | READY\nTrack 2 | READY\nTrack 3 | READY\n", screen.toString());
		// The first run's playlist was saved: a new load finds it.
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(activity, Audioplayer_1618413925_285373605a.PLAYLIST_FILE);
		assertEquals(3, store.getPlaylist(activity).files.size());
	}
}
