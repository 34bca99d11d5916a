package com.Jalteria.djkupandangkelipbintangygjauhdisana;

/**
 * Opens the edit dialog with the metadata fields blank. Only url and name come from the item.
 */
final class Audioplayer_1618413925_285373605a$18 implements Runnable {
	final Audioplayer_1618413925_285373605a this$0;
	final AudioItem item;
	Audioplayer_1618413925_285373605a$18(Audioplayer_1618413925_285373605a _this, AudioItem audioitem) {
		super();
		this$0 = _this;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1618413925_285373605a.access$5300(this$0);
		this$0.editUrl = item.url;
		this$0.editTitle = "";
		this$0.editArtist = "";
		this$0.editAlbum = "";
		this$0.editComment = "";
		this$0.editName = item.name;
		Audioplayer_1618413925_285373605a.access$5100(this$0);
		// As in $17, access$5500 runs once editPending is set, so a dialog 2 left from an earlier
		// edit is not shown with that edit's fields.
		this$0.editPending = true;
		Audioplayer_1618413925_285373605a.access$5500(this$0);
		this$0.showDialog(2);
	}
}
