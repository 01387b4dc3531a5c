/*
 * Maps Play Billing response codes to short labels from a fixed table, where entry i is the text
 * for code i.
 */
package com.beldalor.deepimagestyletransfer.billing;

public class IabHelper {

    private static final String[] DESCRIPTIONS = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

    /**
     * Describes a Play Billing response code, such as "0:OK" or "7:Item Already Owned".
     */
    public static String getResponseDesc(int code) {
        // Codes outside 0 to 8 get a built label instead, e.g. -1 gives "-1:Unknown".
        if (code < 0 || code >= DESCRIPTIONS.length) {
            return code + ":Unknown";
        }
        return DESCRIPTIONS[code];
    }
}
