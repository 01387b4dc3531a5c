/*
 * Returns fixed preference key strings; the indexed keys append the number, so
 * getTimePrefString(3) gives time3 and getCountPrefString(3) gives count3.
 */
package com.beldalor.deepimagestyletransfer.preferences;

public class Preferences {
    public static String getTimePrefString(int i){
        return "time"+i;
    }
    public static String getCountPrefString(int i){
        return "count"+i;
    }

    public static String getVersionPrefString(){
        return "28";
    }
    public static String getWatermarkPrefString(){
        return "preference_watermark";
    }
    public static String getShowAgainPrefString(){
        return "show_again";
    }
    public static String getImageSizePrefString(){
        return "preference_imagesize";
    }
}
