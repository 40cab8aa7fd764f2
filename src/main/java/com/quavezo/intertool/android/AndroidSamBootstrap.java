/*
 * Helpers for the SAM side of the hybrid transport. One decodes the SAM serial from the attached
 * SAM's ATR; the other sends a single probe command to the SAM and hands the exchange to
 * SamLockTracker. Both return without doing anything when no SAM is present, so they can be called
 * regardless of whether a SAM is attached.
 */
package com.quavezo.intertool.android;

import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.runtime.AgentRuntimeContext;
import com.quavezo.intertool.runtime.SamLockTracker;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;

import java.util.HexFormat;
import java.util.Optional;

/**
 * SAM helpers driven by {@link AndroidHybridTransport}.
 * <p>
 * Reading the SAM SN from the ATR requires the SAM to already be attached. When the SAM is
 * absent, {@link #readSamSerialFromAtr(AndroidHybridTransport)} returns {@link Optional#empty()}.
 * The {@link #connectSamAndProbeLock} probe uses a default diversification input.
 */
public final class AndroidSamBootstrap {
    /** Offset of the SAM SN inside the ATR (bytes 12..15). */
    private static final int SAM_SN_ATR_START = 12;
    /**
     * An ATR needs at least 12 + 4 = 16 bytes to carry the serial.
     */
    private static final int SAM_SN_ATR_LEN = 4;
    /** Default diversification input for the lock probe. */
    private static final byte[] DEFAULT_DIV_HEX_BYTES = HexFormat.of().parseHex("0000000011223344");

    private AndroidSamBootstrap() {
    }

    /**
     * Returns the SAM serial number extracted from the SAM ATR, if any.
     * <p>
     * Returns {@link Optional#empty()} when the SAM is not present or the ATR is too short.
     */
    public static Optional<String> readSamSerialFromAtr(AndroidHybridTransport transport) {
        if (!transport.isSamPresent()) {
            return Optional.empty();
        }
        // getSamAtr returns a copy, so decoding cannot change the transport's stored ATR.
        return readSamSerialFromAtr(transport.getSamAtr());
    }

    /** Decodes {@code ATR[12..15]} as the SAM SN, formatted as uppercase hex. */
    public static Optional<String> readSamSerialFromAtr(byte[] atr) {
        if (atr == null) {
            return Optional.empty();
        }
        if (atr.length < SAM_SN_ATR_START + SAM_SN_ATR_LEN) {
            // Too short to hold the serial.
            return Optional.empty();
        }
        // E.g. bytes 0A 1B 2C 3D at offsets 12 to 15 give "0A1B2C3D"; any bytes after offset 15
        // are ignored.
        return Optional.of(toUpperHex(atr, SAM_SN_ATR_START, SAM_SN_ATR_LEN));
    }

    /**
     * Default-DIV SAM probe: sends a command (CLA 0x80, INS 0x14) carrying the default
     * diversification input and updates {@link SamLockTracker} from the response.
     */
    public static void connectSamAndProbeLock(SmartcardTransport transport,
                                              AgentRuntimeContext agentContext,
                                              boolean traceSamApdu) throws SmartcardException {
        // With no SAM there is no probe and no tracker update; the method returns without error.
        if (!transport.isSamPresent()) {
            return;
        }
        // Layout: CLA 80, INS 14, P1 and P2 zero, Lc equal to the input length, then the input
        // itself; no Le byte is appended.
        byte[] apdu = new byte[5 + DEFAULT_DIV_HEX_BYTES.length];
        apdu[0] = (byte) 0x80;
        apdu[1] = 0x14;
        apdu[2] = 0x00;
        apdu[3] = 0x00;
        apdu[4] = (byte) DEFAULT_DIV_HEX_BYTES.length;
        System.arraycopy(DEFAULT_DIV_HEX_BYTES, 0, apdu, 5, DEFAULT_DIV_HEX_BYTES.length);
        if (traceSamApdu) {
            agentContext.trace("SAM >> " + Hex.toHex(apdu));
        }
        // Transport exceptions propagate uncaught, so the tracker is updated only after a
        // successful exchange.
        TransmitResult result = transport.transmit(SmartcardTransport.Slot.SAM, apdu);
        if (traceSamApdu) {
            agentContext.trace("SAM << " + Hex.toHex(result.response()) + " (" + result.durationMicros() + " us)");
        }
        SamLockTracker.updateFromSamApdu(apdu, result.response(), agentContext);
    }

    private static String toUpperHex(byte[] source, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            // For a byte argument %02X prints the unsigned value, so -1 prints as FF.
            sb.append(String.format("%02X", source[offset + i]));
        }
        return sb.toString();
    }
}
