/*
 * Runs the agent side of a legacy gateway session. Each turn refreshes the readers, sends the
 * current reply to reader_gw.php as a GET query, reads the next command from the reply body and
 * acts on it the way AgentProxyLoopV2 does: a config change, a fixed config text, APDU processing
 * through ReaderCommandProcessor, or a status report. The outcome is carried by the next poll, so
 * every request answers the command before it. Consecutive poll failures up to COMS_TRY_MAX stop
 * the loop, and so does the stopFlag.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.protocol.GatewayMessage;
import com.quavezo.intertool.core.protocol.GatewayMessageParser;
import com.quavezo.intertool.core.protocol.GatewayUrlBuilder;
import com.quavezo.intertool.core.protocol.ProtocolConstants;
import com.quavezo.intertool.core.util.CardSessionLoss;
import com.quavezo.intertool.spi.AppService;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.Sleeper;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.TimeProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Loop de runtime contra o gateway legado (reader_gw.php, GET com a resposta na query).
 */
final class AgentProxyLoop {

    private final AgentRuntimeContext ctx;
    private final CalypsoOperations calypso;
    private final GatewayClient gateway;
    private final ReaderCommandProcessor commandProcessor;
    private final TimeProvider time;
    private final Sleeper sleeper;
    /**
     * Optional reader rescan hook; when null, refreshReadersQuietly does nothing.
     */
    private final Consumer<AppService.LoopCallbacks> readerRefresh;

    AgentProxyLoop(AgentRuntimeContext ctx, CalypsoOperations calypso, GatewayClient gateway,
                   ReaderCommandProcessor commandProcessor, TimeProvider time, Sleeper sleeper,
                   Consumer<AppService.LoopCallbacks> readerRefresh) {
        this.ctx = ctx;
        this.calypso = calypso;
        this.gateway = gateway;
        this.commandProcessor = commandProcessor;
        this.time = time;
        this.sleeper = sleeper;
        this.readerRefresh = readerRefresh;
    }

    /**
     * Blocks until stopFlag is set, a pause is interrupted, COMS_TRY_MAX polls fail in a row, or an
     * unhandled exception escapes. msg is the reply sent with each poll; each command branch
     * overwrites only the fields it needs, so a command that writes nothing (youare, init) is
     * followed by the previous reply again.
     */
    void run(AtomicBoolean stopFlag, AppService.LoopCallbacks callbacks) throws Exception {
        // The first poll carries an empty status report.
        GatewayMessage msg = new GatewayMessage();
        msg.sta = ProtocolConstants.FLG_IDLE;
        msg.cid = ctx.config.get().cid();
        msg.seq = 0;
        msg.ts = (int) time.epochSeconds();
        msg.msg = ProtocolConstants.RES_IDLE;
        msg.res.setLength(0);
        GatewayMessage cmd = new GatewayMessage();

        callbacks.onDiagnostic("Proxy loop started - legacy transport (reader_gw.php)");

        int comErrors = 0;
        boolean gatewaySeen = false;
        try {
            while (!stopFlag.get()) {
                try {
                    refreshReadersQuietly(callbacks);

                    // The request always names the cid in force, so a youare takes effect on the
                    // very next poll.
                    msg.cid = ctx.config.get().cid();
                    try {
                        byte[] body = gateway.poll(GatewayUrlBuilder.buildReaderGwUrl(ctx.config.get(), msg),
                                ReaderCommandProcessor.CurlHeaders.chromeLike());
                        GatewayMessageParser.parse(new String(body, StandardCharsets.ISO_8859_1), cmd);
                    } catch (IOException | NumberFormatException pollError) {
                        if (stopFlag.get()) {
                            break;
                        }
                        comErrors++;
                        callbacks.onDiagnostic("Gateway poll error (" + comErrors + "): " + pollError.getMessage());
                        if (comErrors >= ProtocolConstants.COMS_TRY_MAX) {
                            callbacks.onDiagnostic("Stopping proxy: too many consecutive gateway errors");
                            stopFlag.set(true);
                            break;
                        }
                        sleeper.sleepMillis(ProtocolConstants.SLEEP_AWAKE_MS);
                        continue;
                    }
                    comErrors = 0;
                    if (!gatewaySeen) {
                        gatewaySeen = true;
                        callbacks.onDiagnostic("Gateway OK (reader_gw.php)");
                    }

                    msg.ts = (int) time.epochSeconds();

                    if (cmd.msg == ProtocolConstants.CMD_YOUARE) {
                        // "cid:aidRestrict", e.g. "12: A0B1"; without a colon past index 0 the
                        // config stays unchanged.
                        String newConfig = cmd.arg.toString();
                        int colon = newConfig.indexOf(':');
                        if (colon > 0) {
                            try {
                                int cid = Integer.parseInt(newConfig.substring(0, colon).trim());
                                String aidRestrict = newConfig.substring(colon + 1).trim();
                                ctx.config.set(ctx.config.get().withCid(cid).withAidRestrict(aidRestrict));
                            } catch (NumberFormatException notANumber) {
                                // a cid that is not a number leaves the config unchanged too
                            }
                        }
                    } else if (cmd.msg == ProtocolConstants.CMD_INIT) {
                        // sem ação local para este comando
                    } else if (cmd.msg == ProtocolConstants.CMD_CONFIG) {
                        msg.seq = cmd.seq;
                        msg.msg = ProtocolConstants.RES_CMD_OK;
                        msg.sta = ProtocolConstants.FLG_RESPONDED;
                        msg.res.setLength(0);
                        msg.res.append("this is my config");
                    } else if (cmd.msg == ProtocolConstants.CMD_SEND_APDU) {
                        msg.seq = cmd.seq;
                        String apduHex = cmd.arg.toString().replace("%", "FF");
                        try {
                            commandProcessor.process(apduHex, msg, stopFlag);
                        } catch (IllegalArgumentException ex) {
                            callbacks.onDiagnostic("CMD_SEND_APDU parse/runtime error: " + ex.getMessage());
                            replyError(msg, "hexError");
                        } catch (SmartcardException ex) {
                            if (CardSessionLoss.causedByDeadSession(ex)) {
                                CardSessionLoss.clearCard(ctx.transport);
                                callbacks.onDiagnostic("Card disconnected ("
                                        + ex.getMessage() + "); session cleared, proxy continues");
                            } else {
                                callbacks.onDiagnostic("CMD_SEND_APDU card/SAM error: " + ex.getMessage());
                            }
                            replyError(msg, "cardError");
                        } catch (IllegalStateException ex) {
                            if (!CardSessionLoss.isDeadSession(ex)) {
                                throw ex;
                            }
                            CardSessionLoss.clearCard(ctx.transport);
                            callbacks.onDiagnostic("Card disconnected ("
                                    + ex.getMessage() + "); session cleared, proxy continues");
                            replyError(msg, "cardError");
                        }
                    } else {
                        // Standby and any other code: status report of the flags and the ATR.
                        msg.sta = ProtocolConstants.FLG_IDLE;
                        msg.seq = cmd.seq;
                        msg.msg = ProtocolConstants.RES_IDLE;
                        msg.res.setLength(0);
                        msg.res.append(currentFlags()).append(',').append(ctx.card.satr);
                    }

                    try {
                        sleeper.sleepMillis(cmd.msg == ProtocolConstants.CMD_STANDBY
                                ? ProtocolConstants.SLEEP_STANDBY_MS : ProtocolConstants.SLEEP_AWAKE_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } catch (IllegalStateException ex) {
                    // Sessão de cartão morta não derruba o loop.
                    if (CardSessionLoss.isDeadSession(ex)) {
                        CardSessionLoss.clearCard(ctx.transport);
                        callbacks.onDiagnostic("Card disconnected ("
                                + ex.getMessage() + "); session cleared, proxy continues");
                        try {
                            sleeper.sleepMillis(200L);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        continue;
                    }
                    throw ex;
                }
            }
        } finally {
            callbacks.onDiagnostic("Proxy loop finished.");
        }
    }

    private void replyError(GatewayMessage msg, String text) {
        msg.msg = ProtocolConstants.RES_CMD_ERROR;
        msg.sta = ProtocolConstants.FLG_ERR;
        msg.ts = (int) time.epochSeconds();
        msg.res.setLength(0);
        msg.res.append(text);
    }

    private void refreshReadersQuietly(AppService.LoopCallbacks callbacks) {
        if (readerRefresh == null) {
            return;
        }
        try {
            readerRefresh.accept(callbacks);
        } catch (Exception ignored) {
            // a falha do rescan não pode derrubar o loop
        }
    }

    /** 4 = SAM locked, 2 = SAM present, 1 = card connected. */
    private int currentFlags() {
        return (ctx.samLocked ? 4 : 0)
                | (ctx.transport.isSamPresent() ? 2 : 0)
                | (ctx.transport.isCardConnected() ? 1 : 0);
    }
}
