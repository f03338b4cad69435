/*
 * Grid layout manager that remembers the span count its caller asks for. Once it is attached to a
 * RecyclerView with a known width, it may widen the grid to fit that width when auto columns are
 * enabled in ThemeUtils. The attached view is held weakly and cleared on detach. If the view's
 * width is still zero, a one-shot global layout listener recomputes the span after the first
 * layout.
 */
package com.mivorio.dev717264.app887919;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Removes itself on its first call, so the span is recomputed once per registration, then
     * applies the span to whichever grid manager the view has at that point.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == ColumnGridLayoutManager.this) {
                // Calls the base setSpanCount directly so columnCount keeps the caller's value
                // instead of the computed one, which would otherwise become the base for the next
                // computation.
                ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
            } else {
                layoutManager.setSpanCount(computeSpanCount(columnCount));
            }
        }
    }

    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int initialColumnCount) {
        super(context, initialColumnCount);
    }

    protected final int computeSpanCount(int initialColumnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialColumnCount;
        }
        else {
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
                return initialColumnCount;
            }

            Context context = recyclerView.getContext();
            if (ThemeUtils.isAutoColumnsEnabled(context)) {
                int width = recyclerView.getWidth();
                // Example: a reference width of 720 with 2 requested columns gives a target item
                // width of 360. On a 1080 wide view, 2 columns differ by 180, 3 by 0 and 4 by 90,
                // so the loop stops at 4 and returns 3. initialColumnCount must be above zero.
                int itemDimension = ThemeUtils.getReferenceGridWidth(context) / initialColumnCount;
                int minDiff = Integer.MAX_VALUE;
                int returnedColumnCount = initialColumnCount;

                // Try up to 9 column counts and stop once the item width moves away from the target.
                for (int increment = 0; increment < 9; ++increment) {
                    int columnCount = initialColumnCount + increment;
                    int columnDiff = Math.abs((width / columnCount) - itemDimension);
                    if (columnDiff < minDiff) {
                        minDiff = columnDiff;
                        returnedColumnCount = columnCount;
                    } else if (columnDiff > minDiff) {
                        return returnedColumnCount;
                    }
                }

                return returnedColumnCount;
            }
            else {
                recyclerView.getWidth();
            }

            return initialColumnCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With no view, computeSpanCount returns the requested count, and the detached view is no
        // longer kept reachable.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int columnCount) {
        super.setSpanCount(columnCount);
        // Keeps the span set by the caller, which is the base for the next computation on attach or
        // layout.
        this.columnCount = columnCount;
    }
}
