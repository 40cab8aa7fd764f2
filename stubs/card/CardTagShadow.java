/*
 * Stand-in for the contactless card that a phone's NFC reader finds: an IsoDep tag whose
 * transceive is answered by the project's own card emulator (org.dalvovex.hce's engine) over a card
 * document. Registered as the IsoDep shadow by the start command; present() builds the Tag that
 * NFC reader mode hands to the activity, remove() takes the card out of the field.
 */
package card;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import org.dalvovex.hce.ApduEngine;
import org.dalvovex.hce.CardImage;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(IsoDep.class)
public class CardTagShadow extends ShadowIsoDep {
    private static final int NFC_A = 1;
    private static final int ISO_DEP = 3;
    private static volatile ApduEngine engine;
    private static volatile byte[] historicalBytes = new byte[0];
    private static volatile boolean inField;
    private static final List<String> LOG = new ArrayList<>();
    private boolean connected;

    /** Puts a card made of the given image in the field and returns the Tag that the reader finds. */
    public static Tag present(CardImage image, byte[] uid, byte[] historical) {
        engine = new ApduEngine(image);
        historicalBytes = historical.clone();
        inField = true;
        Bundle isoDepExtras = new Bundle();
        isoDepExtras.putByteArray("histbytes", historical);
        Bundle nfcAExtras = new Bundle();
        nfcAExtras.putShort("sak", (short) 0x20);
        nfcAExtras.putByteArray("atqa", new byte[] {0x04, 0x00});
        return Tag.createMockTag(uid, new int[] {NFC_A, ISO_DEP}, new Bundle[] {nfcAExtras, isoDepExtras}, 0L);
    }

    /** Takes the card out of the field: the tag reads as disconnected and transceive fails. */
    public static void remove() {
        inField = false;
        log("card removed from the field");
    }

    public static synchronized List<String> log() {
        return new ArrayList<>(LOG);
    }

    private static synchronized void log(String line) {
        LOG.add(line);
        System.out.println("[card] " + line);
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (!inField) throw new TagLostException("card not in the field");
        connected = true;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return connected && inField;
    }

    @Implementation
    @Override
    protected void close() {
        connected = false;
    }

    @Implementation
    protected byte[] getHistoricalBytes() {
        return historicalBytes.clone();
    }

    @Implementation
    protected byte[] getHiLayerResponse() {
        return null;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) throws IOException {
        if (!isConnected()) throw new TagLostException("card not in the field");
        byte[] response = engine.process(command);
        log(hex(command) + " -> " + hex(response));
        return response;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
