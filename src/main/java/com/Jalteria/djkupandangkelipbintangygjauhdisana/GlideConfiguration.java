/*
 * Glide module that only changes decoding, asking Glide to prefer full 32-bit ARGB_8888 bitmaps;
 * registerComponents leaves Glide's components as they are.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	public GlideConfiguration() {
	}

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
