/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Cancel requests are handled in onStartCommand
 * on the main thread, which flags the running store or expander, while onHandleIntent dispatches
 * the other actions. Each step records a PlaylistStatus in a field and also in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks work without a live
 * service. Expand and save both start from the playlist held in a static field, so a load or
 * setLoadedPlaylist must come before them.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audioplayer_1618413925_285373605a_PlaylistManager extends IntentService {
    private static final String PLAYLIST_MANAGER_KEY_PREFIX = "com.Jalteria.djkupandangkelipbintangygjauhdisana.Audioplayer_1618413925_285373605a.PlaylistManager.";
    /**
     * Preferences file that holds only the status entry written by persistStatus and read by
     * readStatus.
     */
    private static final String PREFERENCES_NAME = "com.Jalteria.djkupandangkelipbintangygjauhdisana.Audioplayer_1618413925_285373605a.PlaylistManager";
    private static final String EXTRA_KEY_PREFIX = "com.Jalteria.djkupandangkelipbintangygjauhdisana.PlaylistManager.extra.";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_KEY_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_KEY_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_KEY_PREFIX + "action.CANCEL";
    private static final String BROADCAST_KEY_PREFIX = PLAYLIST_MANAGER_KEY_PREFIX + "broadcast.";
    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_KEY_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_KEY_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_KEY_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_KEY_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_KEY_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS_PREF = "STATUS";
    /**
     * The store and expander are kept in fields so that onStartCommand and onDestroy, which run on
     * the main thread, can mark the work running on the worker thread as cancelled; volatile makes
     * those writes visible across the two threads.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request, and it stays true for the rest of this service instance's
     * life, so later load and expand intents on the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance for as long as the process lives, and other
     * components can read or replace it through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audioplayer_1618413925_285373605a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents from this
        // method accept a saved playlist of any age; the one-day default applies only to load
        // intents that lack this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1618413925_285373605a_PlaylistManager() {
        super("Audioplayer_1618413925_285373605a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate so it exists before the first onHandleIntent, which every broadcast
        // path depends on.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An onDestroy while SAVING leaves the store alone so the save can finish; otherwise a
        // load that is pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An empty or absent file name fails at once with ERROR_LOADING, and the error
                // broadcast then carries no file name for null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                // A cancel that arrived during the load, a cancelled store, or a cancelled
                // expander all end as CANCELLED_LOADING, and any loaded playlist is discarded.
                if (cancelled
                        || (store != null && store.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast goes out, so a receiver that
                    // calls getLoadedPlaylist sees the new playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    localBroadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always builds on the last loaded or expanded playlist; with none, the
                // request ends with ERROR_EXPANDING and an error broadcast without ids.
                Playlist basePlaylist = loadedPlaylist;
                Playlist playlist = null;

                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.playlistId;
                    // Each resource id defaults to 0, which is not a valid resource id, so callers
                    // must supply all four for the getStringArray calls below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is null, not "", so it passes the first test; when the
                    // boolean extra is true the save then runs and fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.playlistId);
                        return;
                    } else {
                        Resources res = getResources();
                        // The expander goes into the field before any work starts, so a cancel
                        // arriving during the expansion can reach it.
                        this.expander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.title);
                        String[] defaultFiles = res.getStringArray(filesResId);
                        String[] defaultTitles = res.getStringArray(titlesResId);
                        String[] defaultDescriptions = res.getStringArray(descriptionsResId);
                        String[] defaultTrackTypes = res.getStringArray(trackTypesResId);

                        // The expander starts from the loaded playlist's lists before
                        // addTracks receives the resource arrays.
                        this.expander.files = basePlaylist.files;
                        this.expander.titles = basePlaylist.titles;
                        this.expander.descriptions = basePlaylist.descriptions;
                        this.expander.trackTypes = basePlaylist.trackTypes;
                        playlist = this.expander.addTracks(defaultFiles, defaultTitles, defaultDescriptions, defaultTrackTypes)
                                .build();
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before loadedPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist makes a later save or expand use the
                        // expanded version.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        localBroadcastManager.sendBroadcast(broadcast);

                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error, and the status
                        // moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist; when none is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
                return;
            }

            // cancellation is handled in onStartCommand
            if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns null unless the store loads without an exception, is neither cancelled nor failed
     * afterwards, and is not stale; the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Each load makes a new store and puts it in the field, where onStartCommand and onDestroy
        // can mark it cancelled while load runs.
        this.store = new Playlist.PlaylistStore();
        try {
            // The time is taken before the load, so age is measured from the start of this
            // request.
            final long now = System.currentTimeMillis();
            this.store.load(this, filename);
            if (!this.store.isCancelled() && !this.store.hasFailed()) {
                final long age = now - this.store.savedAtMillis;
                // Example: with the one-day default of 86,400,000 ms, a playlist saved
                // 90,000,000 ms ago is STALE. A negative age, from a save time in the
                // future, is stale too. A max age of 0 or less accepts any age.
                if (maxAgeMilliseconds > 0L
                        && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty file name, and a failed write all fall through to the
        // ERROR_SAVING broadcast below.
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // While this store saves, the status is SAVING, which makes onDestroy leave it
                // alone.
                this.store = new Playlist.PlaylistStore(playlist);
                try {
                    this.store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // The early return keeps a successful save from reaching the error path below.
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is built, so callers set the status first; the id
        // extras are added only when not null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Every status change is also written to preferences, so the static checks read the latest
        // state even from outside the service.
        this.status = newStatus;
        persistStatus(STATUS_PREF, newStatus);
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_PREF)) {
                // Gives UNKNOWN when no status has ever been stored.
                status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously; this runs on the worker thread, so the stored
                // status is up to date before the next step or broadcast.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, before the intent is queued, because the worker thread may
            // be busy with the load or expand that should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any store or expander still pending
                // or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
        // it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well as LOADING.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Returns true for EXPANDING as well as SAVING.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public static String getKeyPrefix() {
        // The shared prefix of every action and broadcast name this service uses.
        return PLAYLIST_MANAGER_KEY_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1618413925_285373605a_PlaylistManager.loadedPlaylist = playlist;
    }
}
