/*
 * Stands in for the gateway server (reader_gw.php, the v2 agent API and dumps/load.php), which
 * cannot be had here. A plain HTTP/1.1 server on 127.0.0.1 (one request per connection) hands out
 * the commands of a script file and logs everything the agent sends:
 * - <root_dir>/utils/reader_gw.php: logs the request's cid, seq, msg and res, answers the next
 *   script command as "sta=..,cid=..,seq=..,ts=..,msg=..,arg=..", standby (msg=0) once done;
 * - <root_dir>/api/v2/agent/stream: a server-sent-events stream of the script commands
 *   ("event: COMMAND", "data: seq=..,msg=..,arg=..") with NOOP events while it waits for each
 *   reply; it ends when the script is done, and a stream asked for after that is refused (410);
 *   .../reply, .../heartbeat and .../bye are form POSTs, each logged;
 * - <root_dir>/dumps/load.php: a dump by GET (z=0: the JSON; z=1: raw deflate in Base64) or by
 *   POST (the JSON), logged decoded.
 * Requests with an absolute URI are proxy requests and are served the same way; when started with
 * "user:password" they must carry those Basic proxy credentials, or get 407.
 * Script: one command a line, "<code> <arg>" (e.g. "-4 12:NO_AID", "2 0:00B2014400"), '#'
 * comments and blank lines ignored. After hold(), the script waits until release(): reader_gw.php
 * answers standby and the v2 stream sends NOOP events (the start host holds it until the card is in).
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class GatewayStandIn {
    /** How long the v2 stream waits for the reply to a command before sending the next one. */
    private static final long REPLY_WAIT_MS = 1500;
    private static final long NOOP_EVERY_MS = 500;

    private record Command(int code, String arg) {
    }

    private final List<Command> script;
    private final String proxyUserPassword;
    private final ServerSocket server;
    private final List<String> log = new ArrayList<>();
    private final Set<Socket> openSockets = new HashSet<>();
    private final Set<String> proxyUsersSeen = new HashSet<>();

    // script progress, guarded by this
    private int next;
    private int seqCounter;
    private int lastCommandSeq;
    private int lastReplySeq;
    private boolean lastAnswered;
    private boolean held;
    private volatile boolean stopped;

    private GatewayStandIn(List<Command> script, String proxyUserPassword) throws IOException {
        this.script = script;
        this.proxyUserPassword = proxyUserPassword;
        this.server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Binds 127.0.0.1 on a free port; proxyUserPassword null = no proxy authentication. */
    public static GatewayStandIn start(Path script, String proxyUserPassword) throws IOException {
        List<Command> commands = new ArrayList<>();
        for (String raw : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            commands.add(new Command(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1].trim() : ""));
        }
        GatewayStandIn g = new GatewayStandIn(commands, proxyUserPassword);
        Thread acceptor = new Thread(g::acceptLoop, "gateway-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        g.log("listening on 127.0.0.1:" + g.port() + ", " + commands.size() + " script commands"
                + (proxyUserPassword != null ? ", proxy credentials required" : ""));
        return g;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every command handed out and the last one answered. */
    public synchronized boolean scriptDone() {
        return next >= script.size() && (script.isEmpty() || lastAnswered);
    }

    /** Keeps the script from being handed out until release(). */
    public synchronized void hold() {
        held = true;
    }

    public synchronized void release() {
        held = false;
        notifyAll();
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void stop() {
        stopped = true;
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        synchronized (openSockets) {
            for (Socket s : openSockets) {
                closeQuietly(s);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: GatewayStandIn <script> [user:password]");
            System.exit(2);
        }
        start(Paths.get(args[0]), args.length > 1 ? args[1] : null);
        Thread.currentThread().join();
    }

    private void log(String line) {
        synchronized (log) {
            log.add(line);
        }
        System.out.println("[gateway] " + line);
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = server.accept();
                synchronized (openSockets) {
                    openSockets.add(s);
                }
                Thread t = new Thread(() -> serve(s), "gateway-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) {
                    log("accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";

            // An absolute URI means the request came to us as a proxy.
            String via = "";
            int scheme = target.indexOf("://");
            if (scheme > 0) {
                int slash = target.indexOf('/', scheme + 3);
                target = slash < 0 ? "/" : target.substring(slash);
                String user = proxyUser(headers.get("proxy-authorization"));
                if (proxyUserPassword != null && user == null) {
                    log("407 proxy authentication required: " + method + " " + pathOf(target));
                    respond(out, "407 Proxy Authentication Required",
                            "Proxy-Authenticate: Basic realm=\"gateway-stand-in\"\r\n", "text/plain", "proxy auth");
                    return;
                }
                if (user != null) {
                    synchronized (proxyUsersSeen) {
                        if (proxyUsersSeen.add(user)) {
                            log("proxy: user '" + user + "' authenticated");
                        }
                    }
                }
                via = user != null ? " [proxy user=" + user + "]" : " [proxy]";
            }
            String path = pathOf(target);
            Map<String, String> query = parseForm(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");

            if (path.endsWith("/utils/reader_gw.php")) {
                respond(out, "200 OK", "", "text/plain", legacyTurn(query, via));
            } else if (path.endsWith("/dumps/load.php")) {
                logDump(method, query, body, via);
                respond(out, "200 OK", "", "text/plain", "ok");
            } else if (path.contains("/api/v2/agent/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                switch (name) {
                    case "stream" -> stream(out, query, via);
                    case "reply" -> {
                        reply(form, via);
                        respond(out, "200 OK", "", "text/plain", "ok");
                    }
                    case "heartbeat" -> {
                        log("v2 heartbeat session=" + form.get("session") + " flags=" + form.get("flags")
                                + " atr=" + form.get("atr") + " agent=" + form.get("agent") + via);
                        respond(out, "200 OK", "", "text/plain", "ok");
                    }
                    case "bye" -> {
                        log("v2 bye session=" + form.get("session") + via);
                        respond(out, "200 OK", "", "text/plain", "ok");
                    }
                    default -> notFound(out, method, path);
                }
            } else {
                notFound(out, method, path);
            }
        } catch (IOException e) {
            if (!stopped) {
                log("connection error: " + e.getMessage());
            }
        } finally {
            synchronized (openSockets) {
                openSockets.remove(s);
            }
        }
    }

    /** Logs the agent's request (its reply to the previous command) and hands out the next command. */
    private synchronized String legacyTurn(Map<String, String> q, String via) {
        log("reader_gw cid=" + q.get("cid") + " seq=" + q.get("seq") + " msg=" + q.get("msg")
                + " res=" + q.get("res") + via);
        if (next >= script.size()) {
            lastAnswered = true;
        }
        Command c = !held && next < script.size() ? script.get(next++) : null;
        int seq = ++seqCounter;
        if (c != null) {
            log("  -> seq=" + seq + " msg=" + c.code() + " arg=" + c.arg());
        }
        String cid = q.getOrDefault("cid", "0");
        return "sta=0,cid=" + cid + ",seq=" + seq + ",ts=" + System.currentTimeMillis() / 1000
                + ",msg=" + (c == null ? 0 : c.code()) + ",arg=" + (c == null ? "" : c.arg());
    }

    private void stream(OutputStream out, Map<String, String> q, String via) throws IOException {
        synchronized (this) {
            if (next >= script.size()) {
                // A new stream after the end shows the agent has moved past the last command.
                lastAnswered = true;
                log("v2 stream refused (script done) session=" + q.get("session") + via);
                respond(out, "410 Gone", "", "text/plain", "script done");
                return;
            }
        }
        log("v2 stream open session=" + q.get("session") + " protocol=" + q.get("protocol") + via);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        event(out, "NOOP", 0, 0, "");
        while (awaitRelease() && !stopped) {
            event(out, "NOOP", 0, 0, "");
        }
        while (!stopped) {
            Command c;
            int seq;
            synchronized (this) {
                if (next >= script.size()) {
                    break;
                }
                c = script.get(next++);
                seq = ++seqCounter;
                lastCommandSeq = seq;
            }
            log("v2 -> seq=" + seq + " msg=" + c.code() + " arg=" + c.arg());
            event(out, "COMMAND", seq, c.code(), c.arg());
            long deadline = System.currentTimeMillis() + REPLY_WAIT_MS;
            while (true) {
                synchronized (this) {
                    long left = deadline - System.currentTimeMillis();
                    if (lastReplySeq >= seq || left <= 0 || stopped) {
                        break;
                    }
                    try {
                        wait(Math.min(left, NOOP_EVERY_MS));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    if (lastReplySeq >= seq) {
                        break;
                    }
                }
                event(out, "NOOP", 0, 0, "");
            }
        }
        log("v2 stream end (script done)");
    }

    /** Waits up to one NOOP interval while held; true while still held. */
    private synchronized boolean awaitRelease() throws IOException {
        if (held) {
            try {
                wait(NOOP_EVERY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while held", e);
            }
        }
        return held;
    }

    private synchronized void reply(Map<String, String> form, String via) {
        log("v2 reply session=" + form.get("session") + " seq=" + form.get("seq") + " msg=" + form.get("msg")
                + " res=" + form.get("res") + via);
        int seq = Integer.parseInt(form.getOrDefault("seq", "0"));
        lastReplySeq = Math.max(lastReplySeq, seq);
        if (next >= script.size() && seq == lastCommandSeq) {
            lastAnswered = true;
        }
        notifyAll();
    }

    private void logDump(String method, Map<String, String> q, byte[] body, String via) {
        String json;
        String how;
        if ("POST".equals(method)) {
            json = new String(body, StandardCharsets.UTF_8);
            how = "POST";
        } else if ("1".equals(q.get("z"))) {
            how = "GET z=1";
            try {
                json = new String(inflateRaw(Base64.getDecoder().decode(q.getOrDefault("data", ""))),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException | DataFormatException e) {
                json = "(undecodable: " + e.getMessage() + ")";
            }
        } else {
            how = "GET z=" + q.get("z");
            json = q.getOrDefault("data", "");
        }
        log("dump " + how + " (" + json.length() + " chars)" + via + ": " + json);
    }

    private static byte[] inflateRaw(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }

    private static void event(OutputStream out, String type, int seq, int msg, String arg) throws IOException {
        out.write(("event: " + type + "\ndata: seq=" + seq + ",msg=" + msg + ",arg=" + arg + "\n\n")
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The user name when the header holds this stand-in's Basic credentials, else null. */
    private String proxyUser(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0 || (proxyUserPassword != null && !decoded.equals(proxyUserPassword))) {
            return null;
        }
        return decoded.substring(0, colon);
    }

    private void notFound(OutputStream out, String method, String path) throws IOException {
        log("404 " + method + " " + path);
        respond(out, "404 Not Found", "", "text/plain", "not found");
    }

    private static void respond(OutputStream out, String status, String extraHeaders, String type, String body)
            throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\n" + extraHeaders + "Content-Type: " + type
                + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    private static String pathOf(String target) {
        int q = target.indexOf('?');
        return q < 0 ? target : target.substring(0, q);
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
