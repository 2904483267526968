/*
 * Stand-in for the maker's firmware update server, on this machine only: HTTPS on the loopback address, with a
 * self-signed certificate for "localhost" made at run time (TlsIdentity). It answers what the app's ota.* code
 * asks, computing each answer from the request and from the firmware files it was given (Firmware):
 *
 *   POST /vr/v2/CheckEx.action        {"components":[{"PackageName","PackageVersionCode",...}]}
 *        -> {"status":"0","components":[{name,version,versionID,description,url,size}]} when a newer firmware of
 *           that package is served, {"status":"1"} when the app's version is the newest, {"status":"2"} for a
 *           package the server does not serve; 400 for a body that is not such JSON.
 *   GET  <url>full/filelist.xml       <root><files><file><spath/><packageName/><versionCode/><versionName/>
 *                                     <size/><sha256/></file></files></root>
 *   GET  <url>full/changelog.xml      <root><language name="en-us"><features><feature/>...</features></language></root>
 *   GET  <url>full/<file>             the firmware bytes; "Range: bytes=N-" (or N-M) gives 206 from offset N,
 *                                     an offset at or past the end gives 416
 *   POST /vr/v2/UpdateReport.action   {"operateType":..,"updateLog":{..}} -> recorded, {"status":"0"}; else 400
 *
 * While it runs it points the app at itself and trusts only itself, through Java system properties (restored on
 * close): norvovel.grs.url (the route service stand-in's server address), norvovel.ssl.trust and norvovel.ssl.host
 * (the secure network kit stand-in), javax.net.ssl.trustStore/-Type/-Password (the JVM default trust), and the
 * platform's default TLS socket factory (HttpsURLConnection.setDefaultSSLSocketFactory, which Apache HttpClient
 * takes for the file list, change log and firmware downloads) trusting only this server. Bounded: request bodies
 * up to 64 KiB, at most 1000 requests and 1000 kept reports, and it stops itself after its lifetime (default
 * 600 s). Properties read at start: update.server.port (default 0, any free port) and update.server.lifetime
 * (seconds).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The update server: start it with the firmware to offer, read the reports it got, close it. */
public final class UpdateServer implements AutoCloseable {
    /** Path of the version check. */
    public static final String CHECK_PATH = "/vr/v2/CheckEx.action";

    /** Path of the status report. */
    public static final String REPORT_PATH = "/vr/v2/UpdateReport.action";

    /** Status of a check for a package the server does not serve. */
    public static final String STATUS_UNKNOWN_PACKAGE = "2";

    private static final String FIRMWARE_PATH = "/firmware/";

    private static final Pattern FILE_PATH = Pattern.compile("/firmware/(\\d+)/full/([^/]+)");

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static final int MAX_BODY = 64 * 1024;

    private static final int MAX_REQUESTS = 1000;

    private static final int MAX_REPORTS = 1000;

    private static final String[] PROPERTIES = {"norvovel.grs.url", "norvovel.ssl.trust", "norvovel.ssl.host",
        "javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword"};

    private final List<Firmware> firmware;

    private final TlsIdentity identity;

    private final HttpsServer server;

    private final ExecutorService workers;

    private final ScheduledExecutorService timer;

    private final Map<String, String> savedProperties = new HashMap<>();

    private final SSLSocketFactory savedDefaultFactory;

    private final List<JSONObject> reports = new ArrayList<>();

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final AtomicInteger requestCount = new AtomicInteger();

    private boolean closed;

    private UpdateServer(List<Firmware> firmware, int port, long lifetimeSeconds)
        throws IOException, GeneralSecurityException {
        this.firmware = Collections.unmodifiableList(new ArrayList<>(firmware));
        identity = TlsIdentity.get();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(identity.sslContext));
        workers = Executors.newFixedThreadPool(4, daemon("update-server"));
        server.setExecutor(workers);
        server.createContext("/", this::handle);
        server.start();
        timer = Executors.newSingleThreadScheduledExecutor(daemon("update-server-timer"));
        timer.schedule(this::close, lifetimeSeconds, TimeUnit.SECONDS);
        for (String name : PROPERTIES) {
            savedProperties.put(name, System.getProperty(name));
        }
        System.setProperty("norvovel.grs.url", baseUrl());
        System.setProperty("norvovel.ssl.trust", identity.pem.toString());
        System.setProperty("norvovel.ssl.host", "localhost");
        System.setProperty("javax.net.ssl.trustStore", identity.trustStore.toString());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", identity.password);
        savedDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(identity.clientContext.getSocketFactory());
        System.out.println("[server] " + baseUrl() + " serves " + this.firmware.size() + " firmware file(s)");
        for (Firmware entry : this.firmware) {
            System.out.println("[server]   " + entry.fileName + ": " + entry.packageName + " " + entry.version
                + ", " + entry.size + " bytes, sha256 " + entry.sha256);
        }
    }

    /**
     * Starts the server with the firmware files found at the given paths: a file, or a folder whose files named
     * "HwCF20_<version>.bin" / "HwC2C_<version>.bin" are taken (other files are skipped).
     *
     * @param paths firmware files or folders
     * @return the running server
     * @throws IOException when a file cannot be read or the server cannot listen
     * @throws GeneralSecurityException when the certificate cannot be made
     */
    public static UpdateServer start(Path... paths) throws IOException, GeneralSecurityException {
        List<Firmware> found = new ArrayList<>();
        for (Path path : paths) {
            if (Files.isDirectory(path)) {
                try (Stream<Path> files = Files.list(path)) {
                    for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                        try {
                            found.add(Firmware.of(file));
                        } catch (IllegalArgumentException e) {
                            System.out.println("[server] skipped " + file + ": " + e.getMessage());
                        }
                    }
                }
            } else {
                found.add(Firmware.of(path));
            }
        }
        return start(found.toArray(new Firmware[0]));
    }

    /**
     * Starts the server with the given firmware entries.
     *
     * @param firmware the firmware to offer
     * @return the running server
     * @throws IOException when the server cannot listen
     * @throws GeneralSecurityException when the certificate cannot be made
     */
    public static UpdateServer start(Firmware... firmware) throws IOException, GeneralSecurityException {
        int port = Integer.getInteger("update.server.port", 0);
        long lifetime = Long.getLong("update.server.lifetime", 600L);
        return new UpdateServer(Arrays.asList(firmware), port, lifetime);
    }

    /** The address the app reaches the server at, "https://localhost:<port>". */
    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** The reports received so far, in order. */
    public List<JSONObject> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /**
     * Waits until at least count reports came or the time is over.
     *
     * @param count reports to wait for
     * @param timeoutMillis longest wait
     * @return the reports received so far
     */
    public List<JSONObject> awaitReports(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (reports) {
            while (reports.size() < count && System.currentTimeMillis() < end) {
                reports.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(reports);
        }
    }

    /** The requests served so far, as "METHOD path" plus the Range header when one was sent. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Stops the server and restores the properties and the default TLS socket factory it set. */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        server.stop(0);
        workers.shutdownNow();
        timer.shutdownNow();
        for (Map.Entry<String, String> entry : savedProperties.entrySet()) {
            if (entry.getValue() == null) {
                System.clearProperty(entry.getKey());
            } else {
                System.setProperty(entry.getKey(), entry.getValue());
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(savedDefaultFactory);
        System.out.println("[server] stopped after " + requestCount.get() + " request(s)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(method + " " + path + (range == null ? "" : " " + range));
            int status;
            if (requestCount.incrementAndGet() > MAX_REQUESTS) {
                status = send(exchange, 503, "text/plain", "too many requests");
            } else if ("POST".equals(method) && CHECK_PATH.equals(path)) {
                status = check(exchange);
            } else if ("POST".equals(method) && REPORT_PATH.equals(path)) {
                status = report(exchange);
            } else if ("GET".equals(method) && path.startsWith(FIRMWARE_PATH)) {
                status = serveFile(exchange, path, range);
            } else {
                status = send(exchange, 404, "text/plain", "not found");
            }
            System.out.println("[server] " + method + " " + path + (range == null ? "" : " " + range)
                + " -> " + status);
        } catch (IOException | RuntimeException e) {
            System.out.println("[server] request failed: " + e);
        }
    }

    private int check(HttpExchange exchange) throws IOException {
        String component;
        String current;
        try {
            JSONObject request = readJson(exchange);
            JSONArray components = request.getJSONArray("components");
            JSONObject first = components.getJSONObject(0);
            component = first.optString("PackageName");
            current = first.optString("PackageVersionCode", first.optString("PackageVersionName"));
        } catch (JSONException e) {
            return send(exchange, 400, "text/plain", "bad request: " + e.getMessage());
        }
        if (component.isEmpty()) {
            return send(exchange, 400, "text/plain", "no package name");
        }
        Firmware newest = null;
        for (Firmware entry : firmware) {
            if (entry.packageName.equals(component)
                && (newest == null || Firmware.compareVersions(entry.version, newest.version) > 0)) {
                newest = entry;
            }
        }
        JSONObject answer = new JSONObject();
        try {
            if (newest == null) {
                answer.put("status", STATUS_UNKNOWN_PACKAGE);
            } else if (Firmware.compareVersions(newest.version, current) <= 0) {
                answer.put("status", "1");
            } else {
                String versionId = String.valueOf(firmware.indexOf(newest) + 1);
                JSONObject offer = new JSONObject();
                offer.put("name", newest.packageName);
                offer.put("version", newest.version);
                offer.put("versionID", versionId);
                offer.put("description", "Firmware " + newest.version);
                offer.put("url", baseUrl() + FIRMWARE_PATH + versionId + "/");
                offer.put("size", String.valueOf(newest.size));
                answer.put("status", "0");
                answer.put("components", new JSONArray().put(offer));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private int report(HttpExchange exchange) throws IOException {
        JSONObject report;
        try {
            report = readJson(exchange);
            if (!report.has("operateType") || report.optJSONObject("updateLog") == null) {
                return send(exchange, 400, "text/plain", "operateType and updateLog are needed");
            }
        } catch (JSONException e) {
            return send(exchange, 400, "text/plain", "bad request: " + e.getMessage());
        }
        int status = send(exchange, 200, "application/json; charset=utf-8", "{\"status\":\"0\"}");
        synchronized (reports) {
            if (reports.size() < MAX_REPORTS) {
                reports.add(report);
            }
            reports.notifyAll();
        }
        return status;
    }

    private int serveFile(HttpExchange exchange, String path, String range) throws IOException {
        Matcher match = FILE_PATH.matcher(path);
        int index = match.matches() ? Integer.parseInt(match.group(1)) - 1 : -1;
        if (index < 0 || index >= firmware.size()) {
            return send(exchange, 404, "text/plain", "not found");
        }
        Firmware entry = firmware.get(index);
        String name = match.group(2);
        if ("filelist.xml".equals(name)) {
            return send(exchange, 200, "text/xml; charset=utf-8", fileList(entry));
        }
        if ("changelog.xml".equals(name)) {
            return send(exchange, 200, "text/xml; charset=utf-8", changeLog(entry));
        }
        if (!entry.fileName.equals(name)) {
            return send(exchange, 404, "text/plain", "not found");
        }
        long start = 0;
        long end = entry.size - 1;
        Matcher ranged = range == null ? null : RANGE.matcher(range.trim());
        boolean partial = ranged != null && ranged.matches();
        if (partial) {
            start = Long.parseLong(ranged.group(1));
            if (!ranged.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(ranged.group(2)));
            }
            if (start >= entry.size || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + entry.size);
                return send(exchange, 416, "text/plain", "range not satisfiable");
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + entry.size);
        }
        long length = end - start + 1;
        int status = partial ? 206 : 200;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, length > 0 ? length : -1);
        try (InputStream in = Files.newInputStream(entry.file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buffer = new byte[8192];
            long left = length;
            while (left > 0) {
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                left -= count;
            }
        }
        return status;
    }

    private static String fileList(Firmware entry) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n<files>\n<file>\n"
            + "<spath>" + xml(entry.fileName) + "</spath>\n"
            + "<packageName>" + xml(entry.packageName) + "</packageName>\n"
            + "<versionCode>" + xml(entry.version) + "</versionCode>\n"
            + "<versionName>" + xml(entry.version) + "</versionName>\n"
            + "<size>" + entry.size + "</size>\n"
            + "<sha256>" + entry.sha256 + "</sha256>\n"
            + "</file>\n</files>\n</root>\n";
    }

    private static String changeLog(Firmware entry) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n<language name=\"en-us\">\n<features>\n"
            + "<feature>Firmware " + xml(entry.version) + "</feature>\n"
            + "<feature>" + xml(entry.fileName) + ", " + entry.size + " bytes</feature>\n"
            + "</features>\n</language>\n</root>\n";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        byte[] body = in.readNBytes(MAX_BODY + 1);
        if (body.length > MAX_BODY) {
            throw new JSONException("body larger than " + MAX_BODY + " bytes");
        }
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger number = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + number.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
