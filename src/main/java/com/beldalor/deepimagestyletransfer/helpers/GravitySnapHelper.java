/*
 * A RecyclerView snap helper asks findSnapView for the view to settle on and
 * calculateDistanceToFinalSnap for how far to scroll to it. Both overrides check gravity first and
 * hand any other gravity to LinearSnapHelper. Edges are measured by an OrientationHelper on
 * whichever axis the layout manager scrolls.
 */
package com.beldalor.deepimagestyletransfer.helpers;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

/**
 * With Gravity.START, a scroll or fling settles with the nearest item's start edge at the list's
 * start. Any other gravity snaps to the centre, as LinearSnapHelper does.
 */
public class GravitySnapHelper extends LinearSnapHelper {

    private final int gravity;

    public GravitySnapHelper(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Horizontal when the layout manager scrolls horizontally, otherwise vertical; a new helper is
     * built on each call.
     */
    private OrientationHelper helperFor(RecyclerView.LayoutManager layoutManager) {
        return layoutManager.canScrollHorizontally()
                ? OrientationHelper.createHorizontalHelper(layoutManager)
                : OrientationHelper.createVerticalHelper(layoutManager);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        if (gravity != Gravity.START) {
            return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        }
        OrientationHelper helper = helperFor(layoutManager);
        // Positive when the target's start lies past the padded start, so scrolling by it brings
        // the item back to the edge; e.g. a start at 120 with padding 16 gives 104.
        int distance = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        // The distance goes only on the scrolling axis; the other component stays 0.
        return layoutManager.canScrollHorizontally() ? new int[]{distance, 0} : new int[]{0, distance};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Only a LinearLayoutManager can report the last completely visible item, so other
        // managers fall back to centre snapping.
        if (gravity != Gravity.START || !(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        // Once the last item shows whole, the list can't move its start any further.
        if (((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
            return null;
        }
        OrientationHelper helper = helperFor(layoutManager);
        View closest = null;
        int closestDistance = Integer.MAX_VALUE;
        // Scans the attached children for the one whose start is nearest the padded start, on
        // either side; ties keep the earlier child. With no children it returns null and nothing
        // snaps.
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int distance = Math.abs(helper.getDecoratedStart(child) - helper.getStartAfterPadding());
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }
        return closest;
    }
}
