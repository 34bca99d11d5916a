/*
 * Drives the long-press editing of grid tracks in the screen activity. Metadata for the first
 * track's URL is placed in Robolectric's shadow retriever. edit then long-presses a grid item,
 * checks the lookup dialog and waits until the lookup replaces it with the edit dialog. Host binds
 * the cache service before launch and later runs the services the save starts, so the stored
 * playlist file can be read back. launch, item and text come from the activity's own test class.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static com.Jalteria.djkupandangkelipbintangygjauhdisana.Audioplayer_1618413925_285373605aTest.item;
import static com.Jalteria.djkupandangkelipbintangygjauhdisana.Audioplayer_1618413925_285373605aTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A long press on a grid track edits its info, as the first run's screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class TrackEditTest {
	/**
	 * The metadata and the failure are keyed by this URL, which must equal the first track's file
	 * as the grid shows it.
	 */
	private static final String URL = "http://localhost:8000/track1.mp3";
	private final Host host = new Host();
	private Audioplayer_1618413925_285373605a activity;

	@Before
	public void launch() throws Exception {
		// The binder is ready before the activity launches, so any bind made during launch is
		// answered.
		host.bindCacheService();
		activity = Audioplayer_1618413925_285373605aTest.launch(host);
	}

	/** Tags found fill dialog 2, OK keeps the edits, saved and shown; a next track without tags gets a blank dialog 2. */
	@Test
	public void editsFoundThenMissingTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_TITLE, "T");
		ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_ARTIST, "A");
		ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_ALBUM, "B");
		AlertDialog dialog = edit(0);
		// Fields in order: URL, name, title, artist, album, then the comment, which is empty.
		assertEquals(URL + "|Track 1|T|A|B|", fields(dialog));
		((TextView) dialog.findViewById(R.id.edit_name)).setText("N");
		((TextView) dialog.findViewById(R.id.edit_comment)).setText("C");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Delivers what the click posted to the main thread.
		Host.idle();
		assertEquals("N", text(item(activity, 0), R.id.track_name));
		// Runs the services that the save started, so the file is written before it is read back.
		host.runServices();
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(activity, Audioplayer_1618413925_285373605a.PLAYLIST_FILE);
		Playlist saved = store.getPlaylist(activity);
		// The stored description joins title, artist, album and comment with newlines.
		assertEquals(URL + "|N|T\nA\nB\nC", saved.files.get(0) + "|" + saved.titles.get(0) + "|" + saved.descriptions.get(0));
		// The edit dialog left from the first edit is not shown again with its fields.
		dialog = edit(1);
		// Track 2 has no metadata, so every looked-up field is blank, as is the comment.
		assertEquals("http://localhost:8000/track2.mp3|Track 2||||", fields(dialog));
		assertEquals(activity.getString(R.string.no_track_info), shadowOf(dialog).getMessage());
	}

	/** A lookup that fails ends in a toast, with no dialog 2. */
	@Test
	public void failedLookupToasts() {
		// The failure is keyed by the data source built from the URL, not by the plain string.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL), new IllegalArgumentException());
		// null, because dialog 2 is never created when the lookup fails.
		assertNull(edit(0));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** Long-presses the track; dialog 3 shows until the lookup ends; returns dialog 2 then. */
	private AlertDialog edit(int i) {
		item(activity, i).performLongClick();
		// At this moment the latest dialog is the lookup dialog.
		assertEquals(activity.getString(R.string.looking_up_track_info), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// Robolectric's removeDialog forgets a dialog without dismissing it.
		Host.waitFor(() -> shadowOf(activity).getDialogById(3) == null);
		// null when the lookup failed.
		return (AlertDialog) shadowOf(activity).getDialogById(2);
	}

	private static String fields(Dialog dialog) {
		String s = "";
		// The order matches the strings the tests assert.
		for (int id : new int[] {R.id.edit_url, R.id.edit_name, R.id.edit_title, R.id.edit_artist, R.id.edit_album}) {
			s += ((TextView) dialog.findViewById(id)).getText() + "|";
		}
		return s + ((TextView) dialog.findViewById(R.id.edit_comment)).getText();
	}
}
