package com.quavezo.intertool.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavezo.intertool.android.http.AndroidHttpGatewayClient;
import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.ConfigRepository;
import com.quavezo.intertool.spi.model.AppConfig;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayStandIn;

import java.io.IOException;
import java.net.InetSocketAddress;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/** Both proxy loops as the app runs them (DefaultIntertoolAppService, HTTP client) against the gateway stand-in. */
public class GatewayLoopsTest {
    /** The first youare's cid is not a number: the config stays as it is and the loop goes on. */
    private static final String SCRIPT = "-4 nine:NO_AID\n-4 9:NO_AID\n1\n2 0:00B2014400\n";

    private GatewayStandIn gateway;
    private final AgentProxyLoopTest.Diags diags = new AgentProxyLoopTest.Diags();

    @After
    public void stopGateway() {
        if (gateway != null) {
            gateway.stop();
        }
    }

    private DefaultIntertoolAppService service(AppConfig cfg) {
        AtomicReference<AppConfig> config = new AtomicReference<>(cfg);
        AgentProxyLoopTest.FakeTransport transport = new AgentProxyLoopTest.FakeTransport();
        AgentRuntimeContext ctx = new AgentRuntimeContext(config, transport, 0x0401);
        ConfigRepository repo = new ConfigRepository() {
            @Override public AppConfig loadServerConfig() { return config.get(); }
            @Override public List<String> loadAidRegistry() { return List.of(); }
        };
        return new DefaultIntertoolAppService(config, ctx, new CalypsoOperations(transport, AgentOptions.quiet()),
                new AndroidHttpGatewayClient(config::get), repo, AgentOptions.quiet(), null);
    }

    private GatewayStandIn start(String proxyCredentials) throws Exception {
        Path file = Files.createTempFile("gw-script", ".txt");
        file.toFile().deleteOnExit();
        Files.writeString(file, SCRIPT);
        gateway = GatewayStandIn.start(file, proxyCredentials);
        return gateway;
    }

    @Test(timeout = 30_000)
    public void legacyLoopAnswersTheScriptThroughTheAuthenticatingProxy() throws Exception {
        start("agent:s3cret");
        AppConfig cfg = V2GatewayApiTest.config("http://gateway.invalid",
                "127.0.0.1:" + gateway.port(), "agent:s3cret");
        AtomicBoolean stop = new AtomicBoolean();
        Thread loop = new Thread(() -> {
            try {
                service(cfg).runProxyLoop(stop, diags);
            } catch (Exception e) {
                diags.onDiagnostic("loop failed: " + e);
            }
        });
        loop.start();
        while (!gateway.scriptDone()) {
            Thread.sleep(50);
        }
        stop.set(true);
        loop.join();

        List<String> replies = gateway.log().stream().filter(l -> l.startsWith("reader_gw"))
                .limit(5).collect(Collectors.toList());
        assertEquals(List.of(
                "reader_gw cid=-1 seq=0 msg=3 res= [proxy user=agent]",
                "reader_gw cid=-1 seq=0 msg=3 res= [proxy user=agent]",
                "reader_gw cid=9 seq=0 msg=3 res= [proxy user=agent]",
                "reader_gw cid=9 seq=3 msg=4 res=this is my config [proxy user=agent]",
                "reader_gw cid=9 seq=4 msg=4 res=9000,7 [proxy user=agent]"), replies);
    }

    @Test(timeout = 30_000)
    public void proxyCredentialsAreNotGivenToAServerThatAsksForItsOwn() throws Exception {
        List<String> authorizations = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"gateway\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            AppConfig cfg = V2GatewayApiTest.config("http://gateway.invalid",
                    "127.0.0.1:" + server.getAddress().getPort(), "agent:s3cret");
            new AndroidHttpGatewayClient(() -> cfg).poll("http://gateway.invalid/reader_gw.php", new byte[0]);
            fail();
        } catch (IOException expected) {
            assertEquals(List.of("null"), authorizations);
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 30_000)
    public void v2LoopRepliesThenStopsAfterTheStreamEndsWithABye() throws Exception {
        start(null);
        AppConfig cfg = V2GatewayApiTest.config("http://127.0.0.1:" + gateway.port(), null, ":");
        service(cfg).runProxyLoopV2(new AtomicBoolean(), diags, "s9", "4.1.3");

        List<String> log = gateway.log();
        assertTrue(log.contains("v2 heartbeat session=s9 flags=3 atr= agent=4.1.3"));
        assertTrue(log.contains("v2 reply session=s9 seq=3 msg=4 res=this is my config"));
        assertTrue(log.contains("v2 reply session=s9 seq=4 msg=4 res=9000,7"));
        assertEquals("v2 stream refused (script done) session=s9", log.get(log.size() - 2));
        assertEquals("v2 bye session=s9", log.get(log.size() - 1));
        assertTrue(diags.has("v2 stream error (2)"));
        assertTrue(diags.has("Stopping proxy: too many consecutive stream errors"));
    }
}
