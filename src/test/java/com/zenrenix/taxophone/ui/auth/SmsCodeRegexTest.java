/*
 * Checks the four-digit SMS code regex that FourDigitRegexProvider builds: it matches only a
 * standalone four-digit run.
 */
package com.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import org.junit.Test;

public class SmsCodeRegexTest {
    /**
     * Takes the first match from index 0, or null when nothing matches.
     */
    private static String code(String sms) {
        Regex regex = FourDigitRegexProvider.INSTANCE.invoke();
        MatchResult m = regex.find(sms, 0);
        return m == null ? null : m.getValue();
    }

    @Test
    public void findsTheStandaloneFourDigitCodeOnly() {
        assertEquals("1234", code("Your code 1234"));
        assertEquals("0042", code("0042 is the code"));
        // Five digits don't count, and neither do four digits joined to a colon.
        assertNull(code("Order 12345 is ready"));
        assertNull(code("code:1234"));
    }
}
