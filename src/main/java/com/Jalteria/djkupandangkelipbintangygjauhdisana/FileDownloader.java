/*
 * Runs download requests one at a time on the IntentService worker thread, saving a URL to a file
 * and reporting each stage through local broadcasts that repeat the request's extras.
 * onHandleIntent reads the extras, records the URI and timestamp, and calls downloadFile.
 * downloadFile holds a Wi-Fi lock, broadcasts DOWNLOADING and transfers through HttpTransfer,
 * whose DownloadProgressListener turns progress into PROGRESS broadcasts. Cancel requests arrive
 * in onStartCommand on the main thread, are matched against the recorded URI and timestamp, and
 * set the volatile cancelled flags shared with the worker and the listener; onDestroy sets them
 * too. Afterwards CANCELLED or DOWNLOADED follows, while failures send ERROR.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * URI and timestamp of the request in progress. They are written by the worker thread in
	 * onHandleIntent and read on the main thread by onStartCommand to decide whether a cancel
	 * applies, so they are volatile.
	 */
	private volatile String fromUri;
	/**
	 * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
	 * the CANCELLED broadcast over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;
	/**
	 * Listener of the current transfer, replaced for each download and kept in a field so a cancel
	 * or onDestroy can flag it mid-transfer.
	 */
	DownloadProgressListener listener;
	LocalBroadcastManager broadcastManager;

	/**
	 * Hooks a single transfer: it takes the total length from HttpTransfer, supplies a chunk size
	 * and answers each progress callback with a PROGRESS broadcast built from a copy of the
	 * request intent.
	 */
	final class DownloadProgressListener implements HttpTransfer.ProgressListener
	{
		private String fromUri;
		private Intent originalIntent;
		/**
		 * Written by onStartCommand and onDestroy on the main thread, read by onProgress on the
		 * worker thread.
		 */
		volatile boolean cancelled;

		private long totalBytes;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			super();
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * With a total of 100 MB, 5% is 5 MB and is used. With 10 MB, 5% is about 0.5 MB, so the 2
		 * MB floor applies, as it also does while totalBytes is still 0.
		 */
		@Override
		public final int getChunkSize() {
			// 5% of total length; minimum 2MB
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		/**
		 * Once cancelled, no more PROGRESS broadcasts are sent and true is returned, which is how
		 * cancellation reaches the transfer.
		 */
		@Override
		public final boolean onProgress(long readLength) {
			if (!cancelled) {
				broadcastProgress(fromUri, readLength, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Returns the target file, including an existing one kept when overwrite is false. It returns
	 * null for null arguments or after an IOException, which becomes an ERROR broadcast. An
	 * IllegalArgumentException for an unknown file name is not caught here.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite, Intent originalIntent)
	{
		// Ensure valid arguments
		if (fromUri == null || toPath == null) {
			return null;
		}
		// Resolve 'toPath' if it's a directory
		File toPathFile = new File(toPath);
		// A directory target gets a name guessed from the URL, so toPath may be either a folder or
		// a full file path.
		if (toPathFile.isDirectory())
		{
			// Determine file name from URI
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			// Use resolved file name
			toPathFile = new File(toPathFile, filename);
		}
		// If file already exists and we're not willing to overwrite, just return it
		if (!overwrite) {
			if (toPathFile.exists()) {
				return toPathFile;
			}
		}
		// Download to file, automatically overwriting if file exists
		WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				try {
					// A failed acquire is only logged and the download goes on without the lock.
					wifiLock.acquire();
				} catch(UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String canonicalPath = toPathFile.getAbsolutePath();
			// Notify that downloading has started
			Intent broadcast = new Intent();
			broadcast.setAction(FileDownloader.ACTION_DOWNLOADING);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) {
				// Original extras go in first, so the URI and path written after them replace any
				// extras with the same keys; the other broadcast helpers follow the same order.
				broadcast.putExtras(originalIntent.getExtras());
			}
			broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
			broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, canonicalPath);
			broadcastManager.sendBroadcast(broadcast);
			// Download from URL
			listener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A rejected content type is turned into a FileNotFoundException, which is an
				// IOException, so it ends as an ERROR broadcast and a null result.
				if (unacceptableContentTypes != null && HttpTransfer.hasUnacceptableContentType(connection, unacceptableContentTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpTransfer.downloadToFile(connection, toPathFile, listener);
			}
			return toPathFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
		}
		finally {
			// Checking isHeld first means a lock that was never acquired is not released.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	// ONE-TIME OPERATION ACTIONS
	// Cancels download operation
	private static final String ACTION_CANCEL = "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.action.CANCEL";

	// EXTRAS - Common
	// Required: The URL to download this file from
	protected static final String EXTRA_FROM_URI = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.FROM_URI";
	// Required: The local path to save the downloaded file
	public static final String EXTRA_TO_PATH = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.TO_PATH";

	// EXTRAS - Optional
	// Used to match ACTION_CANCEL to the current download
	public static final String EXTRA_TIMESTAMP = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.TIMESTAMP";
	// Sent with ACTION_ERROR broadcasts
	public static final String EXTRA_ERROR_MESSAGE = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.ERROR_MESSAGE";
	// Sent with ACTION_PROGRESS broadcasts
	public static final String EXTRA_PROGRESS_BYTES = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.PROGRESS_BYTES";
	// Sent with ACTION_PROGRESS broadcasts
	public static final String EXTRA_TOTAL_BYTES = "com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.TOTAL_BYTES";

	// BROADCAST ACTIONS
	public static final String ACTION_DOWNLOADING = "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED = "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.broadcast.ERROR";
	public static final String ACTION_PROGRESS = "com.Jalteria.djkupandangkelipbintangygjauhdisana.FileDownloader.broadcast.PROGRESS";

	/**
	 * The name is given to the IntentService worker thread, which handles queued intents one after
	 * another.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Like every broadcast helper, this sends through LocalBroadcastManager and relies on onCreate
	 * having set broadcastManager.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(FileDownloader.ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String message, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(FileDownloader.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast depends on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running transfer so it stops, for example after a matching cancel calls
		// stopSelf.
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * The fields are written first so a cancel request arriving meanwhile can match this download.
	 * A cancel request, handled in onStartCommand, is passed over here.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Get all extras
		String fromUri = this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp stays 0, which lets any cancel naming this URI match.
		this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);

		String acceptHeader = intent.getStringExtra("com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.ACCEPT_HEADER");
		// Get list of unacceptable content types
		ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.UNACCEPTABLE_MIME_TYPES");

		// Whether we should overwrite previously downloaded files
		boolean overwrite = intent.getBooleanExtra("com.Jalteria.djkupandangkelipbintangygjauhdisana.extra.OVERWRITE", true);

		// Ensure valid extras are present
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
		else {
			File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableContentTypes, overwrite, intent);
			// If downloading was interrupted due to cancellation, broadcast cancellation notification
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			}
			else {
				// Without cancellation, a null result here means downloadFile already broadcast an
				// ERROR, so nothing more is sent.
				if (downloadedFile != null) {
					// Broadcast download completion notification
					Intent broadcast = new Intent();
					broadcast.setAction(FileDownloader.ACTION_DOWNLOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcast.putExtras(intent.getExtras());
					}
					broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
					broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Example: with the download stamped 1000, a cancel stamped 900 predates it and
				// does not match, 1000 or 1200 match, and 0 on either side always matches.
				boolean matchingTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A cancel without a URI stops whatever is running; an empty URI never matches.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchingTimestamp)) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					// Reports this.fromUri, the URI being downloaded, since the cancel's own URI
					// may be null.
					broadcastCancelled(this.fromUri, intent);
					// Stop service even if we aren't yet doing anything, e.g. cancelling before download even started
					stopSelf();
				}
			}
		}
		// Cancel intents are passed on as well, so they are queued and then skipped by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called from onProgress on the worker thread with the bytes read so far and the total set
	 * through setTotalBytes.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(FileDownloader.ACTION_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcast);
	}
}
