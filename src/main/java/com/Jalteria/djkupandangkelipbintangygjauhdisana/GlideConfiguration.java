package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	public GlideConfiguration() {
	}

	/**
	 * Sets PREFER_ARGB_8888 as the decode format on the given builder.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
