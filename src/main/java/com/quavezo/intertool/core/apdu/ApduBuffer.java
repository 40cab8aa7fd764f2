/*
 * Builds command bytes in a reusable array that grows by doubling. initCommand resets the buffer
 * and writes a five-byte header plus the body, the append methods add raw bytes, and commandBytes
 * copies out the current content. The static helpers work on responses and don't touch the buffer.
 */
package com.quavezo.intertool.core.apdu;

import com.quavezo.intertool.core.util.Hex;

import java.util.Arrays;

/**
 * Growable byte buffer for building APDU commands.
 */
public final class ApduBuffer {

    /**
     * Starts at 256 bytes and only grows, so the doubling in ensure() always ends. inLen counts
     * the valid bytes.
     */
    private byte[] in = new byte[256];

    private int inLen;

    /** Resets the buffer to empty. */
    public void reset() {
        inLen = 0;
    }

    /**
     * Sets CLA INS P1 P2 LC, then copies {@code lc} bytes from {@code data} starting at index 0.
     * If {@code data} is shorter than {@code lc}, only the available payload bytes are appended.
     *
     * @param cla instruction class
     * @param ins APDU instruction byte
     * @param p1  parameter 1
     * @param p2  parameter 2
     * @param lc  declared Lc (not validated against {@code data.length})
     * @param data optional body bytes to append after LC
     */
    public void initCommand(byte cla, byte ins, byte p1, byte p2, int lc, byte[] data) {
        reset();
        appendByte(cla);
        appendByte(ins);
        appendByte(p1);
        appendByte(p2);
        // Only the low eight bits of lc are written; for example, lc 300 is stored as 0x2C.
        appendByte((byte) lc);
        if (lc > 0 && data != null) {
            // Copies the shorter of lc and data.length, and an lc of zero or less appends no body.
            int n = Math.min(lc, data.length);
            appendBytes(data, 0, n);
        }
    }

    /**
     * Appends one raw byte to the command buffer.
     *
     * @param b byte to append
     */
    public void appendByte(byte b) {
        ensure(inLen + 1);
        in[inLen++] = b;
    }

    /**
     * Appends a raw byte range to the command buffer.
     *
     * @param src source array
     * @param offset start offset in {@code src}
     * @param length number of bytes to copy
     */
    public void appendBytes(byte[] src, int offset, int length) {
        ensure(inLen + length);
        System.arraycopy(src, offset, in, inLen, length);
        inLen += length;
    }

    private void ensure(int cap) {
        if (cap > in.length) {
            int n = in.length;
            // Doubles until the request fits; for example, a 256-byte array that needs 300 bytes
            // grows to 512.
            while (n < cap) {
                n <<= 1;
            }
            in = Arrays.copyOf(in, n);
        }
    }

    /**
     * @return a copy of the bytes appended since the last {@link #reset()}
     */
    public byte[] commandBytes() {
        return Arrays.copyOf(in, inLen);
    }

    /**
     * Extracts the status word from the last 2 bytes of a card response.
     *
     * @param resp APDU response (body plus SW bytes)
     * @return {@code {SW1, SW2}}, or {@code {0xFF, 0xFF}} when {@code resp} is shorter than 2 bytes
     */
    public static byte[] swFromResponse(byte[] resp) {
        if (resp == null || resp.length < 2) {
            // 0xFF 0xFF marks a response too short to hold a status word.
            return new byte[]{(byte) 0xFF, (byte) 0xFF};
        }
        return new byte[]{resp[resp.length - 2], resp[resp.length - 1]};
    }

    /**
     * Encodes the full response as hex for the wire.
     *
     * @param resp APDU response bytes
     * @return hex string
     */
    public static String responseToHexForWire(byte[] resp) {
        return Hex.toHex(resp);
    }
}
