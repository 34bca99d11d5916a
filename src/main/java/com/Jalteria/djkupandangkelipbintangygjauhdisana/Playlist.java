/*
 * Index i of each of the four track lists describes the same track, so every change must touch all
 * four alike. PlaylistStore writes a playlist to a private app file as one JSON object, reads it
 * back and tracks its progress in a LoaderState. PlaylistExpander starts from an id and title,
 * takes header fields and lists, adds resource tracks not yet present and builds a fresh Playlist.
 * Another thread can cancel either one while it works.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and header fields, and its tracks as four parallel lists (file,
 * title, description and type of each track).
 */
public class Playlist {
	public String playlistId;
	public String title;
	public String creator;
	public String info;
	public String location;
	public String annotation;
	public List<String> files = new ArrayList<>();
	public List<String> titles = new ArrayList<>();
	public List<String> descriptions = new ArrayList<>();
	public List<String> trackTypes = new ArrayList<>();

	public Playlist(String playlistId, String title) {
		this.playlistId = playlistId;
		this.title = title;
	}

	/** Saves a playlist to, or loads one from, a file in the app's private files. */
	public static class PlaylistStore {
		/** The state of a store's load or save, or of an expander's expansion. */
		public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		/**
		 * Volatile because another thread may set CANCELLED while load runs; load checks the state
		 * between reads.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded playlist was saved, in milliseconds since the epoch. */
		public long savedAtMillis;
		/**
		 * Stays null with the no-argument constructor until a load succeeds.
		 */
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the named file; FileNotFoundException when there is none. Content that is not a
		 * saved playlist fails the store with an IOException; a cancel leaves it cancelled.
		 */
		public void load(Context context, String filename) throws IOException {
			// A store that is already cancelled reads nothing and keeps its state.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int n;
				// A cancel stops reading early. Whatever was read is still parsed below, and a
				// parse error while cancelled is dropped without a throw.
				while (!isCancelled() && (n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			try {
				// The keys must match those that save writes. playlistId, title, the four arrays
				// and savedAtMillis are required, so a file lacking any of them fails as an
				// IOException.
				JSONObject o = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist(o.getString("playlistId"), o.getString("title"));
				// save leaves out null header fields, and the null default turns an absent key
				// back into null.
				p.creator = o.optString("creator", null);
				p.info = o.optString("info", null);
				p.location = o.optString("location", null);
				p.annotation = o.optString("annotation", null);
				p.files = list(o.getJSONArray("files"));
				p.titles = list(o.getJSONArray("titles"));
				p.descriptions = list(o.getJSONArray("descriptions"));
				p.trackTypes = list(o.getJSONArray("trackTypes"));
				savedAtMillis = o.getLong("savedAtMillis");
				// The held playlist is replaced only after every field has parsed, so a failed
				// parse leaves the previous one in place.
				playlist = p;
				finish();
			} catch (JSONException e) {
				if (!isCancelled()) {
					state = LoaderState.FAILED;
					throw new IOException(e);
				}
			}
		}

		/** Writes the playlist, with the time of saving, to the named file. */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// putOpt skips null values, so null header fields are left out of the file instead
				// of being written.
				JSONObject o = new JSONObject()
						.put("playlistId", playlist.playlistId).put("title", playlist.title)
						.putOpt("creator", playlist.creator).putOpt("info", playlist.info)
						.putOpt("location", playlist.location).putOpt("annotation", playlist.annotation)
						.put("files", new JSONArray(playlist.files)).put("titles", new JSONArray(playlist.titles))
						.put("descriptions", new JSONArray(playlist.descriptions))
						.put("trackTypes", new JSONArray(playlist.trackTypes))
						.put("savedAtMillis", System.currentTimeMillis());
				out.write(o.toString().getBytes("UTF-8"));
				// finish runs only after the whole text is written; an exception on the way leaves
				// FAILED.
				finish();
			} catch (JSONException | IOException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * A cancel that arrived during the work wins over finishing.
		 */
		private void finish() {
			if (!isCancelled()) {
				state = LoaderState.FINISHED;
			}
		}

		private static List<String> list(JSONArray array) throws JSONException {
			List<String> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
			return list;
		}
	}

	/**
	 * Builds a playlist from a given one's id, title, header fields and tracks, plus the tracks
	 * of resource arrays that it doesn't hold yet.
	 */
	public static class PlaylistExpander {
		/**
		 * Private, unlike PlaylistStore's, so only cancel, addTracks and build change it.
		 */
		private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;
		private final String playlistId;
		private final String title;
		public String creator;
		public String info;
		public String location;
		public String annotation;
		/**
		 * Public so a caller can seed the existing tracks before calling addTracks; null lists
		 * count as empty.
		 */
		public List<String> files;
		public List<String> titles;
		public List<String> descriptions;
		public List<String> trackTypes;

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		/** Adds, in order, each track whose file is not in the playlist yet; a cancel stops it. */
		public PlaylistExpander addTracks(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTrackTypes) {
			if (!isCancelled()) {
				state = PlaylistStore.LoaderState.RUNNING;
			}
			// The method works on copies, so lists a caller assigned to these fields are left as
			// they were.
			files = copy(files);
			titles = copy(titles);
			descriptions = copy(descriptions);
			trackTypes = copy(trackTypes);
			// Each new file is checked against the files so far, including ones added earlier in
			// this call. For example, files [x] with new [x, y, y] give [x, y], keeping the first
			// y's title, description and type. The other three arrays need at least as many
			// entries as newFiles.
			for (int i = 0; i < newFiles.length && !isCancelled(); i++) {
				if (!files.contains(newFiles[i])) {
					files.add(newFiles[i]);
					titles.add(newTitles[i]);
					descriptions.add(newDescriptions[i]);
					trackTypes.add(newTrackTypes[i]);
				}
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(playlistId, title);
			playlist.creator = creator;
			playlist.info = info;
			playlist.location = location;
			playlist.annotation = annotation;
			// The lists are copied again, so later addTracks calls don't change a playlist that
			// was already built.
			playlist.files = copy(files);
			playlist.titles = copy(titles);
			playlist.descriptions = copy(descriptions);
			playlist.trackTypes = copy(trackTypes);
			// The lock shared with cancel makes the check and the move to FINISHED one step, so a
			// cancel is never overwritten.
			synchronized (this) {
				if (!isCancelled()) {
					state = PlaylistStore.LoaderState.FINISHED;
				}
			}
			return playlist;
		}

		public synchronized void cancel() {
			state = PlaylistStore.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistStore.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistStore.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistStore.LoaderState.CANCELLED;
		}

		private static List<String> copy(List<String> list) {
			return list != null ? new ArrayList<>(list) : new ArrayList<String>();
		}
	}
}
