/*
 * Joins the configured server base and an optional root directory into gateway addresses: a full
 * reader_gw.php query built from a message, the bare reader_gw.php endpoint, and api/v2/agent
 * endpoints. Each method trims slashes first so that the pieces are joined by exactly one slash.
 * For example, server "srv//" with rootDir "/app/" gives "srv/app/utils/reader_gw.php". An empty
 * or null rootDir is skipped entirely.
 */
package com.quavezo.intertool.core.protocol;

import com.quavezo.intertool.spi.model.AppConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Builds the reader-gateway URL: {@code server/rootdir/utils/reader_gw.php?...}. */
public final class GatewayUrlBuilder {
    private GatewayUrlBuilder() {}

    public static String buildReaderGwUrl(AppConfig conf, GatewayMessage msg) {
        try {
            // Only res needs URL encoding, because the other fields are integers. The arg text is
            // never put into this query.
            String res = URLEncoder.encode(msg.res.toString(), StandardCharsets.UTF_8);
            String query = "cid=" + msg.cid + "&ts=" + msg.ts + "&seq=" + msg.seq
                    + "&msg=" + msg.msg + "&res=" + res;
            String base = trimTrailingSlashes(conf.server());
            String rootDir = trimSlashes(conf.rootDir());
            // Here the query is built by plain concatenation with no URI parsing, unlike the two
            // endpoint methods below.
            String path = rootDir.isEmpty() ? base : base + "/" + rootDir;
            return path + "/utils/reader_gw.php?" + query;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String readerGwEndpoint(AppConfig conf) {
        String base = trimTrailingSlashes(conf.server());
        String rootDir = trimSlashes(conf.rootDir());
        String endpoint = rootDir.isEmpty() ? "utils/reader_gw.php" : rootDir + "/utils/reader_gw.php";
        try {
            // The base is resolved with a trailing "/" so that its last path segment is kept
            // rather than replaced. If the server string is not a valid URI, plain concatenation
            // is returned instead.
            return URI.create(base + "/").resolve(endpoint).toString();
        } catch (IllegalArgumentException e) {
            return base + "/" + endpoint;
        }
    }

    public static String v2AgentEndpoint(AppConfig conf, String endpoint) {
        String base = trimTrailingSlashes(conf.server());
        String rootDir = trimSlashes(conf.rootDir());
        String path = rootDir.isEmpty()
                ? "api/v2/agent/" + trimSlashes(endpoint)
                : rootDir + "/api/v2/agent/" + trimSlashes(endpoint);
        try {
            return URI.create(base + "/").resolve(path).toString();
        } catch (IllegalArgumentException e) {
            return base + "/" + path;
        }
    }

    private static String trimTrailingSlashes(String s) {
        if (s == null || s.isEmpty()) return "";
        int end = s.length();
        // Trailing '/' and '\' are both stripped here, whereas trimSlashes strips only '/' but
        // does so from both ends. A null or empty input gives "".
        while (end > 0 && (s.charAt(end - 1) == '/' || s.charAt(end - 1) == '\\')) {
            end--;
        }
        return s.substring(0, end);
    }

    private static String trimSlashes(String s) {
        if (s == null || s.isEmpty()) return "";
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
