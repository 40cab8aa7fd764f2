/*
 * Wraps a CcidPipe opened on the first CCID class descriptor and uses only slot 0. powerOn turns
 * any runtime failure into null, while sendApdu lets exceptions propagate.
 */
package com.quavezo.intertool.android.ccid;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public final class CcidTransport {

    private final CcidPipe pipe;

    public CcidTransport(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.pipe = CcidPipe.open(connection, usbInterface, 0);
    }

    public byte[] powerOn() {
        try {
            return pipe.powerOn(0);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public byte[] sendApdu(byte[] apdu) {
        return pipe.transmit(0, apdu);
    }
}
