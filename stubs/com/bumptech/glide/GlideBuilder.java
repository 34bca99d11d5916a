/*
 * Stand-in for Glide's builder, in the obfuscated form that GlideConfiguration compiles against.
 * No registry serves Glide in this form; only the member that the app calls is here.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
	/** The decode format Glide's bitmaps are made in. */
	public DecodeFormat g;
}
