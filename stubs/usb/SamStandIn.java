/*
 * Stands in for a Calypso contact SAM in a CCID reader slot. Its ATR carries the 4-byte serial
 * at bytes 12..15. It answers, whatever the class byte, the commands that CalypsoOperations,
 * SecureSessionHandlers and AndroidSamBootstrap send: 14 select diversifier (also the 80 14 lock
 * probe), 84 get challenge, 8A digest init, 8C digest update, 8E digest close and 82 digest
 * authenticate. Every answer is computed from what it receives: challenges and the session
 * signature are SHA-256 derived from the serial, the diversifier and the digested data. There are
 * no real keys: digest authenticate checks the card's signature against the emulator's rule (see
 * ApduEngine.kt), the first 4 bytes of SHA-256(the open answer given to digest init after KIF and
 * KVC ‖ its own digest close result), and answers 9000 or 6988. Other INS give 6D00.
 */
package usb;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class SamStandIn {
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_WRONG_LENGTH = {0x67, 0x00};
    private static final byte[] SW_CONDITIONS = {0x69, (byte) 0x85};
    private static final byte[] SW_INS = {0x6D, 0x00};
    private static final byte[] SW_SESSION_MAC = {0x69, (byte) 0x88};

    private final byte[] serial;
    private byte[] diversifier = new byte[0];
    private int challenges;
    /** Non-null between digest init and digest close. */
    private ByteArrayOutputStream digest;
    private boolean awaitingAuthenticate;
    /** The card's open-session answer (digest init data after KIF, KVC) and the signature digest close gave. */
    private byte[] openAnswer = new byte[0];
    private byte[] closeSignature = new byte[0];

    public SamStandIn(byte[] serial4) {
        if (serial4 == null || serial4.length != 4) {
            throw new IllegalArgumentException("SAM serial must be 4 bytes");
        }
        this.serial = serial4.clone();
    }

    /** Calypso SAM C1-style ATR: T=0, 15 historical bytes, the serial at 12..15. */
    byte[] atr() {
        byte[] atr = {0x3B, 0x3F, (byte) 0x96, 0x00, (byte) 0x80, 0x5A, 0x2A, (byte) 0x80,
                (byte) 0xE1, 0x08, 0x40, 0x20, 0, 0, 0, 0, (byte) 0x82, (byte) 0x90, 0x00};
        System.arraycopy(serial, 0, atr, 12, 4);
        return atr;
    }

    /** A power-on resets the SAM's session state. */
    void reset() {
        diversifier = new byte[0];
        digest = null;
        awaitingAuthenticate = false;
    }

    public byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return SW_WRONG_LENGTH.clone();
        }
        int p3 = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
        boolean dataMatchesLc = apdu.length > 5 && data.length == p3;
        switch (apdu[1] & 0xFF) {
            case 0x14: // select diversifier
                if (!dataMatchesLc || (p3 != 4 && p3 != 8)) return SW_WRONG_LENGTH.clone();
                diversifier = data;
                return SW_OK.clone();
            case 0x84: // get challenge, Le 4 or 8
                if (apdu.length != 5 || (p3 != 4 && p3 != 8)) return SW_WRONG_LENGTH.clone();
                challenges++;
                return withOk(hash(p3, serial, diversifier, new byte[]{(byte) challenges}));
            case 0x8A: // digest init: KIF, KVC, then the card's open-session answer
                if (!dataMatchesLc || p3 < 3) return SW_WRONG_LENGTH.clone();
                digest = new ByteArrayOutputStream();
                digest.writeBytes(data);
                openAnswer = Arrays.copyOfRange(data, 2, data.length);
                awaitingAuthenticate = false;
                return SW_OK.clone();
            case 0x8C: // digest update
                if (digest == null) return SW_CONDITIONS.clone();
                if (!dataMatchesLc) return SW_WRONG_LENGTH.clone();
                digest.writeBytes(data);
                return SW_OK.clone();
            case 0x8E: // digest close, Le 4 or 8: the session signature
                if (digest == null) return SW_CONDITIONS.clone();
                if (apdu.length != 5 || (p3 != 4 && p3 != 8)) return SW_WRONG_LENGTH.clone();
                byte[] signature = hash(p3, serial, diversifier, digest.toByteArray());
                digest = null;
                closeSignature = signature;
                awaitingAuthenticate = true;
                return withOk(signature);
            case 0x82: // digest authenticate: the card's close answer, ending in its signature
                if (!awaitingAuthenticate) return SW_CONDITIONS.clone();
                if (!dataMatchesLc || p3 < 4) return SW_WRONG_LENGTH.clone();
                awaitingAuthenticate = false;
                byte[] cardSignature = Arrays.copyOfRange(data, data.length - 4, data.length);
                return Arrays.equals(cardSignature, hash(4, openAnswer, closeSignature))
                        ? SW_OK.clone() : SW_SESSION_MAC.clone();
            default:
                return SW_INS.clone();
        }
    }

    private static byte[] hash(int length, byte[]... parts) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                sha.update(part);
            }
            return Arrays.copyOf(sha.digest(), length);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] withOk(byte[] data) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x90;
        out[data.length + 1] = 0x00;
        return out;
    }
}
