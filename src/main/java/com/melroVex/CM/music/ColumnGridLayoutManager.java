package com.melroVex.CM.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries defaultColumnCount up to defaultColumnCount + 8 columns and keeps the count whose
     * column width on the RecyclerView is closest to screen width / defaultColumnCount. Screen
     * 1080 with default 3 gives a target of 360; on a 1440 view: 3 gives 480 (diff 120), 4 gives
     * 360 (diff 0), 5 gives 288 (diff 72, rising), so the loop stops with 4.
     */
    protected final int computeSpanCount(int defaultColumnCount) {
        int UP_TO_COLUMNS = 9;
        int columnCount = defaultColumnCount;
        RecyclerView recyclerView = recyclerViewRef.get();

        // With no attached view the default is returned. A width of 0 means no layout yet: the
        // default is kept and a listener recomputes after layout.
        if (recyclerView == null) {
            return columnCount;
        } else if (recyclerView.getWidth() == 0) {

            // wait for layout pass of recyclerView to know its width and update span count
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));

        } else {

            Context context = recyclerView.getContext();

            if (ScreenUtils.shouldAdaptColumns(context))
            {
                int recyclerViewWidth = recyclerView.getWidth();
                // the column width the given number of columns would have across the screen
                int targetColumnWidth = ScreenUtils.getScreenWidth(context) / columnCount;
                int bestNumColumns = columnCount;
                int smallestDifference = Integer.MAX_VALUE;
                int i = 0;
                int numColumns;
                int lastDifference = Integer.MAX_VALUE;
                for ( ; i < UP_TO_COLUMNS; i++) {
                    numColumns = columnCount + i;
                    int difference = Math.abs(recyclerViewWidth / numColumns - targetColumnWidth);

                    // The strict < means a tie keeps the smaller count; the loop stops at the
                    // first rise after a non-improving step.
                    if (difference < smallestDifference) {
                        smallestDifference = difference;
                        bestNumColumns = numColumns;
                    } else if (difference > lastDifference) {
                        break;
                    }
                    lastDifference = difference;
                }

                columnCount = bestNumColumns;
            }
        }

        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from spanCount, the count last set from outside; the adapted count is set on the
        // base class only, so a reattach does not adapt it again.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Only the weak reference is cleared; a pending SpanUpdateListener still holds the view
        // strongly.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the value so computeSpanCount can start from it.
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Runs once, then applies the recomputed count to this manager. If the width is still 0,
         * computeSpanCount registers a new listener.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // always remove listener to prevent multiple calls
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
