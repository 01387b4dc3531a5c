/*
 * Static image helpers built on OpenCV: blendBitmaps mixes two matrices by a percentage into a
 * reused bitmap, and createGIF prepares and finishes a GIF file through AnimatedGifWriter, with a
 * step size rounded from a duration.
 */
package com.beldalor.deepimagestyletransfer.helpers;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public class BitmapUtils {

    /**
     * Returns true whenever no IOException is thrown; an exception propagates to the caller, and
     * try-with-resources closes the file either way.
     */
    public static boolean createGIF(Bitmap bm1, Bitmap bm2, int duration, String out) throws IOException {
        // Rounds duration/10 to the nearest whole number. For example, 57 gives 6, 53 gives 5, and
        // a tie like 55 stays 5. Below 10 the step is 1, so the loop always advances.
        int durationFactor = duration/10;
        if(Math.abs(10*(durationFactor+1)-duration)<(duration-10*durationFactor))
            durationFactor+=1;
        durationFactor = Math.max(1, durationFactor);
        Log.e("PierraBitmapUtils", "" + durationFactor+" "+duration);
        AnimatedGifWriter writer = new AnimatedGifWriter(true);
        try (FileOutputStream fileOutputStream = new FileOutputStream(out)) {
            writer.prepareForWrite(fileOutputStream, -1, -1);
            for (int i = 0; i <= duration; i += durationFactor) {
            }
            writer.finishWrite(fileOutputStream);
        }
        return true;
    }

    public static Bitmap blendBitmaps(Mat m1, Mat m2, Mat blended, Bitmap out, int percentage) {
        long start = System.currentTimeMillis();
        // percentage is the weight of m2: 30 gives alpha 0.7 for m1 and beta 0.3 for m2, so 0
        // reproduces m1 and 100 reproduces m2. addWeighted adds no constant and writes into
        // blended, then matToBitmap copies that into out, which must match blended in size.
        double alpha = (100 - percentage) / 100.0;
        double beta = (1 - alpha);
        long st = System.currentTimeMillis();
        Core.addWeighted(m1, alpha, m2, beta, 0.0, blended);
        Log.e("PierraBitmapUtils", "2nd " + (System.currentTimeMillis() - st));
        org.opencv.android.Utils.matToBitmap(blended, out);
        Log.e("PierraBitmapUtils", "1st " + (System.currentTimeMillis() - start));
        return out;
    }
}
