package com.beldalor.deepimagestyletransfer.helpers;

public class ThumbnailItem {

    public int styleIndex;
    public int imageResId;
    private String styleName;

    /**
     * resId is the drawable displayed. styleIndex is the value posted to the handler on tap.
     */
    public ThumbnailItem(int resId, String styleName, int styleIndex){
        this.imageResId = resId;
        this.styleName = styleName;
        this.styleIndex = styleIndex;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getStyleName() {
        return styleName;
    }
}
