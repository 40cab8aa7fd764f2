/*
 * SKELETON (to be written): v2 gateway API over HttpURLConnection.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.spi.model.AppConfig;

import java.util.function.Consumer;

public final class V2GatewayApi {

    public record Command(String type, int seq, int legacyMsg, String legacyArg) {
    }

    public Command nextCommand(AppConfig config, String sessionId, int protocol, Consumer<String> diag) throws Exception {
        throw new UnsupportedOperationException("skeleton");
    }

    public void sendReply(AppConfig config, String sessionId, int seq, int msg, String res, Consumer<String> diag) throws Exception {
        throw new UnsupportedOperationException("skeleton");
    }

    public void sendHeartbeat(AppConfig config, String sessionId, int flags, String satr, String agentVersion) throws Exception {
        throw new UnsupportedOperationException("skeleton");
    }

    public void abortStream() {
    }

    public void sendBye(AppConfig config, String sessionId) throws Exception {
    }
}
