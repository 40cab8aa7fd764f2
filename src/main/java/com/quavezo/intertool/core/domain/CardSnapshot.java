/*
 * Holds the last ATR and application list read from a card in preallocated buffers that are reset
 * and refilled in place rather than replaced. atrLen and appCount mark how much of atr and apps is
 * valid, and satr mirrors the valid part of atr as hex.
 */
package com.quavezo.intertool.core.domain;

import com.quavezo.intertool.core.util.Hex;

import java.util.Arrays;

/**
 * Mutable cache of what the agent has previously read from a card:
 * the ATR and the application list.
 */
public final class CardSnapshot {

    /** Hard upper bound on the number of applications cached per snapshot. */
    public static final int APP_MAX_COUNT = 10;

    /** Maximum ATR length (in bytes). */
    public static final int ATR_MAX_LEN = 33;

    /**
     * Only the first atrLen bytes are meaningful; both clear methods zero the whole buffer.
     */
    public final byte[]  atr        = new byte[ATR_MAX_LEN];
    public int           atrLen;
    public String        satr       = "";
    public boolean       appsListed;
    public int           appCount;
    /** Fixed-capacity array, filled with empty slots at construction. */
    public final CalypsoApp[] apps = new CalypsoApp[APP_MAX_COUNT];

    public CardSnapshot() {
        // Every slot is non-null from construction on, so clearCard can reset slot lengths without
        // null checks.
        for (int i = 0; i < apps.length; i++) apps[i] = new CalypsoApp();
    }

    /** Reset to a "no card" idle state. */
    public void clearCard() {
        appsListed = false;
        atrLen     = 0;
        java.util.Arrays.fill(atr, (byte) 0);
        satr       = "";
        appCount   = 0;
        // Reset the per-slot AID and CSN lengths; the slot buffers are reused.
        for (CalypsoApp a : apps) { a.aidLen = 0; a.csnLen = 0; }
    }

    /** Reset only the ATR. */
    public void clearAtrOnly() {
        atrLen = 0;
        java.util.Arrays.fill(atr, (byte) 0);
        satr = "";
    }

    /** Populate ATR fields from raw bytes. {@code len} is clamped to {@link #ATR_MAX_LEN}. */
    public void setAtr(byte[] src, int len) {
        // For example, len 40 copies 33 bytes; src must hold at least the clamped length, and a
        // negative len makes arraycopy throw.
        atrLen = Math.min(len, atr.length);
        System.arraycopy(src, 0, atr, 0, atrLen);
        satr = Hex.toHex(atr, 0, atrLen);
    }
}
