/*
 * Checks the filtering screen's save and share menu actions. Save writes a JPEG copy of the styled
 * image into the app folder, toasts its path and passes it to the media scanner. Share sends that
 * same copy through a chooser. With no style applied, neither action writes or starts anything.
 */
package com.beldalor.deepimagestyletransfer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.beldalor.deepimagestyletransfer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SaveShareTest extends FilteringScreenTestBase {

    private File[] savedCopies() {
        // Matches names made of eight digits, a dash and six digits. Temp and cache files end in
        // .pierra and never match, so a length of 0 means nothing was saved.
        return appDir.listFiles((dir, name) -> name.matches("pierra-\\d{8}-\\d{6}\\.jpg"));
    }

    @Test
    public void saveCopiesTheShownImage() throws Exception {
        open(400, 300);
        applyStyle(1);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        // Saving completes after the click returns, so the test polls. The null check comes first
        // so that startsWith is never called before any toast exists.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Saved as"));

        File saved = savedCopies()[0];
        assertEquals("Saved as " + saved.getPath(), ShadowToast.getTextOfLatestToast());
        Bitmap copy = decode(saved);
        // The copy is 500x370, the processed size, not the 400x300 photo.
        assertEquals(500, copy.getWidth());
        assertEquals(370, copy.getHeight());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    @Test
    public void shareSendsTheSavedCopy() throws Exception {
        open(400, 300);
        tapThumbnail(0);
        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream URI's path is read as a file path. Equality with the saved copy shows that
        // share reuses that file rather than writing another, and the 400 width is the unstyled
        // original chosen by thumbnail 0.
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(savedCopies()[0], shared);
        assertEquals(400, decode(shared).getWidth());
    }

    @Test
    public void nothingToSaveBeforeAStyle() throws Exception {
        open(400, 300);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        // This is a fixed idle rather than waitUntil, because the expected outcome is that nothing
        // happens.
        idle(500);

        assertEquals(activity.getString(R.string.no_style_applied), ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedCopies().length);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Null means share started no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
