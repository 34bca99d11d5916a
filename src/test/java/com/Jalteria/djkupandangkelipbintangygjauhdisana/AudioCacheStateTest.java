/*
 * Covers how AudioCacheService keeps cache state per file: it saves the old state and loads the
 * new one on setCurrentFile, saves only on change, merges another file's state, and records a
 * download under the file it started in. State files live in the app's private files and are named
 * by the tests. registerCacheMap(name, null) drops a file's in-memory map, so the next use reads
 * it from disk.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import static com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** Cache state per file, saved, loaded, merged and updated through AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStateTest {
	/**
	 * Prefix shared by the service's intent action and extra names used below.
	 */
	static final String P = "com.Jalteria.djkupandangkelipbintangygjauhdisana.";
	Host host;
	AudioCacheService service;

	@Before
	public void bind() throws Exception {
		host = new Host().record(BROADCAST_ACTION_SAVED, BROADCAST_ACTION_LOADED, BROADCAST_ACTION_ERROR, BROADCAST_ACTION_DOWNLOADED);
		service = host.bindCacheService();
	}

	/**
	 * setCurrentFile saves the old state through the saver, in the foreground, and loads the
	 * new one; a missing and an unreadable state file end as ERROR.
	 */
	@Test
	public void switchesFiles() throws Exception {
		// sb holds text that can't be a saved state, so loading it must fail.
		Files.write(new File(host.app.getFilesDir(), "sb").toPath(), "garbage".getBytes());
		// sa has no file yet, which gives the first ERROR.
		service.setCurrentFile("sa");
		host.runServices();
		service.setCached("u", true);
		service.setStatus("u", CacheItem.Status.DOWNLOADED);
		service.setCurrentFile("sb");
		Service saver = host.start(shadowOf(host.app).getNextStartedService());
		// In the foreground while it worked.
		assertTrue(shadowOf(saver).getLastForegroundNotificationId() != 0 && shadowOf(saver).isForegroundStopped());
		host.runServices();
		// sb's state could not be read and starts empty, so u is not cached there.
		assertFalse(service.isItemCached("u"));
		// Forgotten, so that it is read from its file.
		registerCacheMap("sa", null);
		service.setCurrentFile("sa");
		host.runServices();
		assertTrue(service.isItemCached("u"));
		assertNotNull(getCacheMap("sa"));
		// Read in order: sa missing, sa saved on leaving it, sb unreadable, sb saved on leaving
		// it, sa loaded from its file.
		assertEquals(Arrays.asList("ERROR", "SAVED", "ERROR", "SAVED", "LOADED"), host.actions());
	}

	/** ACTION_SAVE_CACHE with ONLY_IF_CHANGED saves a changed state only; onDestroy saves too. */
	@Test
	public void savesOnlyIfChanged() throws Exception {
		service.setCurrentFile("oc");
		service.setStatus("u", CacheItem.Status.QUEUED);
		Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(P + "extra.ONLY_IF_CHANGED", true);
		// The QUEUED status is a change, so this save writes the oc file.
		host.start(save);
		host.runServices();
		assertTrue(host.app.getFileStreamPath("oc").exists());
		host.start(save);
		// Nothing has changed since the save, so no saver starts.
		assertNull(shadowOf(host.app).getNextStartedService());
		// The pause lets the clock move past the save before the next change.
		Thread.sleep(5);
		service.setStatus("u", CacheItem.Status.READY);
		host.destroyAll();
		// destroyAll runs onDestroy, which hands the unsaved change to AudioCacheSaver.
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	/** loadCacheIfNeeded merges another file's saved state, deletes that file and never loads it again. */
	@Test
	public void mergesOtherFile() {
		service.setCurrentFile("mo");
		service.setCached("u", true);
		service.setCurrentFile("mn");
		service.setStatus("v", CacheItem.Status.QUEUED);
		host.runServices();
		registerCacheMap("mo", null);
		// mo's saved u is merged into the current mn state, which keeps its own v.
		service.loadCacheIfNeeded("mo");
		host.runServices();
		File old = host.app.getFileStreamPath("mo");
		Host.waitFor(() -> !old.exists());
		assertTrue(service.isItemCached("u"));
		assertTrue(service.isItemPresent("v"));
		assertNull(getCacheMap("mo"));
		// A second call finds neither a mo file nor a mo map, and starts nothing.
		service.loadCacheIfNeeded("mo");
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	/**
	 * A download started under one file and ended under another is recorded in the first
	 * file's saved state by the updater, and relayed as DOWNLOADED with its autoplay intent.
	 */
	@Test
	public void recordsDownloadUnderOtherFile() throws Exception {
		HttpServer server = Host.serve(Collections.singletonMap("/a.mp3", new Object[] {200, "audio/mpeg", new byte[1]}));
		String a = Host.url(server, "/a.mp3");
		service.setCurrentFile("ua");
		host.runServices();
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		service.enqueueDownload(a, false, true, play);
		// The switch comes before the queued download runs, so the download ends while ub is
		// current.
		service.setCurrentFile("ub");
		host.runServices();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertEquals(a, host.broadcasts.get(host.actions().indexOf("DOWNLOADED")).getStringExtra(EXTRA_FROM_URI));
		// Reloading ua from disk shows that the finished download was written into ua's saved
		// file.
		registerCacheMap("ua", null);
		service.setCurrentFile("ua");
		host.runServices();
		assertTrue(service.isItemCached(a));
		server.stop(0);
	}
}
