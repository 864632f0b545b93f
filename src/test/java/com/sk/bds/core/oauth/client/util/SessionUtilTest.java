/*
 * Checks that SessionUtil.decode undoes encode for a sample id and throws IllegalArgumentException
 * for text that is not Base64.
 */
package com.sk.bds.core.oauth.client.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionUtilTest {

    @Test
    public void decodeReversesEncode() {
        assertEquals("a1b2c3-session", SessionUtil.decode(SessionUtil.encode("a1b2c3-session")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void decodeOfNonBase64Throws() {
        SessionUtil.decode("not base64!");
    }
}
