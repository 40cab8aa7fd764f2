/*
 * Talks to the v2 gateway over HttpURLConnection. The command stream is one server-sent-events GET
 * on api/v2/agent/stream, kept open across nextCommand calls and closed by abortStream or by its
 * end; each event names its type in "event:" and carries the legacy key=value list (seq, msg, arg)
 * in "data:", read with GatewayMessageParser. Replies, heartbeats and bye are form-encoded POSTs to
 * api/v2/agent/reply, heartbeat and bye. Every call goes through the HTTP proxy of the config when
 * it is enabled, with its credentials sent as Basic Proxy-Authorization.
 */
package com.quavezo.intertool.runtime;

import com.quavezo.intertool.android.http.AndroidHttpGatewayClient;
import com.quavezo.intertool.core.protocol.GatewayMessage;
import com.quavezo.intertool.core.protocol.GatewayMessageParser;
import com.quavezo.intertool.core.protocol.GatewayUrlBuilder;
import com.quavezo.intertool.core.util.Base64Util;
import com.quavezo.intertool.spi.model.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class V2GatewayApi {

    private static final int CONNECT_TIMEOUT_MS = 30_000;
    /** The server sends NOOP events while idle, so a silent stream this long is broken. */
    private static final int READ_TIMEOUT_MS = 45_000;

    /** One stream event: its type (e.g. COMMAND, NOOP) and the legacy command it carries. */
    public record Command(String type, int seq, int legacyMsg, String legacyArg) {
    }

    private HttpURLConnection streamConnection;
    private BufferedReader streamReader;

    /**
     * Returns the next event of the stream, opening it first when none is open. The end of the
     * stream closes it and throws, so the following call opens a new one.
     */
    public Command nextCommand(AppConfig config, String sessionId, int protocol, Consumer<String> diag) throws Exception {
        BufferedReader reader = openStream(config, sessionId, protocol, diag);
        String type = null;
        StringBuilder data = null;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    // A blank line ends an event; one without data is not dispatched.
                    if (data != null) {
                        GatewayMessage m = new GatewayMessage();
                        GatewayMessageParser.parse(data.toString(), m);
                        return new Command(type == null ? "message" : type, m.seq, m.msg, m.arg.toString());
                    }
                    type = null;
                } else if (line.startsWith("event:")) {
                    type = fieldValue(line, 6);
                } else if (line.startsWith("data:")) {
                    if (data == null) {
                        data = new StringBuilder();
                    } else {
                        data.append('\n');
                    }
                    data.append(fieldValue(line, 5));
                }
                // comment lines (":") and other fields (id, retry) are ignored
            }
        } catch (IOException e) {
            abortStream();
            throw e;
        }
        abortStream();
        throw new IOException("v2 stream ended");
    }

    public void sendReply(AppConfig config, String sessionId, int seq, int msg, String res, Consumer<String> diag) throws Exception {
        post(config, "reply", "session=" + enc(sessionId) + "&seq=" + seq + "&msg=" + msg + "&res=" + enc(res));
    }

    public void sendHeartbeat(AppConfig config, String sessionId, int flags, String satr, String agentVersion) throws Exception {
        post(config, "heartbeat", "session=" + enc(sessionId) + "&flags=" + flags
                + "&atr=" + enc(satr) + "&agent=" + enc(agentVersion));
    }

    /** Closes the stream; safe from any thread and when none is open. */
    public void abortStream() {
        HttpURLConnection connection;
        BufferedReader reader;
        synchronized (this) {
            connection = streamConnection;
            reader = streamReader;
            streamConnection = null;
            streamReader = null;
        }
        if (connection != null) {
            connection.disconnect();
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
                // já encerrado
            }
        }
    }

    public void sendBye(AppConfig config, String sessionId) throws Exception {
        post(config, "bye", "session=" + enc(sessionId));
    }

    private synchronized BufferedReader openStream(AppConfig config, String sessionId, int protocol,
                                                   Consumer<String> diag) throws IOException {
        if (streamReader != null) {
            return streamReader;
        }
        String url = GatewayUrlBuilder.v2AgentEndpoint(config, "stream")
                + "?session=" + enc(sessionId) + "&protocol=" + protocol;
        HttpURLConnection connection = open(url, config);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "text/event-stream");
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("v2 stream HTTP " + code);
        }
        InputStream in = connection.getInputStream();
        streamConnection = connection;
        streamReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (diag != null) {
            diag.accept("v2 stream open: " + url);
        }
        return streamReader;
    }

    private static void post(AppConfig config, String endpoint, String form) throws IOException {
        HttpURLConnection connection = open(GatewayUrlBuilder.v2AgentEndpoint(config, endpoint), config);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body != null) {
                body.readAllBytes();
                body.close();
            }
            if (code < 200 || code >= 300) {
                throw new IOException("v2 " + endpoint + " HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Same proxy choice as AndroidHttpGatewayClient (its parseProxyAddress): only when enabled with a
     * "host:port" address.
     * The credentials, "user:pass" split at the first colon, go in a Proxy-Authorization header of
     * this connection rather than a process-wide Authenticator, as the stream and the heartbeats run
     * on different threads.
     */
    private static HttpURLConnection open(String url, AppConfig config) throws IOException {
        URL target = new URL(url);
        InetSocketAddress proxyAddress = config.proxyEnable() ? AndroidHttpGatewayClient.parseProxyAddress(config.proxyAddrPort()) : null;
        HttpURLConnection connection = proxyAddress == null
                ? (HttpURLConnection) target.openConnection()
                : (HttpURLConnection) target.openConnection(new Proxy(Proxy.Type.HTTP, proxyAddress));
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "IntertoolJavaAgent/1.0");
        String credentials = config.proxyUsernamePasswd().trim();
        int colon = credentials.indexOf(':');
        if (proxyAddress != null && colon > 0 && colon < credentials.length() - 1) {
            connection.setRequestProperty("Proxy-Authorization",
                    "Basic " + Base64Util.encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    private static String fieldValue(String line, int nameLength) {
        String value = line.substring(nameLength);
        return value.startsWith(" ") ? value.substring(1) : value;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
