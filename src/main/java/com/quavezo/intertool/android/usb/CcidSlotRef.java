/*
 * Immutable holder that pairs a CcidPipe with one CCID slot number, a key and a label. All fields
 * are public and final and are set once in the constructor.
 */
package com.quavezo.intertool.android.usb;

import com.quavezo.intertool.android.ccid.CcidPipe;

/**
 * Logical reference to a single CCID slot on a pipe.
 */
public final class CcidSlotRef {
    public final CcidPipe pipe;

    /**
     * The bSlot number, stored as given without range checks.
     */
    public final int slot;

    /** Stable identifier of the slot. */
    public final String key;

    /** Human-readable label. */
    public final String label;

    /**
     * Creates a slot reference.
     *
     * @param pipe live pipe
     * @param slot CCID {@code bSlot}
     * @param key stable identifier
     * @param label human-readable label
     */
    public CcidSlotRef(CcidPipe pipe, int slot, String key, String label) {
        this.pipe = pipe;
        this.slot = slot;
        this.key = key;
        this.label = label;
    }
}
