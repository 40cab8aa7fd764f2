/*
 * SKELETON (to be written): SmartcardTransport of a two-slot USB CCID reader.
 */
package com.quavezo.intertool.android;

import com.quavezo.intertool.android.usb.CcidSlotRef;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;

public final class AndroidUsbPcscTransport implements SmartcardTransport {

    public void bind(CcidSlotRef card, byte[] cardAtr, CcidSlotRef sam, byte[] samAtr) {
    }

    public void unbind(boolean closeConnection) {
    }

    public boolean isReaderOpen() {
        return false;
    }

    @Override
    public TransmitResult transmit(Slot slot, byte[] apdu) throws SmartcardException {
        throw new UnsupportedOperationException("skeleton");
    }

    @Override
    public int getCardReaderIndex() {
        return -1;
    }

    @Override
    public boolean isSamPresent() {
        return false;
    }

    @Override
    public boolean isCardConnected() {
        return false;
    }

    @Override
    public int getSamReaderIndex() {
        return -1;
    }

    @Override
    public byte[] getCardAtr() {
        return new byte[0];
    }
}
