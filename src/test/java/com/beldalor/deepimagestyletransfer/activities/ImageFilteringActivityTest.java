/*
 * Checks the screen's first state and its back action. The first test walks through what a user
 * meets on opening: the photo at its own size, the NOTE dialog and its don't-show-again box, the
 * size choices for the default memory tier, and the thumbnail list. The second checks that back
 * restarts the launcher in a fresh task.
 */
package com.beldalor.deepimagestyletransfer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldalor.deepimagestyletransfer.R;
import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ImageFilteringActivityTest extends FilteringScreenTestBase {

    /**
     * Size buttons in display order from 250 px to 2000 px; index i is the button for (i + 1) *
     * 250 px.
     */
    private static final int[] SIZE_IDS = {R.id.size_250, R.id.size_500, R.id.size_750, R.id.size_1000,
            R.id.size_1250, R.id.size_1500, R.id.size_1750, R.id.size_2000};

    @Test
    public void screenOpensOnThePickedPhoto() throws Exception {
        open(400, 300);

        // Waits until a bitmap is shown; a 400x300 bitmap means the photo is shown unscaled.
        waitUntil(() -> ((PhotoView) activity.findViewById(R.id.place_holder_imageview)).getDrawable() instanceof BitmapDrawable);
        BitmapDrawable shown = (BitmapDrawable) ((PhotoView) activity.findViewById(R.id.place_holder_imageview)).getDrawable();
        assertEquals(400, shown.getBitmap().getWidth());
        assertEquals(300, shown.getBitmap().getHeight());

        // The NOTE dialog, until "don't show again" is ticked and confirmed
        MaterialDialog note = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        assertEquals("NOTE", note.getTitleView().getText().toString());
        // Ticking the prompt checkbox and confirming stores show_again as true; after reopening,
        // the latest dialog is still this one, so no new NOTE dialog was shown.
        note.findViewById(com.afollestad.materialdialogs.R.id.md_promptCheckbox).performClick();
        note.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_again", false));
        open(400, 300);
        assertSame(note, ShadowDialog.getLatestDialog());

        // Under 1.5 GB, four sizes labelled against 1000 px, and 500 px checked
        String[] labels = {"25", "50", "75", "100"};
        // Only the first four buttons are visible, labelled as percent of 1000 px (250 px is 25),
        // and only index 1, 500 px, is checked.
        for (int i = 0; i < 8; i++) {
            RadioButton button = activity.findViewById(SIZE_IDS[i]);
            assertEquals(i < 4 ? View.VISIBLE : View.GONE, button.getVisibility());
            if (i < 4) {
                assertEquals(labels[i], button.getText().toString());
            }
            assertEquals(i == 1, button.isChecked());
        }

        RecyclerView list = activity.findViewById(R.id.thumbnails_recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        // One Original entry plus 28 styles: position 0 is Original, and 28, the last, is Royal
        // Dazzle.
        assertEquals(29, adapter.getItemCount());
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals("Original", ((TextView) holder.itemView.findViewById(R.id.tvTitle)).getText().toString());
        adapter.bindViewHolder(holder, 28);
        assertEquals("Royal Dazzle", ((TextView) holder.itemView.findViewById(R.id.tvTitle)).getText().toString());
        // Position 0 must also be laid out on screen, not only bindable.
        assertNotNull(list.findViewHolderForAdapterPosition(0));
    }

    @Test
    public void backReturnsToTheStartAsANewTask() throws Exception {
        open(400, 300);
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        // Exactly these two flags, so the launcher starts in a fresh task and the filtering screen
        // isn't left behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }
}
