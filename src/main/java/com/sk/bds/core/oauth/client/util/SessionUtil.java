/*
 * Converts session ids to and from standard Base64, using the platform default charset for the
 * string and byte conversions.
 */
package com.sk.bds.core.oauth.client.util;

import java.util.Base64;

public class SessionUtil {
    public static String encode(String sessionId) {
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] encodeByte = encoder.encode(sessionId.getBytes());
        return new String(encodeByte);
    }

    public static String decode(String sessionCode) {
        Base64.Decoder decoder = Base64.getDecoder();
        // Throws IllegalArgumentException when the input is not valid Base64.
        byte[] decodeByte = decoder.decode(sessionCode);
        return new String(decodeByte);
    }
}
