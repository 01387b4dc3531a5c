package com.beldalor.deepimagestyletransfer.helpers;

public class ThumbnailItem {

    public int imgId;
    public int imageResId;
    private String style_name;

    /**
     * resId is the drawable displayed. imgId is the value posted to the handler on tap.
     */
    public ThumbnailItem(int resId, String styleName, int imgId){
        this.imageResId = resId;
        this.style_name = styleName;
        this.imgId = imgId;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getStyle_name() {
        return style_name;
    }
}
