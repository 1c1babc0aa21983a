/*
 * Grid layout manager that can choose its column count from the width of the RecyclerView it is
 * attached to. The count given through setSpanCount is kept as the default, and on attach, or
 * after the first layout when the view has no width yet, computeSpanCount derives the count
 * actually applied to the superclass. The RecyclerView is held weakly and cleared on detach.
 */
package com.melrilia.anittaapps.apv;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Empty until onAttachedToWindow and again after detach, so computeSpanCount then returns the
     * default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Last value passed to setSpanCount; the computed count goes only to the superclass, so this
     * stays the starting point for each recompute.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns the default when unattached or when the adaptive grid is off. With zero width it
     * registers a one-shot layout listener and returns the default until layout gives a width.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        int spans = defaultSpanCount;
        RecyclerView rv = recyclerViewRef.get();
        if(null == rv) return defaultSpanCount;
        if(rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(rv));
            return spans;
        }
        Context ctx = rv.getContext();
        if(ThemeUtils.useAdaptiveGrid(ctx)) {
            // Try up to 9 span counts upwards from the default and keep the one
            // whose column width is closest to the reference column width.
            int avail = rv.getWidth();
            int targetColumnWidth = ThemeUtils.getGridWidth(ctx) / defaultSpanCount;
            int candidateSpans;
            int bestSpans = defaultSpanCount;
            int bestDistance = Integer.MAX_VALUE;
            int previousDistance = Integer.MAX_VALUE;
            int distance;
            // Example: width 1080, grid width 600 and default 2 give a target of 300; candidates
            // 2, 3 and 4 give distances 240, 60 and 30, then 5 gives 84, which is larger than 30,
            // so the loop stops and 4 is kept.
            int i=0, len = 9;
            while(i < len) {
                candidateSpans = defaultSpanCount + i;
                distance = Math.abs(avail / candidateSpans - targetColumnWidth);
                if(distance < bestDistance) {
                    bestSpans = candidateSpans;
                    bestDistance = distance;
                }
                else if(distance > previousDistance) {
                    break;
                }
                i += 1;
                previousDistance = distance;
            }
            spans = bestSpans;
        }
        else {
            spans = defaultSpanCount;
        }
        return spans;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The reference is set first because computeSpanCount reads it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int defaultSpanCount) {
        super.setSpanCount(defaultSpanCount);
        spanCount = defaultSpanCount;
    }

    protected final class GridLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GridLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            View v = recyclerView;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed before recomputing so the count is set once per registration, not on
                // every later layout pass.
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Goes straight to the superclass so the stored default in spanCount is not
            // overwritten by the computed value.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
