/*
 * Builds an animated GIF on a background thread by blending two OpenCV images at a series of
 * weights and writing each blend as a frame, while an ongoing notification shows progress. The
 * constructor fixes the output path; onPreExecute posts the notification, doInBackground writes
 * frames and publishes percentages, and onPostExecute posts the outcome, shows a toast and clears
 * PierraApplication.gifInProgress. Every step reuses one builder and notification id, so each
 * update replaces the same notification.
 */
package com.beldalor.deepimagestyletransfer.asynctasks;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.beldalor.deepimagestyletransfer.R;
import com.beldalor.deepimagestyletransfer.application.PierraApplication;
import com.beldalor.deepimagestyletransfer.helpers.AnimatedGifWriter;
import com.beldalor.deepimagestyletransfer.helpers.BitmapUtils;
import com.sdsmdg.tastytoast.TastyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.core.Mat;

public class CreateGIFAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

    private static final String TAG = "PierraCreateGIF";
    private Context context;
    int notificationId = 1;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    boolean resultFlag;
    Mat sourceMat;
    Mat styleMat;
    Mat blendedMat;
    Bitmap bitmap;
    String gifPath, mp4Path;

    @Override
    protected Boolean doInBackground(Integer... params) {
        return createGif(params);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        showResult(aBoolean);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    /**
     * The matrices and bitmap are used as passed: blendedMat is overwritten and bitmap redrawn for
     * every frame. The timestamp has one-second resolution, so two tasks started in the same
     * second get the same file name. The folder is not created here; if it is missing, opening the
     * file fails and the task reports failure.
     */
    public CreateGIFAsyncTask(Context context, Mat sourceMat, Mat styleMat, Mat blendedMat, Bitmap bitmap, boolean resultFlag){
        this.resultFlag = resultFlag;
        this.context = context;
        this.bitmap = bitmap;
        this.sourceMat = sourceMat;
        this.styleMat = styleMat;
        this.blendedMat = blendedMat;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        String gifName = String.format("pierra-%s.gif", timeStamp);
        String mp4Name = gifName.replace("gif", "mp4");
        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getResources().getString(R.string.app_name);
        gifPath = folderPath + File.separator + gifName;
        mp4Path = folderPath + File.separator + mp4Name;
    }

    /**
     * Expects params as start, end and step of the blend percentage, and the step must be positive
     * for the loop to advance. For 0, 100, 10 it writes 11 frames, from pure source to pure style.
     * Any exception becomes false, which showResult reports as failure.
     */
    protected Boolean createGif(Integer... params) {
        Integer start = params[0];
        final Integer end = params[1];
        Integer incrementFactor = params[2];

        AnimatedGifWriter writer = new AnimatedGifWriter(true);
        try (FileOutputStream fileOutputStream = new FileOutputStream(gifPath)) {
            writer.prepareForWrite(fileOutputStream, -1, -1);
            int progress = 0;
            for (int i = start; i <= end; i+=incrementFactor) {
                // Published before the frame is written, so each value is the share already
                // finished.
                publishProgress(progress);
                // The same bitmap is redrawn for each frame, so the writer has to consume it
                // before the next blend overwrites it.
                bitmap = BitmapUtils.blendBitmaps(sourceMat, styleMat, blendedMat, bitmap, i);
                writer.writeFrame(fileOutputStream, bitmap);
                // The compound assignment truncates to int at each step: for 0, 30, 7 each step
                // adds 23.33 and the reported values are 0, 23, 46, 69, 92.
                progress += ((double) incrementFactor / (end - start)) * 100;
            }
            writer.finishWrite(fileOutputStream);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the work starts; setOngoing keeps the notification from
        // being swiped away while frames are written.
        notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle("Creating GIF")
                .setContentText("Progress - " + 0 + "%")
                .setSmallIcon(R.drawable.ic_stat_gif)
                .setOngoing(true);
        notificationManager.notify(notificationId, notificationBuilder.build());
        super.onPreExecute();
    }

    protected void showResult(Boolean result) {
        // Runs on the UI thread after createGif returns. Dropping the ongoing flag lets the final
        // message be dismissed, the scan makes the new GIF visible to gallery apps, and the shared
        // gifInProgress flag is cleared on both outcomes.
        notificationBuilder.setOngoing(false);
        if (result) {
            notificationBuilder.setContentText("GIF saved at " + gifPath);
            notificationManager.notify(notificationId, notificationBuilder.build());
            TastyToast.makeText(context, String.format(context.getString(R.string.saved_as), gifPath), TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
            MediaScannerConnection.scanFile(context, new String[]{gifPath},
                    new String[]{"image/gif"}, null);
        } else {
            notificationBuilder.setContentText("Failed to create GIF");
            notificationManager.notify(notificationId, notificationBuilder.build());
            TastyToast.makeText(context, context.getString(R.string.gif_error), TastyToast.LENGTH_LONG, TastyToast.ERROR);
        }
        PierraApplication.gifInProgress = false;
        super.onPostExecute(result);
    }

    protected void updateProgress(Integer... values) {
        // Called on the UI thread for each publishProgress; notifying with the same id updates the
        // existing notification instead of adding another.
        notificationBuilder.setContentText("Progress - " + values[0] + " %");
        notificationManager.notify(notificationId, notificationBuilder.build());
        super.onProgressUpdate(values);
    }
}
