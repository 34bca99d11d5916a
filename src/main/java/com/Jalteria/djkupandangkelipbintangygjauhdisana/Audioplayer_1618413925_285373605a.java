/*
 * Shows the loaded playlist in a two-column grid and drives playback, caching and tag editing for
 * its tracks. onCreate registers for local broadcasts from the playlist manager and the cache
 * service, binds the cache service and asks the manager to load PLAYLIST_FILE. A missing playlist
 * is built from resource arrays and saved. Every cache broadcast rebinds all rows, which read
 * their state from cacheManager once it is connected. Tag editing runs a TrackLookup, whose result
 * comes back through static helpers and small listener classes that fill the edit fields and show
 * the managed dialogs.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's screen: its playlist's tracks in a grid, each with its cache state. A tap plays a
 * track, its button downloads, cancels or deletes its cached file, and a long press edits its
 * info. Dialog 2 edits a track's info, dialog 3 shows while its tags are looked up.
 */
public class Audioplayer_1618413925_285373605a extends Activity {
	/**
	 * File names of the saved playlist and of the cache state that CacheConnection makes current
	 * in the service.
	 */
	static final String PLAYLIST_FILE = "Audioplayer_1618413925_285373605a.playlist";
	static final String CACHE_FILE = "Audioplayer_1618413925_285373605a.cache";
	private static final String PLAYLIST_ID = "Audioplayer_1618413925_285373605a";
	private static final int DIALOG_EDIT = 2;
	private static final int DIALOG_LOOKUP = 3;

	/**
	 * Message shown in dialog 2. editTrackInfo clears it, and LookupListener sets it for the
	 * NO_INFO and FAILED statuses.
	 */
	String lookupMessage;
	/**
	 * The edit fields below are read by onCreateDialog when dialog 2 is built; editUrl also finds
	 * the playlist entry that keepEdit changes.
	 */
	String editUrl;
	String editTitle;
	String editArtist;
	String editAlbum;
	String editComment;
	String editName;
	/**
	 * True from the moment dialog 2 is requested until it is confirmed or cancelled.
	 */
	boolean editPending;

	/**
	 * Non-null while a lookup runs; editTrackInfo ignores long presses until endLookup clears it.
	 */
	private TrackLookup lookup;
	/**
	 * Null until the service connects and after it disconnects. play and cacheAction do nothing
	 * then, and rows show an empty item's state.
	 */
	private AudioCacheManager cacheManager;
	private final List<AudioItem> items = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	private final Receiver receiver = new Receiver();
	private final CacheConnection connection = new CacheConnection();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		DetachingRecyclerView grid = findViewById(R.id.track_grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(adapter);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {
				Audioplayer_1618413925_285373605a_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Audioplayer_1618413925_285373605a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
				Audioplayer_1618413925_285373605a_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
				AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE, AudioCacheService.BROADCAST_ACTION_DOWNLOADED,
				AudioCacheService.BROADCAST_ACTION_DELETED, AudioCacheService.BROADCAST_ACTION_LOADED}) {
			filter.addAction(action);
		}
		// The broadcasts here carry CATEGORY_DEFAULT, and an intent matches a filter only if the
		// filter lists all of the intent's categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so the loaded or not-loaded reply cannot arrive
		// unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// Binding completes asynchronously. Rows bound before onServiceConnected show an empty
		// state until it refreshes them.
		bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
		startService(Audioplayer_1618413925_285373605a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// Mirrors onCreate; after this, no broadcast refreshes the adapter.
		unbindService(connection);
		super.onDestroy();
	}

	private void showPlaylist(Playlist playlist) {
		// Rebuilt from scratch. Each file is paired with the title at the same index, so titles
		// must be at least as long as files.
		items.clear();
		if (playlist != null) {
			for (int i = 0; i < playlist.files.size(); i++) {
				items.add(new AudioItem(playlist.files.get(i), playlist.titles.get(i)));
			}
		}
		adapter.notifyDataSetChanged();
	}

	/** With no saved playlist, a new one gets the app's tracks and is saved. */
	private void expandNewPlaylist() {
		// An empty playlist named after the app is set as loaded before EXPAND is requested.
		Audioplayer_1618413925_285373605a_PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
		// The EXPAND request carries the four resource arrays and the file name, and asks for a
		// save once the playlist is expanded.
		startService(new Intent(Audioplayer_1618413925_285373605a_PlaylistManager.getKeyPrefix() + "action.EXPAND", null, this,
				Audioplayer_1618413925_285373605a_PlaylistManager.class)
				.putExtra(Audioplayer_1618413925_285373605a_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
				.putExtra(Audioplayer_1618413925_285373605a_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
				.putExtra(Audioplayer_1618413925_285373605a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
				.putExtra(Audioplayer_1618413925_285373605a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
				.putExtra(Audioplayer_1618413925_285373605a_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
				.putExtra(Audioplayer_1618413925_285373605a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	/** Plays the track from its cached file, or downloads it and plays it once it lands. */
	void play(AudioItem item) {
		if (cacheManager == null) {
			return;
		}
		// The path is fetched even when nothing is cached, because it is also where a download
		// lands, and the play intent needs it either way.
		String path = cacheManager.getCachedFilePath(item.url);
		Intent play = AudioService.createPlayIntent(this, item.url, path);
		// Both the cached flag and the file on disk are checked, so a file removed outside the
		// cache is downloaded again.
		if (cacheManager.isItemCached(item.url) && new File(path).exists()) {
			startService(play);
		} else {
			// overwriteIfAlreadyExists is false and andPlayImmediately is true. The request code
			// is the URL's hash, so distinct tracks get separate PendingIntents, and
			// FLAG_UPDATE_CURRENT does not overwrite another track's extras unless the hashes
			// collide.
			cacheManager.enqueueDownload(item.url, false, true, PendingIntent.getService(this, item.url.hashCode(), play,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
	}

	/** Cancels the track's download, deletes its cached file or downloads it. */
	void cacheAction(AudioItem item) {
		if (cacheManager == null) {
			return;
		}
		CacheItem cacheItem = cacheManager.getCacheItem(item.url);
		// The same order decides the button's label in TrackHolder.bind, so a tap does what the
		// button says.
		if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
			cacheManager.cancelDownload(item.url);
		} else if (cacheItem.cached) {
			cacheManager.deleteCachedFile(item.url);
		} else {
			cacheManager.downloadFile(item.url);
		}
	}

	/** Looks up the track's tags, from its cached file where there is one, for dialog 2. */
	void editTrackInfo(AudioItem item) {
		if (lookup != null) {
			return;
		}
		// Cleared so that a message from an earlier lookup is not shown.
		lookupMessage = null;
		showDialog(DIALOG_LOOKUP);
		// Tags are read from the local file when it is cached, otherwise from the URL.
		String source = cacheManager != null && cacheManager.isItemCached(item.url) ? cacheManager.getCachedFilePath(item.url) : item.url;
		lookup = new TrackLookup(this, source, new LookupListener(this, item));
		lookup.start();
	}

	/** Hands a lookup's outcome to the main thread: the edit dialog, filled or blank, or a toast. */
	static void showLookupResult(final Audioplayer_1618413925_285373605a activity, final AudioItem item, final LookupResult result) {
		activity.runOnUiThread(() -> {
			// A null result is treated like a failed one.
			if (result == null || result.failed) {
				new LookupFailure(activity).run();
			} else if (result.trackInfo != null) {
				new TrackInfoEdit(activity, item).onTrackInfo(result.trackInfo);
			} else {
				new BlankEdit(activity, item).run();
			}
		});
	}

	/** Tags a track lacks are blank in the edit fields. */
	static void blankMissingTags(Audioplayer_1618413925_285373605a activity) {
		activity.editTitle = activity.editTitle != null ? activity.editTitle : "";
		activity.editArtist = activity.editArtist != null ? activity.editArtist : "";
		activity.editAlbum = activity.editAlbum != null ? activity.editAlbum : "";
	}

	/** The lookup has ended, so another may start. */
	static void endLookup(Audioplayer_1618413925_285373605a activity) {
		activity.lookup = null;
	}

	/** A pending edit drops any edit dialog left from before, so dialog 2 is made from its fields. */
	static void dropOldEditDialog(Audioplayer_1618413925_285373605a activity) {
		if (activity.editPending) {
			// removeDialog discards the kept dialog, so the next showDialog calls onCreateDialog
			// again; otherwise the first dialog's view and fields would be reused.
			activity.removeDialog(DIALOG_EDIT);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_LOOKUP) {
			// Not cancelable, so it stays until a result handler removes it.
			return new AlertDialog.Builder(this).setMessage(R.string.looking_up_track_info).setCancelable(false).create();
		}
		if (id == DIALOG_EDIT) {
			// A fresh view is inflated each time; onCreateDialog runs only when no dialog with
			// this id is being kept.
			final View view = getLayoutInflater().inflate(R.layout.edit_track, null);
			setText(view, R.id.edit_url, editUrl);
			setText(view, R.id.edit_name, editName);
			setText(view, R.id.edit_title, editTitle);
			setText(view, R.id.edit_artist, editArtist);
			setText(view, R.id.edit_album, editAlbum);
			setText(view, R.id.edit_comment, editComment);
			// OK keeps the edit, while cancel only clears editPending. A null lookupMessage shows
			// no message.
			return new AlertDialog.Builder(this).setTitle(R.string.edit_track_info).setMessage(lookupMessage).setView(view)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> keepEdit(view))
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> editPending = false)
					.create();
		}
		return super.onCreateDialog(id);
	}

	/** Keeps dialog 2's fields in the track's playlist entry, saves the playlist and shows it. */
	private void keepEdit(View view) {
		// Cleared first, so an unknown URL still ends the edit.
		editPending = false;
		Playlist playlist = Audioplayer_1618413925_285373605a_PlaylistManager.getLoadedPlaylist();
		// The URL may have left the playlist since the dialog opened; then nothing is changed or
		// saved.
		int index = playlist != null ? playlist.files.indexOf(editUrl) : -1;
		if (index < 0) {
			return;
		}
		// The URL itself can be edited. The entry keeps its place under the new URL, while any
		// cache state stays under the old one.
		playlist.files.set(index, getText(view, R.id.edit_url));
		playlist.titles.set(index, getText(view, R.id.edit_name));
		// The description is the track_description string formatted from title, artist, album and
		// comment, in that order.
		playlist.descriptions.set(index, getString(R.string.track_description, getText(view, R.id.edit_title),
				getText(view, R.id.edit_artist), getText(view, R.id.edit_album), getText(view, R.id.edit_comment)));
		// The edited playlist is handed back as the loaded one before SAVE is requested for
		// PLAYLIST_FILE.
		Audioplayer_1618413925_285373605a_PlaylistManager.setLoadedPlaylist(playlist);
		startService(new Intent(Audioplayer_1618413925_285373605a_PlaylistManager.getKeyPrefix() + "action.SAVE", null, this,
				Audioplayer_1618413925_285373605a_PlaylistManager.class)
				.putExtra(Audioplayer_1618413925_285373605a_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
		// The grid shows the edit at once rather than waiting for a broadcast.
		showPlaylist(playlist);
	}

	private static void setText(View view, int id, String text) {
		((TextView) view.findViewById(id)).setText(text);
	}

	private static String getText(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Follows the playlist manager and the cache service. */
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// With no saved playlist, the default one is built and saved.
			if (Audioplayer_1618413925_285373605a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandNewPlaylist();
			} else if (Audioplayer_1618413925_285373605a_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
					|| Audioplayer_1618413925_285373605a_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				showPlaylist(Audioplayer_1618413925_285373605a_PlaylistManager.getLoadedPlaylist());
			} else {
				// Cache broadcasts are not matched to a row; every row is rebound instead.
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Makes this player's cache file current in the bound cache service. */
	private class CacheConnection implements ServiceConnection {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder of AudioCacheService, and the service is used as
			// an AudioCacheManager.
			cacheManager = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Points the service at this player's cache file before rows are redrawn with its
			// state.
			cacheManager.setCurrentFile(CACHE_FILE);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Rows fall back to empty states, and play and cacheAction become no-ops until the
			// service reconnects.
			cacheManager = null;
		}
	}

	/**
	 * Adapts items, the list that showPlaylist rebuilds; each row reads its cache state when it is
	 * bound.
	 */
	private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.bind(items.get(position));
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	/** A track in the grid: its name and cache state, and its cache action's button. */
	private class TrackHolder extends RecyclerView.ViewHolder {
		private final TextView name;
		private final TextView state;
		private final Button action;
		private AudioItem item;

		TrackHolder(View view) {
			super(view);
			name = view.findViewById(R.id.track_name);
			state = view.findViewById(R.id.track_state);
			action = view.findViewById(R.id.track_action);
			// The listeners are set once and read item when clicked, so a recycled holder acts on
			// the track it currently shows.
			view.setOnClickListener(v -> play(item));
			view.setOnLongClickListener(v -> {
				editTrackInfo(item);
				return true;
			});
			action.setOnClickListener(v -> cacheAction(item));
		}

		void bind(AudioItem audioItem) {
			item = audioItem;
			name.setText(item.name);
			// Before the service connects, every row shows an empty item's status.
			CacheItem cacheItem = cacheManager != null ? cacheManager.getCacheItem(item.url) : CacheItem.empty();
			state.setText(cacheItem.status.name());
			action.setText(cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING
					? R.string.cancel_download : cacheItem.cached ? R.string.delete_cached_file : R.string.download);
		}
	}

	/**
	 * Forwards lookup results together with the item captured when this listener was created.
	 */
	static final class LookupListener implements TrackLookup.ResultListener {
		final Audioplayer_1618413925_285373605a activity;
		final AudioItem item;
		LookupListener(Audioplayer_1618413925_285373605a activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(LookupResult result) {
			// showLookupResult moves the handling to the main thread, whatever thread calls this.
			showLookupResult(activity, item, result);
		}

		@Override
		public final void onStatus(String message, int code) {
			// Only STATUS_NO_INFO and STATUS_FAILED store their message. Every other status is ignored.
			if (code == TrackLookup.STATUS_NO_INFO || code == TrackLookup.STATUS_FAILED) {
				activity.lookupMessage = message;
			}
		}
	}

	/**
	 * Fills the edit fields for the captured item from looked-up track info, then shows dialog 2.
	 */
	static final class TrackInfoEdit implements TrackInfoListener {
		final Audioplayer_1618413925_285373605a activity;
		final AudioItem item;
		TrackInfoEdit(Audioplayer_1618413925_285373605a activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed and the lookup ended before the fields are set, so a later long
			// press can start a new lookup.
			activity.removeDialog(DIALOG_LOOKUP);
			endLookup(activity);
			activity.editUrl = item.url;
			// Null info clears title, artist and album instead of keeping earlier values.
			if (trackInfo != null) {
				// Tags may be null here; blankMissingTags turns them into empty strings.
				activity.editTitle = trackInfo.title;
				activity.editArtist = trackInfo.artist;
				activity.editAlbum = trackInfo.album;
			} else {
				activity.editTitle = "";
				activity.editArtist = "";
				activity.editAlbum = "";
			}
			// The comment always starts blank; it is never taken from the lookup.
			activity.editComment = "";
			// The name comes from the grid item, not from the tags.
			activity.editName = item.name;
			blankMissingTags(activity);
			// Here editPending is set before dropOldEditDialog runs.
			activity.editPending = true;
			dropOldEditDialog(activity);
			activity.showDialog(DIALOG_EDIT);
		}
	}

	/**
	 * Opens the edit dialog with the metadata fields blank. Only url and name come from the item.
	 */
	static final class BlankEdit implements Runnable {
		final Audioplayer_1618413925_285373605a activity;
		final AudioItem item;
		BlankEdit(Audioplayer_1618413925_285373605a activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same order as TrackInfoEdit: close dialog 3 and end the lookup first.
			activity.removeDialog(DIALOG_LOOKUP);
			endLookup(activity);
			activity.editUrl = item.url;
			activity.editTitle = "";
			activity.editArtist = "";
			activity.editAlbum = "";
			activity.editComment = "";
			activity.editName = item.name;
			blankMissingTags(activity);
			// As in TrackInfoEdit, dropOldEditDialog runs once editPending is set, so a dialog 2 left
			// from an earlier edit is not shown with that edit's fields.
			activity.editPending = true;
			dropOldEditDialog(activity);
			activity.showDialog(DIALOG_EDIT);
		}
	}

	/**
	 * Closes dialog 3 and opens no edit dialog.
	 */
	static final class LookupFailure implements Runnable {
		final Audioplayer_1618413925_285373605a activity;
		LookupFailure(Audioplayer_1618413925_285373605a activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_LOOKUP);
			// A fixed message in a long toast; lookupMessage is not shown on this path.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
