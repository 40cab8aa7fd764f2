/*
 * Runtime exception for CCID failures that may carry the reader's bError byte and the ICC status;
 * both are -1 when the message-only constructor is used.
 */
package com.quavezo.intertool.android.ccid;

/**
 * Thrown for CCID failures. Carries the CCID bError byte and ICC status when there are any.
 */
public final class CcidException extends RuntimeException {
    private final int error;
    private final int iccStatus;

    public CcidException(String message) {
        this(message, -1, -1);
    }

    public CcidException(String message, int error, int iccStatus) {
        super(message);
        this.error = error;
        this.iccStatus = iccStatus;
    }

    /** CCID bError byte; -1 when not from a bError. */
    public int error() {
        return error;
    }

    /** The ICC status the error was reported against, or -1. */
    public int iccStatus() {
        return iccStatus;
    }

    /** True when the failure was "no card present" (ICC status 2). */
    public boolean iccAbsent() {
        // Returns false for the -1 sentinel, so errors without a status never count as card
        // absent.
        return iccStatus == 2;
    }
}
