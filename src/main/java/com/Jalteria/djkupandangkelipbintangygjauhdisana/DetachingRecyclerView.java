/*
 * RecyclerView that, once removed from its window, swaps its adapter for null while removing and
 * recycling its existing views, so none of them stay bound after detach.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context) {
		super(context);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clear the adapter when detached from window
		this.swapAdapter(null, true);
	}
}
