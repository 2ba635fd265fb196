/*
 * Makes a LinearLayoutManager scroll smoothly so that the target item ends up centred in the list
 * instead of only being brought into view. Each smoothScrollToPosition call builds a new
 * CenterSmoothScroller. That scroller replaces the fit distance with a centre-to-centre offset and
 * sets a slower per-pixel speed.
 */
package com.fennero.blaze;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends LinearLayoutManager {

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        // Scrolls so that the center of the view meets the center of the box
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Example: a box from 0 to 1000 has its centre at 500, and a view from 1200 to 1400
            // has its centre at 1300, so this returns -800. snapPreference plays no part.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

        // Customize scroll speed
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // The result is milliseconds per pixel, so one inch takes 120 ms. At 480 dpi that is
            // 0.25 ms per pixel.
            return 120f / displayMetrics.densityDpi;
        }

    }
}
