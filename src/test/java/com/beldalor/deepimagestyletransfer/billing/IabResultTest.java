/*
 * Checks the messages of IabResult and IabException. A message is the response code and its
 * description, and it is wrapped as "text (response: code:description)" when non-blank text is
 * given.
 */
package com.beldalor.deepimagestyletransfer.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IabResultTest {

    @Test
    public void messagesCarryTheResponseDescription() {
        IabResult ok = new IabResult(0, null);
        assertTrue(ok.isSuccess());
        assertEquals("0:OK", ok.getMessage());
        assertEquals("Purchase failed (response: 7:Item Already Owned)", new IabResult(7, "Purchase failed").getMessage());
        // Blank text is treated like null, so only the code and description remain; unknown code
        // 42 reads Unknown.
        assertEquals("3:Billing Unavailable", new IabResult(3, "  ").getMessage());
        assertEquals("42:Unknown", new IabResult(42, "").getMessage());

        IabException exception = new IabException(6, "Consume failed");
        assertEquals("Consume failed (response: 6:Error)", exception.getMessage());
        assertEquals(exception.getMessage(), exception.getResult().getMessage());
    }
}
