/*
 * Implements the transport over a single Android IsoDep tag session and never offers a SAM.
 * attachIsoDep installs a tag handle, reusing the session when the tag id matches the previous
 * one. detach closes the handle, clears the state and fires the session-closed listener. Every
 * call that touches the tag treats a SecurityException as a lost tag and detaches. transmit
 * forwards APDUs to the tag through transceive, except GET DATA pseudo-APDUs with CLA 0xFF, which
 * are answered locally from tag metadata; getCardAtr builds an ATR-like byte string from whatever
 * the tag exposes, trying sources in a fixed order.
 */
package com.quavezo.intertool.android;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;

import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class AndroidNfcTransport implements SmartcardTransport {
    /** Fake CLA used to request tag metadata without sending an on-wire APDU. */
    private static final byte PSEUDO_CLA = (byte) 0xFF;
    /** GET DATA (used by PC/SC pseudo-APDUs for tag metadata). */
    private static final byte INS_GET_DATA = (byte) 0xCA;
    /**
     * Status words returned or appended by the pseudo-APDU handler; they are always cloned first,
     * so callers never get these shared arrays.
     */
    private static final byte[] SW_OK = new byte[]{(byte) 0x90, 0x00};
    private static final byte[] SW_FUNCTION_NOT_SUPPORTED = new byte[]{(byte) 0x6A, (byte) 0x81};
    private static final byte[] SW_INS_NOT_SUPPORTED = new byte[]{(byte) 0x6D, 0x00};

    /**
     * The current session handle, or null. Volatile so unlocked readers such as transmit see
     * detach's update; readers copy it to a local before use.
     */
    private volatile IsoDep isoDep;
    /** {@link Tag#getId()} of the active session; used to avoid redundant {@link IsoDep#connect()} calls. */
    private volatile byte[] lastTagId;
    /**
     * Invoked by detach each time an existing session is closed, whatever the cause.
     */
    private volatile Runnable onCardSessionClosed;
    /**
     * Plain ints, written only through setReaderIndices; the hybrid transport uses them to
     * advertise the SAM slot.
     */
    private int cardReaderIndex;
    private int samReaderIndex;

    public AndroidNfcTransport() {
        // Single IsoDep terminal; no SAM reader until one is attached
        cardReaderIndex = 0;
        samReaderIndex = -1;
    }

    /**
     * Attaches an IsoDep session.
     * <p>
     * When the tag id matches the previous session, the old handle is replaced without
     * {@link #detach()} and {@link IsoDep#connect()} is only called if not yet connected.
     * Otherwise the previous session is detached and the new one connected.
     */
    public void attachIsoDep(IsoDep tag) throws IOException {
        // Read before taking the lock. A tag without a Tag object yields a null id, which always
        // forces the full detach-and-connect path below.
        byte[] id = tag.getTag() != null ? tag.getTag().getId() : null;
        synchronized (this) {
            // The reuse path needs an existing handle and both ids non-null and equal byte for
            // byte.
            if (isoDep != null && id != null && lastTagId != null && Arrays.equals(id, lastTagId)) {
                try {
                    // Closes the old handle only when a different IsoDep object is passed; passing
                    // the same object keeps its connection open.
                    if (isoDep != tag) {
                        try {
                            isoDep.close();
                        } catch (Exception ignored) {
                            // ignored
                        }
                    }
                    isoDep = tag;
                    if (!isoDep.isConnected()) {
                        isoDep.connect();
                    }
                    // Returns without detach, so the session-closed listener does not fire for a
                    // same-tag reattach.
                    return;
                } catch (IOException ignored) {
                    // Fall through to a full detach and reattach below.
                } catch (SecurityException tagLost) {
                    // Tag lost during reuse: a full detach fires the listener, then the new handle
                    // gets one connect attempt. A second SecurityException leaves no session and
                    // surfaces as an IOException.
                    detach();
                    lastTagId = id != null ? id.clone() : null;
                    isoDep = tag;
                    try {
                        if (!isoDep.isConnected()) {
                            isoDep.connect();
                        }
                        return;
                    } catch (SecurityException e) {
                        isoDep = null;
                        lastTagId = null;
                        throw new IOException("NFC tag not available", e);
                    }
                }
            }
            // A different or unknown tag: detach first so the listener fires for any old session,
            // then record the new id.
            detach();
            lastTagId = id != null ? id.clone() : null;
            isoDep = tag;
            try {
                if (!isoDep.isConnected()) {
                    isoDep.connect();
                }
            } catch (SecurityException tagLost) {
                isoDep = null;
                lastTagId = null;
                throw new IOException("NFC tag not available", tagLost);
            }
        }
    }

    public void detach() {
        synchronized (this) {
            if (isoDep != null) {
                try {
                    isoDep.close();
                } catch (Exception ignored) {
                    // ignored
                }
                isoDep = null;
                lastTagId = null;
                // The listener runs inside the lock, on whichever thread caused the detach.
                Runnable listener = onCardSessionClosed;
                if (listener != null) {
                    listener.run();
                }
            }
        }
    }

    @Override
    public void setOnCardSessionClosed(Runnable listener) {
        this.onCardSessionClosed = listener;
    }

    @Override
    public void syncCardPresenceWithReader() {
        // Only a dropped connection or a lost tag triggers detach; with no session this does
        // nothing.
        IsoDep dep = isoDep;
        if (dep != null) {
            try {
                if (!dep.isConnected()) {
                    detach();
                }
            } catch (SecurityException tagLost) {
                detach();
            }
        }
    }

    /**
     * Not synchronized; AndroidHybridTransport calls it while holding its own lock.
     */
    public void setReaderIndices(int cardIndex, int samIndex) {
        this.cardReaderIndex = cardIndex;
        this.samReaderIndex = samIndex;
    }

    @Override
    public int getCardReaderIndex() {
        return cardReaderIndex;
    }

    @Override
    public int getSamReaderIndex() {
        return samReaderIndex;
    }

    @Override
    public int getTerminalCount() {
        // Counts the card terminal only while a session handle exists.
        return isoDep != null ? 1 : 0;
    }

    @Override
    public boolean isCardConnected() {
        IsoDep dep = isoDep;
        if (dep == null) {
            return false;
        }
        try {
            return dep.isConnected();
        } catch (SecurityException tagLost) {
            detach();
            return false;
        }
    }

    @Override
    public boolean isSamPresent() {
        return false;
    }

    @Override
    public byte[] getCardAtr() {
        IsoDep dep = isoDep;
        if (dep == null) {
            return new byte[0];
        }
        try {
            // Sources are tried in order: the higher-layer response, then historical bytes, then a
            // form built from ATQA, SAK and UID, and finally a UID-only form.
            byte[] hilayer = dep.getHiLayerResponse();
            if (hilayer != null && hilayer.length > 0) {
                return hilayer.clone();
            }
            byte[] hist = dep.getHistoricalBytes();
            if (hist != null && hist.length > 0) {
                return hist.clone();
            }
            Tag tag = dep.getTag();
            if (tag == null) {
                return new byte[0];
            }
            NfcA nfcA = NfcA.get(tag);
            if (nfcA != null) {
                try {
                    byte[] atqa = nfcA.getAtqa();
                    byte[] uid = tag.getId();
                    if (atqa != null && atqa.length >= 2 && uid != null && uid.length > 0) {
                        int sak = nfcA.getSak() & 0xFF;
                        // Layout is 3B 80, two ATQA bytes, SAK, then the UID length capped at 10
                        // and the UID. A 7-byte UID gives 2 + 2 + 1 + 1 + 7 = 13 bytes.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream(32);
                        bos.write(0x3B);
                        bos.write(0x80);
                        bos.write(atqa[0] & 0xFF);
                        bos.write(atqa[1] & 0xFF);
                        bos.write(sak);
                        bos.write(Math.min(uid.length, 10));
                        bos.write(uid, 0, Math.min(uid.length, 10));
                        return bos.toByteArray();
                    }
                } catch (Exception ignored) {
                    // ignored
                }
            }
            // Reached for non-NfcA tags, or when the NfcA data is incomplete or reading it threw.
            return pseudoAtrFromUid(tag.getId());
        } catch (SecurityException tagLost) {
            detach();
            return new byte[0];
        }
    }

    @Override
    public CardProtocol getCardProtocol() {
        // A snapshot, so a concurrent detach cannot null the field between the check and its use.
        IsoDep dep = isoDep;
        if (dep == null) {
            return CardProtocol.UNKNOWN;
        }
        try {
            Tag tag = dep.getTag();
            if (tag == null) {
                return CardProtocol.UNKNOWN;
            }
            return protocolOf(tag);
        } catch (SecurityException tagLost) {
            detach();
            return CardProtocol.UNKNOWN;
        }
    }

    private static CardProtocol protocolOf(Tag tag) {
        if (NfcA.get(tag) != null) {
            return CardProtocol.ISO_14443_A;
        }
        if (NfcB.get(tag) != null) {
            return CardProtocol.ISO_14443_B;
        }
        if (IsoDep.get(tag) != null) {
            // IsoDep without NfcA is treated as type B.
            return CardProtocol.ISO_14443_B;
        }
        return CardProtocol.UNKNOWN;
    }

    /**
     * Yields 3B, the capped length, then the UID. A 4-byte UID gives 6 bytes: 3B 04 followed by
     * the UID.
     */
    private static byte[] pseudoAtrFromUid(byte[] uid) {
        if (uid == null || uid.length == 0) {
            return new byte[0];
        }
        int uidLength = Math.min(uid.length, 10);
        byte[] out = new byte[2 + uidLength];
        out[0] = 0x3B;
        out[1] = (byte) uidLength;
        System.arraycopy(uid, 0, out, 2, uidLength);
        return out;
    }

    @Override
    public TransmitResult transmit(Slot slot, byte[] apdu) throws SmartcardException {
        // The NFC host has no SAM slot; any other slot value is treated as the card.
        if (slot == Slot.SAM) {
            throw new SmartcardException("SAM not supported on NFC host");
        }
        IsoDep dep = isoDep;
        if (dep == null) {
            throw new SmartcardException("IsoDep not connected");
        }
        try {
            if (!dep.isConnected()) {
                throw new SmartcardException("IsoDep not connected");
            }
        } catch (SecurityException tagLost) {
            detach();
            throw new SmartcardException("Tag lost (removed or out of range)", tagLost);
        }

        // Runs after the connection test, so even pseudo-APDUs fail without a connected tag. P1 at
        // index 2 picks the data, and isGetDataPseudoApdu's length check guarantees that index
        // exists.
        if (isGetDataPseudoApdu(apdu)) {
            int selector = apdu[2] & 0xFF;
            long start = System.nanoTime();
            byte[] response = answerGetDataPseudoApdu(selector);
            long duration = (System.nanoTime() - start) / 1000L;
            return new TransmitResult(response, duration);
        }

        long start = System.nanoTime();
        try {
            byte[] response = dep.transceive(apdu);
            long duration = (System.nanoTime() - start) / 1000L;
            return new TransmitResult(response, duration);
        } catch (SecurityException tagLost) {
            detach();
            throw new SmartcardException("Tag lost (removed or out of range)", tagLost);
        } catch (IOException e) {
            // Any I/O failure ends the session, so the next command needs a fresh attachIsoDep.
            detach();
            throw new SmartcardException(e.getMessage(), e);
        }
    }

    /**
     * Only CLA, INS and a minimum length of 4 are checked; P2 and any trailing bytes are ignored.
     */
    private static boolean isGetDataPseudoApdu(byte[] apdu) {
        return apdu != null
                && apdu.length >= 4
                && apdu[0] == PSEUDO_CLA
                && apdu[1] == INS_GET_DATA;
    }

    private byte[] answerGetDataPseudoApdu(int selector) {
        IsoDep dep = isoDep;
        if (dep == null) {
            return SW_INS_NOT_SUPPORTED.clone();
        }
        try {
            Tag tag = dep.getTag();
            if (tag == null) {
                return SW_INS_NOT_SUPPORTED.clone();
            }
            // Selector 00 returns the UID plus 9000; 01 returns historical bytes plus 9000 for
            // type A only, 6A81 for type B and 6D00 for an unknown tag; every other selector gives
            // 6A81.
            switch (selector) {
                case 0x00:
                    byte[] uid = tag.getId();
                    if (uid == null || uid.length == 0) {
                        return SW_FUNCTION_NOT_SUPPORTED.clone();
                    }
                    return withSw(uid, SW_OK);
                case 0x01:
                    CardProtocol protocol = protocolOf(tag);
                    switch (protocol) {
                        case ISO_14443_A: {
                            byte[] histo = dep.getHistoricalBytes();
                            if (histo == null || histo.length == 0) {
                                // Type A with no historical bytes still succeeds, with a bare
                                // 9000.
                                return SW_OK.clone();
                            }
                            return withSw(histo, SW_OK);
                        }
                        case ISO_14443_B:
                            return SW_FUNCTION_NOT_SUPPORTED.clone();
                        case UNKNOWN:
                        default:
                            return SW_INS_NOT_SUPPORTED.clone();
                    }
                default:
                    return SW_FUNCTION_NOT_SUPPORTED.clone();
            }
        } catch (SecurityException tagLost) {
            // A lost tag ends the session and reports 6D00 instead of throwing.
            detach();
            return SW_INS_NOT_SUPPORTED.clone();
        }
    }

    /**
     * Concatenates the data and the status word, e.g. a 4-byte UID plus 9000 gives 6 bytes.
     */
    private static byte[] withSw(byte[] response, byte[] sw) {
        byte[] out = new byte[response.length + sw.length];
        System.arraycopy(response, 0, out, 0, response.length);
        System.arraycopy(sw, 0, out, response.length, sw.length);
        return out;
    }
}
