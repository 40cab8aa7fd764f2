/*
 * Stands in for a USB CCID smart-card reader plugged into the phone: either a one-slot reader
 * holding a Calypso SAM (samReader) or a dual reader with two CCID interfaces, a contactless PICC
 * slot and a SAM slot (dualSlotReader), each interface named so that SlotPlanner tells them apart.
 * install() adds the UsbDevice (interfaces, bulk and interrupt endpoints, CCID class descriptors)
 * to Robolectric's UsbManager with permission granted. ShadowCcidUsbConnection hands every bulk
 * transfer here: a bulk OUT carries a PC_to_RDR message (IccPowerOn, IccPowerOff, GetSlotStatus,
 * XfrBlock), answered by an RDR_to_PC DataBlock or SlotStatus on the bulk IN endpoint, computed
 * from the message and the slot's state; removeCard and insertCard post a NotifySlotChange on the
 * card interface's interrupt endpoint. The reader itself answers the PC/SC GET DATA pseudo-APDUs
 * (FF CA) for its contactless slot; other card APDUs go to the given card function, SAM APDUs to
 * SamStandIn. Every APDU exchanged is logged and printed with the prefix "[usb] ".
 */
package usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class UsbCcidReaderStandIn {
    public static final int VENDOR_ID = 0x1209;
    public static final int SAM_READER_PRODUCT_ID = 0xCC01;
    public static final int DUAL_READER_PRODUCT_ID = 0xCC02;

    private static final int PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final int PC_TO_RDR_ICC_POWER_OFF = 0x63;
    private static final int PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    private static final int PC_TO_RDR_XFR_BLOCK = 0x6F;
    private static final int RDR_TO_PC_DATA_BLOCK = 0x80;
    private static final int RDR_TO_PC_SLOT_STATUS = 0x81;
    private static final int RDR_TO_PC_NOTIFY_SLOT_CHANGE = 0x50;
    /** bmCommandStatus "failed" in bits 6-7 of bStatus. */
    private static final int STATUS_FAILED = 0x40;
    private static final int ERROR_CMD_NOT_SUPPORTED = 0x00;
    private static final int ERROR_BAD_LEVEL_PARAMETER = 0x08;
    private static final int ERROR_ICC_MUTE = 0xFE;
    /** Short APDU level: 10-byte header + 261 bytes, so no message is ever chained. */
    private static final int MAX_MESSAGE_LENGTH = 271;
    /** Automatic parameters, voltage, clock, baud rate and PPS; short and extended APDU level. */
    private static final int FEATURES = 0x000400BA;
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_FUNCTION_NOT_SUPPORTED = {0x6A, (byte) 0x81};

    private static final Map<String, UsbCcidReaderStandIn> INSTALLED = new ConcurrentHashMap<>();
    private static int deviceCounter;

    /** One CCID interface with its single slot. */
    private static final class SlotInterface {
        final int interfaceId;
        final String interfaceName;
        final int outAddress;
        final int inAddress;
        final int interruptAddress;
        final String role;
        final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        final LinkedBlockingQueue<byte[]> interrupts = new LinkedBlockingQueue<>();
        volatile boolean present = true;
        volatile boolean powered;

        SlotInterface(int interfaceId, String interfaceName, String role) {
            this.interfaceId = interfaceId;
            this.interfaceName = interfaceName;
            this.role = role;
            this.outAddress = 0x01 + 3 * interfaceId;
            this.inAddress = 0x82 + 3 * interfaceId;
            this.interruptAddress = 0x83 + 3 * interfaceId;
        }
    }

    private final String productName;
    private final int productId;
    private final List<SlotInterface> functions = new ArrayList<>();
    private final SlotInterface cardFunction;
    private final Function<byte[], byte[]> cardAnswer;
    private final byte[] cardAtr;
    private byte[] cardUid = new byte[0];
    private final SamStandIn sam;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private UsbDevice device;

    private UsbCcidReaderStandIn(String productName, int productId,
                                 Function<byte[], byte[]> cardAnswer, byte[] cardAtr,
                                 byte[] samSerial4) {
        this.productName = productName;
        this.productId = productId;
        this.cardAnswer = cardAnswer;
        this.cardAtr = cardAtr != null ? cardAtr.clone() : null;
        this.sam = new SamStandIn(samSerial4);
        if (cardAnswer != null) {
            cardFunction = new SlotInterface(0, "Contactless PICC", "card");
            functions.add(cardFunction);
            functions.add(new SlotInterface(1, "SAM Contact", "sam"));
        } else {
            cardFunction = null;
            functions.add(new SlotInterface(0, "SAM", "sam"));
        }
    }

    /** One-slot reader holding a SAM whose ATR carries samSerial4 at bytes 12..15. */
    public static UsbCcidReaderStandIn samReader(byte[] samSerial4) {
        return new UsbCcidReaderStandIn("USB SAM Reader", SAM_READER_PRODUCT_ID, null, null,
                samSerial4);
    }

    /**
     * Dual reader: interface 0 "Contactless PICC" holds the card (cardAnswer takes a command APDU
     * and returns the response with its status word; cardAtr is the ATR the reader builds for it),
     * interface 1 "SAM Contact" holds the SAM.
     */
    public static UsbCcidReaderStandIn dualSlotReader(Function<byte[], byte[]> cardAnswer,
                                                      byte[] cardAtr, byte[] samSerial4) {
        if (cardAnswer == null || cardAtr == null || cardAtr.length == 0) {
            throw new IllegalArgumentException("card function and ATR required");
        }
        return new UsbCcidReaderStandIn("USB Dual Reader", DUAL_READER_PRODUCT_ID, cardAnswer,
                cardAtr, samSerial4);
    }

    /** UID that the reader returns for FF CA 00 00; without one it answers 6A81. */
    public UsbCcidReaderStandIn withCardUid(byte[] uid) {
        this.cardUid = uid.clone();
        return this;
    }

    /** Adds the device to Robolectric's UsbManager with permission granted and returns it. */
    public UsbDevice install(Context context) {
        synchronized (UsbCcidReaderStandIn.class) {
            if (device == null) {
                deviceCounter++;
                device = buildDevice(String.format("/dev/bus/usb/001/%03d", deviceCounter + 1));
            }
        }
        INSTALLED.put(device.getDeviceName(), this);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The card slot becomes empty: slot status and an interrupt NotifySlotChange. */
    public void removeCard() {
        setCardPresent(false);
    }

    /** The card comes back into the contactless field, unpowered until the host powers it on. */
    public void insertCard() {
        setCardPresent(true);
    }

    /** True while the contactless slot holds a card that the host has powered on. */
    public boolean cardPowered() {
        return cardFunction != null && cardFunction.present && cardFunction.powered;
    }

    /** One line per APDU exchanged. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    static UsbCcidReaderStandIn forDevice(String deviceName) {
        return INSTALLED.get(deviceName);
    }

    static void forgetAll() {
        INSTALLED.clear();
    }

    private void setCardPresent(boolean present) {
        if (cardFunction == null) {
            throw new IllegalStateException("this reader has no card slot");
        }
        synchronized (this) {
            if (cardFunction.present == present) {
                return;
            }
            cardFunction.present = present;
            cardFunction.powered = false;
        }
        // bmSlotICCState for slot 0: bit 0 card present, bit 1 changed.
        cardFunction.interrupts.add(new byte[]{RDR_TO_PC_NOTIFY_SLOT_CHANGE,
                (byte) (0x02 | (present ? 0x01 : 0x00))});
        System.out.println("[usb] card " + (present ? "inserted into" : "removed from")
                + " the contactless slot");
    }

    /* ---- USB side, called by ShadowCcidUsbConnection ---- */

    int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        for (SlotInterface f : functions) {
            if (endpoint.getAddress() == f.outAddress) {
                byte[] reply = handle(f, Arrays.copyOfRange(buffer, offset, offset + length));
                synchronized (this) {
                    f.replies.add(reply);
                }
                return length;
            }
            if (endpoint.getAddress() == f.inAddress) {
                synchronized (this) {
                    byte[] reply = f.replies.poll();
                    if (reply == null) {
                        return -1; // nothing was asked
                    }
                    int n = Math.min(length, reply.length);
                    System.arraycopy(reply, 0, buffer, offset, n);
                    if (n < reply.length) {
                        f.replies.addFirst(Arrays.copyOfRange(reply, n, reply.length));
                    }
                    return n;
                }
            }
            if (endpoint.getAddress() == f.interruptAddress) {
                try {
                    byte[] note = timeout <= 0 ? f.interrupts.take()
                            : f.interrupts.poll(timeout, TimeUnit.MILLISECONDS);
                    if (note == null) {
                        return -1; // timed out
                    }
                    int n = Math.min(length, note.length);
                    System.arraycopy(note, 0, buffer, offset, n);
                    return n;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        }
        return -1;
    }

    /** Answers one PC_to_RDR message. */
    private synchronized byte[] handle(SlotInterface f, byte[] message) {
        if (message.length < 10) {
            return reply(RDR_TO_PC_SLOT_STATUS, 0, 0, STATUS_FAILED | iccStatus(f), 1, new byte[0]);
        }
        int type = message[0] & 0xFF;
        int length = (message[1] & 0xFF) | (message[2] & 0xFF) << 8
                | (message[3] & 0xFF) << 16 | (message[4] & 0xFF) << 24;
        int slot = message[5] & 0xFF;
        int seq = message[6] & 0xFF;
        int level = (message[8] & 0xFF) | (message[9] & 0xFF) << 8;
        byte[] data = Arrays.copyOfRange(message, 10, Math.min(message.length, 10 + length));
        if (slot != 0) {
            // bError 5: the slot number in byte 5 does not exist
            return reply(RDR_TO_PC_SLOT_STATUS, slot, seq, STATUS_FAILED | 2, 5, new byte[0]);
        }
        switch (type) {
            case PC_TO_RDR_ICC_POWER_ON:
                if (!f.present) {
                    return reply(RDR_TO_PC_DATA_BLOCK, slot, seq, STATUS_FAILED | 2,
                            ERROR_ICC_MUTE, new byte[0]);
                }
                f.powered = true;
                byte[] atr = "sam".equals(f.role) ? sam.atr() : cardAtr.clone();
                if ("sam".equals(f.role)) {
                    sam.reset();
                }
                System.out.println("[usb] " + f.role + " power on, ATR " + hex(atr));
                return reply(RDR_TO_PC_DATA_BLOCK, slot, seq, 0, 0, atr);
            case PC_TO_RDR_ICC_POWER_OFF:
                f.powered = false;
                return reply(RDR_TO_PC_SLOT_STATUS, slot, seq, iccStatus(f), 0, new byte[0]);
            case PC_TO_RDR_GET_SLOT_STATUS:
                return reply(RDR_TO_PC_SLOT_STATUS, slot, seq, iccStatus(f), 0, new byte[0]);
            case PC_TO_RDR_XFR_BLOCK:
                if (!f.present || !f.powered) {
                    return reply(RDR_TO_PC_DATA_BLOCK, slot, seq, STATUS_FAILED | iccStatus(f),
                            ERROR_ICC_MUTE, new byte[0]);
                }
                if (level != 0) {
                    return reply(RDR_TO_PC_DATA_BLOCK, slot, seq, STATUS_FAILED,
                            ERROR_BAD_LEVEL_PARAMETER, new byte[0]);
                }
                byte[] response;
                try {
                    response = "sam".equals(f.role) ? sam.process(data) : cardApdu(data);
                } catch (RuntimeException e) {
                    System.out.println("[usb] " + f.role + " did not answer " + hex(data) + ": " + e);
                    return reply(RDR_TO_PC_DATA_BLOCK, slot, seq, STATUS_FAILED, ERROR_ICC_MUTE,
                            new byte[0]);
                }
                String line = f.role + " >> " + hex(data) + " << " + hex(response);
                log.add(line);
                System.out.println("[usb] " + line);
                return reply(RDR_TO_PC_DATA_BLOCK, slot, seq, 0, 0, response);
            default:
                return reply(RDR_TO_PC_SLOT_STATUS, slot, seq, STATUS_FAILED | iccStatus(f),
                        ERROR_CMD_NOT_SUPPORTED, new byte[0]);
        }
    }

    /** FF CA 00 gives the UID, FF CA 01 the ATR's historical bytes; the rest is the card's. */
    private byte[] cardApdu(byte[] apdu) {
        if (apdu.length >= 4 && apdu[0] == (byte) 0xFF && apdu[1] == (byte) 0xCA) {
            byte[] value = switch (apdu[2]) {
                case 0x00 -> cardUid;
                case 0x01 -> historicalBytes(cardAtr);
                default -> new byte[0];
            };
            if (value.length == 0) {
                return SW_FUNCTION_NOT_SUPPORTED.clone();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(value);
            out.writeBytes(SW_OK);
            return out.toByteArray();
        }
        byte[] response = cardAnswer.apply(apdu.clone());
        if (response == null || response.length < 2) {
            throw new IllegalStateException("card gave no status word");
        }
        return response;
    }

    /** K historical bytes (low nibble of T0) after the interface bytes, ISO 7816-3 walk. */
    private static byte[] historicalBytes(byte[] atr) {
        if (atr.length < 2) {
            return new byte[0];
        }
        int k = atr[1] & 0x0F;
        int i = 2;
        int y = (atr[1] >> 4) & 0x0F;
        while (y != 0 && i <= atr.length) {
            int td = -1;
            for (int bit = 0; bit < 4; bit++) {
                if ((y & (1 << bit)) != 0) {
                    if (bit == 3 && i < atr.length) {
                        td = atr[i] & 0xFF;
                    }
                    i++;
                }
            }
            y = td < 0 ? 0 : (td >> 4) & 0x0F;
        }
        return i + k <= atr.length ? Arrays.copyOfRange(atr, i, i + k) : new byte[0];
    }

    /** bmICCStatus: 0 present and active, 1 present and inactive, 2 no ICC. */
    private static int iccStatus(SlotInterface f) {
        return !f.present ? 2 : f.powered ? 0 : 1;
    }

    private static byte[] reply(int type, int slot, int seq, int status, int error, byte[] data) {
        byte[] m = new byte[10 + data.length];
        m[0] = (byte) type;
        m[1] = (byte) data.length;
        m[2] = (byte) (data.length >> 8);
        m[5] = (byte) slot;
        m[6] = (byte) seq;
        m[7] = (byte) status;
        m[8] = (byte) error;
        // byte 9: bChainParameter for a DataBlock (never chained), bClockStatus 0 for SlotStatus
        System.arraycopy(data, 0, m, 10, data.length);
        return m;
    }

    /* ---- descriptors ---- */

    private UsbDevice buildDevice(String name) {
        UsbInterface[] interfaces = new UsbInterface[functions.size()];
        for (int i = 0; i < interfaces.length; i++) {
            SlotInterface f = functions.get(i);
            UsbInterface intf = new UsbInterface(f.interfaceId, 0, f.interfaceName,
                    UsbConstants.USB_CLASS_CSCID, 0, 0);
            intf.setEndpoints(new UsbEndpoint[]{
                    new UsbEndpoint(f.outAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(f.inAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(f.interruptAddress, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
            interfaces[i] = intf;
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        String serial = String.format("SI%04X%04d", productId, deviceCounter);
        IUsbSerialReader serialReader = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        };
        return new UsbDevice.Builder(name, VENDOR_ID, productId, 0, 0, 0, "Stand-in",
                productName, "1.00", new UsbConfiguration[]{configuration}, serial,
                false, false, false, false, false).build(serialReader);
    }

    /** Device, configuration, then per interface: interface, CCID class (0x21) and endpoints. */
    byte[] rawDescriptors() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{18, 1, 0x00, 0x02, 0, 0, 0, 64,
                (byte) VENDOR_ID, (byte) (VENDOR_ID >> 8), (byte) productId, (byte) (productId >> 8),
                0x00, 0x01, 1, 2, 3, 1});
        int total = 9 + functions.size() * (9 + 0x36 + 3 * 7);
        out.writeBytes(new byte[]{9, 2, (byte) total, (byte) (total >> 8),
                (byte) functions.size(), 1, 0, (byte) 0x80, 50});
        for (SlotInterface f : functions) {
            out.writeBytes(new byte[]{9, 4, (byte) f.interfaceId, 0, 3, 0x0B, 0, 0, 0});
            byte[] ccid = new byte[0x36];
            ccid[0] = 0x36;
            ccid[1] = 0x21;
            ccid[2] = 0x10; // bcdCCID 1.10
            ccid[3] = 0x01;
            ccid[4] = 0; // bMaxSlotIndex: one slot
            ccid[5] = 0x07; // 5 V, 3 V, 1.8 V
            ccid[6] = 0x03; // T=0 and T=1
            le32(ccid, 10, 4000); // dwDefaultClock, kHz
            le32(ccid, 14, 4000); // dwMaximumClock
            le32(ccid, 19, 10752); // dwDataRate, bps
            le32(ccid, 23, 344086); // dwMaxDataRate
            le32(ccid, 28, 254); // dwMaxIFSD
            le32(ccid, 40, FEATURES);
            le32(ccid, 44, MAX_MESSAGE_LENGTH);
            ccid[48] = (byte) 0xFF; // bClassGetResponse: echo the APDU's class
            ccid[49] = (byte) 0xFF; // bClassEnvelope
            ccid[53] = 1; // bMaxCCIDBusySlots
            out.writeBytes(ccid);
            out.writeBytes(new byte[]{7, 5, (byte) f.outAddress, 2, 64, 0, 0});
            out.writeBytes(new byte[]{7, 5, (byte) f.inAddress, 2, 64, 0, 0});
            out.writeBytes(new byte[]{7, 5, (byte) f.interruptAddress, 3, 8, 0, 16});
        }
        return out.toByteArray();
    }

    private static void le32(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
