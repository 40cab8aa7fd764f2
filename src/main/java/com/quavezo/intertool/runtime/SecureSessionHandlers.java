/*
 * Runs Calypso secure sessions between a card and a SAM for three gateway commands and records
 * each outcome in a GatewayReply as a short byte status. handleF0 performs one fixed sequence:
 * select the application, get the SAM diversifier and challenge, open the session, apply one
 * optional modification, then close and have the SAM authenticate. It stops at the first status
 * word other than 9000 and reports a stage code. handleF1 walks a tag stream of AIDs and records,
 * opens sessions on demand, and closes and reopens them when a running size estimate passes a
 * limit derived from the FCI; it collects per-record errors instead of stopping. handleF2 replays
 * a caller-supplied script of open, command and close elements, passes each card command and
 * response through the SAM digest, and stops at the first failure. All three handlers first return
 * an empty payload when no card is connected or no SAM is present, and they share the error
 * layouts, the three-step close and the length-prefixed reader.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.CalypsoApp;
import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.domain.FciParser;
import com.quavezo.intertool.core.protocol.ProtocolConstants;
import com.quavezo.intertool.core.protocol.ResponseFormatter;
import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.SmartcardException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds only static handlers and helpers; each handler keeps its session state in local variables
 * for the length of one call.
 */
public final class SecureSessionHandlers {
    private SecureSessionHandlers() {}

    /**
     * Runs one complete secure session for a single modification. The payload is read as: byte 1
     * sub-command, byte 3 card revision, byte 4 key index, byte 5 SFI, byte 6 record number, byte
     * 9 AID length, and the AID from byte 10. For sub-commands 1 and 2 a data length byte and the
     * data follow. Bytes 0, 2, 7 and 8 are not read. Every reply from this handler is sent with a
     * duration of 0.
     */
    public static void handleF0(
            AgentRuntimeContext context,
            CalypsoOperations operations,
            byte[] payload,
            String commandHex,
            GatewayReply reply,
            AtomicBoolean cancelRequested
    ) throws SmartcardException {
        // One-element arrays are passed into each operations call so sw[0] can be checked right
        // after it. totalMicros[0] collects timings, starting with the select step's micros.
        long[] totalMicros = {0L};
        CalypsoOperations.Sw[] sw = {new CalypsoOperations.Sw((byte) 0, (byte) 0)};

        // Without a connected card or a SAM nothing can run, so the reply is an empty payload
        // rather than a status.
        if (!context.transport.isCardConnected()) {
            reply.setHexPayload(new byte[]{}, 0L);
            return;
        }

        if (!context.transport.isSamPresent()) {
            reply.setHexPayload(new byte[]{}, 0L);
            return;
        }

        // Ten bytes is the fixed header up to and including the AID length byte at index 9;
        // shorter input gets 8F00.
        if (payload.length < 10) {
            reply.setHexPayload(new byte[]{(byte) 0x8F, 0x00}, 0L);
            return;
        }
        int sub = payload[1] & 0xff;
        int cardRevision = payload[3] & 0xff;
        byte keyIndex = payload[4];
        byte sfi = payload[5];
        byte recordNumber = payload[6];
        int aidLen = payload[9] & 0xff;

        // Example: aidLen 7 needs at least 17 bytes, with the AID at indices 10 to 16.
        if (payload.length < 10 + aidLen) {
            context.trace(cardRevision + " APDU length " + payload.length + " < header+aid+dataLen byte (need " + (10 + aidLen) + "" + aidLen);
            reply.setHexPayload(new byte[]{(byte) 0x8F, 0x00}, 0L);
            return;
        }

        byte[] aid = Arrays.copyOfRange(payload, 10, 10 + aidLen);
        context.trace("" + Hex.toHex(aid) + "" + aidLen);

        int dataLen = 0;
        String data = "";
        // Only update (1) and append (2) carry record data. For other sub-commands, data stays
        // empty when it is passed to invalidate or rehabilitate.
        if (sub == 0x01 || sub == 0x02) {
            if (payload.length < 11 + aidLen) {
                context.trace("F0: sub: " + sub + " APDU length " + payload.length + " < header+aid+dataLen byte (need " + (11 + aidLen) + "" + aidLen);
                reply.setHexPayload(new byte[]{(byte) 0x8F, 0x00}, 0L);
                return;
            }
            // Example: aidLen 7 puts the data length byte at index 17. A dataLen of 29 then needs
            // 47 bytes in all, with the data at indices 18 to 46.
            dataLen = payload[10 + aidLen] & 0xff;
            if (payload.length < 11 + aidLen + dataLen) {
                context.trace("" + payload.length + " < " + (11 + aidLen + dataLen) + " (11+aidLen+dataLen); aidLen=" + aidLen + " dataLen=" + dataLen);
                reply.setHexPayload(new byte[]{(byte) 0x8F, 0x00}, 0L);
                return;
            }
            byte[] dataBytes = Arrays.copyOfRange(payload, 11 + aidLen, 11 + aidLen + dataLen);
            data = Hex.toHex(dataBytes);
            context.trace("F0: record(hex)=" + data + " (" + (dataLen * 2) + " hex chars)");
        }

        // Passed to openSecureSession as a one-element array; its element is the class byte for
        // every later card command in this session.
        byte[] cardCla = new byte[1];
        CalypsoOperations.Tx selectApp = operations.selectApplicationTx((byte) 0, aid);
        totalMicros[0] += selectApp.micros();
        sw[0] = operations.swOf(selectApp.response());
        // 6283 is accepted alongside 9000 for the selection. Any other status ends with stage 01
        // followed by the status word.
        if (!((sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00)
                || (sw[0].sw1() == (byte) 0x62 && sw[0].sw2() == (byte) 0x83))) {
            reply.setHexPayload(new byte[]{0x01, sw[0].sw1(), sw[0].sw2()}, 0L);
            return;
        }

        // The FCI of the select response supplies the card serial number, trimmed to csnLen, which
        // is sent to the SAM (class 0x80) with select diversifier.
        CalypsoApp app = new CalypsoApp();
        FciParser.clappFromFci(app, selectApp.response(), selectApp.response().length);
        operations.selectDiversifier((byte) 0x80, Arrays.copyOf(app.csn, app.csnLen), sw, totalMicros);

        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00)) {
            reply.setHexPayload(new byte[]{0x02, sw[0].sw1(), sw[0].sw2()}, 0L);
            return;
        }

        // The SAM challenge feeds the open-session command. Stage codes 02 to 05 mark, in order,
        // diversifier, challenge, open and digest-init failures.
        byte[] challenge = operations.getChallenge((byte) 0x80, sw, totalMicros);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00)) {
            reply.setHexPayload(new byte[]{0x03, sw[0].sw1(), sw[0].sw2()}, 0L);
            return;
        }

        byte[] kif = new byte[1];
        byte[] kvc = new byte[1];
        // kif and kvc are read after this call and handed to digestInit together with the full
        // open response.
        byte[] openResp = operations.openSecureSession(cardRevision, cardCla, challenge, keyIndex, sfi, recordNumber, kif, kvc, sw, totalMicros);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00)) {
            reply.setHexPayload(new byte[]{0x04, sw[0].sw1(), sw[0].sw2()}, 0L);
            return;
        }

        // digestInit runs before the modification so that the session digest starts from the
        // card's open response.
        operations.digestInit((byte) 0x80, kif[0], kvc[0], openResp, openResp.length, sw, totalMicros);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00)) {
            reply.setHexPayload(new byte[]{0x05, sw[0].sw1(), sw[0].sw2()}, 0L);
            return;
        }

        // Sub 1 updates the record at recordNumber, sub 2 appends to the SFI, and subs 3 and 4
        // invalidate and rehabilitate. Any other sub value sends nothing and counts as success, so
        // the session is still opened and closed. A failure here reports F2.
        switch (sub) {
            case 0x01:
                operations.updateRecord(cardCla[0], (byte) 0x80, sfi, recordNumber, data, sw, totalMicros);
                break;
            case 0x02:
                operations.appendRecord(cardCla[0], (byte) 0x80, sfi, data, sw, totalMicros);
                break;
            case 0x03:
                operations.invalidate(cardCla[0], (byte) 0x80, data, sw, totalMicros);
                break;
            case 0x04:
                operations.rehabilitate(cardCla[0], (byte) 0x80, data, sw, totalMicros);
                break;
            default:
                sw[0] = new CalypsoOperations.Sw((byte) 0x90, (byte) 0x00);
                break;
        }
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00)) {
            reply.setHexPayload(new byte[]{(byte) 0xF2, sw[0].sw1(), sw[0].sw2()}, 0L);
            return;
        }

        // Closing runs in three steps: SAM digest close, card close carrying that digest, then SAM
        // authentication of the card's answer. These are reported as A1, A2 and A3, the same codes
        // closeSession returns.
        String digest = operations.digestClose((byte) 0x80, sw, totalMicros);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00)) {
            reply.setHexPayload(new byte[]{(byte) 0xA1, sw[0].sw1(), sw[0].sw2()}, 0L);
            return;
        }

        String closeResp = operations.closeSecureSession(cardCla[0], digest, sw, totalMicros);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00)) {
            reply.setHexPayload(new byte[]{(byte) 0xA2, sw[0].sw1(), sw[0].sw2()}, 0L);
            return;
        }

        operations.digestAuth((byte) 0x80, closeResp, sw, totalMicros);
        if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00)) {
            reply.setHexPayload(new byte[]{(byte) 0xA3, sw[0].sw1(), sw[0].sw2()}, 0L);
            return;
        }

        // Only a run that passes every step answers 9000.
        reply.setHexPayload(new byte[]{(byte) 0x90, 0x00}, 0L);
    }

    /**
     * Writes a stream of records under secure sessions and keeps going after errors. Each element
     * starts with a tag byte: 0x00 ends the stream, 0xAA is followed by a length byte and an AID,
     * and 0xEE by SFI, file type, record number, data length and data. Any other byte is skipped
     * one at a time. The reply lists the error entries in the order they occurred, then the
     * written count, the error count and 9000, sent with a duration of 0.
     */
    public static void handleF1(
            AgentRuntimeContext context,
            CalypsoOperations operations,
            byte[] payload,
            String commandHex,
            GatewayReply reply,
            AtomicBoolean cancelRequested
    ) throws SmartcardException {
        if (!context.transport.isCardConnected()) {
            reply.setHexPayload(new byte[]{}, 0L);
            return;
        }

        if (!context.transport.isSamPresent()) {
            reply.setHexPayload(new byte[]{}, 0L);
            return;
        }

        // State carried across elements: the CSN, card revision and size limit come from the last
        // successful selection. sessionOpen tracks whether a session is running, and
        // update_data_size adds up the cost of the records in it.
        byte[] cardCla = new byte[1];
        byte[] csn = new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        String aidHex = "";
        int errorCount = 0;
        boolean sessionOpen = false;
        // Revision 3 is assumed until an AID selection supplies one.
        int cardRevision = 3;
        int update_data_size = 0, session_mod_size = 0, written = 0;

        for (int index = 0; index < payload.length; index++) {
            int tag = payload[index] & 0xff;
            if (tag == 0x00) {
                break;
            }
            // A missing length byte, a zero length or an AID that runs past the end adds entry AA
            // 01 6F00. Setting index to payload.length then ends the loop.
            if (tag == 0xAA) {
                int lenIndex = index + 1;
                if (lenIndex >= payload.length) {
                    appendAaError(out, (byte) 0x6f, (byte) 0x00);
                    errorCount++;
                    index = payload.length;
                } else {
                    int aidLen = payload[lenIndex] & 0xff;
                    int aidStart = index + 2;
                    int aidEnd = aidStart + aidLen;
                    if (aidLen == 0 || aidEnd > payload.length) {
                        appendAaError(out, (byte) 0x6f, (byte) 0x00);
                        errorCount++;
                        index = payload.length;
                    } else {
                        byte[] aid = Arrays.copyOfRange(payload, aidStart, aidEnd);
                        aidHex = Hex.toHex(aid);
                        context.trace("" + aidHex);
                        // A session still open from the previous application is closed before the
                        // new selection. A failed close is reported with its status, sessionOpen
                        // is cleared either way, and the close timing goes to a throwaway array.
                        if (sessionOpen) {
                            CalypsoOperations.Sw[] closeSw = {new CalypsoOperations.Sw((byte) 0, (byte) 0)};
                            sessionOpen = false;
                            if (closeSession(operations, cardCla[0], (byte) 0x80, closeSw, new long[1]) != 0) {
                                appendAaError(out, closeSw[0].sw1(), closeSw[0].sw2());
                                errorCount++;
                            }
                        }

                        CalypsoOperations.Tx selectApp = operations.selectApplicationTx((byte) 0, aid);
                        CalypsoOperations.Sw sw = operations.swOf(selectApp.response());
                        // Only 9000 counts as a successful selection here. On failure the previous
                        // CSN and size limit stay in place and no session is open.
                        if (sw.sw1() == (byte) 0x90 && sw.sw2() == (byte) 0x00) {
                            CalypsoApp app = new CalypsoApp();
                            FciParser.clappFromFci(app, selectApp.response(), selectApp.response().length);
                            csn = Arrays.copyOf(app.csn, app.csnLen);
                            // FCI revision bytes of 0x20 and above give card revision 3, lower
                            // ones revision 2. rb is only traced.
                            cardRevision = ((app.calypsoRevision & 0xff) >= 0x20) ? 3 : 2;
                            int rb = (cardRevision >= 3) ? 0x00 : 0x94;
                            context.trace("" + String.format("", app.calypsoRevision & 0xff) + "" + cardRevision + "" + String.format("", rb));
                            // The limit is 2 raised to (byteSel + 25) / 4, truncated. byteSel 3
                            // gives 2^7 = 128, byteSel 6 gives 2^7.75 ≈ 215.3 and so 215, and
                            // byteSel 0 gives about 76.1 and so 76.
                            session_mod_size = (int) Math.pow(2, ((app.byteSel & 0xff) + 25.0) / 4.0);
                            context.trace("session_mod_size:" + String.format("", app.byteSel & 0xff) + " -->" + String.format("", session_mod_size));
                            // Setting index to aidEnd - 1 lets the loop's increment land on the
                            // first byte after the AID.
                            index = aidEnd - 1;
                        } else {
                            appendAaError(out, sw.sw1(), sw.sw2());
                            errorCount++;
                            index = aidEnd - 1;
                        }
                    }
                }
            } else if (tag == 0xEE) {
                // The five header bytes (tag, SFI, file type, record number, data length) must all
                // exist. For example, an EE at index 6 of a 10-byte payload fails because index 10
                // is past the end. The error then carries SFI and record 00 and stops the loop.
                if (index + 4 >= payload.length) {
                    appendEeError(out, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x6f, (byte) 0x00);
                    errorCount++;
                    index = payload.length;
                } else {
                    byte sfiValue = payload[index + 1];
                    byte fileType = payload[index + 2];
                    byte recNo = payload[index + 3];
                    int dataLen = payload[index + 4] & 0xff;
                    int dataStart = index + 5;
                    int dataEnd = dataStart + dataLen;
                    if (dataEnd > payload.length) {
                        appendEeError(out, sfiValue, recNo, (byte) 0x02, (byte) 0x6f, (byte) 0x00);
                        errorCount++;
                        index = payload.length;
                    } else {
                        byte[] recordBytes = Arrays.copyOfRange(payload, dataStart, dataEnd);
                        index = dataEnd - 1; // a failed record's data is skipped too, never read as tags
                        String data = Hex.toHex(recordBytes);
                        String fileTypeHex = String.format("", fileType & 0xff);
                        context.trace("" + aidHex + " fileType=" + fileTypeHex + ""
                                + String.format("", sfiValue & 0xff) + " numRec="
                                + String.format("", recNo & 0xff) + " recSize=" + dataLen);
                        CalypsoOperations.Sw[] sw = {new CalypsoOperations.Sw((byte) 0, (byte) 0)};
                        long[] totalMicros = {0L};
                        // Each record costs its data length plus 5 toward the session limit; a
                        // 29-byte record adds 34.
                        int n = (dataLen + 5);
                        update_data_size += n;
                        context.trace(">> update_data_size: " + String.format("", update_data_size));
                        context.trace(">> sessionOpenStatus: " + sessionOpen);

                        // Close the running session when the modification buffer would overflow
                        boolean proceed = true;
                        // This only applies to a running session. On a clean close the count
                        // restarts at this record's cost, and the record then opens the next
                        // session. Stage codes 07, 08 and 09 mark failures of digest close, card
                        // close and SAM authentication, and any of them skips this record.
                        if ((update_data_size > session_mod_size) && sessionOpen) {
                            context.trace(">> update_data_size exceeds session_mod_size: " + String.format("", session_mod_size));
                            sessionOpen = false;
                            String digest = operations.digestClose((byte) 0x80, sw, totalMicros);
                            if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
                                String res = operations.closeSecureSession(cardCla[0], digest, sw, totalMicros);
                                if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
                                    operations.digestAuth((byte) 0x80, res, sw, totalMicros);
                                    if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
                                        update_data_size = n;
                                    } else {
                                        appendEeError(out, sfiValue, recNo, (byte) 0x09, sw[0].sw1(), sw[0].sw2());
                                        errorCount++;
                                        proceed = false;
                                    }
                                } else {
                                    appendEeError(out, sfiValue, recNo, (byte) 0x08, sw[0].sw1(), sw[0].sw2());
                                    errorCount++;
                                    proceed = false;
                                }
                            } else {
                                // After a failed digest close, digest close is tried once more. If
                                // it answers 9000, the card session is closed without SAM
                                // authentication, and that result is not reported.
                                appendEeError(out, sfiValue, recNo, (byte) 0x07, sw[0].sw1(), sw[0].sw2());
                                errorCount++;
                                digest = operations.digestClose((byte) 0x80, sw, totalMicros);
                                if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
                                    operations.closeSecureSession(cardCla[0], digest, sw, totalMicros);
                                }
                                proceed = false;
                            }
                        }
                        if (proceed) {
                            // A session is opened on demand for the first record after a selection
                            // or a close. The steps are diversifier, challenge, open with key
                            // index 01 on this record's SFI and record 00, then digest init,
                            // reported as 02, 03, 04 and 05. A cancel seen between steps stops the
                            // sequence with sessionOpen still false, and the loop then exits at
                            // its cancel check.
                            if (!sessionOpen) {
                                operations.selectDiversifier((byte) 0x80, csn, sw, totalMicros);
                                if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
                                    if (!cancelRequested.get()) {
                                        byte[] challenge = operations.getChallenge((byte) 0x80, sw, totalMicros);
                                        if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
                                            if (!cancelRequested.get()) {
                                                byte[] kif = new byte[1];
                                                byte[] kvc = new byte[1];
                                                byte[] open = operations.openSecureSession(cardRevision, cardCla, challenge, (byte) 0x01, sfiValue, (byte) 0x00, kif, kvc, sw, totalMicros);
                                                if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
                                                    if (!cancelRequested.get()) {
                                                        operations.digestInit((byte) 0x80, kif[0], kvc[0], open, open.length, sw, totalMicros);
                                                        if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
                                                            if (!cancelRequested.get()) {
                                                                sessionOpen = true;
                                                            }
                                                        } else {
                                                            // A digest-init failure closes the card session
                                                            // through tryCloseSecureSession. A failure to open
                                                            // (stage 04) sends no close.
                                                            appendEeError(out, sfiValue, recNo, (byte) 0x05, sw[0].sw1(), sw[0].sw2());
                                                            errorCount++;
                                                            tryCloseSecureSession(operations, cardCla[0], (byte) 0x80, sw, totalMicros);
                                                        }
                                                    }
                                                } else {
                                                    appendEeError(out, sfiValue, recNo, (byte) 0x04, sw[0].sw1(), sw[0].sw2());
                                                    errorCount++;
                                                }
                                            }
                                        } else {
                                            appendEeError(out, sfiValue, recNo, (byte) 0x03, sw[0].sw1(), sw[0].sw2());
                                            errorCount++;
                                        }
                                    }
                                } else {
                                    appendEeError(out, sfiValue, recNo, (byte) 0x02, sw[0].sw1(), sw[0].sw2());
                                    errorCount++;
                                }
                            }

                            if (sessionOpen) {
                                // File types 02, 08 and 09 are updated at recNo and type 04 is
                                // appended. Other types send no command but still count as
                                // written.
                                switch (fileType & 0xff) {
                                    case 0x02:
                                    case 0x08:
                                    case 0x09:
                                        operations.updateRecord(cardCla[0], (byte) 0x80, sfiValue, recNo, data, sw, totalMicros);
                                        break;
                                    case 0x04:
                                        operations.appendRecord(cardCla[0], (byte) 0x80, sfiValue, data, sw, totalMicros);
                                        break;
                                    default:
                                        sw[0] = new CalypsoOperations.Sw((byte) 0x90, (byte) 0x00);
                                        break;
                                }

                                // The record counts as written only if no cancel has arrived. The
                                // index assignment repeats the one made before the record was
                                // processed.
                                if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
                                    if (!cancelRequested.get()) {
                                        index = dataEnd - 1;
                                        written++;
                                    }
                                } else {
                                    // A failed write closes the card session without SAM
                                    // authentication and marks the session closed, so the next
                                    // record opens a fresh one.
                                    appendEeError(out, sfiValue, recNo, (byte) 0x06, sw[0].sw1(), sw[0].sw2());
                                    errorCount++;
                                    tryCloseSecureSession(operations, cardCla[0], (byte) 0x80, sw, totalMicros);
                                    sessionOpen = false;
                                }
                            }
                        }
                    }
                }
            }
            // Cancel is checked after each element; a session that is still open is closed below
            // all the same.
            if (cancelRequested.get()) {
                break;
            }
        }

        // A session still running at the end is closed in the usual three steps. Any failure adds
        // one AA entry with the last status word; which step failed is not recorded.
        if (sessionOpen) {
            CalypsoOperations.Sw[] sw = {new CalypsoOperations.Sw((byte) 0, (byte) 0)};
            long[] totalMicros = {0L};
            String digest = operations.digestClose((byte) 0x80, sw, totalMicros);
            if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
                String res = operations.closeSecureSession(cardCla[0], digest, sw, totalMicros);
                if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
                    operations.digestAuth((byte) 0x80, res, sw, totalMicros);
                }
            }
            if (!(sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00)) {
                appendAaError(out, sw[0].sw1(), sw[0].sw2());
                errorCount++;
            }
        }

        // The counts are written as their low bytes, so 256 written records appear as 00. For
        // example, three writes and no errors end the reply with 03 00 90 00.
        out.write(written & 0xff);
        out.write(errorCount & 0xff);
        out.write(0x90);
        out.write(0x00);
        reply.setHexPayload(out.toByteArray(), 0L);
    }

    /**
     * AA entry: four bytes, AA 01 then the status word. Used for stream-level, selection and
     * final-close errors.
     */
    private static void appendAaError(ByteArrayOutputStream out, byte sw1, byte sw2) {
        out.write(0xAA);
        out.write(0x01);
        out.write(sw1 & 0xff);
        out.write(sw2 & 0xff);
    }

    /**
     * EE entry: six bytes, being EE, SFI, record number, the step code passed as len (02 to 09 in
     * handleF1), then the status word.
     */
    private static void appendEeError(ByteArrayOutputStream out, byte sfiValue, byte recNo, byte len, byte sw1, byte sw2) {
        out.write(0xEE);
        out.write(sfiValue & 0xff);
        out.write(recNo & 0xff);
        out.write(len & 0xff);
        out.write(sw1 & 0xff);
        out.write(sw2 & 0xff);
    }

    /**
     * Closes the card session after a failure, without SAM authentication. The card close runs
     * only if digest close answered 9000, and the caller sees nothing beyond what is left in
     * sw[0].
     */
    private static void tryCloseSecureSession(
            CalypsoOperations operations,
            byte cardCla,
            byte samCla,
            CalypsoOperations.Sw[] sw,
            long[] totalMicros
    ) throws SmartcardException {
        String digest = operations.digestClose(samCla, sw, totalMicros);
        if (sw[0].sw1() == (byte) 0x90 && sw[0].sw2() == (byte) 0x00) {
            operations.closeSecureSession(cardCla, digest, sw, totalMicros);
        }
    }

    /**
     * Runs a caller-supplied script of secure-session elements and stops at the first failure.
     * 0xAA with a length and an AID selects and gets a challenge, and 4F 53 with a length-prefixed
     * open-session header opens the session. 0xCC with a length-prefixed APDU sends one command
     * through the digest, 43 53 closes, and 0x00 ends the script. Unlike the other handlers,
     * replies carry the accumulated totalMicros. Example: F2 AA 07 <7-byte AID> 4F 53 05 <5-byte
     * head> CC 05 <5-byte APDU> 43 53.
     */
    public static void handleF2(
            AgentRuntimeContext context,
            CalypsoOperations operations,
            byte[] payload,
            String commandHex,
            GatewayReply reply,
            AtomicBoolean cancelRequested
    ) throws SmartcardException {
        if (!context.transport.isCardConnected()) {
            reply.setHexPayload(new byte[]{}, 0L);
            return;
        }

        if (!context.transport.isSamPresent()) {
            reply.setHexPayload(new byte[]{}, 0L);
            return;
        }

        // cardCla is taken from the built open-session APDU. n counts the CC commands that
        // succeeded, so it is the zero-based index of a failing one.
        CalypsoOperations.Sw[] sw = {new CalypsoOperations.Sw((byte) 0, (byte) 0)};
        long[] totalMicros = {0L};
        byte[] challenge = null;
        byte cardCla = 0;
        boolean sessionOpen = false;
        int n = 0;
        int p = 0;

        // A leading F2 byte is skipped, so the script may start with or without it.
        if (payload.length > 0 && (payload[0] & 0xff) == 0xF2) {
            p = 1;
        }

        // Cancel is checked before each element. After a cancel the loop ends, any open session is
        // closed, and the reply is still 9000 if that close succeeds.
        while (p < payload.length && !cancelRequested.get()) {
            int tag = payload[p] & 0xff;
            if (tag == 0x00) {
                break;
            }

            // Bad AID lengths answer 01 6700. A session left open is closed first, and a failed
            // close answers with its A1, A2 or A3 code.
            if (tag == 0xAA) {
                int lenIndex = p + 1;
                if (lenIndex >= payload.length) {
                    fail(reply, (byte) 0x01, (byte) 0x67, (byte) 0x00, totalMicros[0]);
                    return;
                }
                int aidLen = payload[lenIndex] & 0xff;
                int aidStart = p + 2;
                int aidEnd = aidStart + aidLen;
                if (aidLen == 0 || aidEnd > payload.length) {
                    fail(reply, (byte) 0x01, (byte) 0x67, (byte) 0x00, totalMicros[0]);
                    return;
                }
                byte[] aid = Arrays.copyOfRange(payload, aidStart, aidEnd);
                context.trace("" + Hex.toHex(aid));
                if (sessionOpen) {
                    byte stage = closeSession(operations, cardCla, (byte) 0x80, sw, totalMicros);
                    if (stage != 0) {
                        fail(reply, stage, sw[0].sw1(), sw[0].sw2(), totalMicros[0]);
                        return;
                    }
                    sessionOpen = false;
                }
                CalypsoOperations.Tx selectTx = operations.selectApplicationTx((byte) 0x00, aid);
                totalMicros[0] += selectTx.micros();
                sw[0] = operations.swOf(selectTx.response());
                // As in handleF0, 6283 is accepted with 9000. The challenge obtained below is kept
                // for a later 4F 53 element.
                if (!(swOk(sw[0]) || (sw[0].sw1() == (byte) 0x62 && sw[0].sw2() == (byte) 0x83))) {
                    fail(reply, (byte) 0x01, sw[0].sw1(), sw[0].sw2(), totalMicros[0]);
                    return;
                }
                CalypsoApp app = new CalypsoApp();
                FciParser.clappFromFci(app, selectTx.response(), selectTx.response().length);
                operations.selectDiversifier((byte) 0x80, Arrays.copyOf(app.csn, app.csnLen), sw, totalMicros);
                if (!swOk(sw[0])) {
                    fail(reply, (byte) 0x02, sw[0].sw1(), sw[0].sw2(), totalMicros[0]);
                    return;
                }
                challenge = operations.getChallenge((byte) 0x80, sw, totalMicros);
                if (!swOk(sw[0])) {
                    fail(reply, (byte) 0x03, sw[0].sw1(), sw[0].sw2(), totalMicros[0]);
                    return;
                }
                context.trace("F2 challenge=" + Hex.toHex(challenge));
                p = aidEnd;
            } else if (tag == 0x4F) {
                // 4F must be followed by 53; a lone 4F is an unknown tag.
                if (p + 1 < payload.length && (payload[p + 1] & 0xff) == 0x53) {
                    // Opening needs a challenge from an earlier AA element; without one the reply
                    // is 04 6985.
                    if (challenge == null) {
                        fail(reply, (byte) 0x04, (byte) 0x69, (byte) 0x85, totalMicros[0]);
                        return;
                    }
                    int[] endOffset = new int[1];
                    byte[] openHead = readLenPayload(payload, p + 2, endOffset);
                    if (openHead == null) {
                        fail(reply, (byte) 0x04, (byte) 0x67, (byte) 0x00, totalMicros[0]);
                        return;
                    }
                    // completeOpenSessionApdu joins the script's header with the SAM challenge.
                    // The first byte of the result becomes the class byte that closeSession uses
                    // for the card.
                    byte[] apdu = CalypsoOperations.completeOpenSessionApdu(openHead, challenge);
                    cardCla = apdu[0];
                    context.trace("" + Hex.toHex(apdu));
                    CalypsoOperations.Tx tx = operations.cardTx(apdu);
                    totalMicros[0] += tx.micros();
                    sw[0] = operations.swOf(tx.response());
                    if (!swOk(sw[0])) {
                        fail(reply, (byte) 0x04, sw[0].sw1(), sw[0].sw2(), totalMicros[0]);
                        return;
                    }
                    // The last two bytes of the card response are its status word. The rest is the
                    // open data passed to kifKvcFromOpenSession and digestInit.
                    byte[] open = Arrays.copyOf(tx.response(), tx.response().length - 2);
                    byte[] kif = new byte[1];
                    byte[] kvc = new byte[1];
                    operations.kifKvcFromOpenSession(apdu, open, kif, kvc);
                    operations.digestInit((byte) 0x80, kif[0], kvc[0], open, open.length, sw, totalMicros);
                    if (!swOk(sw[0])) {
                        fail(reply, (byte) 0x05, sw[0].sw1(), sw[0].sw2(), totalMicros[0]);
                        return;
                    }
                    sessionOpen = true;
                    p = endOffset[0];
                } else {
                    context.trace("F2 unknown tag 0x" + String.format("", tag) + "" + p);
                    fail(reply, ProtocolConstants.ERR_TAG, (byte) 0x00, totalMicros[0]);
                    return;
                }
            } else if (tag == 0xCC) {
                // A CC outside a session answers 06, the command index n, then 6985. A missing,
                // overrunning or empty APDU gives 06 n 6700.
                if (!sessionOpen) {
                    fail(reply, (byte) 0x06, (byte) n, (byte) 0x69, (byte) 0x85, totalMicros[0]);
                    return;
                }
                int[] endOffset = new int[1];
                byte[] apdu = readLenPayload(payload, p + 1, endOffset);
                if (apdu == null || apdu.length == 0) {
                    fail(reply, (byte) 0x06, (byte) n, (byte) 0x67, (byte) 0x00, totalMicros[0]);
                    return;
                }
                context.trace("" + n + "] " + Hex.toHex(apdu));
                // The command goes into the SAM digest before it is sent. The card's full
                // response, status word included, goes in afterwards, before the card status is
                // checked.
                operations.digestUpdateCommand((byte) 0x80, apdu, sw, totalMicros);
                if (!swOk(sw[0])) {
                    // These bytes are copied because closeSession overwrites sw[0]. The reply
                    // therefore names the SAM failure, and the close result itself is not
                    // reported.
                    byte failSw1 = sw[0].sw1();
                    byte failSw2 = sw[0].sw2();
                    closeSession(operations, cardCla, (byte) 0x80, sw, totalMicros);
                    fail(reply, (byte) 0x06, (byte) n, failSw1, failSw2, totalMicros[0]);
                    return;
                }
                CalypsoOperations.Tx tx = operations.cardTx(apdu);
                totalMicros[0] += tx.micros();
                CalypsoOperations.Sw cardSw = operations.swOf(tx.response());
                operations.digestUpdate((byte) 0x80, tx.response(), sw, totalMicros);
                if (!swOk(sw[0])) {
                    byte failSw1 = sw[0].sw1();
                    byte failSw2 = sw[0].sw2();
                    closeSession(operations, cardCla, (byte) 0x80, sw, totalMicros);
                    fail(reply, (byte) 0x06, (byte) n, failSw1, failSw2, totalMicros[0]);
                    return;
                }
                // A card error is reported only after its response has been digested, and the
                // session is closed before replying.
                if (!swOk(cardSw)) {
                    closeSession(operations, cardCla, (byte) 0x80, sw, totalMicros);
                    fail(reply, (byte) 0x06, (byte) n, cardSw.sw1(), cardSw.sw2(), totalMicros[0]);
                    return;
                }
                n++;
                p = endOffset[0];
            } else if (tag == 0x43) {
                // 43 53 closes the running session. With no session the reply is A1 6985; the
                // element itself is two bytes long.
                if (p + 1 < payload.length && (payload[p + 1] & 0xff) == 0x53) {
                    if (!sessionOpen) {
                        fail(reply, (byte) 0xA1, (byte) 0x69, (byte) 0x85, totalMicros[0]);
                        return;
                    }
                    byte stage = closeSession(operations, cardCla, (byte) 0x80, sw, totalMicros);
                    if (stage != 0) {
                        fail(reply, stage, sw[0].sw1(), sw[0].sw2(), totalMicros[0]);
                        return;
                    }
                    sessionOpen = false;
                    p += 2;
                } else {
                    context.trace("F2 unknown tag 0x" + String.format("", tag) + "" + p);
                    fail(reply, ProtocolConstants.ERR_TAG, (byte) 0x00, totalMicros[0]);
                    return;
                }
            } else {
                // Unknown tags answer a two-byte reply of ERR_TAG and 00, and end the script.
                context.trace("F2 unknown tag 0x" + String.format("", tag) + "" + p);
                fail(reply, ProtocolConstants.ERR_TAG, (byte) 0x00, totalMicros[0]);
                return;
            }
        }

        // A session still open when the script ends is closed here, so a script need not end with
        // 43 53.
        if (sessionOpen) {
            byte stage = closeSession(operations, cardCla, (byte) 0x80, sw, totalMicros);
            if (stage != 0) {
                fail(reply, stage, sw[0].sw1(), sw[0].sw2(), totalMicros[0]);
                return;
            }
        }

        reply.setHexPayload(new byte[]{(byte) 0x90, 0x00}, totalMicros[0]);
    }

    /**
     * Reads a length byte at offset and the bytes it counts, returning null if either falls
     * outside payload. endOffset[0] is set only on success, to the index just after the data:
     * length 3 at offset 4 copies indices 5 to 7 and sets 8. A zero length returns an empty array.
     */
    private static byte[] readLenPayload(byte[] payload, int offset, int[] endOffset) {
        if (offset >= payload.length) {
            return null;
        }
        int len = payload[offset] & 0xff;
        int start = offset + 1;
        int end = start + len;
        if (end > payload.length) {
            return null;
        }
        endOffset[0] = end;
        return Arrays.copyOfRange(payload, start, end);
    }

    /**
     * Runs the three closing steps and returns 0 on success or the code of the failing step: A1
     * for digest close, A2 for card close, A3 for SAM authentication. sw[0] then holds the failing
     * status.
     */
    private static byte closeSession(
            CalypsoOperations operations,
            byte cardCla,
            byte samCla,
            CalypsoOperations.Sw[] sw,
            long[] totalMicros
    ) throws SmartcardException {
        String digest = operations.digestClose(samCla, sw, totalMicros);
        if (!swOk(sw[0])) {
            return (byte) 0xA1;
        }

        String close = operations.closeSecureSession(cardCla, digest, sw, totalMicros);
        if (!swOk(sw[0])) {
            return (byte) 0xA2;
        }

        operations.digestAuth(samCla, close, sw, totalMicros);
        if (!swOk(sw[0])) {
            return (byte) 0xA3;
        }

        return 0;
    }

    private static boolean swOk(CalypsoOperations.Sw sw) {
        return sw.sw1() == (byte) 0x90 && sw.sw2() == (byte) 0x00;
    }

    /**
     * Three-byte failure reply: the stage code, then the status word.
     */
    private static void fail(
            GatewayReply reply,
            byte stage,
            byte sw1,
            byte sw2,
            long totalMicros
    ) {
        reply.setHexPayload(new byte[]{stage, sw1, sw2}, totalMicros);
    }

    /**
     * Four-byte reply used for CC commands, with the command index between stage and status; the
     * index is the low byte of n.
     */
    private static void fail(
            GatewayReply reply,
            byte stage,
            byte index,
            byte sw1,
            byte sw2,
            long totalMicros
    ) {
        reply.setHexPayload(new byte[]{stage, index, sw1, sw2}, totalMicros);
    }

    /**
     * Two-byte reply, used for unknown tags.
     */
    private static void fail(GatewayReply reply, byte stage, byte sw1, long totalMicros) {
        reply.setHexPayload(new byte[]{stage, sw1}, totalMicros);
    }

    /**
     * Holds the formatted reply. Each setHexPayload call replaces the previous wire text and
     * duration, so only the last call made by a handler is kept; wire() returns its initial value
     * until the first call.
     */
    public static final class GatewayReply {
        private String wire = "";
        private long durationMicros;

        public void setHexPayload(byte[] payload, long durationMicros) {
            this.wire = ResponseFormatter.formatApduResponse(payload, durationMicros);
            this.durationMicros = durationMicros;
        }

        public String wire() {
            return wire;
        }

        public long durationMicros() {
            return durationMicros;
        }
    }
}
