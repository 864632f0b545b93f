/*
 * Builds a random string of the requested length from lowercase letters, uppercase letters and
 * digits, drawn from SecureRandom.
 */
package com.sk.bds.core.oauth.client.util;

import java.security.SecureRandom;
import java.util.Random;

public class AuthCodeGen {
    public static String create(int length) {
        StringBuffer code = new StringBuffer();
        Random rand = new SecureRandom();

        // A zero or negative length skips the loop and yields an empty string.
        for (int i = 0; i < length; i++) {
            // Each position first picks one of three character classes with equal odds, so digits
            // appear about as often as either letter case.
            int idx = rand.nextInt(3);
            switch (idx) {
            case 0:
                /* a ~ z (97 ~ 122) */
                code.append((char) (rand.nextInt(26) + 97));
                break;
            case 1:
                /* A ~ Z (65 ~ 90) */
                code.append((char) (rand.nextInt(26) + 65));
                break;
            case 2:
                /* 0 ~ 9 (48 ~ 57) */
                code.append(rand.nextInt(10));
            default:
                break;
            }
        }

        return code.toString();
    }
}
