/*
 * SmartcardTransport of a USB CCID reader with a contactless card slot and a contact SAM slot,
 * bound by AndroidUsbPcscModule once it has chosen the two slots. Card and SAM APDUs go to the
 * CcidPipe of their slot; while bound the card is reader 0, the SAM reader 1 and the terminal count
 * 2. The card ATR is empty while no card is powered: syncCardPresenceWithReader asks the card
 * slot's status, powers a newly present card on and drops one that left, firing the session-closed
 * listener. waitForPresenceChange blocks on the card pipe's interrupt endpoint when it has one.
 * The slot references and ATRs are swapped under this object's monitor; transmits read them once
 * and then run without the lock, as in AndroidHybridTransport.
 */
package com.quavezo.intertool.android;

import com.quavezo.intertool.android.ccid.CcidException;
import com.quavezo.intertool.android.ccid.CcidPipe;
import com.quavezo.intertool.android.usb.CcidSlotRef;
import com.quavezo.intertool.core.util.PcscCardProtocol;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;

/**
 * Contactless card and contact SAM on two slots of USB CCID readers, driven by
 * {@link com.quavezo.intertool.android.usb.AndroidUsbPcscModule}.
 */
public final class AndroidUsbPcscTransport implements SmartcardTransport {
    /** Large enough for any NotifySlotChange or HardwareError interrupt message. */
    private static final int INTERRUPT_BUFFER = 64;

    /** Null while unbound; both are set and cleared together. */
    private volatile CcidSlotRef card;
    private volatile CcidSlotRef sam;
    /** ATR of the powered card, empty when there is no card session. */
    private volatile byte[] cardAtr = new byte[0];
    private volatile byte[] samAtr = new byte[0];
    private volatile Runnable onCardSessionClosed;

    /**
     * Binds the chosen slots. An empty or null card ATR means the card slot holds no powered card
     * yet; syncCardPresenceWithReader powers one on when it appears.
     */
    public void bind(CcidSlotRef card, byte[] cardAtr, CcidSlotRef sam, byte[] samAtr) {
        synchronized (this) {
            this.card = card;
            this.sam = sam;
            this.cardAtr = cardAtr != null ? cardAtr.clone() : new byte[0];
            this.samAtr = samAtr != null ? samAtr.clone() : new byte[0];
        }
    }

    /**
     * Forgets both slots, powering them off first when closeConnection is true (the caller then
     * releases the interfaces). A card session that was open is reported closed.
     */
    public void unbind(boolean closeConnection) {
        synchronized (this) {
            CcidSlotRef c = card;
            CcidSlotRef s = sam;
            if (c == null && s == null) {
                return;
            }
            card = null;
            sam = null;
            samAtr = new byte[0];
            if (closeConnection) {
                powerOffQuietly(c);
                powerOffQuietly(s);
            }
            dropCard();
        }
    }

    public boolean isReaderOpen() {
        return card != null && sam != null;
    }

    /** ATR of the bound SAM slot (a copy); empty while unbound. */
    public byte[] getSamAtr() {
        return samAtr.clone();
    }

    @Override
    public void setOnCardSessionClosed(Runnable listener) {
        this.onCardSessionClosed = listener;
    }

    @Override
    public void syncCardPresenceWithReader() {
        CcidSlotRef ref = card;
        if (ref == null) {
            return;
        }
        CcidPipe.SlotState state;
        try {
            state = ref.pipe.slotStatus(ref.slot);
        } catch (RuntimeException e) {
            // A reader that stops answering is left to the module's detach handling.
            return;
        }
        synchronized (this) {
            if (card != ref) {
                return;
            }
            // A card that left, or one no longer powered (pulled and put back), ends the session.
            if (cardAtr.length > 0 && !(state.present && state.active)) {
                dropCard();
            }
            if (cardAtr.length == 0 && state.present) {
                byte[] atr = null;
                try {
                    atr = ref.pipe.powerOn(ref.slot);
                } catch (RuntimeException ignored) {
                    // tried again on the next sync
                }
                if (atr != null && atr.length > 0) {
                    cardAtr = atr.clone();
                }
            }
        }
    }

    @Override
    public boolean waitForPresenceChange(long timeoutMillis) {
        CcidSlotRef ref = card;
        // bulkTransfer takes 0 as "forever", so a non-positive timeout never reaches it.
        if (ref == null || !ref.pipe.hasInterrupt() || timeoutMillis <= 0) {
            return SmartcardTransport.super.waitForPresenceChange(timeoutMillis);
        }
        long start = System.currentTimeMillis();
        int got = ref.pipe.readInterrupt(new byte[INTERRUPT_BUFFER],
                (int) Math.min(timeoutMillis, Integer.MAX_VALUE));
        if (got > 0) {
            return true;
        }
        // A read that failed at once sleeps out the rest, so callers keep their pace.
        return SmartcardTransport.super.waitForPresenceChange(
                timeoutMillis - (System.currentTimeMillis() - start));
    }

    @Override
    public int getCardReaderIndex() {
        return card != null ? 0 : -1;
    }

    @Override
    public int getSamReaderIndex() {
        return sam != null ? 1 : -1;
    }

    @Override
    public int getTerminalCount() {
        return isReaderOpen() ? 2 : 0;
    }

    @Override
    public boolean isCardConnected() {
        return card != null && cardAtr.length > 0;
    }

    @Override
    public boolean isSamPresent() {
        return sam != null;
    }

    @Override
    public byte[] getCardAtr() {
        return cardAtr.clone();
    }

    @Override
    public CardProtocol getCardProtocol() {
        CcidSlotRef ref = card;
        byte[] atr = cardAtr;
        if (ref == null || atr.length == 0) {
            return CardProtocol.UNKNOWN;
        }
        return PcscCardProtocol.detect(atr, apdu -> ref.pipe.transmit(ref.slot, apdu));
    }

    @Override
    public TransmitResult transmit(Slot slot, byte[] apdu) throws SmartcardException {
        // Every slot other than SAM is the card, as in the other transports.
        boolean toSam = slot == Slot.SAM;
        final CcidSlotRef ref;
        final boolean cardPowered;
        synchronized (this) {
            ref = toSam ? sam : card;
            cardPowered = cardAtr.length > 0;
        }
        if (ref == null) {
            throw new SmartcardException(toSam ? "No SAM session" : "No USB PC/SC reader");
        }
        if (!toSam && !cardPowered) {
            throw new SmartcardException("No card in the contactless slot");
        }
        if (apdu == null || apdu.length == 0) {
            throw new SmartcardException(toSam ? "Empty command APDU for SAM" : "Empty command APDU");
        }
        long start = System.nanoTime();
        try {
            byte[] response = ref.pipe.transmit(ref.slot, apdu);
            return new TransmitResult(response, (System.nanoTime() - start) / 1000L);
        } catch (RuntimeException e) {
            if (!toSam && e instanceof CcidException && ((CcidException) e).iccAbsent()) {
                // The card left mid-session: drop it and say so in the words CardSessionLoss
                // recognises.
                dropCard(ref);
                throw new SmartcardException("Card has been removed",
                        new IllegalStateException("Card has been removed", e));
            }
            throw new SmartcardException(e.getMessage() != null ? e.getMessage()
                    : (toSam ? "SAM transmit failed" : "Card transmit failed"), e);
        }
    }

    private void dropCard(CcidSlotRef ref) {
        synchronized (this) {
            if (card == ref) {
                dropCard();
            }
        }
    }

    /** Caller holds the monitor. Fires the listener only when a card session existed. */
    private void dropCard() {
        if (cardAtr.length == 0) {
            return;
        }
        cardAtr = new byte[0];
        Runnable listener = onCardSessionClosed;
        if (listener != null) {
            listener.run();
        }
    }

    private static void powerOffQuietly(CcidSlotRef ref) {
        if (ref == null) {
            return;
        }
        try {
            ref.pipe.powerOff(ref.slot);
        } catch (RuntimeException ignored) {
            // best effort; the connection is about to close
        }
    }
}
