/*
 * Decides a card's protocol in stages. detect first looks in the ATR for the PC/SC RID and reads
 * the byte after it. If that fails, a non-empty ATR without the contactless prefix is reported as
 * CONTACT. Only after that does it send GET_ATS_APDU through the caller's Exchange and read the
 * status word. A failed exchange yields UNKNOWN instead of an exception.
 */
package com.quavezo.intertool.core.util;

import com.quavezo.intertool.spi.SmartcardTransport.CardProtocol;

/** Pure PC/SC protocol detection. */
public final class PcscCardProtocol {
    public static final byte[] GET_ATS_APDU = {(byte) 0xFF, (byte) 0xCA, 0x01, 0x00, 0x00};

    // PC/SC RID in the ATR historical bytes; the byte following it selects
    // the contactless standard.
    private static final byte[] PCSC_RID = {
            (byte) 0xA0, 0x00, 0x00, 0x03, 0x06
    };

    /**
     * Callback that sends one APDU and returns the raw response, which fromGetAtsResponse reads as
     * ending in two status bytes.
     */
    public interface Exchange {
        byte[] transmit(byte[] apdu) throws Exception;
    }

    private PcscCardProtocol() {}

    public static CardProtocol detect(byte[] atr, Exchange exchange) {
        if (atr == null || atr.length == 0) {
            return CardProtocol.UNKNOWN;
        }
        CardProtocol fromAtr = fromAtr(atr);
        if (fromAtr != CardProtocol.UNKNOWN) {
            return fromAtr;
        }
        // This path never touches the card, so a null exchange only matters for ATRs that carry
        // the contactless prefix.
        if (!isContactlessAtr(atr)) {
            return CardProtocol.CONTACT;
        }
        if (exchange == null) {
            return CardProtocol.UNKNOWN;
        }
        try {
            return fromGetAtsResponse(exchange.transmit(GET_ATS_APDU));
        } catch (Exception error) {
            return CardProtocol.UNKNOWN;
        }
    }

    public static CardProtocol fromAtr(byte[] atr) {
        int i = indexOf(atr, PCSC_RID);
        // At least one byte must follow the RID, so a RID at the very end of the ATR gives
        // UNKNOWN.
        if (i < 0 || i + PCSC_RID.length >= atr.length) {
            return CardProtocol.UNKNOWN;
        }
        // Only the first RID match is examined. A selector byte of 0x00, 0x04, or anything above
        // 0x07 gives UNKNOWN.
        switch (atr[i + PCSC_RID.length] & 0xFF) {
            case 0x01, 0x02, 0x03 -> {
                return CardProtocol.ISO_14443_A;
            }
            case 0x05, 0x06, 0x07 -> {
                return CardProtocol.ISO_14443_B;
            }
            default -> {
                return CardProtocol.UNKNOWN;
            }
        }
    }

    public static boolean isContactlessAtr(byte[] atr) {
        // Four leading bytes are checked, and the low nibble of the second byte is ignored, so 3B
        // 8F 80 01 and 3B 80 80 01 both qualify.
        return atr != null
                && atr.length >= 4
                && (atr[0] & 0xFF) == 0x3B
                && (atr[1] & 0xF0) == 0x80
                && (atr[2] & 0xFF) == 0x80
                && (atr[3] & 0xFF) == 0x01;
    }

    public static CardProtocol fromGetAtsResponse(byte[] response) {
        if (response == null || response.length < 2) {
            return CardProtocol.UNKNOWN;
        }
        // The status is the last two bytes read as an unsigned big-endian word, so a response
        // ending 90 00 gives 0x9000.
        int status = ((response[response.length - 2] & 0xFF) << 8)
                | (response[response.length - 1] & 0xFF);
        if (status == 0x9000) {
            // A success status with data before it means type A, while a bare success status gives
            // UNKNOWN.
            return response.length > 2
                    ? CardProtocol.ISO_14443_A : CardProtocol.UNKNOWN;
        }
        // These three error statuses are taken to mean a type B card.
        if (status == 0x6A81 || status == 0x6F00 || status == 0x6300) {
            return CardProtocol.ISO_14443_B;
        }
        return CardProtocol.UNKNOWN;
    }

    private static int indexOf(byte[] haystack, byte[] needle) {
        if (haystack == null || haystack.length < needle.length) {
            return -1;
        }
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            int j = 0;
            while (j < needle.length && haystack[i + j] == needle[j]) {
                j++;
            }
            if (j == needle.length) {
                return i;
            }
        }
        return -1;
    }
}
