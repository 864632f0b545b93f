/*
 * Reads the classpath resource public.key through the context class loader and returns its text,
 * or null if anything fails.
 */
package com.sk.bds.core.oauth.client.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class KeyProvider {
    public static String getKey() {
        String keyFile = "public.key";
        StringBuilder key = new StringBuilder();
        try {
            // A missing resource gives a null stream, which makes the reader constructor throw, so
            // the method returns null.
            InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(keyFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = br.readLine();
            while (line != null) {
                key.append(line);
                // Every line, including the last, gets a separator appended, so the result ends
                // with one.
                key.append(System.lineSeparator());
                line = br.readLine();
            }

            br.close();
            is.close();
        } catch (Exception e) {
            return null;
        }

        return key.toString();
    }
}
