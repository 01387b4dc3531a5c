/*
 * Sets no content view and lives for one request and answer: onCreate sends the image picker
 * request under PICK_IMAGE, and onActivityResult handles the answer and then ends the activity.
 * The picked content is copied to temp.pierra before ImageFilteringActivity starts, so that screen
 * finds the file already written.
 */
package com.beldalor.deepimagestyletransfer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.beldalor.deepimagestyletransfer.R;
import com.beldalor.deepimagestyletransfer.helpers.FileUtils;
import com.sdsmdg.tastytoast.TastyToast;

import java.io.FileNotFoundException;

/**
 * The launcher: prepares the folders, asks the system for a photo, saves it as temp.pierra and
 * opens ImageFilteringActivity on it.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appName = getString(R.string.app_name);
        FileUtils.createDeleteFolders(appName, appName + "cache");
        // Only a fresh start asks for a photo, so a recreation such as a rotation doesn't open a
        // second picker.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or an answer without a URI goes straight to
        // finish and opens nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            boolean saved;
            try {
                saved = FileUtils.saveBitmapFromInputStream(this, getContentResolver().openInputStream(data.getData()), "temp.pierra");
            } catch (FileNotFoundException e) {
                // A stream that can't be opened is handled like a failed save, so the user sees
                // the error toast.
                saved = false;
            }
            if (saved) {
                startActivity(new Intent(this, ImageFilteringActivity.class));
            } else {
                TastyToast.makeText(getApplicationContext(), getString(R.string.error), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
            }
        }
        // Runs on every outcome, so the launcher is gone once the filtering screen or the toast
        // appears.
        finish();
    }
}
