/*
 * Bitmap helpers for resizing, placing two images on one canvas, stamping a text mark, saving an
 * image as JPEG to two files, and building random strings. The methods are static and independent,
 * except that writeBitmapToDisk calls watermark when asked and randomString draws from the one
 * shared SecureRandom.
 */
package com.beldalor.deepimagestyletransfer.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

public class Utils {
    static SecureRandom random=new SecureRandom();
    /**
     * Scales each axis on its own, so the aspect ratio is not kept: a 400x200 source scaled to
     * 200x200 gets factors 0.5 and 1.0. A null image yields null.
     */
    public static Bitmap scaleBitmap(Bitmap image, int destinationSizeX, int destinationSizeY) {
        if (image==null) return null;
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) destinationSizeX) / imageWidth;
        float scaleHeight = ((float) destinationSizeY) / imageHeight;
        matrix.postScale(scaleWidth, scaleHeight);

        // The whole source is passed with the scale matrix, so the output size comes from the
        // matrix, not from the source width and height.
        return Bitmap.createBitmap(image,
                0, 0, imageWidth, imageHeight, matrix, false);
    }
    
    /**
     * Uses an RGB_565 canvas, so any alpha is dropped. In vertical mode s goes on top and c below
     * it at s's height; otherwise c goes left and s to its right. The size must cover both images
     * (two 100x100 images stacked need 100x200), or the excess is clipped.
     */
    public static Bitmap combineImages(Bitmap c, Bitmap s, int width,int height, boolean vertical) {
        Bitmap cs = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas comboImage = new Canvas(cs);
        if (vertical) {
            comboImage.drawBitmap(s, 0f, 0f, null);
            comboImage.drawBitmap(c, 0f,s.getHeight(), null);
        }
        else{
            comboImage.drawBitmap(c, 0f, 0f, null);
            comboImage.drawBitmap(s, c.getWidth(), 0f, null);
        }
        return cs;
    }

    /**
     * Writes the same quality-100 JPEG to lastArt.pierra, which each call replaces, and to name
     * plus .pierra in saveDir. Returns false only when opening or writing a stream throws
     * IOException.
     */
    public static boolean writeBitmapToDisk(String lastArtDir,String saveDir, Bitmap image,boolean watermark,String name) {
        File lastArtFile = new File(lastArtDir + File.separator + "lastArt.pierra");
        File namedFile = new File(saveDir + File.separator + name+".pierra");
        try (OutputStream outputStream = new FileOutputStream(lastArtFile);
             OutputStream outputStream2 = new FileOutputStream(namedFile)) {
            if (watermark){
                Bitmap watermarked=watermark(image,"PIERRA");
                watermarked.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                watermarked.compress(Bitmap.CompressFormat.JPEG, 100, outputStream2);
            }
            else {

                image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream2);
            }
            outputStream.flush();
            outputStream2.flush();
        } catch (IOException e) {
           e.printStackTrace();
           return false;
        }
        return true;
    }
    public static Bitmap watermark(Bitmap src, String watermark) {
        int w = src.getWidth();
        int h = src.getHeight();
        double logoSize=5.5;
        // With w = 1000 the margin is ceil(55.0) = 55 px, and the text size set below is 50 px.
        int margin=(int)Math.ceil(w*logoSize/100.0);
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(w * 5.0F / 100.0F);
        textPaint.setAntiAlias(true);

        float xpos=margin;
        // drawText takes ypos as the baseline, so the glyphs rise above it inside the top-left
        // margin.
        float ypos=margin;
        canvas.drawText(watermark,xpos,ypos, textPaint);


        return result;
    }


    public static String randomString(int len){
        final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(len);
        // nextInt(62) picks each character uniformly; len 0 gives an empty string.
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( random.nextInt(AB.length()) ) );
        return sb.toString();
    }



}
