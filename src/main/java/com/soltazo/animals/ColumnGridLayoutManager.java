package com.soltazo.animals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /** The number of columns that should be used. */
    protected int spanCount;

    /** A weak reference to the underlying {@link RecyclerView}. */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    /**
     * Creates a new {@link ColumnGridLayoutManager} instance.
     *
     * @param context The context to use.
     * @param spanCount  The number of columns to be used.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the span count from a given numbers of columns.
     *
     * @param column The number of columns that should be used.
     * @return The calculated span count for the specified number of columns.
     */
    protected final int computeSpanCount(int column) {
        int spanCount = column;
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView != null) {
            // Before the first layout the width is 0, so the requested column count is returned
            // for now and the span count is computed again once the layout has finished.
            if (recyclerView.getWidth() == 0) { // wait until the layout has finished
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerViewLayoutListener(recyclerView));
            } else { // the view has a width
                Context context = recyclerView.getContext();
                if (DisplayUtils.isTablet(context)) {
                    int recyclerViewWidth = recyclerView.getWidth();
                    // The target column width is the screen width divided by the requested column
                    // count. Span counts from column to column+8 are tried, and the one whose
                    // column width in the RecyclerView comes closest to that target is kept.
                    int columnWidth = DisplayUtils.getScreenWidth(context) / column;
                    int currentDelta = Integer.MAX_VALUE;
                    int previousDelta = Integer.MAX_VALUE;
                    for (int i = 0; i < 9; i++) {
                        int s = column + i; // checked span counts
                        // Example: with a screen width of 1200 and 3 columns the target width is
                        // 400; a RecyclerView width of 1000 gives 333, 250 and 200 for spans 3, 4
                        // and 5, so 3 is kept and the search stops once the delta grows.
                        int checkedColumnWidth = recyclerViewWidth / s;
                        int delta = Math.abs(checkedColumnWidth - columnWidth);
                        // A strict less-than keeps the smaller span count when two deltas are
                        // equal.
                        if (delta < currentDelta) {
                            currentDelta = delta;
                            spanCount = s;
                        } else if (delta > previousDelta) {
                            break; // optimum reached, no need to continue
                        }
                        previousDelta = delta;
                    }
                } else {
                    // no breakpoints are defined here, the given number of columns is kept
                }
            }
        }
        return spanCount;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        // setSpanCount is overridden to update this.spanCount, so the next computation starts from
        // the count computed this time rather than the constructor value.
        setSpanCount(computeSpanCount(spanCount));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The reference is cleared on detach so the layout manager does not keep a detached view,
        // and computeSpanCount then returns the input unchanged.
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Waits until the layout of the {@link View} that uses this {@link RecyclerViewLayoutListener}
     * has been completed before {@link #computeSpanCount(int)} is called on {@link #spanCount}
     * and configures the layout manager with the span count that has been calculated.
     */
    protected final class RecyclerViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Constructs a new {@link RecyclerViewLayoutListener}.
         * @param recyclerView The {@link RecyclerView} to use to calculate the span count.
         */
        public RecyclerViewLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("ObsoleteSdkInt")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once per registration and does
            // not fire again on every layout pass.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The cast assumes the view still uses a GridLayoutManager. The computation is based
            // on this manager's current span count and its weak reference, which is empty if the
            // view has already been detached.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
