/*
 * Checks that DesCrypto.encrypt, keyed by an IMEI string, changes the text, and that decrypt gives
 * the text back only with that same IMEI.
 */
package com.soltera.pomaquy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DesCryptoTest {

    @Test
    public void encryptedFieldDecryptsOnlyWithTheSameImei() {
        String sealed = DesCrypto.encrypt("866123456789012", "13800138000");
        assertNotEquals("13800138000", sealed);
        assertEquals("13800138000", DesCrypto.decrypt("866123456789012", sealed));
        // A wrong IMEI must still return a value; an exception here would fail the test.
        assertNotEquals("13800138000", DesCrypto.decrypt("000000000000000", sealed));
    }
}
