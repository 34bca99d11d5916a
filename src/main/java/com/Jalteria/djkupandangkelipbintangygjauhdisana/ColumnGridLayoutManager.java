/*
 * Grid layout manager that picks its span count from the RecyclerView's width when it attaches. On
 * large screens it chooses the column count whose width comes closest to the screen width divided
 * by the minimum span count; otherwise, or while the view is unattached, it keeps the minimum.
 * When the view has not been laid out yet, a one-shot global layout listener repeats the
 * computation once a width is known.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * A weak reference keeps the manager from holding the RecyclerView alive; detaching clears it,
     * and computeSpanCount then returns the minimum.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    private final int minimalSpanCount;

    public ColumnGridLayoutManager(Context context, int minimalSpanCount) {
        super(context, minimalSpanCount);
        this.minimalSpanCount = minimalSpanCount;
    }

    /**
     * minimalSpanCount must be at least 1, since it divides the screen width and seeds the spans
     * tried. Spans from the minimum up to the minimum plus 8 are tried, stopping once the gap to
     * the target grows. Example: screen 1200 px, minimum 2, view 1800 px gives a target of 600;
     * span 2 gives 900 (gap 300), span 3 gives 600 (gap 0), span 4 gives 450 (gap 150, larger than
     * before), so the loop stops and 3 is returned.
     */
    protected final int computeSpanCount(int minimalSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return minimalSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // A zero width means no layout has happened yet, so the minimum is used for now and
            // the listener sets the real count after layout.
            viewTreeObserver.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return minimalSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context) == false) {
            return minimalSpanCount;
        }

        int spanCount;
        final int recyclerViewWidth = recyclerView.getWidth();
        final int targetColumnWidthInPx = ScreenUtils.getScreenWidth(context) / minimalSpanCount;
        int bestDifference = Integer.MAX_VALUE;
        int bestColumnCount = minimalSpanCount;
        int prevDifference = bestDifference;
        for (int i = 0; i < 9; i++) {
            spanCount = minimalSpanCount + i;
            final int columnWidth = recyclerViewWidth / spanCount;
            final int currDifference = Math.abs(columnWidth - targetColumnWidthInPx);
            if (currDifference < bestDifference) {
                bestDifference = currDifference;
                bestColumnCount = spanCount;
            }
            else {
                if (currDifference > prevDifference) {
                    break;
                }
            }
            prevDifference = currDifference;
        }
        return bestColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The minimum stays the one given to the constructor, so attaching again with the same
        // widths gives the same count.
        setSpanCount(computeSpanCount(minimalSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field in step with the count set on the superclass.
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; versions before Jelly Bean
            // only have the older method name.
            ViewTreeObserver viewTreeObserver = this.recyclerView.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            }
            else {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }

            // Updates whatever GridLayoutManager the view holds at that moment, which must be a
            // GridLayoutManager or the cast fails.
            GridLayoutManager glm = (GridLayoutManager) this.recyclerView.getLayoutManager();
            glm.setSpanCount(computeSpanCount(minimalSpanCount));
        }
    }
}
