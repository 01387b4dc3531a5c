/*
 * Shared setup and helpers for the filtering-screen tests. Each test first gets the Pierra and
 * Pierracache folders and a reset GIF flag, then calls open to write temp.pierra and start
 * ImageFilteringActivity. Robolectric's main looper is advanced by hand through idle, and
 * waitUntil combines that with real sleeps so background work can finish.
 */
package com.beldalor.deepimagestyletransfer.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.beldalor.deepimagestyletransfer.R;
import com.beldalor.deepimagestyletransfer.application.PierraApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Opens the filtering screen on a made photo, as SplashScreenActivity leaves it, and drives it
 * like a user. The memory tier is the one with four sizes, so 500 px is checked.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FilteringScreenTestBase {

    /** The photo's two halves, red on top or left, blue below or right. */
    static final int RED = Color.rgb(200, 40, 40);
    static final int BLUE = Color.rgb(40, 60, 200);

    /**
     * App folder holding temp.pierra, lastArt.pierra and saved GIFs; the cache folder holds files
     * such as original500.pierra and 500_0.pierra; activity is set by open.
     */
    File appDir;
    File cacheDir;
    ImageFilteringActivity activity;

    @Before
    public void prepareStorage() {
        appDir = new File(Environment.getExternalStorageDirectory(), "Pierra");
        cacheDir = new File(Environment.getExternalStorageDirectory(), "Pierracache");
        appDir.mkdirs();
        cacheDir.mkdirs();
        // The flag is static, so a value left by an earlier test would otherwise carry over.
        PierraApplication.gifInProgress = false;
        // 1 GB total and not low gives the tier with four sizes.
        setMemory(1_000_000_000L, false);
    }

    static void setMemory(long totalMem, boolean lowMemory) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = totalMem;
        info.lowMemory = lowMemory;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** Writes temp.pierra split in two halves, along the longer side. */
    void writePhoto(int width, int height) throws IOException {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(BLUE);
        Paint red = new Paint();
        red.setColor(RED);
        // A landscape photo is split top from bottom, a portrait or square one left from right; a
        // 400x300 photo has red rows 0 to 149 and blue below.
        if (width > height) {
            canvas.drawRect(0, 0, width, height / 2f, red);
        } else {
            canvas.drawRect(0, 0, width / 2f, height, red);
        }
        try (FileOutputStream out = new FileOutputStream(new File(appDir, "temp.pierra"))) {
            // JPEG at quality 100 is still lossy, so colours read back can differ slightly from
            // RED and BLUE.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    ImageFilteringActivity open(int photoWidth, int photoHeight) throws IOException {
        writePhoto(photoWidth, photoHeight);
        // setup() runs create, start and resume; the 300 ms idle lets work posted to the main
        // thread run.
        activity = Robolectric.buildActivity(ImageFilteringActivity.class).setup().get();
        idle(300);
        return activity;
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the thumbnail at this list position: 0 is "Original", position p is style p - 1. */
    void tapThumbnail(int position) {
        RecyclerView list = activity.findViewById(R.id.thumbnails_recycler);
        // Scrolls first so the holder is bound and attached; findViewHolderForAdapterPosition
        // returns null for items not laid out.
        list.scrollToPosition(position);
        idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs what the click posted without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background threads work, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows 120 s of real time, since the background work runs on real threads.
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass advances the looper 250 ms to deliver posted results, then sleeps 20 ms to
            // give other threads time.
            idle(250);
            Thread.sleep(20);
        }
    }

    /** Taps a style and waits until its result is shown with the blend slider. */
    void applyStyle(int position) throws InterruptedException {
        tapThumbnail(position);
        // isProcessing turning false marks the end of the styling; the extra idle lets the result
        // and slider be shown.
        waitUntil(() -> !activity.isProcessing);
        idle(500);
    }

    static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    static void assertColor(int expected, int actual, int tolerance) {
        int[] shifts = {16, 8, 0};
        // Red, green and blue are compared separately and alpha is ignored; each must be within
        // tolerance.
        for (int shift : shifts) {
            int difference = Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF));
            // The message prints both colours as six hex digits, with alpha masked off.
            assertTrue(String.format("expected %06X, was %06X", expected & 0xFFFFFF, actual & 0xFFFFFF), difference <= tolerance);
        }
    }
}
