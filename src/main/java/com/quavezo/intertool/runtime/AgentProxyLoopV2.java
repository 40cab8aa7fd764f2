/*
 * Runs the agent side of a v2 gateway session. The calling thread reads commands from the stream
 * one at a time and turns each into a GatewayMessage. It then acts on the command: a config
 * change, a fixed config text, APDU processing through ReaderCommandProcessor, or a status report.
 * It posts a reply when the outcome calls for one. A daemon thread watches card and reader
 * presence and sends a heartbeat when presence changes, the main loop sends one every five
 * seconds, and both share the last-heartbeat timestamp and the stopFlag.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.protocol.GatewayMessage;
import com.quavezo.intertool.core.protocol.ProtocolConstants;
import com.quavezo.intertool.core.util.CardSessionLoss;
import com.quavezo.intertool.spi.AppService;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.Sleeper;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.TimeProvider;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Loop de runtime contra o Gateway v2 (SSE + POST).
 *
 * Reusa {@link ReaderCommandProcessor} produzindo o {@link GatewayMessage} legado;
 * presença via heartbeat periódico e watcher de eventos de cartão/leitor.
 */
final class AgentProxyLoopV2 {

    /**
     * Minimum seconds between heartbeats from the main loop; either thread updates the timestamp
     * it is compared with, so a presence-triggered heartbeat also postpones the periodic one.
     */
    private static final long HEARTBEAT_PERIOD_SEC = 5L;
    /**
     * Used both as the retry pause after a single stream error and as the longest the watcher
     * blocks waiting for a presence change.
     */
    private static final long PRESENCE_WAIT_MS = 1000L;
    /** Erros consecutivos de stream que abortam o loop (evita spin infinito). */
    private static final int MAX_STREAM_ERRORS = 2;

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

    private final V2GatewayApi v2Api;
    /**
     * Identifies the v2 session on every stream, reply, heartbeat and bye call.
     */
    private final String sessionId;
    private final String agentVersion;

    AgentProxyLoopV2(AgentRuntimeContext ctx, CalypsoOperations calypso, GatewayClient gateway,
                     ReaderCommandProcessor commandProcessor, TimeProvider time, Sleeper sleeper,
                     Consumer<AppService.LoopCallbacks> readerRefresh,
                     V2GatewayApi v2Api, String sessionId, String agentVersion) {
        this.ctx = ctx;
        this.calypso = calypso;
        this.gateway = gateway;
        this.commandProcessor = commandProcessor;
        this.time = time;
        this.sleeper = sleeper;
        this.readerRefresh = readerRefresh;
        this.v2Api = v2Api;
        this.sessionId = sessionId;
        this.agentVersion = agentVersion;
    }

    /**
     * Blocks until one of these happens: stopFlag is set, a pause is interrupted, two stream reads
     * fail in a row, or an unhandled exception escapes. msg is one response object reused across
     * iterations; each command branch overwrites only the fields it needs, so untouched fields
     * keep their previous values.
     */
    void run(AtomicBoolean stopFlag, AppService.LoopCallbacks callbacks) throws Exception {
        // The initial state matches the status report built for unrecognised commands, with an
        // empty result.
        GatewayMessage msg = new GatewayMessage();
        msg.sta = ProtocolConstants.FLG_IDLE;
        msg.cid = ctx.config.get().cid();
        msg.seq = 0;
        msg.ts = (int) time.epochSeconds();
        msg.msg = ProtocolConstants.RES_IDLE;
        msg.res.setLength(0);

        callbacks.onDiagnostic("Proxy loop started \u00e2\u20ac\u201d v2 transport (SSE + POST)");
        callbacks.onDiagnostic("Gateway OK (v2 session live)");

        // Starts at 0, so on the first pass the elapsed time always exceeds five seconds and a
        // heartbeat goes out unless the watcher already sent one.
        AtomicLong lastHeartbeatEpochSec = new AtomicLong(0);
        Thread presenceThread = new Thread(
                () -> runPresenceWatcher(stopFlag, callbacks, lastHeartbeatEpochSec),
                "intertool-v2-presence");
        // A daemon thread cannot keep the JVM alive on its own; the finally block still interrupts
        // it and joins it.
        presenceThread.setDaemon(true);
        presenceThread.start();

        int streamErrors = 0;
        try {
            while (!stopFlag.get()) {
                try {
                    V2GatewayApi.Command command;
                    try {
                        command = v2Api.nextCommand(
                                ctx.config.get(), sessionId, 2, callbacks::onDiagnostic);
                    } catch (Exception streamError) {
                        // A failure after stop was requested ends the loop instead of counting as
                        // a stream error.
                        if (stopFlag.get()) {
                            break;
                        }
                        streamErrors++;
                        callbacks.onDiagnostic("v2 stream error (" + streamErrors + "): " + streamError.getMessage());
                        // Example: the first failure makes the count 1, waits 1000 ms and retries;
                        // if the next read also fails, the count reaches 2 and the proxy stops.
                        if (streamErrors >= MAX_STREAM_ERRORS) {
                            callbacks.onDiagnostic("Stopping proxy: too many consecutive stream errors");
                            stopFlag.set(true);
                            break;
                        }
                        sleeper.sleepMillis(PRESENCE_WAIT_MS);
                        continue;
                    }
                    // Only consecutive failures count, so any successful read resets the counter.
                    streamErrors = 0;

                    // Converts the stream command into the GatewayMessage shape that the branches
                    // below and ReaderCommandProcessor consume; a null argument becomes empty.
                    GatewayMessage cmd = new GatewayMessage();
                    cmd.seq = command.seq();
                    cmd.msg = command.legacyMsg();
                    cmd.arg.setLength(0);
                    cmd.arg.append(command.legacyArg() == null ? "" : command.legacyArg());

                    // Refreshed before dispatch, so a status report carries the current time and
                    // the cid that was in force before this command changes anything.
                    msg.ts = (int) time.epochSeconds();
                    msg.cid = ctx.config.get().cid();

                    // The argument has the form "cid:aidRestrict". For example, "12: A0B1" sets
                    // cid 12 and restriction "A0B1". With no colon, a colon at index 0 or a cid
                    // that is not a number, the config stays unchanged. Nothing is written to msg
                    // here.
                    if (cmd.msg == ProtocolConstants.CMD_YOUARE) {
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
                        // Answers with fixed text and msg 4, which the reply check below posts.
                        msg.seq = cmd.seq;
                        msg.msg = ProtocolConstants.RES_CMD_OK;
                        msg.sta = ProtocolConstants.FLG_RESPONDED;
                        msg.ts = (int) time.epochSeconds();
                        msg.res.setLength(0);
                        msg.res.append("this is my config");
                    } else if (cmd.msg == ProtocolConstants.CMD_SEND_APDU) {
                        msg.seq = cmd.seq;
                        // Each '%' in the argument is replaced by the two characters "FF" before
                        // the hex goes to the processor, which fills msg.
                        String apduHex = cmd.arg.toString().replace("%", "FF");
                        try {
                            commandProcessor.process(apduHex, msg, stopFlag);
                        } catch (IllegalArgumentException ex) {
                            callbacks.onDiagnostic("CMD_SEND_APDU parse/runtime error: " + ex.getMessage());
                            msg.msg = ProtocolConstants.RES_CMD_ERROR;
                            msg.sta = ProtocolConstants.FLG_ERR;
                            msg.ts = (int) time.epochSeconds();
                            msg.res.setLength(0);
                            msg.res.append("hexError");
                        } catch (SmartcardException ex) {
                            // Card and SAM failures both reply "cardError"; only the diagnostic
                            // text differs when the exception reports a dead session.
                            if (CardSessionLoss.causedByDeadSession(ex)) {
                                CardSessionLoss.clearCard(ctx.transport);
                                callbacks.onDiagnostic("Card disconnected ("
                                        + ex.getMessage() + "); session cleared, proxy continues");
                            } else {
                                callbacks.onDiagnostic("CMD_SEND_APDU card/SAM error: " + ex.getMessage());
                            }
                            msg.msg = ProtocolConstants.RES_CMD_ERROR;
                            msg.sta = ProtocolConstants.FLG_ERR;
                            msg.ts = (int) time.epochSeconds();
                            msg.res.setLength(0);
                            msg.res.append("cardError");
                        } catch (IllegalStateException ex) {
                            // A dead card session clears the card on the transport and replies
                            // "cardError"; any other IllegalStateException is rethrown to the
                            // outer handler.
                            if (CardSessionLoss.isDeadSession(ex)) {
                                CardSessionLoss.clearCard(ctx.transport);
                                callbacks.onDiagnostic("Card disconnected ("
                                        + ex.getMessage() + "); session cleared, proxy continues");
                                msg.msg = ProtocolConstants.RES_CMD_ERROR;
                                msg.sta = ProtocolConstants.FLG_ERR;
                                msg.ts = (int) time.epochSeconds();
                                msg.res.setLength(0);
                                msg.res.append("cardError");
                            } else {
                                throw ex;
                            }
                        }
                    } else {
                        // Any other command code produces a status report whose result is the
                        // flags, a comma, then ctx.card.satr. For example, an unlocked SAM that is
                        // present with a card connected starts the result with "3,". msg 3 is not
                        // posted by the reply check.
                        msg.sta = ProtocolConstants.FLG_IDLE;
                        msg.seq = cmd.seq;
                        msg.msg = ProtocolConstants.RES_IDLE;
                        msg.ts = (int) time.epochSeconds();
                        msg.res.setLength(0);
                        msg.res.append(currentFlags()).append(',').append(ctx.card.satr);
                    }

                    // Only results with msg 4 or -1 are posted; a failed POST is logged and the
                    // loop carries on.
                    if (msg.msg == ProtocolConstants.RES_CMD_OK || msg.msg == ProtocolConstants.RES_CMD_ERROR) {
                        try {
                            v2Api.sendReply(ctx.config.get(), sessionId, msg.seq, msg.msg,
                                    msg.res.toString(), callbacks::onDiagnostic);
                        } catch (Exception replyError) {
                            callbacks.onDiagnostic("v2 reply error: " + replyError.getMessage());
                        }
                    }

                    // Heartbeat (presença) periódico.
                    if (time.epochSeconds() - lastHeartbeatEpochSec.get() >= HEARTBEAT_PERIOD_SEC) {
                        sendPresenceHeartbeat(callbacks, lastHeartbeatEpochSec);
                    }

                    // Pauses 400 ms after a command of type NOOP and 20 ms otherwise before
                    // reading the next command.
                    long keepAliveMs = "NOOP".equals(command.type()) ? 400L : 20L;
                    try {
                        sleeper.sleepMillis(keepAliveMs);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt status before leaving, so callers can still see
                        // it.
                        Thread.currentThread().interrupt();
                        break;
                    }
                } catch (IllegalStateException ex) {
                    // Sessão de cartão morta não derruba o stream.
                    if (CardSessionLoss.isDeadSession(ex)) {
                        // Catches dead-session IllegalStateExceptions thrown anywhere else in the
                        // iteration. It clears the card, pauses 200 ms and reads the next command,
                        // while any other IllegalStateException ends run.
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
            // Cleanup runs on every exit path: setting stopFlag also ends the watcher loop, and
            // the join waits at most 200 ms.
            stopFlag.set(true);
            presenceThread.interrupt();
            try {
                presenceThread.join(200L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            // Encerra a sessão v2 (best-effort).
            v2Api.abortStream();
            // The stream is aborted before bye, and a bye failure is only logged, so it cannot
            // stop the final diagnostic.
            try {
                v2Api.sendBye(ctx.config.get(), sessionId);
            } catch (Exception byeError) {
                callbacks.onDiagnostic("v2 bye: " + byeError.getMessage());
            }
            callbacks.onDiagnostic("Proxy loop finished.");
        }
    }

    /**
     * Runs on the daemon thread until stopFlag is set or the thread is interrupted. Each pass
     * records SAM presence, refreshes readers and compares a presence signature with the previous
     * one. lastSignature starts null, so the first pass always sends a heartbeat. On a change it
     * reports SAM insertion or removal by comparing presence before and after the refresh.
     */
    private void runPresenceWatcher(AtomicBoolean stopFlag,
                                    AppService.LoopCallbacks callbacks,
                                    AtomicLong lastHeartbeatEpochSec) {
        callbacks.onDiagnostic("Presence watcher started (card/reader events)");
        String lastSignature = null;
        while (!stopFlag.get() && !Thread.currentThread().isInterrupted()) {
            try {
                boolean prevSamPresent = ctx.transport.isSamPresent();
                refreshReadersQuietly(callbacks);
                String signature = presenceSignature();
                if (!signature.equals(lastSignature)) {
                    boolean samNow = ctx.transport.isSamPresent();
                    if (samNow && !prevSamPresent) {
                        callbacks.onDiagnostic("SAM present");
                    } else if (!samNow && prevSamPresent) {
                        callbacks.onDiagnostic("SAM removed");
                    }
                    sendPresenceHeartbeat(callbacks, lastHeartbeatEpochSec);
                    lastSignature = signature;
                }
                try {
                    // Blocks up to 1000 ms or until the transport reports a change, which paces
                    // the loop; errors from the wait are ignored.
                    ctx.transport.waitForPresenceChange(PRESENCE_WAIT_MS);
                } catch (Exception ignored) {
                    // mantém watcher vivo mesmo com erro pontual
                }
            } catch (IllegalStateException ex) {
                // A dead card session clears the card and keeps watching; any other
                // IllegalStateException ends this thread but not the main loop.
                if (CardSessionLoss.isDeadSession(ex)) {
                    CardSessionLoss.clearCard(ctx.transport);
                    callbacks.onDiagnostic("Card disconnected ("
                            + ex.getMessage() + "); presence watcher continues");
                    continue;
                }
                throw ex;
            }
        }
    }

    private void refreshReadersQuietly(AppService.LoopCallbacks callbacks) {
        if (readerRefresh == null) {
            return;
        }
        try {
            // Exceptions from the refresh are swallowed so presence checks and heartbeats keep
            // running.
            readerRefresh.accept(callbacks);
        } catch (Exception ignored) {
            // reaparição/topologia não pode derrubar o heartbeat
        }
    }

    /**
     * Value 4 is samLocked, 2 is SAM present and 1 is card connected. For example, an unlocked SAM
     * that is present with a card connected gives 0|2|1 = 3.
     */
    private int currentFlags() {
        return (ctx.samLocked ? 4 : 0)
                | (ctx.transport.isSamPresent() ? 2 : 0)
                | (ctx.transport.isCardConnected() ? 1 : 0);
    }

    /**
     * Joins the flags, the ATR (null read as empty) and the terminal count, e.g. "3||1" for flags
     * 3, no ATR and one terminal, so a change in any of them triggers a heartbeat.
     */
    private String presenceSignature() {
        String satr = ctx.card.satr == null ? "" : ctx.card.satr;
        return currentFlags() + "|" + satr + "|" + ctx.transport.getTerminalCount();
    }

    /**
     * Called from both threads. The timestamp moves only after a successful send, so after a
     * failure the main loop tries again on its next iteration.
     */
    private void sendPresenceHeartbeat(AppService.LoopCallbacks callbacks, AtomicLong lastHeartbeatEpochSec) {
        try {
            v2Api.sendHeartbeat(ctx.config.get(), sessionId, currentFlags(), ctx.card.satr, agentVersion);
            lastHeartbeatEpochSec.set(time.epochSeconds());
        } catch (Exception e) {
            callbacks.onDiagnostic("v2 heartbeat error: " + e.getMessage());
        }
    }
}
