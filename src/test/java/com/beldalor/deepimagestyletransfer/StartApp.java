/*
 * Runs one Robolectric pass through the launcher flow and prints each step instead of asserting.
 * The launch intent comes from the package manager, so the run follows whatever activity the
 * manifest marks as the launcher; every later step uses intents that activity recorded on its
 * shadow.
 */
package com.beldalor.deepimagestyletransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;

/**
 * The start, not part of the tests: `mvn -q test -Dtest=StartApp -Dimage=photo.jpg` plays the
 * host's part. It starts the launcher activity, answers its photo request with the given image as
 * a gallery app would, and starts the screen that the launcher opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The path comes from the image system property, resolved against the working directory,
        // and defaults to photo.jpg.
        File image = new File(System.getProperty("image", "photo.jpg")).getAbsoluteFile();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the lifecycle through resume, so onCreate has already sent its picker
        // request when this returns.
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + launcher.getClass().getSimpleName());

        // Takes the request the launcher sent, so the reply carries its real request code.
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The stream is served for this content URI when the launcher opens it through its
        // ContentResolver; a missing image file throws here.
        shadowOf(launcher.getContentResolver()).registerInputStream(picked, new FileInputStream(image));
        System.out.println("Answering " + pick.getAction() + " " + pick.getType() + " with " + image);
        // Delivers RESULT_OK with the URI to onActivityResult, as a picker app would.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent next = shadowOf(launcher).getNextStartedActivity();
        // No started activity means the save failed and the launcher showed its error toast
        // instead.
        if (next == null) {
            System.out.println("No screen opened; the photo could not be saved");
            return;
        }
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // Same folder the filtering tests use for temp.pierra; its length reads 0 if the file
        // doesn't exist.
        File temp = new File(Environment.getExternalStorageDirectory(), "Pierra/temp.pierra");
        System.out.println("Screen up: " + screen.getClass().getSimpleName() + ", launcher finished: " + launcher.isFinishing());
        System.out.println("temp.pierra: " + temp + " (" + temp.length() + " bytes)");
    }
}
