package com.Jalteria.djkupandangkelipbintangygjauhdisana;

/**
 * Fills the edit fields for the captured item from looked-up track info, then shows dialog 2.
 */
final class Audioplayer_1618413925_285373605a$17 implements TrackInfoListener {
	final Audioplayer_1618413925_285373605a this$0;
	final AudioItem item;
	Audioplayer_1618413925_285373605a$17(Audioplayer_1618413925_285373605a _this, AudioItem audioitem) {
		super();
		this$0 = _this;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1618413925_285373605a.access$5300(this$0);
		this$0.editUrl = item.url;
		// Null info clears title, artist and album instead of keeping earlier values.
		if (trackinfo != null) {
			this$0.editTitle = trackinfo.title;
			this$0.editArtist = trackinfo.artist;
			this$0.editAlbum = trackinfo.album;
		} else {
			this$0.editTitle = "";
			this$0.editArtist = "";
			this$0.editAlbum = "";
		}
		this$0.editComment = "";
		this$0.editName = item.name;
		Audioplayer_1618413925_285373605a.access$5100(this$0);
		// Here editPending is set before access$5500 runs.
		this$0.editPending = true;
		Audioplayer_1618413925_285373605a.access$5500(this$0);
		this$0.showDialog(2);
	}
}
