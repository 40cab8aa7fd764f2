/*
 * Drives a USB smart-card reader over its bulk endpoints. Each public call builds a command with a
 * 10-byte header using message and sends it through exchange. readResponse and readOne then read
 * the matching reply: they check slot and sequence, skip time extensions and reassemble replies
 * that span several transfers. The per-slot sequence counters and the single bulk pipe are shared,
 * so every public command holds ioLock for its whole request/response round trip. Instances come
 * only from open, which finds the endpoints and parses the reader's class descriptor; that
 * descriptor then bounds the slot numbers, receive buffer and chunk size.
 */
package com.quavezo.intertool.android.ccid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

public final class CcidPipe {

    /* ---- Host→device message types ---- */

    private static final int PC_TO_RDR_SET_PARAMETERS  = 0x61;
    private static final int PC_TO_RDR_ICC_POWER_ON    = 0x62;
    private static final int PC_TO_RDR_ICC_POWER_OFF   = 0x63;
    private static final int PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    private static final int PC_TO_RDR_XFR_BLOCK       = 0x6F;

    /* ---- Device→host message types ---- */

    private static final int RDR_TO_PC_DATA_BLOCK    = 0x80;
    private static final int RDR_TO_PC_SLOT_STATUS   = 0x81;
    private static final int RDR_TO_PC_PARAMETERS    = 0x82;

    /**
     * Each timeout bounds the write and every single read of an exchange, so a reply preceded by
     * time extensions can take several multiples of it.
     */
    private static final int STATUS_TIMEOUT_MS       = 1500;
    private static final int POWER_TIMEOUT_MS        = 4000;
    private static final int XFR_TIMEOUT_MS          = 20_000;

    private static final int CCID_HEADER_LEN         = 10;
    /**
     * Header plus MAX_DATA_LENGTH (10 + 65536), the largest whole message readOne can hold.
     */
    private static final int MAX_EXTENDED_MESSAGE    = 65546;
    private static final int MAX_DATA_LENGTH         = 65536;
    /**
     * Used as the chunk size only when payloadLimit finds the descriptor's message length too
     * small.
     */
    private static final int EXTENDED_APDU_LIMIT     = 261;

    /* bStatus: ICC status (bits 0-1) and command status (bits 6-7). */
    private static final int ICC_STATUS_MASK         = 0x03;
    /**
     * Only 0 (active) and 2 (absent) are tested; any other ICC status, such as 1, counts as
     * present but inactive.
     */
    private static final int ICC_STATUS_ACTIVE       = 0;
    private static final int ICC_STATUS_NO_ICC       = 2;
    private static final int COMMAND_STATUS_MASK     = 0xC0;
    private static final int COMMAND_STATUS_FAILED   = 0x40;
    private static final int COMMAND_STATUS_TIME_EXTENSION = 0x80;

    /**
     * Compared against bError; powerOn treats it as a card that did not answer and returns null
     * instead of throwing.
     */
    private static final int ICC_MUTE                = 254;

    /* wLevelParameter values for XfrBlock chaining. */
    private static final int CHAIN_BEGIN_AND_END     = 0;
    /**
     * transmit picks one of these per chunk; CHAIN_ACK is sent alone in an empty block to request
     * the next piece of a chained response.
     */
    private static final int CHAIN_BEGIN             = 1;
    private static final int CHAIN_END               = 2;
    private static final int CHAIN_CONTINUE          = 3;
    private static final int CHAIN_ACK               = 0x10;

    /**
     * Sent in the bBWI byte of every XfrBlock. The two caps below limit continuation blocks per
     * transfer and skipped extension replies per exchange.
     */
    private static final int BWI                     = 4;
    private static final int MAX_RESPONSE_CHAIN      = 16;
    private static final int MAX_TIME_EXTENSIONS     = 40;

    /* Protocol numbers and their bits in dwProtocols. */
    private static final int PROTOCOL_T0             = 0;
    private static final int PROTOCOL_T1             = 1;
    private static final int PROTOCOL_MASK_T0        = 1;
    private static final int PROTOCOL_MASK_T1        = 2;

    private static final int FEATURE_AUTOMATIC_PARAMETERS = 2;

    private static final int USB_DT_CCID             = 0x21;

    private final UsbDeviceConnection conn;
    private final UsbEndpoint epIn, epOut, epIntr;
    private final Descriptor descriptor;
    /**
     * Next sequence number per slot, indexed by slot number; values stay in 0..255 and advance
     * once a command with that number is written.
     */
    private final int[] seq;
    /**
     * Size of the receive buffer, so no single reply can be larger than this.
     */
    private final int inBufferSize;
    /**
     * Held by every public command so one thread's command and reply are never interleaved with
     * another thread's.
     */
    private final Object ioLock = new Object();

    private CcidPipe(UsbDeviceConnection conn, UsbEndpoint in, UsbEndpoint out,
                     UsbEndpoint intr, Descriptor d) {
        this.conn = conn;
        this.epIn = in;
        this.epOut = out;
        this.epIntr = intr;
        this.descriptor = d;
        this.seq = new int[d.maxSlotIndex + 1];
        int sz = d.maxMessageLength;
        // Re-clamps into 64..MAX_EXTENDED_MESSAGE; for example 271 stays 271, while 20 or 100000
        // both become 65546.
        if (sz < 64) sz = MAX_EXTENDED_MESSAGE;
        if (sz > MAX_EXTENDED_MESSAGE) sz = MAX_EXTENDED_MESSAGE;
        this.inBufferSize = sz;
    }

    /* ccidIndex selects which CCID class descriptor of the device is used. */
    public static CcidPipe open(UsbDeviceConnection conn, UsbInterface intf, int ccidIndex) {
        UsbEndpoint in = null, out = null, intr = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // With several bulk endpoints, the last IN and the last OUT seen are kept; an
                // interrupt IN endpoint is optional.
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
            } else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                    && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                intr = ep;
            }
        }
        if (in == null || out == null) {
            throw new CcidException("CCID interface has no bulk IN/OUT endpoints");
        }
        // The descriptor is read only after the endpoints check passes, and falls back to defaults
        // when no matching class descriptor exists.
        return new CcidPipe(conn, in, out, intr, readDescriptor(conn, ccidIndex));
    }

    public Descriptor descriptor() { return descriptor; }
    public boolean hasInterrupt() { return epIntr != null; }

    /* Returns bytes transferred, or a negative value on failure or when there
     * is no interrupt endpoint. */
    public int readInterrupt(byte[] buf, int timeoutMs) {
        if (epIntr == null) return -1;
        // Does not take ioLock, so it can run while a command is in progress on another thread.
        return conn.bulkTransfer(epIntr, buf, buf.length, timeoutMs);
    }

    public SlotState slotStatus(int slot) {
        synchronized (ioLock) {
            checkSlot(slot);
            Response r = exchange(PC_TO_RDR_GET_SLOT_STATUS, slot, 0, 0, null,
                    STATUS_TIMEOUT_MS, RDR_TO_PC_SLOT_STATUS);
            if (r.failed()) throw failed(r);
            // For example bStatus 0x01 gives present=true, active=false, while 0x02 gives
            // present=false.
            int icc = r.status & ICC_STATUS_MASK;
            return new SlotState(icc != ICC_STATUS_NO_ICC, icc == ICC_STATUS_ACTIVE);
        }
    }

    /* Returns the ATR, or null when there is no card or it does not answer.
     * Sets protocol parameters from the ATR when the reader does not
     * configure them automatically. */
    public byte[] powerOn(int slot) {
        synchronized (ioLock) {
            checkSlot(slot);
            Response r = exchange(PC_TO_RDR_ICC_POWER_ON, slot, 0, 0, null,
                    POWER_TIMEOUT_MS, RDR_TO_PC_DATA_BLOCK);
            // Any of these means there is no usable ATR. The inner test throws only for a failed
            // command with a card present and a specific error code; every other case returns
            // null.
            if (r.failed() || !r.iccPresent() || r.data.length == 0
                    || r.error == ICC_MUTE) {
                if (r.failed() && r.iccPresent() && r.error != ICC_MUTE
                        && r.error != 0 && r.error != -1) {
                    throw failed(r);
                }
                return null;
            }
            // Parameters are sent before the ATR is returned, so later transmits on this slot run
            // after them.
            setParametersIfNeeded(slot, r.data);
            return r.data;
        }
    }

    public void powerOff(int slot) {
        synchronized (ioLock) {
            checkSlot(slot);
            // Any error, including an unexpected reply type, is swallowed; the sequence counter
            // still advances whenever the command was written.
            try {
                exchange(PC_TO_RDR_ICC_POWER_OFF, slot, 0, 0, null,
                        STATUS_TIMEOUT_MS, RDR_TO_PC_SLOT_STATUS);
            } catch (CcidException ignored) {
                /* best effort */
            }
        }
    }

    /* APDU in, R-APDU out. Payloads larger than one CCID message are chained
     * transparently. */
    public byte[] transmit(int slot, byte[] apdu) {
        synchronized (ioLock) {
            checkSlot(slot);
            if (apdu == null || apdu.length == 0) {
                throw new CcidException("Empty CCID payload");
            }
            // Payloads up to this size go in one XfrBlock, and larger ones are split. With limit
            // 261, a 600-byte APDU is sent as 261 bytes at CHAIN_BEGIN, 261 at CHAIN_CONTINUE and
            // 78 at CHAIN_END.
            int limit = payloadLimit();
            if (apdu.length <= limit) {
                return xfrAndCollect(slot, apdu, CHAIN_BEGIN_AND_END);
            }
            int offset = 0;
            boolean first = true;
            byte[] last = new byte[0];
            while (offset < apdu.length) {
                int n = Math.min(limit, apdu.length - offset);
                boolean end = offset + n >= apdu.length;
                int level = first
                        ? (end ? CHAIN_END : CHAIN_BEGIN)
                        : (end ? CHAIN_END : CHAIN_CONTINUE);
                last = xfrAndCollect(slot, Arrays.copyOfRange(apdu, offset, offset + n), level);
                offset += n;
                first = false;
            }
            // Only the response collected for the final chunk is returned; responses to earlier
            // chunks are discarded.
            return last;
        }
    }

    /* ---- internals ---------------------------------------------------- */

    private void setParametersIfNeeded(int slot, byte[] atr) {
        // Skipped when the reader sets parameters itself or the ATR does not parse.
        if (descriptor.automaticParameters() || !AtrInfo.valid(atr)) {
            return;
        }
        int protocol = AtrInfo.preferredProtocol(atr);
        boolean t0 = (descriptor.protocols & PROTOCOL_MASK_T0) != 0;
        boolean t1 = (descriptor.protocols & PROTOCOL_MASK_T1) != 0;
        // Switches to the other protocol only when the reader lacks the preferred one but has the
        // other. For example, an ATR preferring T=1 on a reader with protocols=1 uses T=0; if
        // neither bit is set, the ATR's choice stands.
        if (protocol == PROTOCOL_T1 && !t1 && t0) protocol = PROTOCOL_T0;
        else if (protocol == PROTOCOL_T0 && !t0 && t1) protocol = PROTOCOL_T1;
        int ta1 = AtrInfo.ta1(atr);
        // A negative result means the ATR gave no TA1, so a fixed value is sent instead.
        if (ta1 < 0) ta1 = 0x11;
        byte[] data = protocol == PROTOCOL_T1 ? t1Parameters(ta1) : t0Parameters(ta1);
        try {
            /* result ignored: a failure here is not fatal */
            exchange(PC_TO_RDR_SET_PARAMETERS, slot, protocol, 0, data,
                    STATUS_TIMEOUT_MS, RDR_TO_PC_PARAMETERS);
        } catch (CcidException ignored) {
        }
    }

    private byte[] xfrAndCollect(int slot, byte[] apdu, int chainLevel) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(apdu.length + 2);
        Response r = exchange(PC_TO_RDR_XFR_BLOCK, slot, BWI, chainLevel, apdu,
                XFR_TIMEOUT_MS, RDR_TO_PC_DATA_BLOCK);
        if (r.failed()) throw failed(r);
        out.write(r.data, 0, r.data.length);
        int guard = 0;
        /* bChainParameter 0x01 or 0x03: more response data follows */
        while ((r.chain & 1) != 0) {
            if (guard++ >= MAX_RESPONSE_CHAIN) {
                throw new CcidException("CCID response chain longer than " + MAX_RESPONSE_CHAIN + " blocks");
            }
            // Each continuation is requested with an empty CHAIN_ACK block, and its data is
            // appended in order of arrival.
            r = exchange(PC_TO_RDR_XFR_BLOCK, slot, BWI, CHAIN_ACK, new byte[0],
                    XFR_TIMEOUT_MS, RDR_TO_PC_DATA_BLOCK);
            if (r.failed()) throw failed(r);
            out.write(r.data, 0, r.data.length);
        }
        return out.toByteArray();
    }

    private Response exchange(int type, int slot, int param, int partial, byte[] payload,
                              int timeoutMs, int expectedResponse) {
        // The same sequence value goes into the command and must come back in the reply.
        int s = seq[slot] & 0xFF;
        if (payload == null) payload = new byte[0];
        byte[] cmd = message(type, payload.length, slot, s, param, partial, payload);
        // A short write throws before anything is read, and the sequence number is not advanced.
        int sent = conn.bulkTransfer(epOut, cmd, cmd.length, timeoutMs);
        if (sent != cmd.length) {
            throw new CcidException("CCID write failed (" + sent + "/" + cmd.length + ")");
        }
        // Advances once the command is written, even when no reply is read, so a late reply
        // never matches the next command; 255 wraps to 0.
        seq[slot] = (s + 1) & 0xFF;
        Response r = readResponse(slot, s, timeoutMs);
        // A failed reply is returned without the type check, so callers can still report its
        // status and error bytes.
        if (!r.failed() && r.type != expectedResponse) {
            throw new CcidException(String.format(Locale.US,
                    "CCID response type 0x%02X, expected 0x%02X", r.type, expectedResponse));
        }
        return r;
    }

    /* Skips time-extension notifications, up to MAX_TIME_EXTENSIONS. */
    private Response readResponse(int slot, int seq, int timeoutMs) {
        for (int i = 0; i < MAX_TIME_EXTENSIONS; i++) {
            Response r = readOne(timeoutMs);
            // A reply on this slot left over from an exchange that timed out is skipped; a reply
            // for another slot aborts this exchange.
            if (r.slot == slot && r.seq != seq) continue;
            if (r.slot != slot) {
                throw new CcidException(String.format(Locale.US,
                        "CCID response slot/seq %d/%d, expected %d/%d",
                        r.slot, r.seq, slot, seq));
            }
            if (!r.timeExtension()) return r;
        }
        throw new CcidException("CCID time extension limit");
    }

    private Response readOne(int timeoutMs) {
        // A new buffer is used for every reply, and the first transfer may return only part of a
        // long one.
        byte[] buf = new byte[inBufferSize];
        int got = conn.bulkTransfer(epIn, buf, buf.length, timeoutMs);
        if (got < 0) throw new CcidException("CCID read failed");
        if (got < CCID_HEADER_LEN) {
            throw new CcidException("CCID read short: " + got);
        }
        // dwLength sits in bytes 1..4. A first read of 64 bytes with dwLength 300 gives total 310,
        // so the loop keeps reading into the remaining buffer space until 310 bytes are in.
        int length = readLe32(buf, 1);
        int total = CCID_HEADER_LEN + length;
        while (got < total) {
            if (got >= buf.length) {
                throw new CcidException("CCID response exceeds buffer");
            }
            byte[] chunk = new byte[buf.length - got];
            int more = conn.bulkTransfer(epIn, chunk, chunk.length, timeoutMs);
            if (more <= 0) throw new CcidException("CCID read truncated");
            System.arraycopy(chunk, 0, buf, got, more);
            got += more;
        }
        // Header bytes 5..9 are slot, sequence, status, error and chain parameter. The data is
        // exactly dwLength bytes, even if more arrived.
        return new Response(buf[0] & 0xFF, buf[5] & 0xFF, buf[6] & 0xFF,
                buf[7] & 0xFF, buf[8] & 0xFF, buf[9] & 0xFF,
                Arrays.copyOfRange(buf, CCID_HEADER_LEN, total));
    }

    private int payloadLimit() {
        int limit = descriptor.maxMessageLength - CCID_HEADER_LEN;
        // Descriptors from parseDescriptor or defaults have at least 64, so the limit is normally
        // at least 54 (271 gives 261); the fallback covers smaller values.
        return limit < 16 ? EXTENDED_APDU_LIMIT : limit;
    }

    private void checkSlot(int slot) {
        // Valid slots are 0..maxSlotIndex, matching the length of seq.
        if (slot < 0 || slot > descriptor.maxSlotIndex) {
            throw new CcidException("CCID slot " + slot + " out of range 0.."
                    + descriptor.maxSlotIndex);
        }
    }

    /**
     * The exception carries the raw error byte and the ICC status bits alongside the message.
     */
    private static CcidException failed(Response r) {
        return new CcidException(String.format(Locale.US,
                "CCID error status=0x%02X error=0x%02X", r.status, r.error),
                r.error, r.status & ICC_STATUS_MASK);
    }

    /* ---- message helpers ----------------------------------------------- */

    private static byte[] message(int type, int length, int slot, int seq,
                                  int param, int partial, byte[] payload) {
        byte[] m = new byte[CCID_HEADER_LEN + payload.length];
        m[0] = (byte) type;
        // dwLength is written little-endian; for example 300 (0x012C) gives bytes 0x2C, 0x01,
        // 0x00, 0x00.
        m[1] = (byte) (length & 0xFF);
        m[2] = (byte) ((length >> 8) & 0xFF);
        m[3] = (byte) ((length >> 16) & 0xFF);
        m[4] = (byte) ((length >> 24) & 0xFF);
        m[5] = (byte) slot;
        m[6] = (byte) seq;
        // Byte 7 holds the per-message parameter: bBWI for XfrBlock, the protocol number for
        // SetParameters. Bytes 8..9 hold wLevelParameter, little-endian.
        m[7] = (byte) param;
        m[8] = (byte) (partial & 0xFF);
        m[9] = (byte) ((partial >> 8) & 0xFF);
        if (payload.length > 0) {
            System.arraycopy(payload, 0, m, CCID_HEADER_LEN, payload.length);
        }
        return m;
    }

    private static int readLe32(byte[] b, int off) {
        long v = (b[off] & 0xFFL)
                | ((b[off + 1] & 0xFFL) << 8)
                | ((b[off + 2] & 0xFFL) << 16)
                | ((b[off + 3] & 0xFFL) << 24);
        // Built as a long so a set top bit cannot turn negative. Rejecting lengths above
        // MAX_DATA_LENGTH keeps header plus data within MAX_EXTENDED_MESSAGE.
        if (v > MAX_DATA_LENGTH) {
            throw new CcidException("CCID length out of range: " + v);
        }
        return (int) v;
    }

    /* T=0: Fi/Di from TA1, direct convention, guard time 0, WI=10, no clock stop. */
    private static byte[] t0Parameters(int ta1) {
        return new byte[]{(byte) ta1, 0x00, 0x00, 0x0A, 0x00};
    }

    /* T=1: Fi/Di from TA1, LRC, direct convention, BWI=4, CWI=5, IFSC=254, NAD=0. */
    private static byte[] t1Parameters(int ta1) {
        return new byte[]{(byte) ta1, 0x10, 0x00, 0x45, 0x00,
                (byte) 0xFE, 0x00};
    }

    /* ---- class descriptor (0x21) -------------------------------------- */

    private static Descriptor readDescriptor(UsbDeviceConnection conn, int ccidIndex) {
        byte[] raw = conn.getRawDescriptors();
        if (raw == null) return Descriptor.defaults();
        int offset = 0, index = 0;
        // Walks the packed descriptors by their length byte. A length below 2, or one running past
        // the end, returns defaults, as does reaching the end without a match.
        while (offset + 1 < raw.length) {
            int len = raw[offset] & 0xFF;
            int type = raw[offset + 1] & 0xFF;
            if (len < 2 || offset + len > raw.length) return Descriptor.defaults();
            // Only class descriptors of at least 0x36 bytes count toward ccidIndex, so index 0
            // means the first such descriptor.
            if (type == USB_DT_CCID && len >= 0x36) {
                if (index == ccidIndex) {
                    return parseDescriptor(raw, offset);
                }
                index++;
            }
            offset += len;
        }
        return Descriptor.defaults();
    }

    private static Descriptor parseDescriptor(byte[] raw, int o) {
        // Offsets are from the descriptor start: slot index at 4, voltage at 5, protocols at 6,
        // features at 40, max message length at 44.
        int maxSlot = raw[o + 4] & 0xFF;
        int voltage = raw[o + 5] & 0xFF;
        int protocols = (int) readLe32Unsigned(raw, o + 6);
        int features = (int) readLe32Unsigned(raw, o + 40);
        long maxMsg = readLe32Unsigned(raw, o + 44);
        return new Descriptor(
                maxSlot <= 15 ? maxSlot : 0,
                protocols,
                features,
                maxMsg >= 64 && maxMsg <= MAX_EXTENDED_MESSAGE ? (int) maxMsg : MAX_EXTENDED_MESSAGE,
                voltage);
    }

    /**
     * Unlike readLe32, it applies no range check, so callers bound or cast the result themselves.
     */
    private static long readLe32Unsigned(byte[] b, int off) {
        return (b[off] & 0xFFL)
                | ((b[off + 1] & 0xFFL) << 8)
                | ((b[off + 2] & 0xFFL) << 16)
                | ((b[off + 3] & 0xFFL) << 24);
    }

    /* Subset of the CCID class descriptor fields. */
    public static final class Descriptor {
        /**
         * Highest valid slot number, so a single-slot reader has 0.
         */
        public final int maxSlotIndex;
        public final int protocols;
        public final int features;
        public final int maxMessageLength;
        public final int voltageSupport;

        Descriptor(int maxSlotIndex, int protocols, int features,
                   int maxMessageLength, int voltageSupport) {
            this.maxSlotIndex = maxSlotIndex;
            this.protocols = protocols;
            this.features = features;
            this.maxMessageLength = maxMessageLength;
            this.voltageSupport = voltageSupport;
        }

        public boolean automaticParameters() {
            return (features & FEATURE_AUTOMATIC_PARAMETERS) != 0;
        }

        static Descriptor defaults() {
            /* Fallback when no class descriptor is found: T=0 and T=1,
             * automatic parameters, extended APDU exchange, all voltages. */
            return new Descriptor(0, PROTOCOL_MASK_T0 | PROTOCOL_MASK_T1,
                    FEATURE_AUTOMATIC_PARAMETERS | 0x40000,
                    MAX_EXTENDED_MESSAGE,
                    7);
        }
    }

    public static final class SlotState {
        public final boolean present;
        public final boolean active;

        SlotState(boolean present, boolean active) {
            this.present = present;
            this.active = active;
        }
    }

    /**
     * One parsed reader reply, with header fields as unsigned bytes followed by its data.
     */
    private static final class Response {
        final int type;
        final int slot;
        final int seq;
        final int status;
        final int error;
        /**
         * xfrAndCollect keeps requesting continuation blocks while bit 0 of this value is set.
         */
        final int chain;
        final byte[] data;

        Response(int type, int slot, int seq, int status, int error, int chain, byte[] data) {
            this.type = type;
            this.slot = slot;
            this.seq = seq;
            this.status = status;
            this.error = error;
            this.chain = chain;
            this.data = data;
        }

        /**
         * Time extension and failure are different values of the same two status bits, so a reply
         * is never both.
         */
        boolean timeExtension() {
            return (status & COMMAND_STATUS_MASK) == COMMAND_STATUS_TIME_EXTENSION;
        }

        boolean failed() {
            return (status & COMMAND_STATUS_MASK) == COMMAND_STATUS_FAILED;
        }

        boolean iccPresent() {
            return (status & ICC_STATUS_MASK) != ICC_STATUS_NO_ICC;
        }
    }
}
