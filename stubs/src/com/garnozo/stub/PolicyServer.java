// Stand-in for the policy server that the app launches against.
// Used by the tests (in-process) and by the start command (main).
// JDK only; serves policies from stubs/policies and pages from stubs/pages.
package com.garnozo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PolicyServer {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern SESSION_CREATION_KEY =
            Pattern.compile("<sessionCreationKey>(.*?)</sessionCreationKey>", Pattern.DOTALL);

    private final String host;
    private final String minVersion;
    private final File policies;
    private final File pages;
    private final byte[] secret = new byte[32];
    private final List<Map<String, String>> events = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private PolicyServer(String host, String minVersion) {
        this.host = host;
        this.minVersion = minVersion;
        this.policies = new File(System.getProperty("stub.policies", "stubs/policies"));
        this.pages = new File(System.getProperty("stub.pages", "stubs/pages"));
        RANDOM.nextBytes(secret);
    }

    public static PolicyServer start(int port, String minVersion) throws IOException {
        PolicyServer stub = new PolicyServer(System.getProperty("stub.host", "127.0.0.1"), minVersion);
        stub.server = HttpServer.create(new InetSocketAddress(stub.host, port), 0);
        stub.server.createContext("/", stub::handle);
        stub.executor = Executors.newCachedThreadPool();
        stub.server.setExecutor(stub.executor);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stub.port", 8080);
        PolicyServer stub = start(port, System.getProperty("stub.minVersion"));
        System.out.println(stub.getBaseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        String h = host.contains(":") ? "[" + host + "]" : host;
        return "http://" + h + ":" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<Map<String, String>> getEvents() {
        synchronized (events) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> e : events) {
                copy.add(new LinkedHashMap<>(e));
            }
            return copy;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            route(ex, ex.getRequestURI().getPath(), parseQuery(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            send(ex, 500, "text/plain", "error: " + e);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String[] seg = path.substring(1).split("/", -1);
        if (path.startsWith("/clientrest/versionValidate/")) {
            String version = path.substring("/clientrest/versionValidate/".length());
            if (readPolicy(q.get("policy")) == null) {
                send(ex, 404, "text/plain", "unknown policy");
            } else if (minVersion != null && compareVersions(version, minVersion) < 0) {
                String url = getBaseUrl() + "pages/update.html";
                send(ex, 200, "application/json", "{\"status\":\"redirect\",\"url\":\"" + url + "\"}");
            } else {
                send(ex, 200, "application/json", "{\"status\":\"ok\"}");
            }
        } else if (path.equals("/clientrest/session/") || path.equals("/clientrest/session")) {
            session(ex, q);
        } else if (path.equals("/log")) {
            synchronized (events) {
                events.add(q);
            }
            send(ex, 200, "text/plain", "ok");
        } else if (path.equals("/log/events")) {
            StringBuilder sb = new StringBuilder();
            for (Map<String, String> e : getEvents()) {
                sb.append(e).append('\n');
            }
            send(ex, 200, "text/plain", sb.toString());
        } else if (path.startsWith("/pages/")) {
            String name = path.substring("/pages/".length());
            File f = new File(pages, name);
            if (!safeName(name) || !f.isFile()) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        } else if (seg.length == 3 && !seg[0].isEmpty() && seg[2].equals("policy.bin")) {
            String xml = readPolicy(seg[1]);
            if (xml == null) {
                send(ex, 404, "text/plain", "unknown policy");
                return;
            }
            String base = getBaseUrl().substring(0, getBaseUrl().length() - 1);
            send(ex, 200, "application/xml", xml.replace("{{base}}", base).replace("{{host}}", host));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void session(HttpExchange ex, Map<String, String> q) throws Exception {
        String name = q.get("policy");
        String xml = readPolicy(name);
        if (xml == null) {
            send(ex, 404, "text/plain", "unknown policy");
            return;
        }
        Matcher m = SESSION_CREATION_KEY.matcher(xml);
        if (m.find() && !m.group(1).trim().equals(q.get("poqsck"))) {
            send(ex, 403, "text/plain", "forbidden");
            return;
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] nonce = new byte[4];
        RANDOM.nextBytes(nonce);
        StringBuilder hex = new StringBuilder();
        for (byte b : nonce) {
            hex.append(String.format("%02x", b));
        }
        String unsigned = name.replace("%", "%25").replace(":", "%3A") + ":" + requestHost(ex) + ":"
                + fmt.format(new Date()) + ":" + hex;
        send(ex, 200, "text/plain", unsigned + ":" + sign(unsigned));
    }

    private String sign(String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private String requestHost(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null || h.isEmpty()) {
            return host;
        }
        if (h.startsWith("[")) {
            int end = h.indexOf(']');
            return end > 0 ? h.substring(0, end + 1) : h;
        }
        int colon = h.indexOf(':');
        return colon >= 0 ? h.substring(0, colon) : h;
    }

    /** The policy XML, or null if the name is unsafe or there is no such policy. */
    private String readPolicy(String name) throws IOException {
        if (name == null || !safeName(name)) {
            return null;
        }
        File f = new File(policies, name + ".xml");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static boolean safeName(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Long.compare(number(pa, i), number(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
