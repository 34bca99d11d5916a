/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is* helpers without binding to the service. The static currentPlaylist is shared state: load
 * and expand replace it, and save writes it out. Cancel intents are caught in onStartCommand on
 * the main thread, which sets flags and marks the store or expander cancelled; the worker checks
 * these after each long step.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601598684_0f9dbda3bc_PlaylistManager extends IntentService {
	private static final String KEY_PREFIX = "com.Jalteria.djkupandangkelipbintangygjauhdisana.Audioplayer_1601598684_0f9dbda3bc.PlaylistManager.";
	private static final String PREFS_NAME = "com.Jalteria.djkupandangkelipbintangygjauhdisana.Audioplayer_1601598684_0f9dbda3bc.PlaylistManager";
	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.Jalteria.djkupandangkelipbintangygjauhdisana.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Jalteria.djkupandangkelipbintangygjauhdisana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.Jalteria.djkupandangkelipbintangygjauhdisana.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Jalteria.djkupandangkelipbintangygjauhdisana.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.Jalteria.djkupandangkelipbintangygjauhdisana.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Jalteria.djkupandangkelipbintangygjauhdisana.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Jalteria.djkupandangkelipbintangygjauhdisana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Jalteria.djkupandangkelipbintangygjauhdisana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Jalteria.djkupandangkelipbintangygjauhdisana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
	private static final String STATE = "STATUS";
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it to report which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and is reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces these, while onStartCommand and onDestroy read
	 * and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	public Audioplayer_1601598684_0f9dbda3bc_PlaylistManager() {
		super("Audioplayer_1601598684_0f9dbda3bc_PlaylistManager");
	}
	/**
	 * Sets a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1601598684_0f9dbda3bc_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	/**
	 * Returns null for a stale, missing, unreadable or cancelled playlist, and leaves the reason
	 * in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		playlistStore = new Playlist.PlaylistStore();
		try {
			final long startTime = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				// For example, with maxAge 86,400,000 and a file saved two days earlier, age is
				// 172,800,000, which exceeds maxAge, so the status is STALE and null is returned.
				// A negative age, meaning the save time is after startTime, is also treated as
				// stale.
				final long age = startTime - playlistStore.savedAtMillis;
				// a maxAge of 0 or less accepts a playlist of any age
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					newPlaylist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent replaces currentPlaylist and
					// broadcasts the result.
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}
	/**
	 * Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATE)) {
			r = PlaylistStatus.valueOf(prefs.getString(STATE, PlaylistStatus.UNKNOWN.name()));
		}
		return r;
	}
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty playlist or filename is reported as ERROR_SAVING, without touching the
		// store.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	/**
	 * Sets both the field and the persisted value, so the static is* checks see the same state as
	 * this instance.
	 */
	private void setStatus(PlaylistStatus p) {
		status = p;
		writeStatus(STATE, p);
	}
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void writeStatus(String key, PlaylistStatus p) {
		final SharedPreferences prefs;
		SharedPreferences.Editor e;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			e = prefs.edit();
			if (e != null) {
				e.putString(key, p.name());
				// commit writes synchronously, so a readStatus call made right after returns the
				// new status.
				e.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure occurred, such as ERROR_LOADING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {intent.putExtra(EXTRA_FILENAME, filename);}
		if (playlistId != null) {intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
		broadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		// Expanding counts as loading here, so callers wait for either step to finish.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	static boolean isBusy(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// The store is not marked cancelled while a save is in progress, so a running write is not
		// flagged CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		if (intent == null) {return;}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written before the filename is checked, so pollers see activity at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age: one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading because a cancel can arrive on the main thread while load
			// runs.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The broadcast carries the status that loadPlaylist set, for example STALE or
			// NOT_FOUND.
			if (playlist == null) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current only after a successful, uncancelled load.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist oldPlaylist = currentPlaylist;
			// Expansion needs a loaded playlist to supply the id, title and metadata it copies.
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = oldPlaylist.playlistId;
			Playlist expandedPlaylist = null;
			// Each resource id defaults to 0 when its extra is missing, and the id is then passed
			// to getStringArray unchanged.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag set and a filename that is not empty. A null filename passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.playlistId);
				return;
			} else {
				final Resources r = getResources();
				// The expander reuses the old playlist id and title, so the expanded playlist
				// keeps the old id.
				playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.title);
				final String[] files = r.getStringArray(filesResId);
				final String[] titles = r.getStringArray(titlesResId);
				final String[] descriptions = r.getStringArray(descriptionsResId);
				final String[] trackTypes = r.getStringArray(trackTypesResId);
				playlistExpander.creator = oldPlaylist.creator;
				playlistExpander.info = oldPlaylist.info;
				playlistExpander.location = oldPlaylist.location;
				playlistExpander.annotation = oldPlaylist.annotation;
				expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			}
			// A cancel delivered during addTracks or build marks the expander cancelled, and that
			// is caught here.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// Receives the expanded playlist, before currentPlaylist is swapped.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Swapped before the broadcast is sent, so receivers that call getCurrentPlaylist get
			// the expanded playlist.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
			broadcastManager.sendBroadcast(broadcastIntent);
			// Saving happens after the expanded broadcast, so a save failure sends its own error
			// broadcast and does not undo the expansion.
			if (save) {savePlaylist(expandedPlaylist, filename);}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist sets SAVING again when its inputs are valid, or replaces it with
			// ERROR_SAVING when they are not.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Volatile, so the worker sees it at its next check. It stays set for the rest of
				// this service instance.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and it reaches onHandleIntent's empty cancel
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
