/*
 * Application subclass holding one static flag shared by every screen and task in the process; the
 * tests reset it before each run.
 */
package com.beldalor.deepimagestyletransfer.application;

import android.app.Application;

public class PierraApplication extends Application {
    /**
     * True while a CreateGIFAsyncTask runs, so that only one GIF is made at a time.
     */
    public static boolean gifInProgress = false;
}
