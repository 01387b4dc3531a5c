package com.beldalor.deepimagestyletransfer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.beldalor.deepimagestyletransfer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class StyleTest extends FilteringScreenTestBase {

    /** The bitmap that the main image shows, once Picasso has set it, or null. */
    private Bitmap shown() {
        Drawable shown = ((ImageView) activity.findViewById(R.id.place_holder_imageview)).getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    private String shownSize() {
        // Returns an empty string until a bitmap is shown, so a waitUntil on a size string keeps
        // polling instead of failing on null.
        return shown() == null ? "" : shown().getWidth() + "x" + shown().getHeight();
    }

    @Test
    public void styleRunsTheModelAtTheCheckedSize() throws Exception {
        open(400, 300);
        tapThumbnail(1);
        // The dialog must already be showing right after the tap, before any background work is
        // waited for.
        assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        waitUntil(() -> !activity.isProcessing);
        // The idle lets the main looper run the dialog's dismissal once processing has ended.
        idle(500);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // 400x300 scaled to 500 wide and trimmed to a multiple of 10: 500x370
        Bitmap original = decode(new File(cacheDir, "original500.pierra"));
        assertEquals(500, original.getWidth());
        assertEquals(370, original.getHeight());
        // Padded above for the model and cropped back: the red half is on top again
        assertColor(RED, original.getPixel(250, 5), 12);
        assertColor(BLUE, original.getPixel(250, 364), 12);

        Bitmap art = decode(new File(appDir, "lastArt.pierra"));
        Bitmap cached = decode(new File(cacheDir, "500_0.pierra"));
        assertEquals(500, art.getWidth());
        assertEquals(370, art.getHeight());
        // The displayed art and the cache file for this size and style hold the same styled
        // pixels.
        assertColor(art.getPixel(400, 300), cached.getPixel(400, 300), 2);
        int styledRed = art.getPixel(400, 100);
        int styledBlue = art.getPixel(400, 300);
        // Masking with 0xF0F0F0 keeps the top four bits of each channel, so small compression
        // noise cannot decide the result. Styled red (y 100) and styled blue (y 300) must still
        // differ, and styled red must no longer look like plain red.
        assertNotEquals(styledRed & 0xF0F0F0, styledBlue & 0xF0F0F0);
        assertNotEquals(RED & 0xF0F0F0, styledRed & 0xF0F0F0);
        // "PIERRA" in white near the top left corner, nowhere near the bottom
        assertTrue(whitePixels(art, 0, 0, 200, 40) > 20);
        // Rows 320 to 359 lie in the blue half near the bottom, where no mark pixel may appear.
        assertEquals(0, whitePixels(art, 0, 320, 200, 360));

        waitUntil(() -> shownSize().equals("500x370"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adjust_bar).getVisibility());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(1, preferences.getInt("count500", 0));
        // Only a lower bound is checked on time500.
        assertTrue(preferences.getInt("time500", 0) >= 3);
    }

    /**
     * Counts pixels in the half-open box left to right and top to bottom whose red, green and blue
     * each have the top three bits set, that is each is at least 224. Alpha is masked off. For
     * example, 0xFFF0E8E0 counts, but 0xFFDFFFFF does not, because 0xDF & 0xE0 is 0xC0.
     */
    private static int whitePixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if ((bitmap.getPixel(x, y) & 0xE0E0E0) == 0xE0E0E0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void sameSizeAndStyleAgainComesFromTheCache() throws Exception {
        open(400, 300);
        applyStyle(2);
        applyStyle(3);
        // Thumbnails 2 and 3 cache as 500_1 and 500_2, one less than the thumbnail index. Their
        // pixels must differ, so that matching cachedFirst later proves style 2's own cache was
        // used.
        int cachedFirst = decode(new File(cacheDir, "500_1.pierra")).getPixel(400, 300);
        assertNotEquals(cachedFirst, decode(new File(cacheDir, "500_2.pierra")).getPixel(400, 300));
        // Cleared so that any dialog opened by the repeated tap would be seen; none may appear.
        ShadowDialog.reset();

        tapThumbnail(2);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(activity.isProcessing);
        waitUntil(() -> shownSize().equals("500x370")
                && shown().getPixel(400, 300) == cachedFirst);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adjust_bar).getVisibility());
        // count500 is 2 after three applications: the two model runs count, and the cache hit does
        // not.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("count500", 0));
    }

    @Test
    public void aFailedWriteShowsNoResult() throws Exception {
        open(400, 300);
        // A folder where lastArt.pierra goes, so that file can't be written
        new File(appDir, "lastArt.pierra").mkdir();
        applyStyle(1);

        assertEquals(View.GONE, activity.findViewById(R.id.adjust_bar).getVisibility());
        // After the write fails, the adjust bar stays hidden and the activity still reports that
        // no style is applied.
        assertTrue(activity.noStyleApplied);
    }

    @Test
    public void originalShowsTheUnstyledPhoto() throws Exception {
        open(400, 300);
        tapThumbnail(0);

        Bitmap art = decode(new File(appDir, "lastArt.pierra"));
        // Thumbnail 0 writes the photo at its own 400x300 size, with no 500 scaling; red stays
        // above and blue below.
        assertEquals(400, art.getWidth());
        assertEquals(300, art.getHeight());
        assertColor(RED, art.getPixel(300, 100), 12);
        assertColor(BLUE, art.getPixel(300, 250), 12);
        waitUntil(() -> shownSize().equals("400x300"));
        assertFalse(activity.noStyleApplied);
    }

    @Test
    public void lowMemoryOnlyWarns() throws Exception {
        open(400, 300);
        setMemory(1_000_000_000L, true);
        // After setMemory, the tap may only toast a warning: nothing processes, no art file is
        // written and no progress dialog opens.
        tapThumbnail(1);

        assertEquals(activity.getString(R.string.low_memory), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isProcessing);
        assertFalse(new File(appDir, "lastArt.pierra").exists());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void mixedStylesWeighThreeStyles() throws Exception {
        open(400, 300);
        // styleVals holds one weight for each of the 26 model styles. Thumbnail 27 weights styles
        // 19, 20 and 24 by 0.3, 0.3 and 0.4, which sum to 1. The comparison uses a tolerance of 0,
        // so the values must be exact.
        float[] windyNight = new float[26];
        windyNight[19] = 0.3f;
        windyNight[20] = 0.3f;
        windyNight[24] = 0.4f;
        applyStyle(27);
        assertArrayEquals(windyNight, ReflectionHelpers.getField(activity, "styleVals"), 0f);

        float[] royalDazzle = new float[26];
        royalDazzle[1] = 0.3f;
        royalDazzle[2] = 0.2f;
        royalDazzle[3] = 0.5f;
        applyStyle(28);
        assertArrayEquals(royalDazzle, ReflectionHelpers.getField(activity, "styleVals"), 0f);
        // Mixed styles are cached like single ones under the thumbnail index minus one, so 28
        // gives 500_27.
        assertTrue(new File(cacheDir, "500_27.pierra").exists());
    }

    @Test
    public void portraitPhotoIsPaddedBesideAndCroppedBack() throws Exception {
        open(300, 400);
        applyStyle(1);

        Bitmap original = decode(new File(cacheDir, "original500.pierra"));
        // The long side goes to 500 and the short side becomes 300*500/400 = 375, trimmed down to
        // a multiple of 10, 370; the padding now lies beside the image.
        assertEquals(370, original.getWidth());
        assertEquals(500, original.getHeight());
        assertColor(RED, original.getPixel(5, 250), 12);
        assertColor(BLUE, original.getPixel(364, 250), 12);
        Bitmap art = decode(new File(appDir, "lastArt.pierra"));
        assertEquals(370, art.getWidth());
        // At y 450, the left red half and the right blue half still differ after styling.
        assertNotEquals(art.getPixel(100, 450) & 0xF0F0F0, art.getPixel(300, 450) & 0xF0F0F0);
    }
}
