/*
 * The start command's host: runs MainActivity under Robolectric the way Android would, against the
 * stand-ins of stubs/ (gateway server on 127.0.0.1, USB CCID reader with its SAM, contactless card
 * behind IsoDep), and prints the page's pushes, the diagnostics and the gateway's log. It is not a
 * test: surefire runs it only when named, e.g. `mvn -q test -Dtest=AgentStart -Dagent.script=...`.
 *
 * System properties (files): agent.script (gateway command script), agent.card (card document JSON),
 * agent.server (extra server.txt lines; "{port}" stands for the gateway stand-in's port),
 * agent.emulate (page calls on HceBridge and reader APDUs for CalypsoHceService, one a line);
 * agent.proxy (user:password the gateway stand-in asks of proxy clients), agent.timeout (seconds),
 * agent.state (a folder that keeps the app's data between starts, as a device does).
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import card.CardTagShadow;
import com.quavezo.intertool.android.app.HceBridge;
import com.quavezo.intertool.android.app.MainActivity;
import gateway.GatewayStandIn;
import usb.ShadowCcidUsbConnection;
import usb.UsbCcidReaderStandIn;

import org.dalvovex.hce.ApduEngine;
import org.dalvovex.hce.CalypsoHceService;
import org.dalvovex.hce.CardImage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, CardTagShadow.class, ShadowCcidUsbConnection.class})
public class AgentStart {
    private static final byte[] SAM_SERIAL = {0x1A, 0x2B, 0x3C, 0x4D};

    @Test
    public void run() throws Exception {
        Path script = file("agent.script");
        if (script == null) {
            script = Files.createTempFile("gateway", ".txt");
        }
        String document = file("agent.card") == null ? null : Files.readString(file("agent.card"));
        long timeoutMs = Long.getLong("agent.timeout", 120) * 1000L;
        GatewayStandIn gateway = GatewayStandIn.start(script, System.getProperty("agent.proxy"));
        if (document != null) {
            gateway.hold(); // as a user holds the card to the phone before the server sends APDUs
        }
        try {
            Application app = RuntimeEnvironment.getApplication();
            String extra = file("agent.server") == null ? ""
                    : Files.readString(file("agent.server")).replace("{port}", String.valueOf(gateway.port()));
            Path files = app.getFilesDir().toPath();
            Path data = files.getParent();
            Path state = file("agent.state");
            if (state != null && Files.isDirectory(state)) copyTree(state, data);
            Files.createDirectories(files);
            Files.writeString(files.resolve("server.txt"),
                    "server,http://127.0.0.1:" + gateway.port() + ",\nroot_dir,intertool,\n" + extra);
            boolean pcsc = extra.lines().anyMatch(l -> l.strip().equalsIgnoreCase("usb_pcsc_reader"));

            CardImage image = document == null ? null : decodeDocument(document);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
            ShadowNfcAdapter.setNfcHardwareExists(true);
            UsbCcidReaderStandIn usb = pcsc && image != null
                    ? UsbCcidReaderStandIn.dualSlotReader(new ApduEngine(image)::process, pcscContactlessAtr(image.getHistoricalBytes()), SAM_SERIAL)
                    : UsbCcidReaderStandIn.samReader(SAM_SERIAL);
            UsbDevice device = usb.install(app);

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, device));
            if (!pcsc && image != null) {
                shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(
                        CardTagShadow.present(image, image.getUid(), image.getHistoricalBytes()));
            } else if (image != null) {
                runUntil(usb::cardPowered, timeoutMs);
            }
            gateway.release();
            runFor(500);
            if (file("agent.emulate") != null) {
                emulate(activity, Files.readAllLines(file("agent.emulate")), document);
            }
            runUntil(gateway::scriptDone, timeoutMs);
            if (image != null) {
                if (pcsc) usb.removeCard(); else CardTagShadow.remove();
            }
            runFor(3000);
            controller.pause().stop().destroy();
            runFor(500);
            if (state != null) copyTree(data, state);
        } finally {
            gateway.stop();
        }
        System.out.println("[start] gateway log:");
        gateway.log().forEach(line -> System.out.println("  " + line));
    }

    /**
     * Makes the page's calls on HceBridge and gives reader APDUs to CalypsoHceService as Android
     * does. Lines: start [file], face, flag NAME true|false, apdu HEX, deactivate, clearLog,
     * saveLog, releaseCard, suspendReader, stop.
     */
    private static void emulate(MainActivity activity, List<String> lines, String document) throws Exception {
        HceBridge bridge = (HceBridge) shadowOf(activity.webView()).getJavascriptInterface("HceBridge");
        CalypsoHceService service = Robolectric.setupService(CalypsoHceService.class);
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\s+");
            String result = "";
            switch (p[0]) {
                case "start" -> result = bridge.start(p.length > 1 ? Files.readString(Path.of(p[1])) : document);
                case "face" -> result = bridge.face();
                case "flag" -> bridge.setFlag(p[1], Boolean.parseBoolean(p[2]));
                case "apdu" -> result = HexFormat.of().withUpperCase().formatHex(
                        service.processCommandApdu(HexFormat.of().parseHex(line.substring(4).replace(" ", "")), null));
                case "deactivate" -> service.onDeactivated(0);
                case "clearLog" -> bridge.clearLog();
                case "saveLog" -> bridge.saveLog();
                case "releaseCard" -> bridge.releaseCard();
                case "suspendReader" -> bridge.suspendReader();
                case "stop" -> bridge.stop();
                default -> result = "unknown call";
            }
            System.out.println("[hce] " + line + (result.isEmpty() ? "" : " -> " + result));
            runFor(100);
        }
    }

    private static CardImage decodeDocument(String json) {
        return org.dalvovex.hce.CardImageKt.decodeCardDocument(json);
    }

    /** The ATR a PC/SC reader builds for a contactless card: 3B 8n 80 01, the historical bytes, TCK. */
    private static byte[] pcscContactlessAtr(byte[] historical) {
        byte[] atr = new byte[5 + historical.length];
        atr[0] = 0x3B;
        atr[1] = (byte) (0x80 | historical.length);
        atr[2] = (byte) 0x80;
        atr[3] = 0x01;
        System.arraycopy(historical, 0, atr, 4, historical.length);
        for (int i = 1; i < atr.length - 1; i++) atr[atr.length - 1] ^= atr[i];
        return atr;
    }

    private static void copyTree(Path from, Path to) throws java.io.IOException {
        try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static Path file(String property) {
        String value = System.getProperty(property);
        return value == null || value.isBlank() ? null : Path.of(value);
    }

    /** Lets the main looper run posted work (UI pushes, broadcasts) while the agent's threads work. */
    private static void runFor(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }

    private static void runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
