/*
 * Builds Calypso card and SAM command APDUs, sends them through the card or SAM slot of the
 * SmartcardTransport, and returns each response with its timing. Every exchange passes through
 * transmitTraced, which logs command and response hex to the optional trace consumer. Most command
 * helpers report through caller-owned one-element arrays: sw[0] receives the latest status word
 * and totalMicros[0] grows by each exchange's duration. updateRecord, appendRecord, invalidate and
 * rehabilitate feed each card command to the SAM digest before sending it, and feed the card's
 * response afterwards on 9000.
 */
package com.quavezo.intertool.core.domain;

import com.quavezo.intertool.core.apdu.ApduBuffer;
import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Wrappers around raw APDU exchanges for Calypso card and SAM commands.
 */
public final class CalypsoOperations {

    private final SmartcardTransport transport;
    /**
     * Optional; when null, nothing is traced.
     */
    private final Consumer<String> apduTrace;

    /** @param options currently unused. */
    public CalypsoOperations(SmartcardTransport transport, AgentOptions options) {
        // Delegates with no trace consumer.
        this(transport, options, null);
    }

    public CalypsoOperations(SmartcardTransport transport, AgentOptions options, Consumer<String> apduTrace) {
        this.transport = transport;
        this.apduTrace = apduTrace;
    }

    /** APDU exchange on the card channel: raw command in, response copy out. */
    public Tx cardTx(byte[] command) throws SmartcardException {
        return transmitTraced(SmartcardTransport.Slot.CARD, "CARD", command);
    }

    public Tx samTx(byte[] command) throws SmartcardException {
        return transmitTraced(SmartcardTransport.Slot.SAM, "SAM", command);
    }

    /**
     * Shared by all exchanges. The transport's response copy and duration become the Tx. On
     * failure the command and error message are traced, and the same exception is rethrown
     * unchanged.
     */
    private Tx transmitTraced(SmartcardTransport.Slot slot, String channelLabel, byte[] command)
            throws SmartcardException {
        try {
            TransmitResult r = transport.transmit(slot, command);
            byte[] response = r.responseCopy();
            long micros = r.durationMicros();
            traceApduExchange(channelLabel, command, response, micros);
            return new Tx(response, micros);
        } catch (SmartcardException e) {
            traceApduFailure(channelLabel, command, e);
            throw e;
        }
    }

    private void traceApduExchange(String channelLabel, byte[] command, byte[] response, long micros) {
        // Read once into a local so both trace lines use the same consumer.
        Consumer<String> t = apduTrace;
        if (t == null) {
            return;
        }
        t.accept(channelLabel + " >> " + formatApduHex(command));
        t.accept(channelLabel + " << " + formatApduHex(response) + " (" + micros + " us)");
    }

    private void traceApduFailure(String channelLabel, byte[] command, SmartcardException cause) {
        Consumer<String> t = apduTrace;
        if (t == null) {
            return;
        }
        t.accept(channelLabel + " >> " + formatApduHex(command));
        t.accept(channelLabel + " !! " + cause.getMessage());
    }

    /**
     * Null or empty arrays print as an empty string instead of reaching Hex.
     */
    private static String formatApduHex(byte[] apdu) {
        if (apdu == null || apdu.length == 0) {
            return "";
        }
        return Hex.toHex(apdu);
    }

    /** Sends the command held in the {@link ApduBuffer} to the card. */
    public Tx cardTxrxApdu(ApduBuffer buffer) throws SmartcardException {
        return transmitTraced(SmartcardTransport.Slot.CARD, "CARD apdu", buffer.commandBytes());
    }

    public Tx samTxrxApdu(ApduBuffer buffer) throws SmartcardException {
        return transmitTraced(SmartcardTransport.Slot.SAM, "SAM apdu", buffer.commandBytes());
    }

    /**
     * Wraps the two status bytes that ApduBuffer takes from the response into an Sw.
     */
    public Sw swOf(byte[] resp) {
        byte[] sw = ApduBuffer.swFromResponse(resp);
        return new Sw(sw[0], sw[1]);
    }

    /** Select by DF name (P1=04 P2=00), Le=00. */
    public Tx selectApplicationTx(byte cla, byte[] aid) throws SmartcardException {
        ApduBuffer buf = new ApduBuffer();
        // A null or empty AID sends an Lc of zero and no data.
        if (aid != null && aid.length > 0) {
            buf.initCommand(cla, (byte) 0xA4, (byte) 0x04, (byte) 0x00,
                    aid.length, aid);
        } else {
            buf.initCommand(cla, (byte) 0xA4, (byte) 0x04, (byte) 0x00, 0, null);
        }
        // The trailing 00 is the Le byte asking for the full answer.
        buf.appendByte((byte) 0);
        return cardTxrxApdu(buf);
    }

    /** Selects an application and copies the response data (without SW) as hex into outHex. */
    public void selectApplication(byte cla, byte[] aid, StringBuilder outHex,
                                         Sw[] sw, long[] totalMicros) throws SmartcardException {
        Tx tx = selectApplicationTx(cla, aid);
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
        if (outHex != null) {
            // The buffer is cleared even when the response is shorter than two bytes, so the
            // caller never sees stale hex.
            outHex.setLength(0);
            if (tx.response().length >= 2) {
                // Drops the final two status bytes.
                outHex.append(Hex.toHex(tx.response(), 0, tx.response().length - 2));
            }
        }
    }

    public Tx selectNextAidTx() throws SmartcardException {
        ApduBuffer buf = new ApduBuffer();
        // P2 = 02 asks for the next matching application. Unlike selectApplicationTx, no Le byte
        // is appended here.
        buf.initCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x02, 0, null);
        return cardTxrxApdu(buf);
    }

    public void selectNextAid(Sw[] sw, long[] totalMicros) throws SmartcardException {
        Tx tx = selectNextAidTx();
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
    }

    /** SAM "Get Challenge" (e.g. 00 84 00 00 04). Returns raw challenge bytes (no SW). */
    public byte[] getChallenge(byte cla, Sw[] sw, long[] totalMicros) throws SmartcardException {
        ApduBuffer buf = new ApduBuffer();
        // The 4 in the length argument becomes the fifth byte, the expected challenge length, and
        // no data is sent.
        buf.initCommand(cla, (byte) 0x84, (byte) 0x00, (byte) 0x00, 4, null);
        Tx tx = samTxrxApdu(buf);
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
        // A response too short to hold a status word gives an empty challenge.
        if (tx.response().length < 2) {
            return new byte[0];
        }
        return Arrays.copyOf(tx.response(), tx.response().length - 2);
    }

    /** SAM "Select Diversifier" (e.g. 00 14 00 00 04 <div4>). */
    public void selectDiversifier(byte cla, byte[] div4, Sw[] sw, long[] totalMicros)
            throws SmartcardException {
        ApduBuffer buf = new ApduBuffer();
        buf.initCommand(cla, (byte) 0x14, (byte) 0x00, (byte) 0x00, div4.length, div4);
        Tx tx = samTxrxApdu(buf);
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
    }

    /**
     * Sends OPEN SECURE SESSION to the card and fills KIF/KVC from the answer.
     * Returns the response bytes without SW (or empty if SW != 9000).
     */
    public byte[] openSecureSession(int cardRevision, byte[] openHeader4,
                                           byte[] challenge8, byte keyIndex, byte sfi, byte dfRecNum,
                                           byte[] outKif, byte[] outKvc, Sw[] sw,
                                           long[] totalMicros) throws SmartcardException {
        // A card revision below 3 selects CLA 94 and the revision-2 parameter encoding; otherwise
        // CLA is 00. The chosen class byte is also written into the caller's openHeader4[0].
        int cardCla = (cardRevision < 3) ? 0x94 : 0x00;
        openHeader4[0] = (byte) cardCla;

        // P1 packs the record number from bit 3 up and the key index in the low bits, with bit 7
        // set when the revision is below 3. dfRecNum 1 and keyIndex 3 give 128 + 8 + 3 = 0x8B, or
        // 0x0B otherwise.
        byte p1 = (byte) ((cardRevision < 3)
                ? (128 + (dfRecNum & 0xFF) * 8 + (keyIndex & 0xFF))
                : (((dfRecNum & 0xFF) * 8) + (keyIndex & 0xFF)));
        // P2 is sfi times 8, plus 1 for revision 3 and above: sfi 2 gives 0x10 or 0x11.
        byte p2 = (byte) ((cardRevision < 3)
                ? ((sfi & 0xFF) * 8)
                : (((sfi & 0xFF) * 8) + 1));

        ApduBuffer buf = new ApduBuffer();
        buf.initCommand((byte) cardCla, (byte) 0x8A, p1, p2, challenge8.length, challenge8);
        // Le 00 so the card returns its full answer.
        buf.appendByte((byte) 0);
        Tx tx = cardTxrxApdu(buf);
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
        // Any status other than 9000 leaves outKif and outKvc untouched and returns an empty
        // array.
        if (sw[0].sw1() != (byte) 0x90 || sw[0].sw2() != 0x00) {
            return new byte[0];
        }
        byte[] resp = tx.response();
        // Revision 2 takes KIF from the default table by key index, clamped to the last entry
        // (keyIndex 5 reads index 3, 0x30). KVC comes from the first response byte.
        if (cardRevision == 2) {
            outKif[0] = DFLT_CAL_REV2_RT_KIF[Math.min(0xFF & keyIndex, DFLT_CAL_REV2_RT_KIF.length - 1)];
            outKvc[0] = resp[0];
        } else {
            // Otherwise KIF is response byte 5 unless that byte is FF, in which case the default
            // table supplies it. KIF and KVC (byte 6) are zero when the response is shorter.
            outKif[0] = (resp.length > 5 && (resp[5] & 0xFF) == 0xFF)
                    ? DFLT_CAL_REV2_RT_KIF[Math.min(0xFF & keyIndex, DFLT_CAL_REV2_RT_KIF.length - 1)]
                    : (resp.length > 5 ? resp[5] : 0);
            outKvc[0] = resp.length > 6 ? resp[6] : 0;
        }
        return Arrays.copyOf(resp, resp.length - 2);
    }

    /**
     * Derives KIF and KVC from an already built open-session header and response body, without
     * sending a command. A header CLA of 94 or P1 bit 7 marks revision 2, and the low three bits
     * of P1 give the key index. Header 00 8A 8B means revision 2 with index 3, giving KIF 0x30 and
     * KVC from body byte 0. Without a usable header, index 1 and the non-revision-2 rule apply.
     */
    public void kifKvcFromOpenSession(byte[] cardHeader, byte[] body,
                                      byte[] outKif, byte[] outKvc) {
        boolean rev2 = false;
        int keyIndex = 1;
        if (cardHeader != null && cardHeader.length >= 3) {
            int cla = cardHeader[0] & 0xFF;
            // Sign extension of this byte does not matter, since only bit 7 and the low three bits
            // are tested.
            int p1 = cardHeader[2];
            rev2 = (cla == 0x94) || ((p1 & 0x80) != 0);
            keyIndex = p1 & 0x07;
        }
        // A null body is treated as empty, so every index check below falls back to zero or to the
        // table.
        byte[] b = (body != null) ? body : new byte[0];
        if (rev2) {
            outKif[0] = DFLT_CAL_REV2_RT_KIF[Math.min(keyIndex, DFLT_CAL_REV2_RT_KIF.length - 1)];
            outKvc[0] = b.length > 0 ? b[0] : 0;
        } else {
            outKif[0] = (b.length > 5 && (b[5] & 0xFF) == 0xFF)
                    ? DFLT_CAL_REV2_RT_KIF[Math.min(keyIndex, DFLT_CAL_REV2_RT_KIF.length - 1)]
                    : (b.length > 5 ? b[5] : 0);
            outKvc[0] = b.length > 6 ? b[6] : 0;
        }
    }

    /**
     * OPEN SESSION APDU = 4-byte head + optional Lc + body + 0x00.
     */
    public static byte[] completeOpenSessionApdu(byte[] head, byte[] samResponse) {
        // A null SAM response counts as empty.
        byte[] samData = (samResponse != null) ? samResponse : new byte[0];
        // Without a full 4-byte header, only the SAM bytes plus a trailing 00 are returned.
        if (head == null || head.length < 4) {
            byte[] out = new byte[samData.length + 1];
            System.arraycopy(samData, 0, out, 0, samData.length);
            return out;
        }
        // A bare header, or one whose fifth byte already equals the SAM data length, is rebuilt as
        // header, fresh Lc, data and 00; head 00 8A 0B 01 with 8 data bytes yields 14 bytes. Any
        // other head is kept as it is and followed directly by the data and 00.
        if (head.length == 4
                || (head.length == 5 && (head[4] & 0xFF) == samData.length)) {
            byte[] c = new byte[6 + samData.length];
            System.arraycopy(head, 0, c, 0, 4);
            c[4] = (byte) samData.length;
            System.arraycopy(samData, 0, c, 5, samData.length);
            c[5 + samData.length] = 0;
            return c;
        }
        byte[] c = new byte[head.length + samData.length + 1];
        System.arraycopy(head, 0, c, 0, head.length);
        System.arraycopy(samData, 0, c, head.length, samData.length);
        c[head.length + samData.length] = 0;
        return c;
    }

    /** Strips the trailing Le byte(s) from a command APDU before it is digested. */
    public static byte[] commandBytesForDigest(byte[] command) {
        // Commands shorter than 6 bytes carry no Le to strip and are returned as given, null
        // included.
        if (command == null || command.length < 6) {
            return command;
        }
        // In short form the fifth byte is Lc; a zero here can also be the extended-length marker.
        int lc = command[4] & 0xFF;
        if (lc == 0) {
            // Six bytes with a zero fifth byte means header, 00 and one trailing Le byte, which is
            // removed.
            if (command.length == 6) {
                return Arrays.copyOf(command, 5);
            }
            if (command.length >= 9) {
                // Extended form is 00 then a two-byte length. Data length L gives 7 + L + 2 bytes
                // in total, and dropping the two trailing Le bytes leaves 7 + L.
                int dataLen = ((command[5] & 0xFF) << 8) | (command[6] & 0xFF);
                int expected = 4 + 3 + dataLen + 2;
                if (command.length == expected) {
                    return Arrays.copyOf(command, 6 + 1 + dataLen);
                }
            }
            return command;
        }
        // Short command with a one-byte Le: Lc 3 in a 9-byte command keeps the first 8 bytes.
        if (command.length == 5 + lc + 1) {
            return Arrays.copyOf(command, 5 + lc);
        }
        // Three trailing bytes starting with 00 are treated as an extended Le and removed.
        if (command.length == 5 + lc + 3 && command[5 + lc] == 0) {
            return Arrays.copyOf(command, 5 + lc);
        }
        // Any other layout is digested unchanged.
        return command;
    }

    /** SAM Digest Init: the two given bytes precede the data. */
    public void digestInit(byte samCla, byte digestInitCla, byte digestInitIns,
                           byte[] data, int dataLen, Sw[] sw, long[] totalMicros)
            throws SmartcardException {
        ApduBuffer buf = new ApduBuffer();
        // Lc counts the two prefix bytes plus the data, so dataLen 5 gives Lc 7.
        buf.initCommand(samCla, (byte) 0x8A, (byte) 0x00, (byte) 0xFF, dataLen + 2, null);
        buf.appendByte(digestInitCla);
        buf.appendByte(digestInitIns);
        // dataLen, not data.length, decides how much of data is used, and data is never read when
        // dataLen is zero.
        if (dataLen > 0) {
            buf.appendBytes(data, 0, dataLen);
        }
        Tx tx = samTxrxApdu(buf);
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
    }

    public void digestUpdate(byte samCla, byte[] data, Sw[] sw, long[] totalMicros)
            throws SmartcardException {
        ApduBuffer buf = new ApduBuffer();
        buf.initCommand(samCla, (byte) 0x8C, (byte) 0x00, (byte) 0x00, data.length, data);
        Tx tx = samTxrxApdu(buf);
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
    }

    public void digestUpdateHex(byte samCla, String hexData, Sw[] sw, long[] totalMicros)
            throws SmartcardException {
        // The hex is parsed before anything reaches the SAM.
        digestUpdate(samCla, Hex.parseStrict(hexData), sw, totalMicros);
    }

    public void digestUpdateCommand(byte samCla, byte[] commandApdu, Sw[] sw, long[] totalMicros)
            throws SmartcardException {
        // The Le byte or bytes are stripped before the command goes to the SAM digest.
        digestUpdate(samCla, commandBytesForDigest(commandApdu), sw, totalMicros);
    }

    public void digestUpdateCommandHex(byte samCla, String hexApdu, Sw[] sw, long[] totalMicros)
            throws SmartcardException {
        digestUpdateCommand(samCla, Hex.parseStrict(hexApdu), sw, totalMicros);
    }

    public String digestClose(byte samCla, Sw[] sw, long[] totalMicros)
            throws SmartcardException {
        ApduBuffer buf = new ApduBuffer();
        // Asks for a 4-byte answer (length byte 04, no data) and returns its data part as hex.
        buf.initCommand(samCla, (byte) 0x8E, (byte) 0x00, (byte) 0x00, 4, null);
        Tx tx = samTxrxApdu(buf);
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
        if (tx.response().length < 2) {
            return "";
        }
        return Hex.toHex(tx.response(), 0, tx.response().length - 2);
    }

    public String closeSecureSession(byte samCla, String ticketHex,
                                     Sw[] sw, long[] totalMicros)
            throws SmartcardException {
        // The hex ticket becomes the data of the card's close command.
        byte[] ticket = Hex.parseStrict(ticketHex);
        ApduBuffer buf = new ApduBuffer();
        // P1 is 80 here, against 00 in digestClose, and an Le of 00 follows the ticket.
        buf.initCommand(samCla, (byte) 0x8E, (byte) 0x80, (byte) 0x00, ticket.length, ticket);
        buf.appendByte((byte) 0);
        Tx tx = cardTxrxApdu(buf);
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
        // A response shorter than a status word gives an empty string.
        if (tx.response().length < 2) {
            return "";
        }
        return Hex.toHex(tx.response(), 0, tx.response().length - 2);
    }

    public void digestAuth(byte samCla, String closeRespHex, Sw[] sw, long[] totalMicros)
            throws SmartcardException {
        byte[] data = Hex.parseStrict(closeRespHex);
        ApduBuffer buf = new ApduBuffer();
        // Passes the card's close answer to the SAM; only the status word is kept.
        buf.initCommand(samCla, (byte) 0x82, (byte) 0x00, (byte) 0x00, data.length, data);
        Tx tx = samTxrxApdu(buf);
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
    }

    /** Update Record on the card; digests the command and, on 9000, its response. */
    public void updateRecord(byte cardCla, byte samCla, byte sfi,
                                    byte recNum, String updateDataHex,
                                    Sw[] sw, long[] totalMicros) throws SmartcardException {
        // Builds the card command as hex: CLA, DC, record number, P2 = sfi*8 + 4, Lc as the data
        // byte count, then the data. sfi 7 gives P2 0x3C, and 12 hex digits give Lc 06. Lc is
        // masked to one byte, so data longer than 255 bytes wraps.
        String header = String.format("%02X%02X%02X%02X%02X%s",
                cardCla & 0xFF, 0xDC, recNum & 0xFF,
                (sfi * 8 + 0x04) & 0xFF, updateDataHex.length() / 2 & 0xFF,
                updateDataHex);
        // The command is digested before it goes to the card, and the card's response only on
        // 9000. sw[0] ends up holding the last status written, which after success is the SAM's.
        digestUpdateCommandHex(samCla, header, sw, totalMicros);
        Tx tx = cardTx(Hex.parseStrict(header));
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
        if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00) {
            digestUpdateHex(samCla, Hex.toHex(tx.response()), sw, totalMicros);
        }
    }

    public void appendRecord(byte cardCla, byte samCla, byte sfi,
                                    String updateDataHex,
                                    Sw[] sw, long[] totalMicros) throws SmartcardException {
        // Same layout with INS E2, P1 00 and P2 = sfi*8 with no low bits, so sfi 7 gives 0x38.
        String header = String.format("%02X%02X%02X%02X%02X%s",
                cardCla & 0xFF, 0xE2, 0x00,
                (sfi * 8) & 0xFF, updateDataHex.length() / 2 & 0xFF,
                updateDataHex);
        digestUpdateCommandHex(samCla, header, sw, totalMicros);
        Tx tx = cardTx(Hex.parseStrict(header));
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
        if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00) {
            digestUpdateHex(samCla, Hex.toHex(tx.response()), sw, totalMicros);
        }
    }

    public void invalidate(byte cardCla, byte samCla, String id0102Hex,
                                  Sw[] sw, long[] totalMicros) throws SmartcardException {
        // INS 04 with P1, P2 and the fifth byte all 00, followed by the bytes of id0102Hex.
        String header = String.format("%02X%02X%02X%02X%02X%s",
                cardCla & 0xFF, 0x04, 0x00, 0x00, 0x00, id0102Hex);
        // Uses the same order as updateRecord: digest the command first, then digest the response
        // on 9000.
        digestUpdateCommandHex(samCla, header, sw, totalMicros);
        Tx tx = cardTx(Hex.parseStrict(header));
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
        if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00) {
            digestUpdateHex(samCla, Hex.toHex(tx.response()), sw, totalMicros);
        }
    }

    public void rehabilitate(byte cardCla, byte samCla, String id0102Hex,
                                    Sw[] sw, long[] totalMicros) throws SmartcardException {
        // Same as invalidate but with INS 44.
        String header = String.format("%02X%02X%02X%02X%02X%s",
                cardCla & 0xFF, 0x44, 0x00, 0x00, 0x00, id0102Hex);
        digestUpdateCommandHex(samCla, header, sw, totalMicros);
        Tx tx = cardTx(Hex.parseStrict(header));
        totalMicros[0] += tx.micros();
        sw[0] = swOf(tx.response());
        if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == 0x00) {
            digestUpdateHex(samCla, Hex.toHex(tx.response()), sw, totalMicros);
        }
    }

    /**
     * Sends the caller's raw hex to the card unchanged, with no digest step.
     */
    public Tx cardSendRawHex(String apduHex, long[] totalMicros)
            throws SmartcardException {
        Tx tx = cardTx(Hex.parseStrict(apduHex));
        totalMicros[0] += tx.micros();
        return tx;
    }

    /** Default KIF values for Calypso rev2, indexed by key index. */
    private static final byte[] DFLT_CAL_REV2_RT_KIF = {0x00, 0x21, 0x27, 0x30};

    /** APDU exchange result: raw response bytes plus duration in microseconds. */
    public record Tx(byte[] response, long micros) {
    }

    /**
     * Status word pair. Bytes are signed, so constants above 0x7F must be compared through a byte
     * cast, as the callers do.
     */
    public record Sw(byte sw1, byte sw2) {
    }
}
