package com.quavezo.intertool.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import card.CardTagShadow;
import com.quavezo.intertool.runtime.AgentRuntimeContext;
import com.quavezo.intertool.spi.AppService;

import org.dalvovex.hce.CalypsoHceService;
import org.dalvovex.hce.CardImage;
import org.dalvovex.hce.CardImageKt;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import start.RecordingWebView;
import usb.ShadowCcidUsbConnection;
import usb.UsbCcidReaderStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, CardTagShadow.class, ShadowCcidUsbConnection.class})
public class MainActivityTest {
    private Application app;
    private String sample;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RecordingWebView.PUSHES.clear();
        Files.createDirectories(app.getFilesDir().toPath());
        // Nothing listens there: the proxy loop gives up after its poll failures.
        Files.writeString(app.getFilesDir().toPath().resolve("server.txt"), "server,http://127.0.0.1:9,\n");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        try (InputStream in = app.getAssets().open("sample-card.json")) {
            sample = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void samAndTagReachTheTransportAndTheRefreshHookReportsTheCard() throws Exception {
        UsbCcidReaderStandIn.samReader(new byte[] {0x1A, 0x2B, 0x3C, 0x4D}).install(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReflectionHelpers.<AtomicBoolean>getField(activity, "stopFlag").set(true);
        ReflectionHelpers.<Thread>getField(activity, "proxyThread").join(5000);
        AgentRuntimeContext ctx = ReflectionHelpers.getField(activity, "ctx");
        assertTrue(ctx.transport.isSamPresent());
        assertEquals("1A2B3C4D", ctx.samSerialHex);

        CardImage image = CardImageKt.decodeCardDocument(sample);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(
                CardTagShadow.present(image, image.getUid(), image.getHistoricalBytes()));
        assertTrue(ctx.transport.isCardConnected());

        List<String> events = new ArrayList<>();
        AppService.LoopCallbacks callbacks = new AppService.LoopCallbacks() {
            public void onCardPresented(String uri) { events.add("card " + uri); }
            public void onCardRemoved() { events.add("removed"); }
            public void onReadersChanged(int count) { events.add("readers " + count); }
        };
        refresh(activity, callbacks);
        assertEquals(HexFormat.of().withUpperCase().formatHex(image.getHistoricalBytes()), ctx.card.satr);
        refresh(activity, callbacks);
        CardTagShadow.remove();
        refresh(activity, callbacks);
        assertEquals(List.of("card ISO 14443-A", "readers 2", "removed", "readers 1"), events);
        assertEquals("", ctx.card.satr);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pushed("SAM attached, serial 1A2B3C4D"));
    }

    @Test
    public void emulationSessionThroughTheBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HceBridge bridge = (HceBridge) shadowOf(activity.webView()).getJavascriptInterface("HceBridge");
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        assertTrue(nfc.isInReaderMode());

        assertTrue(bridge.start("{\"applications\":[").startsWith("error:"));
        assertFalse(bridge.isActive());
        assertTrue(bridge.start(sample).startsWith("ok"));
        assertFalse(nfc.isInReaderMode());
        assertTrue(bridge.face().contains("\"strictLe\":false"));
        bridge.setFlag("strictLe", true);
        assertTrue(bridge.face().contains("\"strictLe\":true"));

        CalypsoHceService service = Robolectric.setupService(CalypsoHceService.class);
        HexFormat hex = HexFormat.of();
        service.processCommandApdu(hex.parseHex("00A4040009315449432E4943413100"), null);
        service.processCommandApdu(hex.parseHex("008A0939081122334455667788"), null);
        service.processCommandApdu(hex.parseHex("00DC013C1D" + "11".repeat(29)), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pushed("IntertoolEmulation.onExchange"));
        assertTrue(pushed("IntertoolEmulation.onContent") && pushed("1111111111"));

        bridge.saveLog();
        shadowOf(Looper.getMainLooper()).idle();
        File[] logs = app.getFilesDir().listFiles((dir, name) -> name.startsWith("calypso-apdu-"));
        assertEquals(1, logs.length);
        assertTrue(Files.readString(logs[0].toPath()).contains("UPDATE RECORD"));

        bridge.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{}", bridge.face());
        assertTrue(nfc.isInReaderMode());
        bridge.suspendReader();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nfc.isInReaderMode());
    }

    private static void refresh(MainActivity activity, AppService.LoopCallbacks callbacks) {
        ReflectionHelpers.callInstanceMethod(activity, "refreshReaders",
                ClassParameter.from(AppService.LoopCallbacks.class, callbacks));
    }

    private static boolean pushed(String text) {
        return RecordingWebView.PUSHES.stream().anyMatch(p -> p.contains(text));
    }
}
