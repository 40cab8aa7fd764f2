/*
 * Encodes bytes as standard, padded Base64 text on one line, using the JDK encoder.
 */
package com.quavezo.intertool.core.util;

import java.util.Base64;

/** RFC-4648 Base64 wrapper. */
public final class Base64Util {
    private Base64Util() {}

    public static String encodeToString(byte[] in) {
        return Base64.getEncoder().encodeToString(in);
    }
}
