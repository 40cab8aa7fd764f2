/*
 * Finds USB CCID smart-card interfaces, opens them, probes every slot and binds one card slot and
 * one SAM slot to the transport. start registers for permission and detach broadcasts, then calls
 * detect. detect requests permission one device at a time and, once every device is granted,
 * queues openAll on the IO thread. openAll probes each device, assigns the slots, powers off the
 * slots it does not use, saves the choice and binds. The gate lock guards started, generation and
 * the list of open devices. Each stop, release or detach increments generation, and queued work
 * compares the value it captured to abandon itself.
 */
package com.quavezo.intertool.android.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.quavezo.intertool.android.AndroidUsbPcscTransport;
import com.quavezo.intertool.android.ccid.CcidException;
import com.quavezo.intertool.android.ccid.CcidPipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * <p>Wiring for the contactless + SAM CCID function-interface slots.
 *
 * <p>Discovers every interface-class-11 interface across connected USB devices, hot-plug
 * aware. Card and SAM slots are chosen by the package-private {@code SlotPlanner}, which is
 * given the slots remembered from the previous session. Slot keys are always built from
 * scanned descriptors.
 *
 * <p>Every blocking USB op (open/claim/power-on probe, hot-plug reconfigure,
 * disconnect unbind) runs on one single-thread IO executor. Stale asynchronous
 * reconfigures are ignored by generation.
 *
 * <p>The two chosen slots are persisted under SharedPreferences so the next open
 * keeps the same card and SAM slots.
 */
public final class AndroidUsbPcscModule {

    /**
     * This action is the target of the permission PendingIntent, and the receiver matches it to
     * recognise a permission reply.
     */
    private static final String ACTION_USB = "com.quavezo.intertool.android.USB_PCSC_PERMISSION";
    private static final String PREFS = "intertool_pcsc_slots";
    private static final String PREF_CARD = "card";
    private static final String PREF_SAM = "sam";
    /**
     * 0x0B is the USB CCID smart-card interface class. Only interfaces of this class are claimed
     * and probed.
     */
    private static final int CCID_CLASS = UsbConstants.USB_CLASS_CSCID;

    /** Listener for asynchronous runtime-state changes. */
    public interface Listener {
        void onReaderReady(String description);

        void onReaderDetached();

        void onReaderError(String error);
    }

    /**
     * Holds the result of probing one slot. atr is never null, and an empty atr marks an unpowered
     * slot, which is what the power-off loops test.
     */
    private static final class Probed {
        final CcidSlotRef ref;
        final String name;
        final boolean present;
        final byte[] atr;

        Probed(CcidSlotRef ref, String name, boolean present, byte[] atr) {
            this.ref = ref;
            this.name = name;
            this.present = present;
            this.atr = atr != null ? atr : new byte[0];
        }
    }

    /**
     * Records the connection and exactly the interfaces claimed on it, so closeAndNotify releases
     * only those.
     */
    private static final class OpenDevice {
        final String deviceName;
        final UsbDeviceConnection connection;
        final List<UsbInterface> interfaces = new ArrayList<>();

        OpenDevice(String deviceName, UsbDeviceConnection connection) {
            this.deviceName = deviceName;
            this.connection = connection;
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final AndroidUsbPcscTransport transport;
    private final Listener listener;
    private final PendingIntent permissionIntent;
    /**
     * One thread serializes all blocking USB work, so openAll, detach handling and closing never
     * overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "usb-pcsc-io");
        t.setDaemon(true);
        return t;
    });
    private final Object gate = new Object();
    private final List<OpenDevice> openDevices = new ArrayList<>();
    private boolean started;
    /**
     * Counts invalidations. Queued work that captured an older value drops itself. This field is
     * changed only under gate.
     */
    private int generation;

    public AndroidUsbPcscModule(Context context, AndroidUsbPcscTransport transport, Listener listener) {
        this.context = context.getApplicationContext();
        this.transport = transport;
        this.listener = listener;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        Intent permission = new Intent(ACTION_USB);
        // Restricts the permission broadcast to this app's package.
        permission.setPackage(this.context.getPackageName());
        this.permissionIntent = PendingIntent.getBroadcast(this.context, 1, permission,
                PendingIntent.FLAG_MUTABLE);
    }

    public void start() {
        synchronized (gate) {
            // Makes start idempotent. The receiver is registered before the first detect so that
            // the permission reply that detect requests cannot be missed.
            if (started) return;
            started = true;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        detect();
    }

    public void stop() {
        synchronized (gate) {
            if (!started) return;
            started = false;
            // Incrementing generation makes any queued openAll or detach task discard itself
            // before the close runs.
            generation++;
        }
        context.unregisterReceiver(usbReceiver);
        submitAndWait(this::closeSilent);
    }

    public void releaseConnection() {
        synchronized (gate) {
            // Unlike stop, started stays true here, so a later attach or detect can reopen the
            // reader. onReaderDetached is not reported.
            generation++;
        }
        submitAndWait(() -> closeAndNotify(false));
    }

    /** Intent-filter host path: a newly attached device re-detects immediately. */
    public void handleUsbIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) return;
        UsbDevice device = usbDevice(intent);
        // Only attach intents for a device that has a CCID interface trigger detection.
        if (device != null && hasCcidInterface(device)) detect();
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Broadcasts that arrive after stop are ignored.
            if (!isStarted() || intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            UsbDevice device = usbDevice(intent);
            if (ACTION_USB.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        && device != null) {
                    detect();
                } else {
                    // A denial, or a grant without a device, ends the chain until the next attach
                    // or start.
                    listener.onReaderError("USB permission denied");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)
                    && device != null && holds(device.getDeviceName())) {
                int detachedGeneration;
                // A fresh generation cancels any queued openAll, and also lets this task skip
                // itself if a stop or another detach arrives first.
                synchronized (gate) { detachedGeneration = ++generation; }
                io.execute(() -> {
                    if (currentGeneration() != detachedGeneration) return;
                    closeAndNotify(true);
                    // After cleanup, detect looks for a remaining or replacement reader.
                    detect();
                });
            }
        }
    };

    /** Discover CCID interfaces and start the grants/opening chain. */
    private void detect() {
        // Nothing happens while the module is stopped or while a reader is already bound.
        if (!isStarted() || transport.isReaderOpen()) return;
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (hasCcidInterface(device)) devices.add(device);
        }
        if (devices.isEmpty()) return;
        // Permission is requested only for the first ungranted device. Its grant broadcast calls
        // detect again, which then asks for the next one, so three ungranted readers need three
        // rounds.
        for (UsbDevice device : devices) {
            if (!usbManager.hasPermission(device)) {
                usbManager.requestPermission(device, permissionIntent);
                return; // ACTION_USB re-detects once granted, device by device
            }
        }
        // The generation is captured here, so a stop or release before openAll runs makes the task
        // return at once.
        int detectionGeneration = currentGeneration();
        io.execute(() -> openAll(detectionGeneration, devices));
    }

    /** IO thread: open, probe and bind. Failure closes interfaces and binds nothing. */
    private void openAll(int detectionGeneration, List<UsbDevice> devices) {
        if (!generationMatches(detectionGeneration) || transport.isReaderOpen()) return;
        // Drops connections left from an earlier attempt before new ones are opened.
        closeSilent();
        List<Probed> probes = new ArrayList<>();
        try {
            for (UsbDevice device : devices) {
                // Checked again before each device because probing blocks on USB I/O.
                if (!generationMatches(detectionGeneration)) { closeSilent(); return; }
                probeDevice(device, probes);
            }
            // Stable slot order by the descriptor-derived location key.
            probes.sort(Comparator.comparing(p -> p.ref.key));
            if (!generationMatches(detectionGeneration)) {
                powerOffAll(probes);
                closeSilent();
                return;
            }
            // Fewer than two slots in total cannot fill both roles. Powered slots are switched off
            // before the connections close.
            if (probes.size() < 2) {
                powerOffAll(probes);
                closeSilent();
                listener.onReaderError("USB PC/SC needs both a contactless slot and a SAM slot");
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            List<SlotPlanner.Choice> choices = new ArrayList<>();
            for (Probed probe : probes) {
                choices.add(new SlotPlanner.Choice(probe.ref.key, probe.name, probe.present, probe.atr));
            }
            // The keys saved from the last session are passed along, or null when nothing has been
            // stored yet.
            SlotPlanner.Assignment assignment = SlotPlanner.assign(
                    choices, prefs.getString(PREF_CARD, null), prefs.getString(PREF_SAM, null));
            if (assignment == null) {
                powerOffAll(probes);
                closeSilent();
                listener.onReaderError("USB PC/SC could not choose card and SAM slots");
                return;
            }
            // Both assigned keys must map back to a probed slot, or the attempt fails.
            Probed card = find(probes, assignment.cardKey);
            Probed sam = find(probes, assignment.samKey);
            if (card == null || sam == null) {
                powerOffAll(probes);
                closeSilent();
                listener.onReaderError("USB PC/SC slot assignment missed an open interface");
                return;
            }
            // Power off every powered slot that was not chosen.
            for (Probed probe : probes) {
                // A non-empty ATR identifies a powered slot. The chosen card and SAM slots stay
                // powered for the transport.
                if (probe.atr.length > 0 && probe != card && probe != sam) {
                    probe.ref.pipe.powerOff(probe.ref.slot);
                }
            }
            // The choice is saved before the final generation check, so an attempt cancelled at
            // this point still records it.
            prefs.edit().putString(PREF_CARD, card.ref.key)
                    .putString(PREF_SAM, sam.ref.key).apply();
            if (!generationMatches(detectionGeneration)) {
                powerOffAll(probes);
                closeSilent();
                return;
            }
            // The connections stay in openDevices after binding, so a detach or stop can release
            // them.
            transport.bind(card.ref, card.atr, sam.ref, sam.atr);
            listener.onReaderReady("card=" + card.ref.label + " sam=" + sam.ref.label);
        } catch (RuntimeException e) {
            powerOffAll(probes);
            closeSilent();
            if (generationMatches(detectionGeneration)) {
                listener.onReaderError(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    private void probeDevice(UsbDevice device, List<Probed> probes) {
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) throw new CcidException("UsbManager.openDevice returned null");
        OpenDevice open = new OpenDevice(device.getDeviceName(), connection);
        // Registered before anything is claimed, so a later throw still leaves this connection for
        // closeSilent to release.
        synchronized (gate) { openDevices.add(open); }
        // Counts the CCID interfaces claimed on this device, starting at 0, independent of
        // intf.getId.
        int ccidIndex = 0;
        String product;
        try {
            product = device.getProductName() != null ? device.getProductName() : "";
        } catch (SecurityException e) {
            product = "";
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() != CCID_CLASS) continue;
            // Forced claim. A failure aborts the whole probe rather than skipping the interface.
            if (!connection.claimInterface(intf, true)) {
                throw new CcidException("claimInterface failed");
            }
            open.interfaces.add(intf);
            CcidPipe pipe = CcidPipe.open(connection, intf, ccidIndex++);
            String name = (product + " " + (intf.getName() != null ? intf.getName() : "")).trim();
            CcidPipe.Descriptor descriptor = pipe.descriptor();
            // maxSlotIndex is inclusive, so a value of 1 probes slots 0 and 1.
            for (int slot = 0; slot <= descriptor.maxSlotIndex; slot++) {
                byte[] atr = new byte[0];
                boolean present = false;
                // If powerOn throws an exception that carries an ICC status, present stays true
                // but atr stays empty. The slot is still recorded, but it counts as unpowered.
                try {
                    present = pipe.slotStatus(slot).present;
                    if (present) {
                        byte[] powered = pipe.powerOn(slot);
                        if (powered != null) atr = powered;
                    }
                } catch (CcidException e) {
                    if (e.iccStatus() < 0) throw e; // errors without an ICC status abort the probe
                }
                // Vendor 0x1234, product 0x5678, interface 1, slot 0 gives "1234:5678:01:00". The
                // key uses only descriptor values, so it stays stable across reconnects; a second
                // reader of the same model adds its device name to keep its slots apart.
                String key = String.format(Locale.US, "%04x:%04x:%02d:%02d",
                        device.getVendorId(), device.getProductId(), intf.getId(), slot);
                if (find(probes, key) != null) key += "@" + device.getDeviceName();
                // Falls back to the key when the device reports neither a product name nor an
                // interface name.
                String label = name.isEmpty() ? key : name + " slot " + slot;
                probes.add(new Probed(new CcidSlotRef(pipe, slot, key, label), name, present, atr));
            }
        }
    }

    private void closeSilent() { closeAndNotify(false); }

    private void closeAndNotify(boolean fromDetach) {
        List<OpenDevice> snapshot;
        synchronized (gate) {
            // Swaps the list out under the lock, so USB release happens outside gate and holds
            // never sees half-closed devices.
            snapshot = new ArrayList<>(openDevices);
            openDevices.clear();
        }
        // Read before unbinding, so onReaderDetached fires only when a detach tears down a bound
        // reader.
        boolean wasReady = transport.isReaderOpen();
        // The transport is unbound before the interfaces are released, so no bound pipe outlives
        // its connection.
        transport.unbind(true);
        for (OpenDevice open : snapshot) {
            try {
                // Each device is closed independently, so one failure does not leave the others
                // open.
                for (UsbInterface intf : open.interfaces) open.connection.releaseInterface(intf);
                open.connection.close();
            } catch (RuntimeException e) {
                // best effort; continue with the next device
            }
        }
        if (fromDetach && wasReady) listener.onReaderDetached();
    }

    /**
     * Used on abandoned attempts. Errors are ignored so that every powered slot gets its
     * power-off.
     */
    private static void powerOffAll(List<Probed> probes) {
        for (Probed probe : probes) {
            if (probe.atr.length > 0) {
                try { probe.ref.pipe.powerOff(probe.ref.slot); }
                catch (RuntimeException ignored) { }
            }
        }
    }

    private static Probed find(List<Probed> probes, String key) {
        for (Probed probe : probes) if (probe.ref.key.equals(key)) return probe;
        return null;
    }

    private void submitAndWait(Runnable task) {
        // Waits at most three seconds and ignores timeouts and failures, so the caller may return
        // while the close is still running.
        try { io.submit(task).get(3, TimeUnit.SECONDS); }
        catch (Exception ignored) { }
    }

    private boolean isStarted() { synchronized (gate) { return started; } }
    private int currentGeneration() { synchronized (gate) { return generation; } }

    private boolean generationMatches(int expected) {
        // Both fields must match, so work captured before a stop stays dead even if the count is
        // unchanged.
        synchronized (gate) { return started && generation == expected; }
    }

    /**
     * Compares Android device names, which are what detach intents carry.
     */
    private boolean holds(String deviceName) {
        synchronized (gate) {
            for (OpenDevice open : openDevices) if (open.deviceName.equals(deviceName)) return true;
            return false;
        }
    }

    private static UsbDevice usbDevice(Intent intent) {
        // Android 13 and later use the typed getParcelableExtra; older releases fall back to the
        // untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    /**
     * Checks interface classes only; permission is handled separately in detect.
     */
    private static boolean hasCcidInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == CCID_CLASS) return true;
        }
        return false;
    }
}
