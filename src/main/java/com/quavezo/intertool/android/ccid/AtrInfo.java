/*
 * Reads the format and interface bytes of an ATR to report TA1 and the offered T protocols. Every
 * public check goes through valid, so a null, one-byte or wrong-first-byte ATR yields -1, protocol
 * 0 or false.
 */
package com.quavezo.intertool.android.ccid;

/**
 * Interprets an Answer-To-Reset (ISO 7816-3) just enough to choose a protocol.
 */
public final class AtrInfo {

    private AtrInfo() {}

    /** True if {@code atr} looks like a valid ATR (direct or inverse convention). */
    public static boolean valid(byte[] atr) {
        return atr != null && atr.length >= 2 && (atr[0] == 0x3B || atr[0] == 0x3F);
    }

    /** The TA1 byte, or -1 when absent. */
    public static int ta1(byte[] atr) {
        if (!valid(atr) || atr.length < 3) return -1;
        // Bit 0x10 of T0 marks TA1 present, and TA1 directly follows T0, e.g. 3B 95 18 gives 0x18.
        return (atr[1] & 0x10) != 0 ? (atr[2] & 0xFF) : -1;
    }

    /**
     * The first protocol advertised by the ATR, or {@code 0} (T=0) when none is advertised.
     */
    public static int preferredProtocol(byte[] atr) {
        int[] offered = protocols(atr);
        return offered.length == 0 ? 0 : offered[0];
    }

    /** True when the ATR advertises T=1. */
    public static boolean offersT1(byte[] atr) {
        for (int offer : protocols(atr)) {
            if (offer == 1) return true;
        }
        return false;
    }

    /** True for a valid ATR that does not advertise T=1. */
    public static boolean prefersContactSam(byte[] atr) {
        return valid(atr) && !offersT1(atr);
    }

    /** Protocols advertised by the ATR, from the TDi low nibbles. */
    private static int[] protocols(byte[] atr) {
        if (!valid(atr)) return new int[0];
        // Parsing starts after T0. y is the presence nibble (TA, TB, TC, TD bits) for the next
        // group, and the first one comes from T0's high nibble.
        int i = 2;
        int y = (atr[1] >> 4) & 0x0F;
        boolean declared = false;
        int[] out = new int[8];
        int n = 0;
        while (y != 0) {
            if ((y & 0x1) != 0) { if (i >= atr.length) break; i++; } // TA(i+1)
            if ((y & 0x2) != 0) { if (i >= atr.length) break; i++; } // TB(i+1)
            if ((y & 0x4) != 0) { if (i >= atr.length) break; i++; } // TC(i+1)
            if ((y & 0x8) != 0) {
                if (i >= atr.length) break;
                int td = atr[i++] & 0xFF;
                declared = true;
                // The low nibble of each TD is an offered protocol and its high nibble is the next
                // presence nibble. For example, 3B 80 01 reads TD1 0x01, which gives [1], and the
                // walk stops when y becomes 0. At most eight protocols are kept.
                if (n < out.length) out[n++] = td & 0x0F; // TDi low nibble = protocol
                y = (td >> 4) & 0x0F;
            } else {
                break;
            }
        }
        // A truncated ATR ends the walk early but keeps the protocols already read.
        if (!declared) return new int[] { 0 }; // no TDi => T=0 only
        int[] trimmed = new int[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }
}
