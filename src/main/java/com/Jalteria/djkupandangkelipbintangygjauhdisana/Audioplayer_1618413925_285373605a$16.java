package com.Jalteria.djkupandangkelipbintangygjauhdisana;

/**
 * Forwards lookup results together with the item captured when this listener was created.
 */
final class Audioplayer_1618413925_285373605a$16 implements TrackLookup.ResultListener {
	final Audioplayer_1618413925_285373605a this$0;
	final AudioItem item;
	Audioplayer_1618413925_285373605a$16(Audioplayer_1618413925_285373605a _this, AudioItem audioitem) {
		super();
		this$0 = _this;
		item = audioitem;
	}

	@Override
	public final void onResult(LookupResult lookupresult) {
		Audioplayer_1618413925_285373605a.access$3300(this$0, item, lookupresult);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 store their message. Every other status is ignored.
		if (code == -3 || code == -1) {
			this$0.lookupMessage = message;
			return;
		} else {
			return;
		}
	}
}
