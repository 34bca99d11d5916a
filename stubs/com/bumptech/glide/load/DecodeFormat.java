/*
 * Stand-in for Glide's decode formats, in the obfuscated form that GlideConfiguration compiles
 * against. No registry serves Glide in this form; only the member that the app calls is here.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
	PREFER_ARGB_8888
}
