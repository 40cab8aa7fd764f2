/*
 * Turns APDU results into the text carried by a gateway call: uppercase hex of the body, then a
 * comma and a number. It also provides the Latin-1 bytes of a result string.
 */
package com.quavezo.intertool.core.protocol;

import com.quavezo.intertool.core.util.Hex;

import java.nio.charset.StandardCharsets;

/** Formats APDU responses into the wire strings the server expects. */
public final class ResponseFormatter {
    private ResponseFormatter() {}

    /** @return {@code "<hexBody>,<outmsg>"}. */
    public static String formatApduResponse(byte[] body, long outmsg) {
        StringBuilder sb = new StringBuilder();
        if (body != null) sb.append(Hex.toHex(body));
        // A null body still yields the comma, so a null body with 7 gives ",7".
        sb.append(',').append(outmsg);
        return sb.toString();
    }

    /** ISO-8859-1 bytes for the gateway call. */
    public static byte[] gatewayResBytes(String res) {
        return res.getBytes(StandardCharsets.ISO_8859_1);
    }
}
