/*
 * Converts between bytes and hexadecimal text. toHex produces uppercase output, and there are two
 * parsers that differ on failure: parseStrict throws, while hexToBytes returns -1. stripSeparators
 * turns grouped input such as "01:AB" into "01AB" before either parser sees it. concat joins byte
 * arrays and skips null entries.
 */
package com.quavezo.intertool.core.util;

import java.util.Arrays;

/** Hex encoding and decoding helpers. */
public final class Hex {
    private Hex() {}

    // Drops whitespace, control characters and ':', '-', '.' separators.
    public static String stripSeparators(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Every character at or below 0x20, such as space, tab, newline and other control
            // characters, is dropped. Everything else except the three separators is kept,
            // including letters that are not hex, which the parsers then reject.
            if ((c > 0x20 && c != ':' && c != '-' && c != '.')) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Requires an even length and only hex digits, in either case. For example, "0a1F" gives
     * {0x0A, 0x1F}, and "" gives an empty array.
     */
    public static byte[] parseStrict(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("Invalid hex string: null");
        }
        int n = hex.length();
        if (n % 2 != 0) {
            throw new IllegalArgumentException(
                    "Invalid hex string: odd length (" + n + "), preview=\"" + preview(hex, 64) + "\"");
        }
        byte[] out = new byte[n / 2];
        for (int i = 0, j = 0; j < out.length; j++) {
            int hi = nibble(hex.charAt(i++));
            int lo = nibble(hex.charAt(i++));
            out[j] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Fills the caller's buffer and returns the number of bytes written, or -1 for null input, a
     * non-hex character or a full buffer; bytes written before a failure stay in out. A final odd
     * digit is silently dropped, so "ABC" writes one byte and returns 1.
     */
    public static int hexToBytes(String hex, byte[] out) {
        if (hex == null || out == null) {
            return -1;
        }
        int written = 0;
        int pending = 0;
        int pendingCount = 0;
        for (int i = 0; i < hex.length(); i++) {
            final int value = nibbleOrNegative(hex.charAt(i));
            if (value < 0) {
                return -1;
            }
            // pending is never reset and keeps shifting, but the byte cast keeps only the low
            // eight bits, which after an even count are exactly the last two digits.
            pending = ((pending << 4) | (value & 0x0f));
            pendingCount++;
            if (pendingCount % 2 == 0) {
                if (written >= out.length) {
                    return -1;
                }
                out[written++] = (byte) pending;
            }
        }
        return written;
    }

    public static String toHex(byte[] b) {
        // A null array throws NullPointerException at b.length. The ranged overload checks off and
        // len only through normal array indexing.
        return toHex(b, 0, b.length);
    }

    public static String toHex(byte[] b, int off, int len) {
        final char[] hex = new char[len * 2];
        for (int i = 0; i < len; i++) {
            final int v = b[off + i] & 0xFF;
            hex[i * 2] = hexChar(v >>> 4);
            hex[i * 2 + 1] = hexChar(v & 0x0F);
        }
        return new String(hex);
    }

    private static char hexChar(int nibble) {
        // Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'A' to 'F', so the output is always
        // uppercase.
        return (char) (nibble < 10 ? '0' + nibble : 'A' + nibble - 10);
    }

    private static int nibbleOrNegative(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    private static int nibble(char c) {
        final int v = nibbleOrNegative(c);
        if (v < 0) {
            throw new IllegalArgumentException("Bad hex digit: " + c);
        }
        return v;
    }

    private static String preview(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }

    public static byte[] concat(byte[]... parts) {
        // Null entries count as length zero and are skipped, so parts {null, {1,2}} give {1,2}.
        int len = Arrays.stream(parts).mapToInt(p -> p == null ? 0 : p.length).sum();
        byte[] out = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            if (p == null || p.length == 0) continue;
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

}
