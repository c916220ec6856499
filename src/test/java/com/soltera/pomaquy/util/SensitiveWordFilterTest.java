/*
 * Builds a SensitiveWordFilter on the Robolectric application and waits until its word list
 * answers. It then checks that containsSensitive finds listed words inside longer text under
 * MATCH_MAX and MATCH_MIN, and rejects ordinary text and a bare prefix.
 */
package com.soltera.pomaquy.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensitiveWordFilterTest {

    @Test
    public void bundledWordsAreFoundInsideText() throws Exception {
        SensitiveWordFilter filter = new SensitiveWordFilter(RuntimeEnvironment.getApplication());
        // The word list loads on a worker thread from the bundled hexie database.
        long end = System.currentTimeMillis() + 10000;
        // The probe word is the readiness signal: the loop stops once it matches or after 10
        // seconds. A timeout does not fail here; the asserts below fail instead.
        while (!filter.containsSensitive("赌博", SensitiveWordFilter.MATCH_MIN) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(filter.containsSensitive("周末一起去赌博吧", SensitiveWordFilter.MATCH_MAX));
        assertTrue(filter.containsSensitive("这里可以代开发票", SensitiveWordFilter.MATCH_MIN));
        assertFalse(filter.containsSensitive("今天天气很好", SensitiveWordFilter.MATCH_MAX));
        // A prefix of a word is not a match.
        assertFalse(filter.containsSensitive("代开", SensitiveWordFilter.MATCH_MAX));
    }
}
