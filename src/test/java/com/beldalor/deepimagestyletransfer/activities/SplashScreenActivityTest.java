package com.beldalor.deepimagestyletransfer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void pickedPhotoIsSavedAndOpened() throws Exception {
        // This file is created before the activity is built, so its absence right after setup
        // shows that startup removes it.
        File oldCached = new File(Environment.getExternalStorageDirectory(), "Pierracache/500_3.pierra");
        oldCached.getParentFile().mkdirs();
        oldCached.createNewFile();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 320x240 JPEG, so the activity has something to decode; its size is checked again
        // in the temp file.
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertFalse(oldCached.exists());
        // The stream must be registered before receiveResult, because handling the result is what
        // reads the picked URI.
        shadowOf(splash.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The temp file keeps the picked 320x240 size; no scaling to 500 happens at this step.
        Bitmap temp = FilteringScreenTestBase.decode(new File(Environment.getExternalStorageDirectory(), "Pierra/temp.pierra"));
        assertEquals(320, temp.getWidth());
        assertEquals(240, temp.getHeight());
        assertEquals(ImageFilteringActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void cancelledPickStartsNothing() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        // The only started intent left is a GET_CONTENT one, and nothing follows it, so no
        // filtering screen is opened.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(splash).getNextStartedActivity().getAction());

        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
