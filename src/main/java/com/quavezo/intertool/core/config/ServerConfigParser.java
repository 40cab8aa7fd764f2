/*
 * Reads server.txt as comma-separated key lines into an immutable AppConfig. It starts from
 * AppConfig.defaults() and rebuilds the record for each recognized key, so later lines override
 * earlier ones. A missing file is first written with version, server and root_dir lines whose
 * values come from system properties or built-in fallbacks. hasActiveKeyword checks whether a key
 * is present without building a config. Values pass through fieldAfterFirstComma and stripCrLf,
 * which drop one trailing comma and all CR and LF characters.
 */
package com.quavezo.intertool.core.config;

import com.quavezo.intertool.spi.model.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Parses {@code server.txt}, creating a default file when it is missing. */
public final class ServerConfigParser {
    private ServerConfigParser() {
    }

    public static AppConfig parse(Path serverTxt) throws IOException {
        AppConfig c = AppConfig.defaults();
        // The default file is written and then read back by the loop below, so a first run yields
        // the default server and root_dir.
        if (!Files.exists(serverTxt)) {
            Files.writeString(serverTxt,
                    "version,1,\nserver," + defaultServerValue() + ",\nroot_dir,"
                            + defaultRootDirValue() + ",\n",
                    StandardCharsets.UTF_8);
        }
        try (BufferedReader br = Files.newBufferedReader(serverTxt, StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                // Only leading whitespace is stripped, so keys are matched as prefixes at the
                // start of the line. Unknown keys are skipped, and cid and aidRestrict are only
                // ever carried over.
                line = line.stripLeading();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("server,")) {
                    c = withServer(c, fieldAfterFirstComma(line));
                    continue;
                }
                if (line.startsWith("root_dir,")) {
                    String root = fieldAfterFirstComma(line);
                    c = new AppConfig(c.server(), root, c.uriGetLenMax(), c.dumpDataCompress(),
                            c.enableSslVerify(), c.caCertPath(), c.proxyEnable(), c.proxyAddrPort(),
                            c.proxyUsernamePasswd(), c.cid(), c.aidRestrict());
                    continue;
                }
                if (line.startsWith("uri_get_len_max,")) {
                    String rest = fieldAfterFirstComma(line);
                    // A non-numeric value makes Integer.parseInt throw a NumberFormatException,
                    // which propagates out of parse().
                    int maxLen = Integer.parseInt(rest.trim());
                    c = new AppConfig(c.server(), c.rootDir(), maxLen, c.dumpDataCompress(),
                            c.enableSslVerify(), c.caCertPath(), c.proxyEnable(), c.proxyAddrPort(),
                            c.proxyUsernamePasswd(), c.cid(), c.aidRestrict());
                    continue;
                }
                // dump_data_compress, ssl_verif and proxy_enable are flags matched by prefix
                // alone. Any line starting with one of them sets it true whatever follows, and
                // nothing in this method sets them back to false.
                if (line.startsWith("dump_data_compress")) {
                    c = new AppConfig(c.server(), c.rootDir(), c.uriGetLenMax(), true,
                            c.enableSslVerify(), c.caCertPath(), c.proxyEnable(), c.proxyAddrPort(),
                            c.proxyUsernamePasswd(), c.cid(), c.aidRestrict());
                    continue;
                }
                if (line.startsWith("ssl_verif")) {
                    c = new AppConfig(c.server(), c.rootDir(), c.uriGetLenMax(), c.dumpDataCompress(),
                            true, c.caCertPath(), c.proxyEnable(), c.proxyAddrPort(),
                            c.proxyUsernamePasswd(), c.cid(), c.aidRestrict());
                    continue;
                }
                if (line.startsWith("ca_certif,")) {
                    String path = fieldAfterFirstComma(line);
                    c = new AppConfig(c.server(), c.rootDir(), c.uriGetLenMax(), c.dumpDataCompress(),
                            c.enableSslVerify(), path, c.proxyEnable(), c.proxyAddrPort(),
                            c.proxyUsernamePasswd(), c.cid(), c.aidRestrict());
                    continue;
                }
                if (line.startsWith("proxy_enable")) {
                    c = new AppConfig(c.server(), c.rootDir(), c.uriGetLenMax(), c.dumpDataCompress(),
                            c.enableSslVerify(), c.caCertPath(), true, c.proxyAddrPort(), c.proxyUsernamePasswd(),
                            c.cid(), c.aidRestrict());
                    continue;
                }
                if (line.startsWith("proxyAddrPort,")) {
                    String addr = fieldAfterFirstComma(line);
                    // proxyEnable follows whether the address is blank and overrides an earlier
                    // proxy_enable line; for example, proxy_enable followed by a proxyAddrPort
                    // line with nothing after the comma leaves the proxy off.
                    c = new AppConfig(c.server(), c.rootDir(), c.uriGetLenMax(), c.dumpDataCompress(),
                            c.enableSslVerify(), c.caCertPath(), !addr.isBlank(), addr,
                            c.proxyUsernamePasswd(), c.cid(), c.aidRestrict());
                    continue;
                }
                if (line.startsWith("proxyUsernamePasswd,")) {
                    String usernamePasswd = fieldAfterFirstComma(line);
                    c = new AppConfig(c.server(), c.rootDir(), c.uriGetLenMax(), c.dumpDataCompress(),
                            c.enableSslVerify(), c.caCertPath(), c.proxyEnable(), c.proxyAddrPort(),
                            usernamePasswd, c.cid(), c.aidRestrict());
                }
            }
        }
        return c;
    }

    public static boolean hasActiveKeyword(Path serverTxt, String keyword) throws IOException {
        if (!Files.exists(serverTxt)) {
            return false;
        }
        try (BufferedReader br = Files.newBufferedReader(serverTxt, StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.stripLeading();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The whole-line match ignores case but the prefix match does not; for keyword
                // proxy_enable, both PROXY_ENABLE and proxy_enable,1 match, while PROXY_ENABLE,1
                // does not. A missing file gives false and, unlike in parse(), is not created.
                if (line.equalsIgnoreCase(keyword) || line.startsWith(keyword + ",")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String defaultServerValue() {
        // CR and LF are removed so a property value can't add extra lines to the generated file.
        return stripCrLf(System.getProperty("intertool.defaultServer", "https://server.example"));
    }

    private static String defaultRootDirValue() {
        return stripCrLf(System.getProperty("intertool.defaultRootDir", "interpass-preprod"));
    }

    private static AppConfig withServer(AppConfig c, String server) {
        return new AppConfig(stripCrLf(server), c.rootDir(), c.uriGetLenMax(), c.dumpDataCompress(),
                c.enableSslVerify(), c.caCertPath(), c.proxyEnable(), c.proxyAddrPort(),
                c.proxyUsernamePasswd(), c.cid(), c.aidRestrict());
    }

    private static String fieldAfterFirstComma(String line) {
        int i = line.indexOf(',');
        // A line with no comma yields an empty value; for example, "root_dir,data," yields "data".
        if (i < 0) {
            return "";
        }
        return stripCrLf(line.substring(i + 1));
    }

    private static String stripCrLf(String value) {
        // trim() already drops line breaks at the ends. Only one trailing comma is removed, so
        // "a,b,," becomes "a,b,", and embedded CR and LF are removed afterwards.
        String s = value.trim();
        if (s.endsWith(",")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.replace("\r", "").replace("\n", "").trim();
    }
}
