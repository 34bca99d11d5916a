/*
 * Runs the same three scenarios against playlist manager A and manager B. Helper methods switch to
 * the chosen manager's static API for the key prefix, load intent, current playlist and status
 * helpers. Each test sets the current playlist, then drives intents through Host, either to the
 * end with start or only into onStartCommand with deliver while the worker runs on. The recorded
 * broadcasts are compared as the string log builds. Named pipes made with mkfifo block the worker
 * when it opens a file, which lets a test read the status helpers and queue more intents in the
 * middle of an operation.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Manager A and manager B, each run through its intents as Android runs it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The extras prefix is the same string for both managers, so it holds for either parameter.
	 */
	static final String X = "com.Jalteria.djkupandangkelipbintangygjauhdisana.PlaylistManager.extra.";
	/**
	 * A new Host per test instance clears LocalBroadcastManager before the constructor's record
	 * registers.
	 */
	final Host host = new Host();
	final boolean a;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// The names "A" and "B" appear in the reported test names.
		return Arrays.asList(new Object[] {"A"}, new Object[] {"B"});
	}

	public PlaylistManagerTest(String manager) {
		a = manager.equals("A");
		// prefix depends on a, so it has to be set first; registering here catches every broadcast
		// of the test.
		String b = prefix() + "broadcast.PLAYLIST_";
		host.record(b + "LOADED", b + "NOT_LOADED", b + "EXPANDED", b + "SAVED", prefix() + "broadcast.ERROR");
	}

	/** A save, then a fresh load of it, a stale one, a missing one and an unreadable one. */
	@Test
	public void saveAndLoad() throws Exception {
		Playlist p = new Playlist("p", "P");
		p.creator = "c";
		p.info = "i";
		p.location = "l";
		p.annotation = "n";
		p.files.add("f");
		p.titles.add("t");
		p.descriptions.add("d");
		p.trackTypes.add("y");
		set(p);
		// The playlist is saved to the file "pl" in the app's files.
		host.start(intent("SAVE", "pl"));
		set(null);
		host.start(load("pl"));
		// Comparing every field through dump shows that the file carries all of them back.
		assertEquals(dump(p), dump(current()));
		// The load also hands the very same object to AudioService's static playlist.
		assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		// The 2 ms sleep makes the saved file older than the 1 ms maximum age of the next load,
		// which gives STALE.
		Thread.sleep(2);
		host.start(load("pl").putExtra(X + "MAX_AGE_MILLISECS", 1L));
		host.start(load("none"));
		// Writes a one-byte file that the store can't read, which gives ERROR_LOADING.
		try (FileOutputStream out = host.app.openFileOutput("bad", 0)) {
			out.write('x');
		}
		host.start(load("bad"));
		// One broadcast for each of the five starts; SAVED carries neither status nor playlist id.
		assertEquals("SAVED:null:null LOADED:null:p NOT_LOADED:STALE:null NOT_LOADED:NOT_FOUND:null NOT_LOADED:ERROR_LOADING:null ", log());
		// All three helpers are false once no work is left.
		assertEquals("falsefalsefalse", helpers());
	}

	/**
	 * The arrays' tracks added once, in order, saved after (the status helpers report it meanwhile),
	 * not added twice; AudioService gets the expanded playlist.
	 */
	@Test
	public void expandAndSave() throws Exception {
		set(new Playlist("e", "E"));
		// The save after expanding writes to "ex", and the worker's open blocks until the test
		// reads.
		File fifo = fifo("ex");
		// deliver rather than start: start waits for the IntentService to stop itself, which can't
		// happen while the worker is blocked on the pipe.
		Service s = host.deliver(expand("ex", true));
		// The third helper turns true while the blocked save is pending.
		Host.waitFor(() -> helpers().equals("falsefalsetrue"));
		try (FileOutputStream out = host.app.openFileOutput("ex2", 0)) {
			// Opening the pipe unblocks the writer, and copy returns at end of stream once the
			// writer closes, so "ex2" then holds the saved playlist.
			Files.copy(fifo.toPath(), out);
		}
		// The two broadcasts are EXPANDED and SAVED.
		Host.waitFor(() -> host.broadcasts.size() == 2);
		host.stopIfStopped(s);
		set(null);
		host.start(load("ex2"));
		// A second expansion with no file and no save must not add the tracks already loaded a
		// second time.
		host.start(expand(null, false));
		// q is what a single expansion of the four arrays gives.
		Playlist q = new Playlist("e", "E");
		q.files = arr(R.array.track_files);
		q.titles = arr(R.array.track_titles);
		q.descriptions = arr(R.array.track_descriptions);
		q.trackTypes = arr(R.array.track_types);
		assertEquals(dump(q), dump(current()));
		assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		assertEquals("EXPANDED:null:e SAVED:null:null LOADED:null:e EXPANDED:null:e ", log());
	}

	/**
	 * A cancel while the store runs ends the load and an expansion queued behind it (the status
	 * helpers report the load).
	 */
	@Test
	public void cancel() throws Exception {
		set(new Playlist("c", "C"));
		// The load opens "cl" for reading and blocks until the test opens the write end.
		File fifo = fifo("cl");
		Service s = host.deliver(load("cl"));
		// The first helper turns true while the load is waiting.
		Host.waitFor(() -> helpers().equals("truefalsefalse"));
		// Opening the write end unblocks the worker; the expansion and the cancel queue while the
		// pipe is open, and closing it gives the load its end of stream.
		try (FileOutputStream out = new FileOutputStream(fifo)) {
			host.deliver(expand(null, false));
			host.deliver(intent("CANCEL", null));
		}
		// A save, which a cancel doesn't stop, shows when the worker is through the rest.
		host.deliver(intent("SAVE", "cs"));
		Host.waitFor(() -> log().contains("SAVED"));
		host.stopIfStopped(s);
		String log = log();
		// Only both ends are fixed: the two cancel errors first, the expansion's carrying id "c"
		// of the playlist set above, then SAVED last.
		assertTrue(log, log.startsWith("ERROR:CANCELLED_LOADING:null ERROR:CANCELLED_EXPANDING:c ") && log.endsWith("SAVED:null:null "));
	}

	String prefix() {
		return a ? Audioplayer_1601598684_0f9dbda3bc_PlaylistManager.getKeyPrefix() : Audioplayer_1618413925_285373605a_PlaylistManager.getKeyPrefix();
	}

	Intent intent(String action, String file) {
		// An explicit component lets Host find the service class; the filename extra may be null.
		return new Intent(prefix() + "action." + action, null, host.app, a ? Audioplayer_1601598684_0f9dbda3bc_PlaylistManager.class
				: Audioplayer_1618413925_285373605a_PlaylistManager.class).putExtra(X + "FILENAME", file);
	}

	Intent load(String file) {
		return a ? Audioplayer_1601598684_0f9dbda3bc_PlaylistManager.createLoadIntent(host.app, file)
				: Audioplayer_1618413925_285373605a_PlaylistManager.createLoadIntent(host.app, file);
	}

	Intent expand(String file, boolean save) {
		// Names the four string array resources to expand from, and whether to save afterwards.
		return intent("EXPAND", file).putExtra(X + "FILES_RES_ID", R.array.track_files).putExtra(X + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", save);
	}

	/**
	 * The two managers name their static setters differently.
	 */
	void set(Playlist p) {
		if (a) {
			Audioplayer_1601598684_0f9dbda3bc_PlaylistManager.setCurrentPlaylist(p);
		} else {
			Audioplayer_1618413925_285373605a_PlaylistManager.setLoadedPlaylist(p);
		}
	}

	Playlist current() {
		return a ? Audioplayer_1601598684_0f9dbda3bc_PlaylistManager.getCurrentPlaylist() : Audioplayer_1618413925_285373605a_PlaylistManager.getLoadedPlaylist();
	}

	/** Loading, expanding, and busy (A) or saving (B), as other components ask. */
	String helpers() {
		// Concatenates three booleans, for example "truefalsefalse" while only a load runs.
		return a ? "" + Audioplayer_1601598684_0f9dbda3bc_PlaylistManager.isLoading(host.app) + Audioplayer_1601598684_0f9dbda3bc_PlaylistManager.isExpanding(host.app)
				+ Audioplayer_1601598684_0f9dbda3bc_PlaylistManager.isBusy(host.app)
				: "" + Audioplayer_1618413925_285373605a_PlaylistManager.isLoading(host.app) + Audioplayer_1618413925_285373605a_PlaylistManager.isExpanding(host.app)
				+ Audioplayer_1618413925_285373605a_PlaylistManager.isSaving(host.app);
	}

	/** The broadcasts so far, each as action:status:playlist id. */
	String log() {
		// Idling first records broadcasts that are still posted, so each call of log from waitFor
		// also drives delivery.
		Host.idle();
		String log = "";
		for (Intent i : host.broadcasts) {
			// "...broadcast.PLAYLIST_LOADED" with status null and id "p" gives "LOADED:null:p ";
			// ERROR actions stay as they are.
			log += i.getAction().substring(i.getAction().lastIndexOf('.') + 1).replace("PLAYLIST_", "") + ":" + i.getStringExtra(X + "STATUS") + ":"
					+ i.getStringExtra(X + "PLAYLIST_ID") + " ";
		}
		return log;
	}

	static String dump(Playlist p) {
		// Lists print through toString, so element order counts in the comparison.
		return p.playlistId + p.title + p.creator + p.info + p.location + p.annotation + p.files + p.titles + p.descriptions + p.trackTypes;
	}

	List<String> arr(int id) {
		return Arrays.asList(host.app.getResources().getStringArray(id));
	}

	/** A named pipe in the app's files: the worker's open of it waits until this test opens the other end. */
	File fifo(String name) throws Exception {
		File f = host.app.getFileStreamPath(name);
		// Waiting for the process makes sure the pipe exists before the test uses it; this needs a
		// mkfifo command on the machine.
		new ProcessBuilder("mkfifo", f.getPath()).start().waitFor();
		return f;
	}
}
