/*
 * Checks GravitySnapHelper with START gravity on a horizontal RecyclerView that is 350 pixels wide
 * and holds ten items of 100 pixels each. After each scroll, findSnapView must pick the item whose
 * start edge is nearest the list start. calculateDistanceToFinalSnap must give the x scroll that
 * aligns that edge. At the far end of the list, no view may be picked.
 */
package com.beldalor.deepimagestyletransfer.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GravitySnapHelperTest {

    @Test
    public void startGravitySnapsTheNearestStartEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager layout = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        list.setLayoutManager(layout);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(350, 100));
        GravitySnapHelper helper = new GravitySnapHelper(Gravity.START);
        helper.attachToRecyclerView(list);
        // Idling the main looper lets the layout pass run, so items exist before any scroll.
        shadowOf(Looper.getMainLooper()).idle();

        // After 130 pixels, item 1 starts at -30 and item 2 at 70. Item 1 is nearer, so it snaps
        // back by -30.
        list.scrollBy(130, 0);
        View snap = helper.findSnapView(layout);
        assertEquals(1, layout.getPosition(snap));
        assertArrayEquals(new int[]{-30, 0}, helper.calculateDistanceToFinalSnap(layout, snap));

        // At 170 pixels, item 1 starts at -70 and item 2 at 30, so item 2 wins with +30.
        list.scrollBy(40, 0);
        snap = helper.findSnapView(layout);
        assertEquals(2, layout.getPosition(snap));
        assertArrayEquals(new int[]{30, 0}, helper.calculateDistanceToFinalSnap(layout, snap));

        // The scroll stops at the last items, 650 pixels in; at that end the helper returns null,
        // so nothing snaps.
        list.scrollBy(10_000, 0);
        assertNull(helper.findSnapView(layout));
    }
}
