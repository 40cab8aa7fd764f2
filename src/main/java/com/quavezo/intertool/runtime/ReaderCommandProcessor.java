/*
 * Handles one text command of the form "reader:hex". It splits the text at the first colon, parses
 * the reader field as an unsigned decimal number and decodes the hex part into an APDU. It then
 * picks a handler by reader number: 0 sends the APDU to the card, 1 sends it to the SAM, and 0xFF
 * treats the first byte as a sub-command. The sub-commands cover version and ATR queries, listing
 * applications, running TLV-wrapped command loops, dumping the card to an HTTP server, and secure
 * sessions, which are delegated to SecureSessionHandlers. Every handler replaces the contents of
 * message.res, and most paths also set message.msg and message.sta themselves. Card, SAM,
 * configuration, application catalog and SAM lock state all come from the shared
 * AgentRuntimeContext.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.ApplicationCatalogService;
import com.quavezo.intertool.core.domain.ApplicationsTlvFormatter;
import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.domain.DumpAppEngine;
import com.quavezo.intertool.core.protocol.GatewayMessage;
import com.quavezo.intertool.core.protocol.ProtocolConstants;
import com.quavezo.intertool.core.protocol.ResponseFormatter;
import com.quavezo.intertool.core.util.Base64Util;
import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.model.AppConfig;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;

/**
 * Handles {@code reader:hex APDU} commands: plain card/SAM APDUs, server-extended TLV commands
 * and secure-session sub-commands.
 *
 * <p>Returns {@code 0} once the command has been handled (reply written to {@link GatewayMessage#res}),
 * {@code -1} only when the input has no {@code ':'} separator.
 */
public final class ReaderCommandProcessor {
    /** Reader number selecting the server-extended sub-commands. */
    private static final int READER_SERVER_EXTENDED = 0xFF;

    /**
     * Shared runtime state used by every handler: transport presence checks, the card catalog
     * (card, aidRegistryLines), the configuration holder, the SAM lock flag and the trace sink.
     */
    private final AgentRuntimeContext ctx;
    private final CalypsoOperations calypso;
    private final GatewayClient gateway;
    private final AgentOptions options;
    private final ApplicationCatalogService catalog;
    private final DumpAppEngine dumpEngine;

    public ReaderCommandProcessor(
            AgentRuntimeContext ctx,
            CalypsoOperations calypso,
            GatewayClient gateway,
            AgentOptions options) {
        this.ctx = ctx;
        this.calypso = calypso;
        this.gateway = gateway;
        this.options = options;
        // Both helpers are built from the same calypso and options objects, so catalog listing and
        // dumps use the same transport path as plain card and SAM APDUs.
        this.catalog = new ApplicationCatalogService(calypso, options);
        // The dump engine writes its trace output through this context's trace method.
        this.dumpEngine = new DumpAppEngine(calypso, options, ctx::trace);
    }

    /**
     * @param commandLine command text starting with {@code reader:APDU}
     * @return {@code 0} = handled / reply already in {@code message.res}; {@code -1} = missing {@code ':'}
     */
    public int process(String commandLine, GatewayMessage message, AtomicBoolean cancelled) throws SmartcardException {
        // Only the first colon separates the fields; everything after it, including any further
        // colons, goes to the hex decoding step.
        int colon = commandLine.indexOf(':');
        // This is the only path that returns -1. It still writes an 8F00 reply with time 0 and
        // marks the message as responded, so the caller receives a complete reply either way.
        if (colon < 0) {
            message.res.setLength(0);
            message.res.append(ResponseFormatter.formatApduResponse(new byte[] { (byte) 0x8F, (byte) 0x00 }, 0));
            message.msg = ProtocolConstants.RES_CMD_OK;
            message.sta = ProtocolConstants.FLG_RESPONDED;
            return -1;
        }
        String readerStr = commandLine.substring(0, colon).trim();
        int reader;
        try {
            // For example, "1" selects the SAM and "255" selects the server-extended path. Values
            // between 2^31 and 2^32-1 parse to negative ints, match no reader branch and get the
            // empty reply below. Larger values throw.
            reader = parseReaderNumberUnsignedDecimal(readerStr);
        } catch (NumberFormatException e) {
            ctx.trace("CMD_SEND_APDU: reader field must be unsigned decimal (C sscanf \"%%d\"), got \"" + readerStr + "\": " + e.getMessage());
            message.res.setLength(0);
            message.res.append(ResponseFormatter.formatApduResponse(new byte[] { (byte) 0x8F, (byte) 0x00 }, 0));
            message.msg = ProtocolConstants.RES_CMD_OK;
            message.sta = ProtocolConstants.FLG_RESPONDED;
            return 0;
        }
        String apduHex = commandLine.substring(colon + 1).trim();
        apduHex = Hex.stripSeparators(apduHex);
        // Every '%' is replaced with "FF" after separators are stripped and before strict parsing.
        // For example, "00%" becomes "00FF", which decodes to the bytes 00 FF.
        apduHex = apduHex.replace("%", "FF");

        final byte[] apdu;
        try {
            // Invalid hex is reported as IllegalArgumentException. It is caught below, traced
            // together with a stack excerpt, and answered with 8F00.
            apdu = Hex.parseStrict(apduHex);
        } catch (IllegalArgumentException e) {
            traceApduCommandException(e, "CMD_SEND_APDU: hex parse failed (" + readerFieldTrace(reader) + ")", commandLine);
            message.res.setLength(0);
            message.res.append(ResponseFormatter.formatApduResponse(new byte[] { (byte) 0x8F, (byte) 0x00 }, 0));
            message.msg = ProtocolConstants.RES_CMD_OK;
            message.sta = ProtocolConstants.FLG_RESPONDED;
            return 0;
        }
        ctx.trace(
                "CMD_SEND_APDU decode OK " + readerFieldTrace(reader) + "" + apdu.length + "" + Hex.toHex(apdu)
                        + " | afterColonHex=\"" + tracePreview(apduHex, 200) + "\"");

        // A one-element array works as a mutable out-parameter: handlers store the transaction
        // time here. process itself does not read it afterwards.
        long[] sumMicros = { 0 };

        if (reader == 0) {
            return handleCard(apdu, message, sumMicros);
        }
        if (reader == 1) {
            return handleSam(apdu, apduHex, message, sumMicros);
        }
        if (reader == READER_SERVER_EXTENDED) {
            return handleServerExtended(apdu, apduHex, message, sumMicros, cancelled);
        }
        // Any other reader number gets an empty data reply, but the command still counts as
        // handled.
        message.res.setLength(0);
        message.res.append(ResponseFormatter.formatApduResponse(new byte[] {}, 0));
        message.msg = ProtocolConstants.RES_CMD_OK;
        message.sta = ProtocolConstants.FLG_RESPONDED;
        return 0;
    }

    /**
     * Unsigned base-10 reader number; rejects a leading sign and tokens like {@code "1x"}.
     */
    private static int parseReaderNumberUnsignedDecimal(String field) {
        // Integer.parseUnsignedInt accepts a leading '+', so the explicit sign check below is what
        // rejects "+1". It also gives an empty field and a leading '-' their own error messages.
        if (field.isEmpty()) {
            throw new NumberFormatException("empty reader field");
        }
        if (field.startsWith("+") || field.startsWith("-")) {
            throw new NumberFormatException("reader field must be unsigned decimal, no sign: \"" + field + "\"");
        }
        return Integer.parseUnsignedInt(field, 10);
    }

    private static String readerFieldTrace(int reader) {
        return "reader=" + reader + "" + String.format("", reader) + ")";
    }

    /**
     * SmartcardException from cardTx is not caught here; it propagates out of process to the
     * caller.
     */
    private int handleCard(byte[] apdu, GatewayMessage message, long[] sumMicros) throws SmartcardException {
        // If no card is connected, the command is not sent; the reply is empty data with time 0.
        if (!ctx.transport.isCardConnected()) {
            message.res.setLength(0);
            message.res.append(ResponseFormatter.formatApduResponse(new byte[] {}, 0));
        } else {
            CalypsoOperations.Tx tx = calypso.cardTx(apdu);
            sumMicros[0] = tx.micros();
            message.res.setLength(0);
            message.res.append(ResponseFormatter.formatApduResponse(tx.response(), sumMicros[0]));
        }
        message.msg = ProtocolConstants.RES_CMD_OK;
        message.sta = ProtocolConstants.FLG_RESPONDED;
        return 0;
    }

    private int handleSam(
            byte[] apdu,
            String apduHex,
            GatewayMessage message,
            long[] sumMicros)
            throws SmartcardException {
        // If no SAM is present, the SAM path replies with empty data and time 0 without sending
        // anything.
        if (!ctx.transport.isSamPresent()) {
            message.res.setLength(0);
            message.res.append(ResponseFormatter.formatApduResponse(new byte[] {}, 0));
            message.msg = ProtocolConstants.RES_CMD_OK;
            message.sta = ProtocolConstants.FLG_RESPONDED;
            return 0;
        }
        CalypsoOperations.Tx tx = calypso.samTx(apdu);
        sumMicros[0] = tx.micros();
        byte[] resp = tx.response();
        // A response shorter than two bytes has no complete status word. Its data is dropped but
        // the measured time is kept, and the lock tracker is not consulted.
        if (resp.length < 2) {
            message.res.setLength(0);
            message.res.append(ResponseFormatter.formatApduResponse(new byte[] {}, sumMicros[0]));
        } else {
            // Updates ctx.samLocked from the exchange: INS 0x14 sets the lock unless the answer is
            // 9000, and INS 0x20 answered with 9000 clears it.
            SamLockTracker.updateFromSamApdu(apdu, resp, ctx);
            message.res.setLength(0);
            message.res.append(ResponseFormatter.formatApduResponse(resp, sumMicros[0]));
        }
        message.msg = ProtocolConstants.RES_CMD_OK;
        message.sta = ProtocolConstants.FLG_RESPONDED;
        return 0;
    }

    private int handleServerExtended(
            byte[] apdu,
            String apduHex,
            GatewayMessage message,
            long[] sumMicros,
            AtomicBoolean cancelled)
            throws SmartcardException {
        // An empty APDU gives -1, which falls through to the default branch and its empty reply.
        int subcmd = apdu.length > 0 ? (apdu[0] & 0xFF) : -1;
        ctx.trace(
                "handleServerExtended: subcmd="
                        + (subcmd >= 0 ? ("" + String.format("", subcmd)) : "" )
                        + ""
                        + apdu.length
                        + " hexPayloadLen="
                        + apduHex.length());
        switch (subcmd) {
            // Reply layout: high byte of agentVersionPacked, low byte, card reader index, SAM
            // reader index, then 90 00. For example, version 0x0102 with indices 0 and 1 gives 01
            // 02 00 01 90 00. Each index keeps only its low 8 bits.
            case 0x00:
                ctx.trace("handleServerExtended: 0x00 â€” agent version + PC/SC indices");
                byte[] data = new byte[] {
                    (byte) ((ctx.agentVersionPacked >> 8) & 0xFF),
                    (byte) (ctx.agentVersionPacked & 0xFF),
                    (byte) ctx.transport.getCardReaderIndex(),
                    (byte) ctx.transport.getSamReaderIndex(),
                    (byte) 0x90,
                    (byte) 0x00
                };
                message.res.setLength(0);
                message.res.append(ResponseFormatter.formatApduResponse(data, 0));
                break;
            case 0x01:
                ctx.trace(
                        "handleServerExtended: 0x01 â€” get ATR; cardConnected="
                                + ctx.transport.isCardConnected());
                // Without a connected card the ATR query returns empty data rather than an error
                // status.
                if (!ctx.transport.isCardConnected()) {
                    message.res.setLength(0);
                    message.res.append(ResponseFormatter.formatApduResponse(new byte[] {}, 0));
                } else {
                    byte[] atr = ctx.transport.getCardAtr();
                    // The reply is the raw ATR followed by 90 00.
                    byte[] atrWithSw = new byte[atr.length + 2];
                    System.arraycopy(atr, 0, atrWithSw, 0, atr.length);
                    atrWithSw[atr.length] = (byte) 0x90;
                    atrWithSw[atr.length + 1] = 0x00;
                    message.res.setLength(0);
                    message.res.append(ResponseFormatter.formatApduResponse(atrWithSw, 0));
                }
                break;
            case 0x02:
                ctx.trace("handleServerExtended: 0x02 â€” card dump â†’ JSON upload");
                // The full hex string, sub-command byte included, is passed on; handleDump skips
                // the first two hex characters itself.
                handleDump(apduHex, message, sumMicros);
                break;
            case 0x03:
                ctx.trace("handleServerExtended: 0x03 â€” list applications (TLV)");
                handleListApps(message);
                break;
            case 0x05:
                ctx.trace("handleServerExtended: 0x05 â€” loop TLV commands, stop on SW error");
                handleServerLoopCommands(apdu, true, message, sumMicros);
                break;
            case 0x06:
                ctx.trace("handleServerExtended: 0x06 â€” loop TLV commands, continue on SW error");
                handleServerLoopCommands(apdu, false, message, sumMicros);
                break;
            case 0xF0:
                ctx.trace("handleServerExtended: 0xF0 â€” secure session (open/cmd/close)");
                // For F0 through F2, each reply is built in a fresh GatewayReply. Its wire() text
                // replaces message.res directly instead of going through formatApduResponse.
                SecureSessionHandlers.GatewayReply f0Reply = new SecureSessionHandlers.GatewayReply();
                SecureSessionHandlers.handleF0(ctx, calypso, apdu, apduHex, f0Reply, cancelled);
                message.res.setLength(0);
                message.res.append(f0Reply.wire());
                break;
            case 0xF1:
                ctx.trace("handleServerExtended: 0xF1 â€” bulk secure path");
                SecureSessionHandlers.GatewayReply f1Reply = new SecureSessionHandlers.GatewayReply();
                SecureSessionHandlers.handleF1(ctx, calypso, apdu, apduHex, f1Reply, cancelled);
                message.res.setLength(0);
                message.res.append(f1Reply.wire());
                break;
            case 0xF2:
                ctx.trace("handleServerExtended: 0xF2 â€” client secure-session script");
                SecureSessionHandlers.GatewayReply f2Reply = new SecureSessionHandlers.GatewayReply();
                SecureSessionHandlers.handleF2(ctx, calypso, apdu, apduHex, f2Reply, cancelled);
                message.res.setLength(0);
                message.res.append(f2Reply.wire());
                break;
            default:
                ctx.trace("handleServerExtended: unknown subcmd " + (subcmd >= 0 ? ("" + String.format("", subcmd)) : ""));
                message.res.setLength(0);
                message.res.append(ResponseFormatter.formatApduResponse(new byte[] {}, 0));
                break;
        }
        // Every sub-command ends here with OK/responded, including dump upload failures, which are
        // reported only through the status bytes in res.
        message.msg = ProtocolConstants.RES_CMD_OK;
        message.sta = ProtocolConstants.FLG_RESPONDED;
        return 0;
    }

    /**
     * Walks the payload after the sub-command byte as a sequence of records: tag 0x55, reader
     * number, length, command bytes. Reader 1 goes to the SAM; any other value goes to the card.
     * The responses are concatenated as 0x66, length byte, response bytes. For example, 05 55 00
     * 02 AA BB sends AA BB to the card once.
     */
    private void handleServerLoopCommands(
            byte[] apdu,
            boolean stopOnSwError,
            GatewayMessage message,
            long[] sumMicros) {
        ByteArrayOutputStream all = new ByteArrayOutputStream(256);
        long sum = 0;
        // Starts at 1 to skip the sub-command byte; a payload with no records returns an empty
        // concatenation.
        int i = 1;
        while (i < apdu.length) {
            int tag = apdu[i] & 0xFF;
            // An unexpected tag aborts the loop with an empty reply. Responses collected so far
            // are discarded, but the accumulated time is kept.
            if (tag != 0x55) {
                ctx.trace("handleServerLoopCommands: invalid tag 0x" + String.format("", tag) + " at index " + i);
                message.res.setLength(0);
                message.res.append(ResponseFormatter.formatApduResponse(new byte[] {}, sum));
                sumMicros[0] = sum;
                return;
            }
            // The three header bytes at i, i+1 and i+2 must all exist. A truncated header gets
            // 8F00.
            if (i + 2 >= apdu.length) {
                message.res.setLength(0);
                message.res.append(ResponseFormatter.formatApduResponse(new byte[] { (byte) 0x8F, (byte) 0x00 }, sum));
                sumMicros[0] = sum;
                return;
            }
            int readerNum = apdu[i + 1] & 0xFF;
            int cmdLen = apdu[i + 2] & 0xFF;
            i += 3;
            // A declared length that runs past the end of the payload is rejected before anything
            // is sent for that record.
            if (i + cmdLen > apdu.length) {
                message.res.setLength(0);
                message.res.append(ResponseFormatter.formatApduResponse(new byte[] { (byte) 0x8F, (byte) 0x00 }, sum));
                sumMicros[0] = sum;
                return;
            }
            byte[] cmdBytes = Arrays.copyOfRange(apdu, i, i + cmdLen);
            i += cmdLen;
            ctx.trace(
                    "handleServerLoopCommands: tag55 reader="
                            + readerNum
                            + " cmdLen="
                            + cmdLen
                            + " cmdHex="
                            + Hex.toHex(cmdBytes));
            CalypsoOperations.Tx tx;
            // If the target device is missing, the whole loop stops with an empty reply, even
            // after earlier commands succeeded.
            try {
                if (readerNum == 1) {
                    if (!ctx.transport.isSamPresent()) {
                        message.res.setLength(0);
                        message.res.append(ResponseFormatter.formatApduResponse(new byte[] {}, sum));
                        sumMicros[0] = sum;
                        return;
                    }
                    tx = calypso.samTx(cmdBytes);
                } else {
                    if (!ctx.transport.isCardConnected()) {
                        message.res.setLength(0);
                        message.res.append(ResponseFormatter.formatApduResponse(new byte[] {}, sum));
                        sumMicros[0] = sum;
                        return;
                    }
                    tx = calypso.cardTx(cmdBytes);
                }
            } catch (SmartcardException e) {
                ctx.trace("handleServerLoopCommands: transport error: " + e.getMessage());
                message.res.setLength(0);
                message.res.append(
                        ResponseFormatter.formatApduResponse(new byte[] { (byte) 0x8F, (byte) 0x00 }, sum));
                sumMicros[0] = sum;
                return;
            }
            sum += tx.micros();
            byte[] response = tx.response();

            all.write(0x66);
            // The response length is written as a single byte.
            all.write(response.length & 0xFF);
            all.writeBytes(response);

            // In stop mode the first response whose SW1 is not 0x90 ends the loop. The reply is
            // just that status pair with this command's time only. SW2 is not checked, so 90 01
            // continues. Responses under two bytes never stop the loop, and in continue mode error
            // statuses stay in the output.
            if (stopOnSwError && response.length >= 2) {
                byte sw1 = response[response.length - 2];
                byte sw2 = response[response.length - 1];
                if (sw1 != (byte) 0x90) {
                    message.res.setLength(0);
                    message.res.append(ResponseFormatter.formatApduResponse(new byte[] { sw1, sw2 }, tx.micros()));
                    sumMicros[0] = tx.micros();
                    return;
                }
            }
        }
        // Reached only when all records ran: the reply is the full concatenation with the summed
        // time.
        sumMicros[0] = sum;
        message.res.setLength(0);
        message.res.append(ResponseFormatter.formatApduResponse(all.toByteArray(), sum));
    }

    /**
     * The first two hex characters are the sub-command byte. A remaining payload of exactly "FF"
     * dumps every listed application; any other payload is handed to dumpApp as a single AID in
     * hex.
     */
    private void handleDump(String apduHex, GatewayMessage message, long[] sumMicros)
            throws SmartcardException {
        AppConfig cfg = ctx.config.get();
        ctx.trace("handleDump: entry hexLen=" + apduHex.length() + "" + cfg.cid());
        if (apduHex.length() < 2) {
            ctx.trace("handleDump: APDU hex too short (< 2 chars)");
            message.res.setLength(0);
            message.res.append(ResponseFormatter.formatApduResponse(new byte[] { (byte) 0x8F, (byte) 0x00 }, 0));
            return;
        }
        String hexPayload = apduHex.substring(2);
        boolean allAids = hexPayload.equals("FF");
        ctx.trace(
                "handleDump: mode="
                        + (allAids ? "all visible AIDs (FF)" : "single AID")
                        + " selection=\""
                        + tracePreview(hexPayload, 80)
                        + "\"");

        long[] dmicros = { 0 };
        StringBuilder dumpBuff = new StringBuilder(8192);
        // Whole seconds since the epoch. The same value goes into the JSON and into the 8-byte
        // success reply, so the server record and the reply can be matched.
        long timeTag = System.currentTimeMillis() / 1000L;
        String isoTime = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(timeTag));

        // Opens the root object and the "applications" object; both stay open while dumpApp
        // appends entries and are closed by the two appends after the dump.
        dumpBuff.append("{\"dumpFmtRev\": \"1.2\",\"timeTag\":\"");
        dumpBuff.append(timeTag).append("\",\"dbLoadtimeStamp\":\"");
        dumpBuff.append(isoTime).append("\",\"dbDumpTimeStamp\":\"");
        dumpBuff.append(isoTime).append("\",\"clientId\":\"");
        dumpBuff.append(cfg.cid()).append("\",\"applications\": {");

        // Shared across all dumpApp calls of this dump
        CalypsoOperations.Sw[] dumpMaxApp = { new CalypsoOperations.Sw((byte) 0, (byte) 0) };

        if (allAids) {
            ctx.trace("handleDump: AllAids");
            // Refreshes ctx.card from the card before iterating, so appCount and apps reflect the
            // current card.
            catalog.listApps(ctx.card, ctx.aidRegistryLines, ctx::trace);
            ctx.trace("handleDump: catalog appCount=" + ctx.card.appCount);
            int dumpedOk = 0;
            for (int j = 0; j < ctx.card.appCount; j++) {
                String aidHex = Hex.toHex(ctx.card.apps[j].aid, 0, ctx.card.apps[j].aidLen);
                if (!aidHex.contains("") && !aidHex.isEmpty()) {
                    // dumpedOk counts only the calls that returned 0 and is passed as the number
                    // of applications already dumped.
                    if (dumpEngine.dumpApp(dumpBuff, aidHex, dumpMaxApp, dmicros, dumpedOk)
                            == 0) {
                        dumpedOk++;
                    }
                }
            }
            ctx.trace("handleDump: multi-AID pass finished, dumpedOkCount=" + dumpedOk);
        } else {
            ctx.trace("handleDump: single-AID dumpEngine.dumpApp");
            // The single-AID case always passes 0 and ignores the return value.
            dumpEngine.dumpApp(dumpBuff, hexPayload, dumpMaxApp, dmicros, 0);
        }

        dumpBuff.append("}");
        dumpBuff.append("}");

        try {
            byte[] jsonBytes = dumpBuff.toString().getBytes(StandardCharsets.UTF_8);
            String postUrlBase = String.format("%s/%s/dumps/load.php", cfg.server(), cfg.rootDir());
            ctx.trace(
                    "handleDump: JSON size="
                            + jsonBytes.length
                            + " bytes, upload="
                            + postUrlBase
                            + " compress="
                            + cfg.dumpDataCompress()
                            + " uriGetLenMax="
                            + cfg.uriGetLenMax());

            GatewayClient.UploadResult up;
            // Compressed mode: raw deflate at best compression, then Base64, then URL encoding. If
            // the result is shorter than uriGetLenMax it is sent as a GET with z=1. Otherwise
            // uploadDump receives the uncompressed JSON bytes with the compress flag set to true.
            if (cfg.dumpDataCompress()) {
                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                // nowrap=true produces a raw deflate stream without a zlib header or checksum.
                // end() in the finally block releases the native compressor even if deflating
                // throws.
                Deflater dfEnc = new Deflater(Deflater.BEST_COMPRESSION, true);
                try {
                    dfEnc.setInput(jsonBytes);
                    dfEnc.finish();
                    byte[] buf = new byte[4096];
                    // Drains the output in 4096-byte chunks until the compressor reports that all
                    // input has been written.
                    while (!dfEnc.finished()) {
                        int n = dfEnc.deflate(buf);
                        arrayOutputStream.write(buf, 0, n);
                    }
                } finally {
                    dfEnc.end();
                }
                String b64raw = Base64Util.encodeToString(arrayOutputStream.toByteArray());
                String urlenc = URLEncoder.encode(b64raw, StandardCharsets.UTF_8);
                if (urlenc.length() < cfg.uriGetLenMax()) {
                    String finalURL = postUrlBase + "?z=1&data=" + urlenc;
                    byte[] get = gateway.poll(finalURL, CurlHeaders.chromeLike());
                    // poll returns only a body, so a GET upload is recorded as HTTP 200 unless it
                    // throws; a failure reaches the catch block below.
                    up = new GatewayClient.UploadResult(200, get);
                } else {
                    up = gateway.uploadDump(postUrlBase, true, jsonBytes, CurlHeaders.chromeLike());
                }
            } else if (URLEncoder.encode(dumpBuff.toString(), StandardCharsets.UTF_8).length() < cfg.uriGetLenMax()) {
                String dataEnc = URLEncoder.encode(dumpBuff.toString(), StandardCharsets.UTF_8);
                String finalURL = postUrlBase + "?z=0&data=" + dataEnc;
                byte[] get = gateway.poll(finalURL, CurlHeaders.chromeLike());
                up = new GatewayClient.UploadResult(200, get);
            } else {
                up = gateway.uploadDump(postUrlBase, false, jsonBytes, CurlHeaders.chromeLike());
            }

            // On any 2xx status the reply is the timeTag as 8 big-endian bytes plus 90 00. For
            // example, timeTag 0x01020304 gives 00 00 00 00 01 02 03 04 90 00.
            if (up.httpStatus() >= 200 && up.httpStatus() < 300) {
                ctx.trace(
                        "handleDump: upload OK HTTP "
                                + up.httpStatus()
                                + " bodyLen="
                                + (up.body() != null ? up.body().length : 0));
                byte[] reply = new byte[10];
                for (int k = 0; k < 8; k++) {
                    reply[7 - k] = (byte) ((timeTag >> (k * 8)) & 0xFF);
                }
                reply[8] = (byte) 0x90;
                reply[9] = 0x00;
                message.res.setLength(0);
                message.res.append(ResponseFormatter.formatApduResponse(reply, dmicros[0]));
            } else {
                ctx.trace("handleDump: upload failed HTTP " + up.httpStatus());
                message.res.setLength(0);
                message.res.append(
                        ResponseFormatter.formatApduResponse(
                                new byte[] { ProtocolConstants.ERR_SRV, ProtocolConstants.ERR_INFO_CURL }, dmicros[0]));
            }
        } catch (Exception e) {
            ctx.trace("handleDump: exception " + e.getClass().getSimpleName() + ": " + e.getMessage());
            message.res.setLength(0);
            message.res.append(
                    ResponseFormatter.formatApduResponse(
                            new byte[] { ProtocolConstants.ERR_SRV, ProtocolConstants.ERR_INFO_CURL }, dmicros[0]));
        }
    }

    /**
     * Shortens trace text. For example, "ABCDEF" with maxLen 3 becomes "ABC...", and null becomes
     * the text "null".
     */
    private static String tracePreview(String str, int maxLen) {
        if (str == null) {
            return "null";
        }
        if (str.length() <= maxLen) {
            return str;
        }
        return str.substring(0, maxLen) + "...";
    }

    private void traceApduCommandException(IllegalArgumentException e, String label, String commandLine) {
        ctx.trace(label + ": " + e.getMessage() + " | cmdLine preview=\"" + tracePreview(commandLine, 200) + "\"");
        StackTraceElement[] trace = e.getStackTrace();
        // Logs at most 12 stack frames, one trace line each.
        int frames = Math.min(trace.length, 12);
        for (int f = 0; f < frames; f++) {
            ctx.trace("" + trace[f]);
        }
    }

    /**
     * Without a card the reply is empty data. A SmartcardException from listApps propagates, while
     * a failure in TLV formatting is answered with 8F00.
     */
    private void handleListApps(GatewayMessage message) throws SmartcardException {
        if (!ctx.transport.isCardConnected()) {
            message.res.setLength(0);
            message.res.append(ResponseFormatter.formatApduResponse(new byte[] {}, 0));
            return;
        }
        // Refreshes ctx.card first, so the TLV output reflects the current card rather than an
        // earlier listing.
        catalog.listApps(ctx.card, ctx.aidRegistryLines, ctx::trace);
        try {
            byte[] tlvApps = ApplicationsTlvFormatter.format(ctx.card);
            message.res.setLength(0);
            message.res.append(ResponseFormatter.formatApduResponse(tlvApps, 0));
        } catch (Exception e) {
            message.res.setLength(0);
            message.res.append(
                    ResponseFormatter.formatApduResponse(new byte[] { (byte) 0x8F, (byte) 0x00 }, 0));
        }
    }

    /** HTTP headers sent with dump uploads. */
    public static final class CurlHeaders {
        /**
         * Newline-separated header lines encoded as UTF-8 bytes. The same headers are sent with
         * both GET and POST dump uploads.
         */
        public static byte[] chromeLike() {
            return ("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\n"
                    + "User-Agent: IntertoolJavaAgent/1.0\n")
                    .getBytes(StandardCharsets.UTF_8);
        }
    }
}
