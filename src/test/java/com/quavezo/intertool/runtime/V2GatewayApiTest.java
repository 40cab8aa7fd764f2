/*
 * Runs V2GatewayApi against GatewayStandIn, a local HTTP server driven by a script file, checking
 * both what the client returns and what the server logs. One test reads command events, posts a
 * reply, drains the stream to its end and sees a reopen refused; the other sends a heartbeat and a
 * bye through the server acting as a proxy that demands credentials. stopGateway stops whichever
 * server start left in the gateway field, also after a failed test.
 */
package com.quavezo.intertool.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavezo.intertool.spi.model.AppConfig;

import gateway.GatewayStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class V2GatewayApiTest {
    private GatewayStandIn gateway;

    @After
    public void stopGateway() {
        if (gateway != null) {
            gateway.stop();
        }
    }

    /**
     * Proxy use is switched on only when proxy is non-null, and then proxy is also the address;
     * the other positional arguments are fixed for both tests.
     */
    static AppConfig config(String server, String proxy, String credentials) {
        return new AppConfig(server, "/pre/", 2000, false, false, "", proxy != null,
                proxy == null ? "" : proxy, credentials, -1, "NO_AID");
    }

    /**
     * The script goes to a temporary file removed when the JVM exits, and the server is kept in
     * gateway so stopGateway can stop it.
     */
    private GatewayStandIn start(String script, String proxyCredentials) throws IOException {
        Path file = Files.createTempFile("gw-script", ".txt");
        file.toFile().deleteOnExit();
        Files.writeString(file, script);
        gateway = GatewayStandIn.start(file, proxyCredentials);
        return gateway;
    }

    @Test
    public void readsCommandEventsUntilTheStreamEndsThenFailsToReopen() throws Exception {
        start("# two commands\n-4 7:NO_AID\n2 0:00B2014400\n", null);
        AppConfig cfg = config("http://127.0.0.1:" + gateway.port(), null, ":");
        V2GatewayApi api = new V2GatewayApi();
        List<String> diag = new ArrayList<>();
        List<V2GatewayApi.Command> commands = new ArrayList<>();
        // NOOP events may come between commands in any number, so they are skipped until two real
        // commands have arrived.
        while (commands.size() < 2) {
            V2GatewayApi.Command c = api.nextCommand(cfg, "s1", 2, diag::add);
            if (!"NOOP".equals(c.type())) {
                commands.add(c);
            }
        }
        assertEquals(new V2GatewayApi.Command("COMMAND", 1, -4, "7:NO_AID"), commands.get(0));
        assertEquals(new V2GatewayApi.Command("COMMAND", 2, 2, "0:00B2014400"), commands.get(1));
        assertEquals(1, diag.size());
        api.sendReply(cfg, "s1", 2, 4, "9000,12", diag::add);

        // the rest of the stream is NOOPs at most, then its end
        try {
            // This loop ends only through the IOException; any event other than NOOP fails the
            // assertion first.
            while (true) {
                assertEquals("NOOP", api.nextCommand(cfg, "s1", 2, diag::add).type());
            }
        } catch (IOException expected) {
            assertEquals("v2 stream ended", expected.getMessage());
        }
        try {
            api.nextCommand(cfg, "s1", 2, diag::add);
            fail("a finished script refuses a new stream");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("410"));
        }
        assertTrue(gateway.scriptDone());
        assertTrue(gateway.log().contains("v2 reply session=s1 seq=2 msg=4 res=9000,12"));
    }

    @Test
    public void postsGoThroughTheConfiguredProxyWithItsCredentials() throws Exception {
        start("", "agent:s3cret");
        String proxy = "127.0.0.1:" + gateway.port();
        V2GatewayApi api = new V2GatewayApi();
        // The gateway host uses the reserved .invalid domain, so the request can only succeed by
        // going through the configured proxy.
        api.sendHeartbeat(config("http://gateway.invalid", proxy, "agent:s3cret"), "s2", 3, "3B00", "4.1.3");
        assertTrue(gateway.log().contains("v2 heartbeat session=s2 flags=3 atr=3B00 agent=4.1.3 [proxy user=agent]"));
        try {
            // Credentials of a bare colon are refused by the proxy with HTTP 407.
            api.sendBye(config("http://gateway.invalid", proxy, ":"), "s2");
            fail("no credentials, no way through");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("407"));
        }
    }
}
