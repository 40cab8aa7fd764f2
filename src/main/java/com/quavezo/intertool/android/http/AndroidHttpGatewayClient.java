/*
 * Sends the gateway's HTTP traffic through HttpURLConnection: poll issues a GET and returns the
 * body, throwing on error codes, while uploadDump POSTs a JSON payload and returns the status and
 * body whatever the code. Each call reads the current AppConfig once and uses that same snapshot
 * for two things: choosing an optional HTTP proxy and installing proxy credentials around the
 * request. Both paths share the same timeouts, redirect following and stream draining, and always
 * disconnect when done.
 */
package com.quavezo.intertool.android.http;

import com.quavezo.intertool.spi.GatewayClient;
import com.quavezo.intertool.spi.model.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.function.Supplier;

public final class AndroidHttpGatewayClient implements GatewayClient {

    /**
     * Applied to every request, so an unresponsive gateway fails a call after these waits instead
     * of blocking indefinitely.
     */
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 45_000;

    private final Supplier<AppConfig> configSupplier;

    public AndroidHttpGatewayClient(Supplier<AppConfig> configSupplier) {
        this.configSupplier = configSupplier;
    }

    @Override
    public byte[] poll(String url, byte[] headers) throws IOException {
        // A null supplier yields a null config, which means a direct connection without proxy
        // authentication.
        AppConfig config = configSupplier != null ? configSupplier.get() : null;
        return withProxyAuthenticator(config, () -> {
            HttpURLConnection connection = openConnection(url, config);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "IntertoolJavaAgent/1.0");
            connection.setRequestProperty("Accept", "*/*");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            try {
                int code = connection.getResponseCode();
                // For an error status the body comes from the error stream, which can be null;
                // readAll turns that into an empty array.
                byte[] body = readAll(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
                if (code >= 400) {
                    // Only the status reaches the caller, and any error body is discarded.
                    // uploadDump, by contrast, returns it.
                    throw new IOException("HTTP " + code);
                }
                return body;
            } finally {
                connection.disconnect();
            }
        });
    }

    @Override
    public UploadResult uploadDump(String url, boolean compress, byte[] payload, byte[] headers) throws IOException {
        AppConfig config = configSupplier != null ? configSupplier.get() : null;
        return withProxyAuthenticator(config, () -> {
            HttpURLConnection connection = openConnection(url, config);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "IntertoolJavaAgent/1.0");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            try {
                // The request stream is closed before getResponseCode is called, which ends the
                // request body.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
                int code = connection.getResponseCode();
                byte[] responseBody = readAll(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
                // A status of 400 or more is not an exception here, so callers must check the code
                // in UploadResult.
                return new UploadResult(code, responseBody);
            } finally {
                connection.disconnect();
            }
        });
    }

    private HttpURLConnection openConnection(String url, AppConfig config) throws IOException {
        URL target = new URL(url);
        Proxy proxy = proxyFor(config);
        if (proxy != null) {
            return (HttpURLConnection) target.openConnection(proxy);
        }
        return (HttpURLConnection) target.openConnection();
    }

    /**
     * A proxy is used only when it is enabled and an address is set. An unparsable address falls
     * back to a direct connection.
     */
    private Proxy proxyFor(AppConfig config) {
        if (config == null || !config.proxyEnable() || config.proxyAddrPort().isBlank()) {
            return null;
        }
        InetSocketAddress address = parseProxyAddress(config.proxyAddrPort());
        if (address == null) {
            return null;
        }
        return new Proxy(Proxy.Type.HTTP, address);
    }

    public static InetSocketAddress parseProxyAddress(String value) {
        String trimmed = Objects.requireNonNullElse(value, "").trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (!trimmed.contains("://")) {
            trimmed = "http://" + trimmed;
        }
        try {
            URI uri = URI.create(trimmed);
            String host = uri.getHost();
            int port = uri.getPort();
            // getPort returns -1 when no port is given, so "proxy.local" alone is rejected rather
            // than given a default port.
            if (host == null || host.isBlank() || port <= 0) {
                return null;
            }
            return new InetSocketAddress(host, port);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Credentials are split at the first colon, so "u:p:w" gives user "u" and password "p:w". A
     * colon at the start, at the end, or missing entirely runs the request without authentication.
     */
    private static <T> T withProxyAuthenticator(AppConfig config, IoSupplier<T> supplier) throws IOException {
        if (config == null || !config.proxyEnable() || config.proxyUsernamePasswd().isBlank()) {
            return supplier.get();
        }
        String raw = config.proxyUsernamePasswd().trim();
        int colon = raw.indexOf(':');
        if (colon <= 0 || colon >= raw.length() - 1) {
            return supplier.get();
        }
        String user = raw.substring(0, colon);
        String pass = raw.substring(colon + 1);
        // Authenticator.setDefault is process-wide, so these credentials answer every proxy
        // challenge in the process until the finally block resets the default to null.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Only the proxy gets them; a server asking for its own credentials gets none.
                if (getRequestorType() != RequestorType.PROXY) {
                    return null;
                }
                return new PasswordAuthentication(user, pass.toCharArray());
            }
        });
        try {
            return supplier.get();
        } finally {
            Authenticator.setDefault(null);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        if (input == null) {
            return new byte[0];
        }
        // Both streams are closed by try-with-resources. Reading continues in 8 KiB chunks until
        // read returns -1.
        try (InputStream stream = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Lets the request lambdas throw IOException, which java.util.function.Supplier cannot.
     */
    @FunctionalInterface
    private interface IoSupplier<T> {
        T get() throws IOException;
    }
}
