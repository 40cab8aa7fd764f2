/*
 * Stands in for the kernel side of android.hardware.usb.UsbDeviceConnection (usbfs bulk and
 * interrupt transfers, the raw descriptors) for the USB CCID readers of UsbCcidReaderStandIn.
 * Robolectric's own ShadowUsbDeviceConnection only pipes outgoing bytes away, so a bulk IN
 * transfer could never be answered; this shadow routes every transfer on a stand-in's device to
 * that stand-in. List it in @Config(shadows = ShadowCcidUsbConnection.class).
 */
package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowCcidUsbConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
                               int timeout) {
        UsbCcidReaderStandIn reader = reader();
        if (reader == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        return reader.transfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        UsbCcidReaderStandIn reader = reader();
        return reader != null ? reader.rawDescriptors() : null;
    }

    @Resetter
    public static void reset() {
        UsbCcidReaderStandIn.forgetAll();
    }

    private UsbCcidReaderStandIn reader() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device != null ? UsbCcidReaderStandIn.forDevice(device.getDeviceName()) : null;
    }
}
