/*
 * Connects a WebView page to card emulation: JavaScript calls drive the CardRuntime singleton and
 * the activity's emulation state, while a listener on the HceBus singleton pushes exchange, notice
 * and content events back into the page. The active flag gates the pushes, so bus events are
 * forwarded only between a successful start and a release or stop. Content pushes are sent only
 * when the content JSON differs from the last one sent, checked under a lock that start's initial
 * capture also takes. Activity changes go through onMain so they run on the UI thread whichever
 * thread calls in.
 */
package com.quavezo.intertool.android.app;

import android.content.ComponentName;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.dalvovex.hce.CalypsoHceService;
import org.dalvovex.hce.CardImage;
import org.dalvovex.hce.CardRuntime;
import org.dalvovex.hce.EmulationStateKt;
import org.dalvovex.hce.HceBus;
import org.dalvovex.hce.HceEvent;
import org.json.JSONObject;

/**
 * Puente JavaScript del modo emulación HCE: ciclo de vida de la tarjeta emulada
 * ([CardRuntime], [HceBus]) y empujes de eventos al WebView.
 *
 * <p>Los eventos del bus se empujan a {@code window.IntertoolEmulation} en la
 * [MainActivity.webView()]:</p>
 * <ul>
 *   <li>{@code onContent(json)} cuando cambia el contenido de la tarjeta, con número de secuencia.</li>
 *   <li>{@code onExchange(json)} por cada comando APDU procesado.</li>
 *   <li>{@code onNotice(json)} por cada aviso del bus.</li>
 * </ul>
 */
public final class HceBridge {

    /**
     * Owning activity, used to reach the WebView, post work to the UI thread, register AIDs and
     * save the log.
     */
    private final MainActivity activity;

    /** {@code true} mientras una sesión de emulación está activa. */
    private final AtomicBoolean active = new AtomicBoolean(false);

    /** Número de secuencia de los empujes de contenido. */
    private final AtomicInteger sequence = new AtomicInteger();

    /**
     * Protege [lastContent] y la secuencia, compartidos entre el hilo del bus ([publishContent])
     * y la captura inicial de [start].
     */
    private final Object contentLock = new Object();

    /** El último JSON de contenido empujado; los repetidos se suprimen. */
    private String lastContent = "";

    public HceBridge(MainActivity activity) {
        this.activity = activity;
        // Registered once per bridge; every event reaches onEvent, which drops it unless a session
        // is active. The lambda returns Unit.INSTANCE because the bus takes a Kotlin function
        // returning Unit.
        HceBus.INSTANCE.addListener(event -> {
            onEvent(event);
            return Unit.INSTANCE;
        });
    }

    public boolean isActive() {
        return active.get();
    }

    /**
     * Carga la tarjeta, registra sus AIDs y activa la sesión de emulación.
     *
     * @param cardDocument documento JSON de la tarjeta
     * @return {@code ok}, {@code ok:<resultado del registro>} o {@code error:<mensaje>}
     */
    @JavascriptInterface
    public String start(String cardDocument) {
        try {
            // Loading comes before the bus is cleared and AIDs are registered, so an exception
            // from loading skips both and lands in the catch with active false.
            CardRuntime.INSTANCE.loadDocument(cardDocument, "library");
            HceBus.INSTANCE.clear();
            String registration = CardRuntime.INSTANCE.registerAids(activity);
            onMain(() -> activity.setEmulationActive(true));
            // Set only after loading and registration succeed; until then onEvent drops bus
            // events.
            active.set(true);
            // The sequence reset and the baseline seed happen together under the lock, so a
            // concurrent publishContent cannot run between them. The first push then comes only
            // once the content JSON changes, and it carries seq 1.
            synchronized (contentLock) {
                sequence.set(0);
                CardImage image = CardRuntime.INSTANCE.getImage();
                lastContent = image == null ? "" : EmulationStateKt.cardContentJson(image);
            }
            // A registration result beginning with "AID " is reported as plain ok; any other text
            // is passed back after the ok: prefix.
            if (registration.startsWith("AID ")) {
                return "ok";
            }
            return "ok:" + registration;
        } catch (Throwable e) {
            // Any failure, Errors included, clears the session; a null or empty message falls back
            // to the throwable's toString.
            active.set(false);
            String message = e.getMessage();
            if (message == null || message.isEmpty()) message = e.toString();
            return "error:" + message;
        }
    }

    /** Marca la emulación como activa en la actividad sin tocar la tarjeta. */
    @JavascriptInterface
    public void suspendReader() {
        onMain(() -> activity.setEmulationActive(true));
    }

    /**
     * Libera la tarjeta virtual: desactiva la sesión, vacía el bus y desregistra los AIDs.
     */
    @JavascriptInterface
    public void releaseCard() {
        active.set(false);
        CardRuntime.INSTANCE.release();
        HceBus.INSTANCE.clear();
        synchronized (contentLock) {
            lastContent = "";
        }
        // AID removal runs on the UI thread, after the runtime and bus have been cleared.
        onMain(this::unregisterCard);
    }

    /**
     * Sale del modo emulación: libera la tarjeta y desactiva la emulación en la actividad.
     */
    @JavascriptInterface
    public void stop() {
        releaseCard();
        // Posted after releaseCard's own UI task, so a call from a single thread removes the AIDs
        // before the activity leaves emulation.
        onMain(() -> activity.setEmulationActive(false));
    }

    /**
     * Instantánea de la tarjeta con la configuración y los flags actuales.
     *
     * @return el JSON de la tarjeta, o {@code {}} si no hay tarjeta
     */
    @JavascriptInterface
    public String face() {
        CardImage image = CardRuntime.INSTANCE.getImage();
        if (image == null) return "{}";
        // Built from the current image and the runtime's config name and four flags, read at call
        // time rather than taken from the last pushed content.
        return EmulationStateKt.cardFaceJson(image,
                CardRuntime.INSTANCE.getConfigName(),
                CardRuntime.INSTANCE.getStrictLe(),
                CardRuntime.INSTANCE.getRev2Compat(),
                CardRuntime.INSTANCE.getRev2Emulation(),
                CardRuntime.INSTANCE.getCd97SelectFile());
    }

    /** Cambia un flag de emulación por nombre; los nombres desconocidos se ignoran. */
    @JavascriptInterface
    public void setFlag(String key, boolean value) {
        if (key == null) return;
        switch (key) {
            case "strictLe" -> CardRuntime.INSTANCE.setStrictLe(value);
            case "rev2Compat" -> CardRuntime.INSTANCE.setRev2Compat(value);
            case "rev2Emulation" -> CardRuntime.INSTANCE.setRev2Emulation(value);
            case "cd97" -> CardRuntime.INSTANCE.setCd97SelectFile(value);
            default -> { /* flag desconocido: ignorar */ }
        }
    }

    /** Vacía el historial APDU del bus. */
    @JavascriptInterface
    public void clearLog() {
        HceBus.INSTANCE.clear();
    }

    /** Guarda el historial APDU desde el hilo de la UI. */
    @JavascriptInterface
    public void saveLog() {
        activity.runOnUiThread(activity::saveApduLog);
    }

    // ------------------------------------------------------------------------------------------
    // Bus → WebView
    // ------------------------------------------------------------------------------------------

    /** Retransmite eventos de la emulación activa al WebView como empujes. */
    private void onEvent(HceEvent event) {
        if (!active.get() || activity.webView() == null) return;
        if (event instanceof HceEvent.Exchange exchange) {
            emit("onExchange", exchangeJson(exchange));
        } else if (event instanceof HceEvent.Notice notice) {
            // Notice text goes through JSONObject so quotes and control characters are escaped; a
            // JSON failure drops only this notice.
            try {
                JSONObject json = new JSONObject();
                json.put("text", notice.getText());
                emit("onNotice", json.toString());
            } catch (Exception ignored) {
                // preservar el flujo de eventos
            }
        }
        // Runs after every event that passes the gate, whatever its type; publishContent decides
        // whether anything is sent.
        publishContent();
    }

    /**
     * Empuja el contenido de la tarjeta al WebView con número de secuencia, solo cuando su JSON
     * cambia respecto al último empujado.
     */
    private void publishContent() {
        CardImage snapshot = CardRuntime.INSTANCE.getImage();
        if (snapshot == null) return;
        // The JSON is built outside the lock; only the compare, the lastContent swap and the
        // sequence bump are locked, so identical new content from two threads is pushed once.
        String content = EmulationStateKt.cardContentJson(snapshot);
        int seq;
        synchronized (contentLock) {
            if (content.equals(lastContent)) return;
            lastContent = content;
            seq = sequence.incrementAndGet();
        }
        try {
            JSONObject json = new JSONObject();
            json.put("seq", seq);
            // Reparsed into an object so the content nests as JSON, e.g.
            // {"seq":3,"content":{...}}, rather than as an escaped string.
            json.put("content", new JSONObject(content));
            emit("onContent", json.toString());
        } catch (Exception ignored) {
            // JSON generado internamente; preservar el flujo de eventos
        }
    }

    /** JSON de un intercambio APDU: comando, respuesta, nombre, detalle, estado y selección. */
    private String exchangeJson(HceEvent.Exchange exchange) {
        try {
            byte[] response = exchange.getResponse();
            String sw = "";
            // The status word is the last two response bytes in hex, e.g. a response ending 90 00
            // gives "9000"; responses shorter than two bytes give an empty status.
            if (response.length >= 2) {
                sw = String.format("%02X%02X",
                        response[response.length - 2] & 0xff,
                        response[response.length - 1] & 0xff);
            }
            JSONObject json = new JSONObject();
            json.put("command", spaced(exchange.getCommand()));
            json.put("response", spaced(response));
            json.put("name", exchange.getCommandName());
            json.put("detail", exchange.getDetail());
            json.put("status", sw);
            json.put("selection", exchange.getSelection());
            return json.toString();
        } catch (Exception e) {
            // Fallback when a field fails to serialise, so the page still receives an exchange
            // entry.
            return "{\"name\":\"APDU\",\"detail\":\"\"}";
        }
    }

    private void emit(String callback, String json) {
        WebView webView = activity.webView();
        if (webView == null) return;
        // JSONObject.quote turns the payload into a JavaScript string literal, so each callback
        // receives a JSON string to parse, not an object. The window.IntertoolEmulation&& guard
        // makes the call a no-op when the page has not defined that object.
        webView.evaluateJavascript(
                "window.IntertoolEmulation&&IntertoolEmulation." + callback + "("
                        + JSONObject.quote(json) + ")", null);
    }

    // ------------------------------------------------------------------------------------------
    // Utilidades
    // ------------------------------------------------------------------------------------------

    /** Elimina los AIDs de la categoría "other" del servicio HCE. */
    private void unregisterCard() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc == null) return;
        try {
            // Removes CalypsoHceService's AIDs in the other category; any throwable is swallowed
            // so release and stop still complete.
            CardEmulation.getInstance(nfc).removeAidsForService(
                    new ComponentName(activity, CalypsoHceService.class),
                    CardEmulation.CATEGORY_OTHER);
        } catch (Throwable e) {
            // la eliminación es de mejor esfuerzo
        }
    }

    private void onMain(Runnable task) {
        // Runs inline when already on the main thread. JavaScript-interface calls arrive on a
        // WebView background thread, so those calls are posted with runOnUiThread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            activity.runOnUiThread(task);
        }
    }

    /**
     * Upper-case hex with single spaces, e.g. {0x00, 0xA4} gives "00 A4"; an empty array gives an
     * empty string.
     */
    private static String spaced(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) builder.append(' ');
            builder.append(String.format("%02X", bytes[i] & 0xff));
        }
        return builder.toString();
    }
}
