/*
 * Drives GIF creation from the menu through its dialog. It checks both what the user sees (toast,
 * media scan, notification) and the file itself, decoded with the JVM's ImageIO. A valid range
 * must give one frame per step and end on the styled image; an empty range must make nothing and
 * leave the busy flag clear.
 */
package com.beldalor.deepimagestyletransfer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldalor.deepimagestyletransfer.R;
import com.beldalor.deepimagestyletransfer.application.PierraApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class CreateGifTest extends FilteringScreenTestBase {

    private void askForGif(int start, int end, int step) {
        // Opens the GIF dialog from the menu, sets start, end and step on its three seek bars, and
        // confirms.
        shadowOf(activity).clickMenuItem(R.id.action_gif);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.starting_sk)).setProgress(start);
        ((SeekBar) dialog.findViewById(R.id.final_sk)).setProgress(end);
        ((SeekBar) dialog.findViewById(R.id.increment_sk)).setProgress(step);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private File[] gifs() {
        // Only files named pierra-<8 digits>-<6 digits>.gif count as made GIFs.
        return appDir.listFiles((dir, name) -> name.matches("pierra-\\d{8}-\\d{6}\\.gif"));
    }

    @Test
    public void gifGoesFromTheOriginalToTheStyle() throws Exception {
        open(400, 300);
        applyStyle(1);
        // 0 to 100 in steps of 25 gives frames at 0, 25, 50, 75 and 100, five in all.
        askForGif(0, 100, 25);
        // The flag is already set right after confirming, so a second request made while the task
        // runs is refused with a toast.
        assertTrue(PierraApplication.gifInProgress);
        shadowOf(activity).clickMenuItem(R.id.action_gif);
        assertEquals("GIF creation already running. Please wait till its finished", ShadowToast.getTextOfLatestToast());
        // The flag clearing marks the end of the task, after which the file and notification are
        // checked.
        waitUntil(() -> !PierraApplication.gifInProgress);

        File gif = gifs()[0];
        assertEquals(String.format(activity.getString(R.string.saved_as), gif.getPath()), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(gif.getPath()));
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("GIF saved at " + gif.getPath(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // Passing true makes the reader scan the whole file to count the frames.
            assertEquals(5, reader.getNumImages(true));
            int original = decode(new File(cacheDir, "original500.pierra")).getPixel(400, 300);
            int styled = decode(new File(cacheDir, "500_0.pierra")).getPixel(400, 300);
            // Frame 0 must match the original and frame 4 the style at the same pixel; tolerance
            // 10 allows for GIF's limit of 256 colours per frame.
            assertColor(original, reader.read(0).getRGB(400, 300), 10);
            assertColor(styled, reader.read(4).getRGB(400, 300), 10);
            // Frames keep the 500 px size chosen on the screen.
            assertEquals(500, reader.read(4).getWidth());
        }
    }

    @Test
    public void finalNotAboveStartMakesNoGif() throws Exception {
        open(400, 300);
        tapThumbnail(0);
        // Start equals end, so the range holds no steps.
        askForGif(60, 60, 10);

        // The dialog refuses with a toast, no task starts, and even after half a second no file
        // appears.
        assertEquals(activity.getString(R.string.skbar_final_start), ShadowToast.getTextOfLatestToast());
        assertFalse(PierraApplication.gifInProgress);
        idle(500);
        assertEquals(0, gifs().length);
    }
}
