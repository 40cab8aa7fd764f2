/*
 * Holds one parsed gateway reply as five integer fields and two text buffers, all reset together
 * by clear so one instance can be reused.
 */
package com.quavezo.intertool.core.protocol;

/** Mutable POJO filled by {@link GatewayMessageParser}. */
public final class GatewayMessage {
    public int sta, cid, seq, ts, msg;
    public final StringBuilder res = new StringBuilder();
    public final StringBuilder arg = new StringBuilder();

    public void clear() {
        sta = cid = seq = ts = msg = 0;
        res.setLength(0);
        arg.setLength(0);
    }
}
