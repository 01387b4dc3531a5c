/*
 * Checks the blend slider end to end and the blend formula on its own. The end-to-end tests
 * release the adjust bar at 30 % and compare one pixel of the shown image and of the written files
 * with a blend computed from the cached 500 px original and style 0. The last test calls
 * BitmapUtils.blendBitmaps directly on solid 2x1 bitmaps.
 */
package com.beldalor.deepimagestyletransfer.activities;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.beldalor.deepimagestyletransfer.R;
import com.beldalor.deepimagestyletransfer.helpers.BitmapUtils;

import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

import java.io.File;

public class BlendTest extends FilteringScreenTestBase {

    @Test
    public void releasingTheSliderShowsAndWritesTheBlend() throws Exception {
        open(400, 300);
        applyStyle(1);
        File random = new File(cacheDir, "random.pierra");
        // Removed first so the wait below sees a file written by this blend, not one left by an
        // earlier run.
        new File(appDir, "lastArt.pierra").delete();

        // The expected colour is read from the cache files before the release's writes are waited
        // for.
        int expected = releaseAt30();
        ImageView main = activity.findViewById(R.id.place_holder_imageview);
        waitUntil(() -> random.length() > 0 && new File(appDir, "lastArt.pierra").length() > 0);
        idle(100);
        // The same pixel is checked on screen, in random.pierra and in lastArt.pierra, so all
        // three must hold the same blend.
        assertColor(expected, ((BitmapDrawable) main.getDrawable()).getBitmap().getPixel(400, 300), 6);
        assertColor(expected, decode(random).getPixel(400, 300), 6);
        assertColor(expected, decode(new File(appDir, "lastArt.pierra")).getPixel(400, 300), 6);
    }

    @Test
    public void cachedStyleOfAnotherSizeBlendsWithItsOwnOriginal() throws Exception {
        open(400, 300);
        applyStyle(1);
        // Style 0 is made at 500 px and style 1 at 250 px, then the size goes back to 500 before
        // style 0's thumbnail is tapped again, so the blend must come from the 500 px cache files.
        activity.findViewById(R.id.size_250).performClick();
        applyStyle(2);
        activity.findViewById(R.id.size_500).performClick();
        tapThumbnail(1);
        idle(500);

        int expected = releaseAt30();
        File random = new File(cacheDir, "random.pierra");
        waitUntil(() -> random.length() > 0);
        // A 500 px wide result shows the blend used the 500 px original, not the 250 px one from
        // the last styling.
        assertEquals(500, decode(random).getWidth());
        assertColor(expected, decode(random).getPixel(400, 300), 6);
    }

    /**
     * A user presses the bar and lets go at 30 %. Gives the blend of the 500 px original and
     * style 0 that is then due at (400, 300).
     */
    private int releaseAt30() {
        SeekBar bar = activity.findViewById(R.id.adjust_bar);
        // 30 % of the way along the track between the paddings, where a touch maps to progress 30.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.3f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, as a single tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals(30, bar.getProgress());

        int original = decode(new File(cacheDir, "original500.pierra")).getPixel(400, 300);
        int styled = decode(new File(cacheDir, "500_0.pierra")).getPixel(400, 300);
        // Per channel 0.7 * original + 0.3 * styled, truncated: red values 200 and 0 give 140.
        return Color.rgb((int) (0.7 * Color.red(original) + 0.3 * Color.red(styled)),
                (int) (0.7 * Color.green(original) + 0.3 * Color.green(styled)),
                (int) (0.7 * Color.blue(original) + 0.3 * Color.blue(styled)));
    }

    @Test
    public void blendWeighsTheStyledImageByPercentage() {
        // Loads OpenCV's native code before any Mat is made.
        OpenCVLoader.initDebug();
        Bitmap first = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.rgb(200, 0, 100));
        Bitmap second = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        second.eraseColor(Color.rgb(0, 100, 250));
        Mat m1 = new Mat();
        Mat m2 = new Mat();
        Utils.bitmapToMat(first, m1);
        Utils.bitmapToMat(second, m2);
        // Mutable copy for blendBitmaps to write into; its return value is what gets checked.
        Bitmap out = first.copy(Bitmap.Config.ARGB_8888, true);

        assertEquals(Color.rgb(200, 0, 100), BitmapUtils.blendBitmaps(m1, m2, new Mat(), out, 0).getPixel(1, 0));
        assertEquals(Color.rgb(0, 100, 250), BitmapUtils.blendBitmaps(m1, m2, new Mat(), out, 100).getPixel(1, 0));
        // 30 % gives 0.7*200 + 0.3*0 = 140, 0.7*0 + 0.3*100 = 30 and 0.7*100 + 0.3*250 = 145.
        assertEquals(Color.rgb(140, 30, 145), BitmapUtils.blendBitmaps(m1, m2, new Mat(), out, 30).getPixel(1, 0));
    }
}
