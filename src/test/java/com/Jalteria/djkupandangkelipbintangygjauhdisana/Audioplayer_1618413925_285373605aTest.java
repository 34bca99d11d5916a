/*
 * Drives the player screen under Robolectric: launches the activity with the cache service bound
 * by Host, reads the track grid, taps rows and buttons, and checks playback through shadow
 * MediaPlayers. serve stores a playlist of local server URLs in the app's playlist file before
 * launch, so those tests see their own tracks, while start uses the app's own. A create listener
 * captures each MediaPlayer, so players.get(i) is the i-th player created.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1618413925_285373605aTest {
	private final Host host = new Host();
	private HttpServer server;

	@After
	public void stop() {
		// start serves nothing, so server may be null.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Starts the app as the launcher does, runs the services it starts and prints the screen. */
	@Test
	public void start() throws Exception {
		host.bindCacheService();
		Audioplayer_1618413925_285373605a activity = Robolectric.buildActivity(Audioplayer_1618413925_285373605a.class).setup().get();
		host.runServices();
		RecyclerView grid = activity.findViewById(R.id.track_grid);
		// A RecyclerView makes its child views only when laid out, so the grid is first measured
		// and laid out at 1080 by 1920.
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
		// On this first run too, a track that ends is followed by the playlist's next one.
		String[] files = activity.getResources().getStringArray(R.array.track_files);
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		for (String file : files) {
			// MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so
			// playback ends within the 1500 ms idled below.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// The first player plays files[1]; once it ends, the second player created must be on
		// files[2], the next track in the playlist.
		host.start(AudioService.createPlayIntent(activity, files[1], files[1]));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertPlaying(players.get(1), files[2]);
	}

	/** A tap plays an uncached track once it is downloaded, a cached one at once; then the next track follows. */
	@Test
	public void playsTracks() throws Exception {
		// Saved before launch, so the activity shows these two URLs.
		String[] urls = serve("/a.mp3", "/b.mp3");
		AudioCacheService cache = host.bindCacheService();
		Activity activity = launch(host);
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		String path = cache.getCachedFilePath(urls[0]);
		// Track 0 is registered under its cache path and track 1 under its URL: the first plays
		// from the download, while the second is expected to stream.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[1]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		item(activity, 0).performClick();
		host.runServices();
		// The served body, three zero bytes, is now the cached file.
		assertArrayEquals(new byte[3], Files.readAllBytes(new File(path).toPath()));
		assertPlaying(players.get(0), path);
		// Now cached: AudioService is started at once, no download.
		item(activity, 0).performClick();
		assertEquals(AudioService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
		host.runServices();
		assertPlaying(players.get(1), path);
		// The track ends; the playlist's next one plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The third player created plays track 1 from its URL, since it was never downloaded.
		assertPlaying(players.get(2), urls[1]);
	}

	private static void assertPlaying(MediaPlayer player, String source) {
		assertEquals(DataSource.toDataSource(source), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}

	/** A track's button downloads its file, then deletes it; the grid follows. */
	@Test
	public void cacheActionFromGrid() throws Exception {
		String path = host.bindCacheService().getCachedFilePath(serve("/a.mp3")[0]);
		Activity activity = launch(host);
		item(activity, 0).findViewById(R.id.track_action).performClick();
		Host.idle();
		// The row shows its state and then its action label: QUEUED with Cancel, then DOWNLOADED
		// with Delete.
		assertEquals("QUEUED Cancel", state(activity));
		host.runServices();
		assertEquals("DOWNLOADED Delete", state(activity));
		assertTrue(new File(path).exists());
		item(activity, 0).findViewById(R.id.track_action).performClick();
		// The delete finishes later, so the test waits for the row to return to READY Download.
		Host.waitFor(() -> "READY Download".equals(state(activity)));
		assertFalse(new File(path).exists());
	}

	private static String state(Activity activity) {
		View item = item(activity, 0);
		// The first row's state text and action label joined by a space, such as "QUEUED Cancel".
		return text(item, R.id.track_state) + " " + text(item, R.id.track_action);
	}

	/** Serves a track at each path and saves them as the player's playlist; returns their URLs. */
	private String[] serve(String... paths) throws Exception {
		Map<String, Object[]> answers = new HashMap<>();
		Playlist playlist = new Playlist("p", "p");
		for (String path : paths) {
			// Each path answers 200 audio/mpeg with three zero bytes.
			answers.put(path, new Object[] {200, "audio/mpeg", new byte[3]});
		}
		server = Host.serve(answers);
		for (String path : paths) {
			// Titles are the paths, and descriptions and types stay empty, which keeps the four
			// lists the same length.
			playlist.files.add(Host.url(server, path));
			playlist.titles.add(path);
			playlist.descriptions.add("");
			playlist.trackTypes.add("");
		}
		// Written to the file the activity reads, so it must run before launch.
		new Playlist.PlaylistStore(playlist).save(host.app, Audioplayer_1618413925_285373605a.PLAYLIST_FILE);
		return playlist.files.toArray(new String[0]);
	}

	/** Launches the screen as start does, with the cache service bound by the host. */
	static Audioplayer_1618413925_285373605a launch(Host host) {
		Audioplayer_1618413925_285373605a activity = Robolectric.buildActivity(Audioplayer_1618413925_285373605a.class).setup().get();
		host.runServices();
		return activity;
	}

	/** Lays out the grid and returns its i-th item. */
	static View item(Activity activity, int i) {
		RecyclerView grid = activity.findViewById(R.id.track_grid);
		// Measuring and laying out on each call makes the grid bind its rows to the current state
		// before one is read.
		grid.measure(1080, 1920);
		grid.layout(0, 0, 1080, 1920);
		return grid.getChildAt(i);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
