/*
 * Serialises the AIDs of the recorded applications into a TLV byte stream that ends with 90 00.
 */
package com.quavezo.intertool.core.domain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Formats the recorded applications as a TLV stream (tag FE per application, then 90 00 trailer).
 */
public final class ApplicationsTlvFormatter {

    private ApplicationsTlvFormatter() {
    }

    public static byte[] format(CardSnapshot snapshot) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < snapshot.appCount; i++) {
            CalypsoApp app = snapshot.apps[i];
            // Entries with no AID are left out. A 7-byte AID gives FE 07 followed by its 7 bytes,
            // and with no applications the output is just 90 00.
            if (app.aidLen > 0) {
                out.write(0xFE);
                out.write(app.aidLen);
                out.write(app.aid, 0, app.aidLen);
            }
        }
        out.write(0x90);
        out.write(0x00);
        return out.toByteArray();
    }
}
