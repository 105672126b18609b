package com.android.imepaysdk.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes the values the presenters send as the Authorization and Module headers.
 */
public final class GeneralUtils {

    private GeneralUtils() {
    }

    /**
     * Base64 of "user:password", without line breaks; the caller adds the "Basic " prefix.
     */
    public static String getConvertedStringBase64(String user, String password) {
        return getConvertedStringBase64(user + ":" + password);
    }

    public static String getConvertedStringBase64(String value) {
        return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
