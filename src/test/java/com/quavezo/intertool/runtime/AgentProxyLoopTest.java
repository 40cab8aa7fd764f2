package com.quavezo.intertool.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.util.Hex;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.AppService;
import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.Sleeper;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;
import com.quavezo.intertool.spi.model.AppConfig;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class AgentProxyLoopTest {

    /** Card and SAM answering through a test-supplied function; records every APDU sent. */
    static final class FakeTransport implements SmartcardTransport {
        interface Answer {
            byte[] apply(Slot slot, String apduHex) throws SmartcardException;
        }

        final List<String> sent = new ArrayList<>();
        Answer answer = (slot, apdu) -> Hex.parseStrict("9000");
        int disconnects;

        @Override
        public TransmitResult transmit(Slot slot, byte[] apdu) throws SmartcardException {
            sent.add(slot + ":" + Hex.toHex(apdu));
            return new TransmitResult(answer.apply(slot, Hex.toHex(apdu)), 7);
        }

        @Override
        public void disconnectCard() {
            disconnects++;
        }

        @Override public int getCardReaderIndex() { return 0; }
        @Override public boolean isSamPresent() { return true; }
        @Override public boolean isCardConnected() { return true; }
        @Override public int getSamReaderIndex() { return 1; }
        @Override public byte[] getCardAtr() { return Hex.parseStrict("3B00"); }
    }

    static final Sleeper NO_SLEEP = new Sleeper() {
        @Override public void sleepMillis(long millis) { }
        @Override public void sleepMicros(long micros) { }
    };

    static final class Diags implements AppService.LoopCallbacks {
        final List<String> lines = new ArrayList<>();
        @Override public void onCardPresented(String uri) { }
        @Override public void onCardRemoved() { }
        @Override public void onReadersChanged(int count) { }
        @Override public synchronized void onDiagnostic(String text) { lines.add(text); }
        synchronized boolean has(String part) { return lines.stream().anyMatch(l -> l.contains(part)); }
    }

    /** Answers each poll with the next queued body (or throws the queued IOException); stops when empty. */
    private static final class ScriptedGateway implements GatewayClient {
        final Deque<Object> answers = new ArrayDeque<>();
        final List<Map<String, String>> polls = new ArrayList<>();
        final AtomicBoolean stopFlag;

        ScriptedGateway(AtomicBoolean stopFlag, Object... answers) {
            this.stopFlag = stopFlag;
            this.answers.addAll(Arrays.asList(answers));
        }

        @Override
        public byte[] poll(String url, byte[] headers) throws IOException {
            Map<String, String> q = new HashMap<>();
            for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            polls.add(q);
            Object next = answers.poll();
            if (next == null) {
                stopFlag.set(true);
                next = "msg=0";
            }
            if (next instanceof IOException e) {
                throw e;
            }
            return ((String) next).getBytes(StandardCharsets.ISO_8859_1);
        }

        @Override
        public UploadResult uploadDump(String url, boolean comp, byte[] payload, byte[] headers) {
            throw new AssertionError("no upload expected");
        }

        String reply(int poll) {
            Map<String, String> q = polls.get(poll);
            return q.get("seq") + "/" + q.get("msg") + "/" + q.get("res");
        }
    }

    private final AtomicReference<AppConfig> config = new AtomicReference<>(AppConfig.defaults());
    private final FakeTransport transport = new FakeTransport();
    private final Diags diags = new Diags();

    private void run(ScriptedGateway gateway) throws Exception {
        AgentRuntimeContext ctx = new AgentRuntimeContext(config, transport, 0x0401);
        CalypsoOperations calypso = new CalypsoOperations(transport, AgentOptions.quiet());
        new AgentProxyLoop(ctx, calypso, gateway, new ReaderCommandProcessor(ctx, calypso, gateway, AgentOptions.quiet()),
                () -> 1000L, NO_SLEEP, null).run(gateway.stopFlag, diags);
    }

    @Test
    public void eachPollCarriesTheReplyToThePreviousCommandAndConsecutiveFailuresStop() throws Exception {
        AtomicBoolean stop = new AtomicBoolean();
        ScriptedGateway gw = new ScriptedGateway(stop,
                "sta=0,cid=-1,seq=1,ts=5,msg=-4,arg=12:A0B1",
                "sta=0,cid=12,seq=2,ts=5,msg=1,arg=",
                "sta=0,cid=12,seq=3,ts=5,msg=2,arg=0:00B2%4400",
                "sta=0,cid=12,seq=4,ts=5,msg=5,arg=",
                new IOException("down"),
                "sta=0,cid=12,seq=5,ts=5,msg=0,arg=",
                // a body ending in a line break after a number
                "sta=0,cid=12,arg=,seq=6,msg=1\r\n",
                new IOException("down"), new IOException("down"), new IOException("down"));
        run(gw);

        assertEquals("-1", gw.polls.get(0).get("cid"));
        assertEquals("0/3/", gw.reply(0));
        // youare: the new cid is used at once, the reply is unchanged
        assertEquals(12, config.get().cid());
        assertEquals("A0B1", config.get().aidRestrict());
        assertEquals("12", gw.polls.get(1).get("cid"));
        assertEquals("0/3/", gw.reply(1));
        assertEquals("2/4/this is my config", gw.reply(2));
        assertEquals("CARD:00B2FF4400", transport.sent.get(0));
        assertEquals("3/4/9000,7", gw.reply(3));
        assertEquals("4/3/3,", gw.reply(4));
        assertEquals("5/3/3,", gw.reply(6));
        assertEquals("6/4/this is my config", gw.reply(7));
        // the failure before the standby does not count towards the three in a row
        assertEquals(10, gw.polls.size());
        assertTrue(stop.get());
        assertTrue(diags.has("too many consecutive gateway errors"));
    }

    @Test
    public void apduFailuresReplyHexErrorOrCardErrorAndTheStopFlagEndsTheLoop() throws Exception {
        transport.answer = (slot, apdu) -> {
            if (apdu.startsWith("00D6")) {
                throw new IllegalArgumentException("APDU refused by the reader");
            }
            if (apdu.startsWith("00B0")) {
                throw new IllegalStateException("Tag was disconnected");
            }
            if (slot == SmartcardTransport.Slot.SAM) {
                throw new SmartcardException("SAM reader gone");
            }
            return Hex.parseStrict("9000");
        };
        AtomicBoolean stop = new AtomicBoolean();
        ScriptedGateway gw = new ScriptedGateway(stop,
                "seq=1,msg=2,arg=0:00D6000001AA",
                "seq=2,msg=2,arg=0:00B0000000",
                "seq=3,msg=2,arg=1:80CA000000");
        run(gw);

        assertEquals("1/-1/hexError", gw.reply(1));
        assertEquals("2/-1/cardError", gw.reply(2));
        assertEquals(1, transport.disconnects);
        assertEquals("3/-1/cardError", gw.reply(3));
        assertTrue(diags.has("card/SAM error: SAM reader gone"));
        // the fourth poll found nothing queued and raised the stop flag
        assertEquals(4, gw.polls.size());
        assertTrue(diags.has("Proxy loop finished."));
    }
}
