package com.quavezo.intertool.runtime;

/**
 * Tracks the SAM lock state from SAM APDU exchanges.
 */
public final class SamLockTracker {

    private SamLockTracker() {}

    /**
     * After a SAM APDU exchange, update the lock state from the command INS and the status word.
     */
    public static void updateFromSamApdu(byte[] apdu, byte[] response, AgentRuntimeContext ctx) {
        if (apdu == null || apdu.length < 2 || response == null || response.length < 2) {
            return;
        }

        byte ins = apdu[1];
        byte sw1 = response[response.length - 2];
        byte sw2 = response[response.length - 1];

        // INS 0x14: locked unless the SAM answered 0x9000
        if (ins == 0x14) {
            if (sw1 != (byte) 0x90 || sw2 != 0x00) {
                ctx.samLocked = true;
            } else {
                ctx.samLocked = false;
            }
            return;
        }

        // INS 0x20 answered with 0x9000: unlocked
        if (ins == 0x20 && (sw1 == (byte) 0x90 && sw2 == 0x00)) {
            ctx.samLocked = false;
        }
    }
}
