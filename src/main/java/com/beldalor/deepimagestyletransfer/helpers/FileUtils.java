/*
 * Prepares folders at the top of external storage and saves decoded images there as JPEG files.
 * createDeleteFolders makes sure an output folder and a temp folder exist, then empties the temp
 * folder; saveBitmapFromInputStream writes into the folder named by the app_name string resource.
 */
package com.beldalor.deepimagestyletransfer.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.beldalor.deepimagestyletransfer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtils {

    /**
     * mkdir creates only the last path segment and its result is ignored, so an existing folder is
     * left as it is.
     */
    private static void createFolder(String folderName){
        File mediaStorage = new File(Environment.getExternalStorageDirectory()
                + File.separator + folderName);
        mediaStorage.mkdir();
        Log.e("PierraFileUtils", folderName + " created");
    }

    private static void clearFolder(String folderName) {
        File fileOrDirectory = new File(Environment.getExternalStorageDirectory()
            + File.separator + folderName);
        Log.e("PierraFileUtils", fileOrDirectory.getPath());
        // Only direct children are deleted; File.delete cannot remove a subdirectory that still
        // holds files. list returns null on an I/O error, which ends the method quietly.
        if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children == null) return;
            for (int i = 0; i < children.length; i++) {
                new File(fileOrDirectory, children[i]).delete();
                Log.e("PierraFileUtils", children[i] + " deleted");
            }
        }
    }

    public static void createDeleteFolders(String folderName, String tempFolderName){
        // The temp folder is created before clearing so it exists even on first run; clearing
        // afterwards removes files left from an earlier session.
        createFolder(folderName);
        createFolder(tempFolderName);
        clearFolder(tempFolderName);
    }

    public static boolean saveBitmapFromInputStream(Context context, InputStream inputStream, String fileName) {
        // decodeStream gives null for data it cannot decode; compress then throws inside the try
        // and the method returns false. An existing file with the same name is overwritten at
        // quality 100. The input stream is not closed here, so the caller keeps ownership of it.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getResources().getString(R.string.app_name) + File.separator + fileName;
        try (FileOutputStream out = new FileOutputStream(file_path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            Log.e("PierraFileUtils", "image saved from gallery to temp");
        } catch (Exception e) {
            Log.e("PierraFileUtils", "saveBitmapError", e);
            return false;
        }
        return true;
    }
}
