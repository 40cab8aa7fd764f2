/*
 * Dumps one Calypso application as a JSON fragment by driving a fixed APDU sequence through
 * CalypsoOperations.cardTx. It selects the application by AID, decodes the FCI with FciParser,
 * selects the DF, then steps through each EF with select-next and reads it by READ RECORD or READ
 * BINARY. Finally it probes a fixed set of counter files when no cyclic EF was met. dumpApp opens
 * each JSON object, and each helper appends its part and closes what it opened, so the braces
 * balance only when the calls run in this order. Exchange times are summed in a per-call array and
 * added to the caller's accumulator only on the paths that return 0.
 */
package com.quavezo.intertool.core.domain;

import com.quavezo.intertool.core.protocol.ProtocolConstants;
import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.SmartcardException;

import java.util.function.Consumer;

/**
 * Walks an application's DF to dump its FCI, FCP, files and records as JSON
 * appended to a shared {@link StringBuilder}.
 *
 * <p>All APDU traffic goes through {@link CalypsoOperations#cardTx(byte[])};
 * the elapsed time of every exchange is added to the caller's accumulator.</p>
 */
public final class DumpAppEngine {

    private final CalypsoOperations calypso;
    private final AgentOptions      options;
    /**
     * Optional sink for diagnostic lines; null disables tracing, and it is used only while
     * options.verbose() is true.
     */
    private final Consumer<String>  trace;

    public DumpAppEngine(CalypsoOperations calypso, AgentOptions options) {
        this(calypso, options, null);
    }

    public DumpAppEngine(CalypsoOperations calypso, AgentOptions options, Consumer<String> trace) {
        this.calypso = calypso;
        this.options = options;
        this.trace   = trace;
    }

    /**
     * Per-app dump. The SELECT APPLICATION is sent <em>before</em> any output is written.
     * On success, appends {@code "AID": {...}} to {@code out}.
     *
     * @param sw        out-parameter; populated with the card's SW when the SELECT is rejected.
     * @param timeAccum one-element accumulator incremented by every exchange's elapsed µs.
     * @return 0 on success, 0xFD on a too-short SELECT response, 0xFF if the card
     *         rejected the SELECT.
     */
    public int dumpApp(StringBuilder out,
                        String        domain,
                        CalypsoOperations.Sw[] sw,
                        long[]        timeAccum,
                        int           listIndex) throws SmartcardException {

        // Local one-element accumulator shared with the helpers; its total reaches timeAccum only
        // at the 0 returns, so the time of a rejected or short SELECT is not added.
        long[] chunkMicros = new long[] { 0 };
        // Two hex characters per byte: domain "0102030405" gives aidLen 5 and the command 00 A4 04
        // 00 05 0102030405 00.
        int aidLen = domain.length() / 2;

        /* === Pre-scan phase (output deferred) ==================== */
        String selectCmd = String.format("%02X%02X%02X%02X%02X%s00",
            0, 0xA4, 0x04, 0x00, aidLen, domain);
        CalypsoOperations.Tx firstTx = calypso.cardTx(Hex.parseStrict(selectCmd));
        chunkMicros[0] += firstTx.micros();
        byte[] selectResp = firstTx.response();
        // An empty or one-byte response stops the dump before anything is appended to out.
        if (selectResp.length < 2) return ProtocolConstants.CARD_REMOVED;
        byte sw1 = selectResp[selectResp.length - 2];
        byte sw2 = selectResp[selectResp.length - 1];
        // Both 90 00 and 62 83 count as a usable SELECT; any other status is stored in sw[0] for
        // the caller and nothing is written.
        if ((sw1 != (byte) 0x90 || sw2 != 0x00) &&
            (sw1 != 0x62 || sw2 != (byte) 0x83)) {
            sw[0] = new CalypsoOperations.Sw(sw1, sw2);
            return ProtocolConstants.APP_NOT_FOUND;
        }

        /* FCI → clapp fields (revision, subtype, manufacturer, sw ver, sw rev). */
        CalypsoApp clapp = new CalypsoApp();
        // A fresh CalypsoApp is parsed, so any fields FciParser skips for a short FCI keep the
        // values a new CalypsoApp holds.
        FciParser.clappFromFci(clapp, selectResp, selectResp.length);
        String   aidHex = Hex.toHex(clapp.aid, 0, clapp.aidLen);
        String   csnHex = Hex.toHex(clapp.csn, 0, clapp.csnLen);
        // Masked to 0..255 so the >= 0x20 tests below treat the revision byte as unsigned.
        int      revision = clapp.calypsoRevision & 0xFF;

        /* === Output phase ======================================= */
        if (listIndex > 0) out.append(',');
        out.append('"').append(aidHex).append("\": {");
        out.append("\"po_csn\": \"").append(csnHex).append("\",");
        out.append("\"calypsoRev\": \"").append(String.format("%02X", clapp.calypsoRevision)).append("\",");
        out.append("\"subType\": \"").append(String.format("%02X", clapp.appSubtype)).append("\",");
        out.append("\"fci\": \"");
        // The FCI hex leaves out the last two bytes, the status word.
        for (int i = 0; i < selectResp.length - 2; i++) out.append(String.format("%02X", selectResp[i]));
        out.append("\",");

        /* Select DF/MF — command shape switches on revision (the FCP-carrying response). */
        int cla;
        String selectDfCmd;
        // Revision 0x20 and above uses CLA 00 with two data bytes; lower revisions use CLA 94 with
        // no data and Le 00, and the chosen cla is reused for every later command.
        if (revision >= 0x20) {
            cla = 0x00;
            selectDfCmd = String.format("%02X%02X%02X%02X%02X%s",
                cla, 0xA4, 0x09, 0x00, 0x02, "0000");
        } else {
            cla = 0x94;
            selectDfCmd = String.format("%02X%02X%02X%02X%02X",
                cla, 0xA4, 0x09, 0x00, 0x00);
        }
        if (trace != null && options.verbose()) {
            trace.accept(String.format("dumpApp: aid=%s calypsoRevision=%02X cla=%02X (after FCI, select DF)",
                aidHex, revision, cla));
        }
        CalypsoOperations.Tx fcpTx = calypso.cardTx(Hex.parseStrict(selectDfCmd));
        chunkMicros[0] += fcpTx.micros();
        byte[] resp = fcpTx.response();
        // swByte returns 0 for a response shorter than two bytes, so that case takes the non-90
        // path below and the fcp field stays empty.
        sw1 = swByte(resp, 2);
        sw2 = swByte(resp, 1);
        out.append("\"fcp\": \"");
        for (int i = 0; i < resp.length - 2; i++) out.append(String.format("%02X", resp[i]));
        out.append("\",");

        out.append("\"files\": {");
        // The AID entry is already open here, so even a failed DF select closes files and the AID
        // object to keep the JSON balanced.
        if (sw1 != (byte) 0x90) {
            out.append("}}");
            timeAccum[0] += chunkMicros[0];
            return ProtocolConstants.AID_DUMP_SUCCESS;
        }

        /* Loop over the EFs in this DF: the first SELECT uses 0x00, the following
         * ones 0x02 (next file), until the card stops answering 90 00. */
        boolean first = true;
        int p1 = 0x00;
        boolean cyclicEfFound = false;
        do {
            if (!first) p1 = 0x02;
            String fileCmd;
            if (revision >= 0x20) {
                fileCmd = String.format("%02X%02X%02X%02X%02X%s",
                    cla & 0xFF, 0xA4, 0x02, p1 & 0xFF, 0x02, "0000");
            } else {
                fileCmd = String.format("%02X%02X%02X%02X%02X",
                    cla & 0xFF, 0xA4, 0x02, p1 & 0xFF, 0x00);
            }
            CalypsoOperations.Tx fileTx = calypso.cardTx(Hex.parseStrict(fileCmd));
            chunkMicros[0] += fileTx.micros();
            resp = fileTx.response();
            sw1 = swByte(resp, 2);
            sw2 = swByte(resp, 1);

            // Any 90 xx adds one file entry, but the loop continues only on exact 90 00, so a 90
            // with another SW2 writes this file and then stops.
            if (sw1 == (byte) 0x90) {
                if (!first) out.append(',');
                // Defaults apply unless the FCP is a 0x85-tagged block of more than six bytes:
                // type 4, size 29, count 0, key 00; with count 0, readRecords still reads record 1
                // once because its loop tests after the first read.
                byte efType = 4, recSize = 29, recCount = 0, sfi = 0;
                if (resp.length > 6 && (resp[0] & 0xFF) == 0x85) {
                    sfi = resp[2]; efType = resp[4];
                    recSize = resp[5]; recCount = resp[6];
                }
                // Only one FCP byte becomes the JSON key, so two files sharing that byte produce
                // the same key.
                out.append('"').append(String.format("%02X", sfi)).append("\": {");
                out.append("\"fcp\": \"");
                for (int i = 0; i < resp.length - 2; i++) out.append(String.format("%02X", resp[i]));
                out.append("\",");
                out.append("\"rec\": {");
                if (efType == 1) {
                    // For a binary EF the size and count bytes form a 16-bit length: 0x01 and 0x20
                    // give 288 bytes, read in nine 32-byte chunks.
                    int length = ((recSize & 0xFF) << 8) | (recCount & 0xFF);
                    readBinary(out, (byte) cla, length, chunkMicros);
                } else {
                    // Type 8 marks the DF as holding a cyclic file, which skips the counter
                    // probing after the loop.
                    if (efType == 8) cyclicEfFound = true;
                    readRecords(out, (byte) cla, recSize, recCount, chunkMicros);
                }
                // Closes this file's object; the helper has already closed its rec object.
                out.append('}');
                first = false;
            }
        } while (sw1 == (byte) 0x90 && sw2 == 0x00);

        if (!cyclicEfFound) appendSimulatedCounters(out, (byte) cla, chunkMicros);

        out.append('}'); /* /files */
        out.append('}'); /* /"AID" */
        timeAccum[0] += chunkMicros[0];
        return ProtocolConstants.AID_DUMP_SUCCESS;
    }

    /** READ RECORD loop for a regular EF. */
    private void readRecords(StringBuilder out, byte cla, byte rsize, byte recCount,
                              long[] chunkMicros) throws SmartcardException {
        // Records are numbered from 1, and each READ RECORD sends P2 04 with Le equal to the
        // record size.
        int recSize = rsize & 0xFF;
        int recNum  = 1;
        byte rsw1, rsw2;
        do {
            String recCmd = String.format("%02X%02X%02X%02X%02X",
                cla & 0xFF, 0xB2, recNum & 0xFF, 0x04, recSize);
            CalypsoOperations.Tx r = calypso.cardTx(Hex.parseStrict(recCmd));
            chunkMicros[0] += r.micros();
            byte[] resp = r.response();
            rsw1 = swByte(resp, 2);
            rsw2 = swByte(resp, 1);
            // Record keys are two-digit decimal, so record 1 becomes "01", unlike the hex file
            // keys.
            out.append(String.format("\"%02d\": \"", recNum));
            for (int j = 0; j < resp.length - 2; j++) out.append(String.format("%02X", resp[j]));
            if (recNum < (recCount & 0xFF) && rsw1 == (byte) 0x90 && rsw2 == 0x00) out.append("\",");
            else                            out.append('"');
            recNum++;
        } while (rsw1 == (byte) 0x90 && rsw2 == 0x00 && (recNum <= (recCount & 0xFF)));
        out.append('}');
    }

    /** Selects counter files 10–13 directly when the EF list held no cyclic file. */
    private void appendSimulatedCounters(StringBuilder out, byte cla,
                                          long[] chunkMicros) throws SmartcardException {
        // Tries file numbers 10 to 13: for sim 10 the SELECT data bytes are 20 2A 19, and the
        // follow-up READ RECORD uses P2 = 10*8+4 = 0x54 with Le 29.
        for (int sim = 10; sim <= 13; sim++) {
            String scCmd = String.format("%02X%02X%02X%02X%02X%02X%02X%02X",
                cla & 0xFF, 0xA4, 0x00, 0x00, 0x02, 0x20, sim + 0x20, 0x19);
            CalypsoOperations.Tx r = calypso.cardTx(Hex.parseStrict(scCmd));
            chunkMicros[0] += r.micros();
            byte[] resp = r.response();
            // A response without a status word is skipped and adds no entry.
            if (resp.length < 2) continue;
            byte ssw1 = resp[resp.length - 2];
            byte ssw2 = resp[resp.length - 1];
            if (ssw1 == (byte) 0x90 && ssw2 == 0x00) {
                // Each file found is written with a leading comma unless it is the first entry of
                // files, and its key is the file number in hex, so 10 becomes "0A".
                if (out.charAt(out.length() - 1) != '{') out.append(',');
                out.append('"').append(String.format("%02X", sim)).append("\": {");
                out.append("\"fcp\": \"");
                for (int i = 0; i < resp.length - 2; i++) out.append(String.format("%02X", resp[i]));
                String sc2 = String.format("%02X%02X%02X%02X%02X",
                    cla & 0xFF, 0xB2, 0x01, (sim * 8 + 0x04) & 0xFF, 29);
                CalypsoOperations.Tx r2 = calypso.cardTx(Hex.parseStrict(sc2));
                chunkMicros[0] += r2.micros();
                byte[] rr = r2.response();
                byte rsw1 = swByte(rr, 2);
                byte rsw2 = swByte(rr, 1);
                // On a failed read the file still gets an empty rec object, so its entry is closed
                // either way.
                if (rsw1 == (byte) 0x90 && rsw2 == 0x00) {
                    out.append("\","); out.append("\"rec\": {"); out.append("\"01\": \"");
                    for (int j = 0; j < rr.length - 2; j++) out.append(String.format("%02X", rr[j]));
                    out.append("\"}}");
                } else {
                    out.append("\","); out.append("\"rec\": {}}");
                }
            }
        }
    }

    /** READ BINARY loop for a binary EF (rectype == 1). */
    private void readBinary(StringBuilder out, byte cla, int length, long[] chunkMicros)
        throws SmartcardException {
        out.append("\"00\": \"");
        // Reads in 32-byte chunks addressed by a 16-bit offset split into P1 (high byte) and P2
        // (low byte); pointer 0x0120 gives P1 01 and P2 20.
        int maxLen  = 32;
        int pointer = 0;
        boolean lastBin = false;
        while (pointer < length && !lastBin) {
            String brCmd = String.format("%02X%02X%02X%02X%02X",
                cla & 0xFF, 0xB0,
                (pointer >> 8) & 0xFF, pointer & 0xFF,
                maxLen & 0xFF);
            CalypsoOperations.Tx r = calypso.cardTx(Hex.parseStrict(brCmd));
            chunkMicros[0] += r.micros();
            byte[] resp = r.response();
            byte bsw1 = swByte(resp, 2);
            if (bsw1 == (byte) 0x90) {
                // The pointer advances by the requested size, not by the number of bytes actually
                // returned.
                pointer += maxLen;
                for (int j = 0; j < resp.length - 2; j++) out.append(String.format("%02X", resp[j]));
            } else if (bsw1 == 0x6C) {
                // On 6C the remaining length is requested once, and that response ends the read
                // whatever its status; length 40 at pointer 32 asks for 8.
                String brCmd2 = String.format("%02X%02X%02X%02X%02X",
                    cla & 0xFF, 0xB0,
                    (pointer >> 8) & 0xFF, pointer & 0xFF,
                    length - pointer);
                CalypsoOperations.Tx r2 = calypso.cardTx(Hex.parseStrict(brCmd2));
                chunkMicros[0] += r2.micros();
                byte[] rr = r2.response();
                for (int j = 0; j < rr.length - 2; j++) out.append(String.format("%02X", rr[j]));
                lastBin = true;
            } else {
                // Any other status ends the read and keeps the data written so far.
                lastBin = true;
            }
        }
        // Closes the hex string, then the rec object that dumpApp opened.
        out.append('"');
        out.append('}');
    }

    /** Status byte {@code fromEnd} positions from the end of {@code resp}, or 0 if the response is shorter than SW1/SW2. */
    private static byte swByte(byte[] resp, int fromEnd) {
        // fromEnd 2 yields SW1 and fromEnd 1 yields SW2.
        return resp.length >= 2 ? resp[resp.length - fromEnd] : 0;
    }

}
