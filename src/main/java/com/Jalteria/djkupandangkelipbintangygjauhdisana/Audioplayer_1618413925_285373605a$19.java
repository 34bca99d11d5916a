package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.widget.Toast;

/**
 * Closes dialog 3 and opens no edit dialog.
 */
final class Audioplayer_1618413925_285373605a$19 implements Runnable {
	final Audioplayer_1618413925_285373605a this$0;
	Audioplayer_1618413925_285373605a$19(Audioplayer_1618413925_285373605a _this) {
		super();
		this$0 = _this;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
