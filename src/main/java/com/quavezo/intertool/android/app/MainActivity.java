/*
 * The launcher activity. It opens the page (a WebView over the bundled index.html, with HceBridge
 * as its JavaScript interface), builds the agent from the files of the app's files directory and
 * runs the gateway proxy loop on a background thread while it lives. Cards come from NFC reader
 * mode and the SAM from a USB CCID reader, or both from a USB dual-slot reader when server.txt
 * holds the usb_pcsc_reader line; the gateway_v2 line selects the v2 gateway loop. Pushes to the
 * page go through window.IntertoolAgent, as HceBridge's go through window.IntertoolEmulation.
 */
package com.quavezo.intertool.android.app;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.quavezo.intertool.android.AndroidHybridTransport;
import com.quavezo.intertool.android.AndroidResourceStore;
import com.quavezo.intertool.android.AndroidSamBootstrap;
import com.quavezo.intertool.android.AndroidUsbPcscTransport;
import com.quavezo.intertool.android.ccid.CcidTransport;
import com.quavezo.intertool.android.http.AndroidHttpGatewayClient;
import com.quavezo.intertool.android.usb.AndroidUsbPcscModule;
import com.quavezo.intertool.android.usb.AndroidUsbSamModule;
import com.quavezo.intertool.core.config.FileConfigRepository;
import com.quavezo.intertool.core.config.ServerConfigParser;
import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.runtime.AgentRuntimeContext;
import com.quavezo.intertool.runtime.DefaultIntertoolAppService;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.AppService;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.model.AppConfig;

import org.dalvovex.hce.ApduLogJsonKt;
import org.dalvovex.hce.HceBus;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class MainActivity extends Activity {
    /** server.txt keyword line that selects the v2 gateway loop. */
    static final String KEYWORD_GATEWAY_V2 = "gateway_v2";
    /** server.txt keyword line that selects the USB dual-slot PC/SC reader. */
    static final String KEYWORD_USB_PCSC = "usb_pcsc_reader";
    private static final String TAG = "Intertool";
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

    private WebView webView;
    private final AtomicBoolean stopFlag = new AtomicBoolean(false);
    private Thread proxyThread;
    private AgentRuntimeContext ctx;
    /** The NFC + USB SAM transport; null when the USB dual-slot reader is used. */
    private AndroidHybridTransport hybrid;
    private AndroidUsbSamModule samModule;
    private AndroidUsbPcscModule pcscModule;
    private volatile boolean emulationActive;
    private boolean resumed;
    /** Card presence and reader count last reported by the refresh hook. */
    private boolean cardReported;
    private int readersReported = -1;

    public WebView webView() {
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new HceBridge(this), "HceBridge");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
        try {
            startAgent();
        } catch (Exception e) {
            diagnostic("Agent not started: " + e);
        }
        handleUsbIntent(getIntent());
    }

    private void startAgent() throws Exception {
        AndroidResourceStore store = new AndroidResourceStore(this);
        FileConfigRepository repository = new FileConfigRepository(store);
        repository.setTraceSink(line -> Log.d(TAG, line));
        AtomicReference<AppConfig> config = new AtomicReference<>(repository.loadServerConfig());
        Path serverTxt = store.resolveUserFile("server.txt");
        boolean v2 = ServerConfigParser.hasActiveKeyword(serverTxt, KEYWORD_GATEWAY_V2);
        SmartcardTransport transport;
        if (ServerConfigParser.hasActiveKeyword(serverTxt, KEYWORD_USB_PCSC)) {
            AndroidUsbPcscTransport pcsc = new AndroidUsbPcscTransport();
            transport = pcsc;
            pcscModule = new AndroidUsbPcscModule(this, pcsc, new AndroidUsbPcscModule.Listener() {
                @Override
                public void onReaderReady(String description) {
                    diagnostic("USB reader ready: " + description);
                    samReady(pcsc, pcsc.getSamAtr());
                }

                @Override
                public void onReaderDetached() {
                    diagnostic("USB reader detached");
                }

                @Override
                public void onReaderError(String error) {
                    diagnostic("USB reader error: " + error);
                }
            });
        } else {
            hybrid = new AndroidHybridTransport();
            transport = hybrid;
            samModule = new AndroidUsbSamModule(this, new SamListener());
        }
        ctx = new AgentRuntimeContext(config, transport, packedVersion(BuildConfig.VERSION_NAME));
        ctx.traceSink = line -> Log.d(TAG, line);
        AgentOptions options = AgentOptions.defaultIntertoolAgent();
        CalypsoOperations calypso = new CalypsoOperations(transport, options, ctx::trace);
        DefaultIntertoolAppService service = new DefaultIntertoolAppService(config, ctx, calypso,
                new AndroidHttpGatewayClient(config::get), repository, options, this::refreshReaders);
        if (samModule != null) samModule.start();
        if (pcscModule != null) pcscModule.start();
        AppService.LoopCallbacks callbacks = new PageCallbacks();
        String sessionId = UUID.randomUUID().toString();
        proxyThread = new Thread(() -> {
            try {
                if (v2) {
                    service.runProxyLoopV2(stopFlag, callbacks, sessionId, BuildConfig.PROTOCOL_VERSION);
                } else {
                    service.runProxyLoop(stopFlag, callbacks);
                }
            } catch (Exception e) {
                diagnostic("Proxy loop stopped: " + e);
            }
        }, "intertool-proxy");
        proxyThread.setDaemon(true);
        proxyThread.start();
    }

    /** "4.1.3" gives 0x0413: the major version in the high byte, minor and patch in the nibbles. */
    static int packedVersion(String versionName) {
        String[] parts = versionName.split("\\.");
        int packed = 0;
        int[] shifts = {8, 4, 0};
        for (int i = 0; i < Math.min(parts.length, shifts.length); i++) {
            packed |= Integer.parseInt(parts[i].replaceAll("\\D", "")) << shifts[i];
        }
        return packed;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleUsbIntent(intent);
    }

    private void handleUsbIntent(Intent intent) {
        if (samModule != null) samModule.handleUsbIntent(intent);
        if (pcscModule != null) pcscModule.handleUsbIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        updateReaderMode();
    }

    @Override
    protected void onPause() {
        resumed = false;
        updateReaderMode();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopFlag.set(true);
        if (proxyThread != null) proxyThread.interrupt();
        if (samModule != null) samModule.stop();
        if (pcscModule != null) pcscModule.stop();
        super.onDestroy();
    }

    /** While emulating, NFC reader mode is off so that the phone can act as the card. */
    public void setEmulationActive(boolean active) {
        emulationActive = active;
        updateReaderMode();
    }

    /** NFC reader mode is on while resumed, not emulating and using the phone's NFC for cards. */
    private void updateReaderMode() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc == null || hybrid == null) return;
        if (resumed && !emulationActive) {
            nfc.enableReaderMode(this, this::onTagDiscovered, READER_FLAGS, null);
        } else if (resumed) {
            nfc.disableReaderMode(this);
        }
    }

    private void onTagDiscovered(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null || hybrid == null) return;
        try {
            hybrid.attachIsoDep(isoDep);
        } catch (Exception e) {
            diagnostic("NFC tag not attached: " + e.getMessage());
        }
    }

    /** Writes the emulation's APDU log into the app's files and tells the page where. */
    public void saveApduLog() {
        long now = System.currentTimeMillis();
        File file = new File(getFilesDir(), ApduLogJsonKt.apduLogFileName(now));
        try {
            Files.write(file.toPath(), ApduLogJsonKt.apduLogJson(HceBus.INSTANCE.getEvents(), now)
                    .getBytes(StandardCharsets.UTF_8));
            push("IntertoolEmulation", "onSaved", "path", file.getAbsolutePath());
        } catch (Exception e) {
            push("IntertoolEmulation", "onSaved", "error", String.valueOf(e.getMessage()));
        }
    }

    /**
     * The reader-refresh hook that both proxy loops call: syncs card presence with the transport,
     * keeps the card's ATR in the context and reports card and reader changes.
     */
    private void refreshReaders(AppService.LoopCallbacks callbacks) {
        SmartcardTransport transport = ctx.transport;
        transport.syncCardPresenceWithReader();
        boolean present = transport.isCardConnected();
        int readers = transport.getTerminalCount();
        synchronized (this) {
            if (present && !cardReported) {
                byte[] atr = transport.getCardAtr();
                ctx.card.setAtr(atr, atr.length);
                cardReported = true;
                callbacks.onCardPresented(transport.getCardProtocol().label());
            } else if (!present && cardReported) {
                ctx.card.clearCard();
                cardReported = false;
                callbacks.onCardRemoved();
            }
            if (readers != readersReported) {
                readersReported = readers;
                callbacks.onReadersChanged(readers);
            }
        }
    }

    private void diagnostic(String text) {
        Log.i(TAG, text);
        push("IntertoolAgent", "onDiagnostic", "text", text);
    }

    /** Calls window.object.callback with a one-field JSON string, on the UI thread. */
    private void push(String object, String callback, String key, Object value) {
        String json;
        try {
            json = new JSONObject().put(key, value).toString();
        } catch (Exception e) {
            return;
        }
        String script = "window." + object + "&&" + object + "." + callback + "(" + JSONObject.quote(json) + ")";
        runOnUiThread(() -> {
            if (webView != null) webView.evaluateJavascript(script, null);
        });
    }

    private final class PageCallbacks implements AppService.LoopCallbacks {
        @Override
        public void onCardPresented(String protocol) {
            push("IntertoolAgent", "onCard", "card", protocol + " ATR " + ctx.card.satr);
        }

        @Override
        public void onCardRemoved() {
            push("IntertoolAgent", "onCard", "card", "");
        }

        @Override
        public void onReadersChanged(int count) {
            push("IntertoolAgent", "onReaders", "count", count);
        }

        @Override
        public void onDiagnostic(String terminalText) {
            diagnostic(terminalText);
        }
    }

    /** Takes the SAM serial from its ATR and probes its lock. */
    private void samReady(SmartcardTransport transport, byte[] samAtr) {
        ctx.samSerialHex = AndroidSamBootstrap.readSamSerialFromAtr(samAtr).orElse("");
        diagnostic("SAM attached, serial " + ctx.samSerialHex);
        try {
            AndroidSamBootstrap.connectSamAndProbeLock(transport, ctx, true);
            diagnostic("SAM lock probe: " + (ctx.samLocked ? "locked" : "unlocked"));
        } catch (Exception e) {
            diagnostic("SAM lock probe failed: " + e.getMessage());
        }
    }

    private final class SamListener implements AndroidUsbSamModule.Listener {
        @Override
        public void onSamAttached(CcidTransport transport, byte[] atr) {
            hybrid.attachSam(transport, atr);
            samReady(hybrid, hybrid.getSamAtr());
        }

        @Override
        public void onSamDetached() {
            hybrid.detachSam();
            ctx.samSerialHex = "";
            diagnostic("SAM detached");
        }

        @Override
        public void onSamError(String message) {
            diagnostic("SAM error: " + message);
        }
    }
}
