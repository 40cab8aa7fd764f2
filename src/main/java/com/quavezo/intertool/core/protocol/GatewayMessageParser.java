/*
 * Splits a comma-separated key=value body and writes the recognized keys into a GatewayMessage
 * owned by the caller. The message is cleared first, so any key that is absent reads as zero or
 * empty.
 */
package com.quavezo.intertool.core.protocol;

/** Parses the server's key=value,... response body into a {@link GatewayMessage}. */
public final class GatewayMessageParser {
    private GatewayMessageParser() {}

    public static void parse(String body, GatewayMessage out) {
        out.clear();
        if (body == null) return;
        // Leading and trailing whitespace is removed. A value can never contain a comma, because
        // every comma starts a new pair, while an '=' inside a value is kept, since only the first
        // '=' splits.
        String[] parts = body.strip().split(",");
        for (String p : parts) {
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            if (eq < 0) continue;
            String key = p.substring(0, eq);
            String val = p.substring(eq + 1);
            switch (key) {
                // A non-numeric value throws NumberFormatException after earlier keys have already
                // been stored, which leaves the message partly filled.
                case "sta" -> out.sta = Integer.parseInt(val);
                case "cid" -> out.cid = Integer.parseInt(val);
                case "seq" -> out.seq = Integer.parseInt(val);
                case "ts" -> out.ts = Integer.parseInt(val);
                case "msg" -> out.msg = Integer.parseInt(val);
                case "res" -> { out.res.setLength(0); out.res.append(val); }
                case "arg" -> { out.arg.setLength(0); out.arg.append(val); }
                default -> { /* ignore unknown */ }
            }
        }
    }
}
