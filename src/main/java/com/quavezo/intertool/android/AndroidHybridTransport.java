/*
 * Combines one NFC contactless card channel with an optional contact SAM channel behind a single
 * transport interface. Card operations pass straight to an owned AndroidNfcTransport: presence
 * checks, ATR, protocol and card transmits. SAM APDUs go to whichever CcidTransport was last
 * attached. attachSam and detachSam also rewrite the NFC transport's reader indices, so the SAM
 * appears at index 1 only while attached. The SAM reference and ATR copy are shared state swapped
 * under this object's monitor; transmits read the reference once and then run without the lock.
 */
package com.quavezo.intertool.android;

import android.nfc.tech.IsoDep;

import com.quavezo.intertool.android.ccid.CcidTransport;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;

import java.io.IOException;

/**
 * Contactless card via {@link AndroidNfcTransport} plus optional contact SAM via {@link CcidTransport}.
 * <p>
 * <b>Synchronization:</b> SAM attach/detach is guarded by {@code synchronized}; SAM transmits
 * take a local reference under the lock. NFC tag I/O is delegated to {@link AndroidNfcTransport}.
 */
public final class AndroidHybridTransport implements SmartcardTransport {
    /**
     * Created once and never replaced; all card-side state lives inside it, so this class only
     * adds the SAM half.
     */
    private final AndroidNfcTransport nfc = new AndroidNfcTransport();
    /**
     * Null means no SAM is attached. Volatile plus the lock let transmit snapshot it while another
     * thread detaches.
     */
    private volatile CcidTransport samCcid;
    /** ATR bytes captured from the SAM at attach time (may be empty). */
    private volatile byte[] samAtr = new byte[0];

    /**
     * Locking here serializes card attach against SAM attach and detach on the same monitor; the
     * NFC transport also locks itself inside attachIsoDep.
     */
    public void attachIsoDep(IsoDep tag) throws IOException {
        synchronized (this) {
            nfc.attachIsoDep(tag);
        }
    }

    public void detachCard() {
        synchronized (this) {
            nfc.detach();
        }
    }

    /**
     * Attaches a {@link CcidTransport} as the contact SAM channel.
     *
     * @param ccid CCID transport used for SAM APDUs
     * @param atr ATR of the SAM; used for SAM SN extraction. May be {@code null} / empty.
     */
    public void attachSam(CcidTransport ccid, byte[] atr) {
        synchronized (this) {
            this.samCcid = ccid;
            // Stores a copy, so later changes to the caller's array cannot alter the stored ATR;
            // null becomes an empty array, so getSamAtr never returns null.
            this.samAtr = atr != null ? atr.clone() : new byte[0];
            // The card stays at reader 0 and the SAM takes reader 1; detachSam puts the SAM index
            // back to -1.
            nfc.setReaderIndices(0, 1);
        }
    }

    public void detachSam() {
        synchronized (this) {
            this.samCcid = null;
            this.samAtr = new byte[0];
            nfc.setReaderIndices(0, -1);
        }
    }

    /**
     * ATR bytes captured at SAM attach. Empty when SAM is absent or no ATR was supplied.
     * The SAM SN lives at offset 12..15 inside this ATR; use
     * {@link AndroidSamBootstrap#readSamSerialFromAtr(AndroidHybridTransport)} to decode.
     */
    public byte[] getSamAtr() {
        synchronized (this) {
            // Hands out a copy so callers cannot mutate the stored ATR.
            return samAtr.clone();
        }
    }

    @Override
    public void setOnCardSessionClosed(Runnable listener) {
        nfc.setOnCardSessionClosed(listener);
    }

    @Override
    public void syncCardPresenceWithReader() {
        nfc.syncCardPresenceWithReader();
    }

    @Override
    public int getCardReaderIndex() {
        return nfc.getCardReaderIndex();
    }

    @Override
    public int getSamReaderIndex() {
        return nfc.getSamReaderIndex();
    }

    @Override
    public int getTerminalCount() {
        synchronized (this) {
            // The NFC side reports 1 while an IsoDep is held, so card plus SAM gives 2 and SAM
            // alone gives 1.
            return nfc.getTerminalCount() + (samCcid != null ? 1 : 0);
        }
    }

    @Override
    public boolean isCardConnected() {
        return nfc.isCardConnected();
    }

    @Override
    public boolean isSamPresent() {
        synchronized (this) {
            return samCcid != null;
        }
    }

    @Override
    public byte[] getCardAtr() {
        return nfc.getCardAtr();
    }

    @Override
    public CardProtocol getCardProtocol() {
        return nfc.getCardProtocol();
    }

    @Override
    public TransmitResult transmit(Slot slot, byte[] apdu) throws SmartcardException {
        // Every slot other than SAM is forwarded to the NFC transport as CARD.
        if (slot == Slot.SAM) {
            // Hold a local reference under the lock, then transmit outside to avoid holding
            // the lock during potentially long I/O.
            final CcidTransport ccid;
            synchronized (this) {
                ccid = samCcid;
            }
            // Checked on the snapshot, so a detachSam that runs after this point cannot null the
            // reference mid-transmit.
            if (ccid == null) {
                throw new SmartcardException("No SAM session");
            }
            if (apdu == null || apdu.length == 0) {
                throw new SmartcardException("Empty command APDU for SAM");
            }
            long start = System.nanoTime();
            try {
                byte[] response = ccid.sendApdu(apdu);
                // Nanoseconds become microseconds, e.g. 2,500,000 ns is reported as 2500.
                long duration = (System.nanoTime() - start) / 1000L;
                return new TransmitResult(response, duration);
            } catch (RuntimeException e) {
                throw new SmartcardException(e.getMessage() != null ? e.getMessage() : "SAM transmit failed", e);
            }
        }
        return nfc.transmit(Slot.CARD, apdu);
    }
}
