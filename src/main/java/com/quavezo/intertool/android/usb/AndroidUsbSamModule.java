/*
 * Detects a USB smart-card reader (a device with a CSCID-class interface), gets permission for it,
 * claims that interface and powers the card on through CcidTransport, reporting the result to a
 * Listener. start() registers usbReceiver and probes devices that are already attached. tryConnect
 * either opens the device at once or asks for permission, and the answer comes back to
 * usbReceiver, which calls open(). open() and close() share the connection, interface, transport
 * and device-name fields, and only one session is ever held. stop() and a matching detach
 * broadcast both end in close().
 */
package com.quavezo.intertool.android.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.quavezo.intertool.android.ccid.CcidTransport;

/**
 * Detects USB CCID devices via {@link UsbInterface#getInterfaceClass()} == CSCID, opens the
 * first match and runs {@link CcidTransport#powerOn()}.
 */
public final class AndroidUsbSamModule {

    /**
     * Custom action for the permission-result broadcast. The same string feeds both the
     * PendingIntent built in the constructor and the receiver filter in start(), so changing only
     * one means granted permissions are never acted on.
     */
    private static final String ACTION_USB = "com.quavezo.intertool.android.USB_PERMISSION";

    /**
     * open() calls onSamAttached after a power-on that returns a non-null ATR and onSamError when
     * any step fails. close() calls onSamDetached whenever it tears down an existing connection,
     * which includes the teardown after a failed power-on.
     */
    public interface Listener {
        void onSamAttached(CcidTransport transport, byte[] atr);

        void onSamDetached();

        void onSamError(String message);
    }

    private final Context context;

    private final UsbManager usbManager;

    private final Listener listener;

    private final PendingIntent permissionIntent;

    /**
     * connection, claimedInterface, transport and currentDeviceName describe the single open
     * session, and close() resets all four together. A non-null connection is what marks a session
     * as open.
     */
    private UsbDeviceConnection connection;

    private UsbInterface claimedInterface;

    private CcidTransport transport;

    private String currentDeviceName;

    /**
     * Guards start() and stop() so the receiver is registered and unregistered at most once per
     * cycle.
     */
    private boolean started;

    /**
     * Creates a SAM module.
     *
     * @param context application context; only {@link Context#getApplicationContext()} is retained
     * @param listener lifecycle callback for SAM lifecycle
     */
    public AndroidUsbSamModule(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        Intent intent = new Intent(ACTION_USB);
        // Setting the package makes the permission broadcast explicit to this app. FLAG_MUTABLE
        // lets the system add the device and permission-granted extras that onReceive reads.
        intent.setPackage(this.context.getPackageName());
        this.permissionIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    /** Registers the receiver and probes any already-attached USB CCID device. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the overload that takes an export flag is used. RECEIVER_NOT_EXPORTED still
        // lets system broadcasts such as device detach through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        // Probing runs after registration, so a permission request it triggers already has the
        // receiver listening for the result.
        detect();
    }

    /** Releases the receiver and closes the active SAM session. */
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        // Unregistering a receiver that is not registered throws, so the exception is swallowed
        // and close() still runs.
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (Exception ignored) {
            // Already unregistered.
        }
        close();
    }

    /** Closes the active SAM session without unregistering the receiver. */
    public void releaseConnection() {
        close();
    }

    /** Connects to a CCID device reported by a USB attach intent. */
    public void handleUsbIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // Only attach intents are handled here, because the receiver's filter covers permission
        // and detach but not attach. A device without a CCID interface is ignored.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && findCcidInterface(device) != null) {
                tryConnect(device);
            }
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB.equals(action)) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted && device != null) {
                    open(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // A detach of any other USB device leaves the current session open.
                if (device != null && device.getDeviceName().equals(currentDeviceName)) {
                    close();
                }
            }
        }
    };

    private void detect() {
        // Only the first device with a CCID interface is tried, in whatever order the device map
        // yields them.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (findCcidInterface(device) != null) {
                tryConnect(device);
                return;
            }
        }
    }

    private void tryConnect(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            open(device);
        } else {
            // The answer arrives later in usbReceiver as an ACTION_USB broadcast. A denial is
            // dropped with no listener callback.
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    private static UsbInterface findCcidInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return candidate;
            }
        }
        return null;
    }

    private void open(UsbDevice device) {
        // Reopening the device already in use does nothing, so repeated attach or permission
        // events don't reset a live session. Any other open session is closed first.
        if (connection != null && device.getDeviceName().equals(currentDeviceName)) {
            return;
        }
        close();
        UsbInterface iface = findCcidInterface(device);
        if (iface == null) {
            listener.onSamError("No CCID interface on USB device");
            return;
        }
        // The name is recorded before opening and cleared again on the failure branches below.
        currentDeviceName = device.getDeviceName();
        try {
            connection = usbManager.openDevice(device);
            if (connection == null) {
                listener.onSamError("UsbManager.openDevice returned null");
                currentDeviceName = null;
                return;
            }
            if (!connection.claimInterface(iface, true)) {
                connection.close();
                // connection is nulled here, so no onSamDetached follows this error, unlike the
                // power-on failure further down.
                connection = null;
                listener.onSamError("claimInterface failed");
                currentDeviceName = null;
                return;
            }
            claimedInterface = iface;
            transport = new CcidTransport(connection, iface);
            byte[] atr = transport.powerOn();
            if (atr != null) {
                listener.onSamAttached(transport, atr);
            } else {
                listener.onSamError("SAM power-on failed (no ATR)");
                close();
            }
        } catch (Exception e) {
            // Falls back to toString() so the listener never receives a null message.
            listener.onSamError(e.getMessage() != null ? e.getMessage() : e.toString());
            close();
        }
    }

    private void close() {
        if (connection == null) {
            return;
        }
        try {
            if (claimedInterface != null) {
                connection.releaseInterface(claimedInterface);
            }
            connection.close();
        } catch (Exception ignored) {
            // Best-effort cleanup.
        }
        connection = null;
        claimedInterface = null;
        transport = null;
        currentDeviceName = null;
        // Fires only when a connection existed, since the early return at the top skips it.
        listener.onSamDetached();
    }
}
