/*
 * Stand-in for Glide's module interface, in the obfuscated form that GlideConfiguration
 * implements. No registry serves Glide in this form; only the member that the app calls is here.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
	/** Glide calls this with its builder before it builds itself. */
	void a(GlideBuilder builder);
}
