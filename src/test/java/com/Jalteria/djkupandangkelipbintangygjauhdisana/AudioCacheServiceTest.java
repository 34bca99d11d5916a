/*
 * Every test binds AudioCacheService through Host, serves fixed answers from a local HttpServer,
 * and checks cache items, files on disk and recorded broadcasts. Host.record chooses which
 * broadcast actions are kept, and host.actions() lists them by short name in the order they were
 * sent. Each test stops its server at the end.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import static com.Jalteria.djkupandangkelipbintangygjauhdisana.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Downloads, cancels and deletes through AudioCacheService bound as the app binds it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	Host host;
	AudioCacheService service;
	/**
	 * Maps a request path to its answer as {status code, content type, body}. A path missing from
	 * it gives the HTTP error that failedDownloadsEndAsError relies on.
	 */
	final Map<String, Object[]> answers = new HashMap<>();

	@Before
	public void bind() throws Exception {
		host = new Host().record(BROADCAST_ACTION_DOWNLOADING, BROADCAST_ACTION_DOWNLOADED, BROADCAST_ACTION_DELETED,
				BROADCAST_ACTION_ALREADY_IN_CACHE, BROADCAST_ACTION_ERROR, BROADCAST_ACTION_STATUS_CHANGE);
		service = host.bindCacheService();
		answers.put("/a.mp3", new Object[] {200, "audio/mpeg", "mp3".getBytes()});
		// b shares a's answer array, so both serve the three bytes of "mp3".
		answers.put("/b.mp3", answers.get("/a.mp3"));
	}

	/**
	 * Two tracks downloaded, the first with autoplay; the service leaves the foreground and
	 * saves the state when the last ends; a cached or offline call counts no job.
	 */
	@Test
	public void downloadsTracks() throws Exception {
		HttpServer server = Host.serve(answers);
		String a = Host.url(server, "/a.mp3"), b = Host.url(server, "/b.mp3");
		service.setCurrentFile("dl");
		host.runServices();
		// Drops the broadcasts sent while the state file was set up, so the list compared below
		// starts with the downloads.
		host.broadcasts.clear();
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(service.enqueueDownload(a, false, true, play));
		assertTrue(service.downloadFile(b));
		// Only the first started service runs here, so the service must still be in the foreground
		// until the rest are run.
		host.start(shadowOf(host.app).getNextStartedService());
		Host.idle();
		assertFalse(shadowOf(service).isForegroundStopped());
		host.runServices();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(host.app.getFileStreamPath("dl").exists());
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// A status change comes before each DOWNLOADING and each DOWNLOADED, and a's pair ends
		// before b's starts, so downloads run one at a time.
		assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE",
				"DOWNLOADED", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), host.actions());
		for (String url : new String[] {a, b}) {
			assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
			assertTrue(service.isItemCached(url));
			assertTrue(new File(service.getCachedFilePath(url)).exists());
			assertFalse(new File(service.getTempFilePath(url)).exists());
		}
		host.broadcasts.clear();
		// An already cached URL is accepted without a new job.
		assertTrue(service.downloadFile(a));
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network a new URL is refused; the saved network is put back right after.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(service.downloadFile(Host.url(server, "/c.mp3")));
		shadowOf(cm).setActiveNetworkInfo(network);
		// Neither the cached call nor the offline one started a service.
		assertNull(shadowOf(host.app).getNextStartedService());
		// Enqueueing cached b is accepted; it ends with ALREADY_IN_CACHE and the service out of
		// the foreground.
		assertTrue(service.enqueueDownload(b, true, false, null));
		host.runServices();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(host.actions().contains("ALREADY_IN_CACHE"));
		server.stop(0);
	}

	/** A cancel while the server is answering ends as CANCELLED, leaving no file. */
	@Test
	public void cancelsDownload() throws Exception {
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		// The copied map blocks every lookup until answer is released, after counting asked down,
		// which holds the download inside the server's reply.
		HttpServer server = Host.serve(new HashMap<String, Object[]>(answers) {
			@Override
			public Object[] get(Object path) {
				asked.countDown();
				try {
					answer.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return super.get(path);
			}
		});
		String a = Host.url(server, "/a.mp3");
		host.record(FileDownloader.ACTION_CANCELLED);
		service.downloadFile(a);
		host.deliver(shadowOf(host.app).getNextStartedService());
		// Waiting for asked makes the cancel land while the request is still open at the server.
		Host.waitFor(() -> asked.getCount() == 0);
		service.cancelDownload(a);
		host.runServices();
		answer.countDown();
		// The reply is released only after the cancel has been handled. The test then waits for
		// two CANCELLED entries, because the download thread finishes on its own time.
		Host.waitFor(() -> Collections.frequency(host.actions(), "CANCELLED") == 2);
		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(a).status);
		assertFalse(new File(service.getCachedFilePath(a)).exists());
		assertFalse(new File(service.getTempFilePath(a)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
		server.stop(0);
	}

	/** A cached file deleted on request, then one the map deletes past its capacity. */
	@Test
	public void deletesCachedFiles() throws Exception {
		HttpServer server = Host.serve(answers);
		String a = Host.url(server, "/a.mp3"), b = Host.url(server, "/b.mp3");
		service.downloadFile(a);
		service.downloadFile(b);
		host.runServices();
		String pathA = service.getCachedFilePath(a), pathB = service.getCachedFilePath(b);
		host.broadcasts.clear();
		assertTrue(service.deleteCachedFile(a));
		Host.waitFor(() -> !service.isItemCached(a));
		assertFalse(new File(pathA).exists());
		// Adding as many new entries as the default cache size pushes b out of the map, and its
		// file is deleted with it.
		for (int i = 0; i < getDefaultCacheSize(); i++) {
			service.setStatus("u" + i, CacheItem.Status.READY);
		}
		Host.idle();
		assertFalse(new File(pathB).exists());
		assertFalse(service.isItemPresent(b));
		// a and b each get one DELETED, in that order, which is checked through EXTRA_FROM_URI.
		assertEquals(Arrays.asList("STATUS_CHANGE", "DELETED", "DELETED"), host.actions());
		assertEquals(a, host.broadcasts.get(1).getStringExtra(EXTRA_FROM_URI));
		assertEquals(b, host.broadcasts.get(2).getStringExtra(EXTRA_FROM_URI));
		server.stop(0);
	}

	/** An HTTP error and a text/html answer end as ERROR, with no file. */
	@Test
	public void failedDownloadsEndAsError() throws Exception {
		// A 200 answer typed text/html must still end as ERROR, so the body's type is judged, not
		// just the status.
		answers.put("/h.mp3", new Object[] {200, "text/html", "<html>".getBytes()});
		HttpServer server = Host.serve(answers);
		String missing = Host.url(server, "/x.mp3"), html = Host.url(server, "/h.mp3");
		service.downloadFile(missing);
		service.downloadFile(html);
		host.runServices();
		for (String url : new String[] {missing, html}) {
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
			assertFalse(new File(service.getCachedFilePath(url)).exists());
		}
		assertEquals(2, Collections.frequency(host.actions(), "ERROR"));
		assertTrue(shadowOf(service).isForegroundStopped());
		server.stop(0);
	}

	/**
	 * FileDownloader on its own saves into a folder under the URL's file name, with progress,
	 * and keeps an existing file unless asked to overwrite it; a cancel that matches no download
	 * is no download request.
	 */
	@Test
	public void downloaderSavesIntoFolder() throws Exception {
		HttpServer server = Host.serve(answers);
		host.record(FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_ERROR);
		File dir = host.app.getCacheDir(), file = new File(dir, "a.mp3");
		// EXTRA_TO_PATH names a folder; the file is expected in it as a.mp3, taken from the URL's
		// last segment.
		Intent download = new Intent(host.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, Host.url(server, "/a.mp3"))
				.putExtra(FileDownloader.EXTRA_TO_PATH, dir.getPath());
		host.start(download);
		// The server reads this same map, so from now on it serves "new".
		answers.put("/a.mp3", new Object[] {200, "audio/mpeg", "new".getBytes()});
		// putExtra changes the same Intent each time, so this start carries OVERWRITE false and
		// the next one carries true.
		host.start(download.putExtra("com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.OVERWRITE", false));
		assertEquals("mp3", new String(Files.readAllBytes(file.toPath())));
		host.start(download.putExtra("com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.OVERWRITE", true));
		Host.idle();
		assertEquals("new", new String(Files.readAllBytes(file.toPath())));
		host.start(new Intent("com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, "other"));
		// The second start reports DOWNLOADED without PROGRESS, because the existing file was kept
		// without a transfer. The cancel for an unknown URI adds nothing to the list.
		assertEquals(Arrays.asList("PROGRESS", "DOWNLOADED", "DOWNLOADED", "PROGRESS", "DOWNLOADED"), host.actions());
		server.stop(0);
	}
}
