// Stand-in for the vendor's software update server (preference UPDATE_SERVER_URL), used by tests and
// by the started program. Not the real service: a plain local HTTP server on a loopback port that
// answers the two GET calls of /r/software_update (<url>/check and <url>/download, form fields
// major_version, current_version, server_id, locale). It always offers the release after the
// caller's current_version: /check names it in the X-3R-Update (package id) and X-3R-Version
// headers; /download builds that package (a zip with bin/version.properties) and sends its SHA-256
// in X-3R-Checksum, or a wrong one while wrongChecksum is set.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServerStub {
    private final HttpServer server;
    /** When set, /download sends the checksum of other bytes than the package it serves. */
    public volatile boolean wrongChecksum;

    public UpdateServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public UpdateServerStub() throws IOException {
        this(0);
    }

    /** Runs the stand-in on the given loopback port (default 9102); "wrong-checksum" as second argument sets wrongChecksum. */
    public static void main(String[] args) throws IOException {
        UpdateServerStub stub = new UpdateServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 9102);
        stub.wrongChecksum = args.length > 1 && "wrong-checksum".equals(args[1]);
        System.out.println("Update server stand-in: UPDATE_SERVER_URL=" + stub.url() + (stub.wrongChecksum ? " (wrong checksums)" : ""));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String current = q.getOrDefault("current_version", "");
        int dash = current.lastIndexOf('-');
        boolean numbered = dash > 0 && current.substring(dash + 1).matches("\\d+");
        if (!(path.endsWith("/check") || path.endsWith("/download"))) {
            reply(ex, 404, new byte[0]);
            return;
        }
        if (!numbered || q.get("major_version") == null) {
            ex.getResponseHeaders().add("X-3R-Message", "No update for " + (current.isEmpty() ? "an unnamed version" : current));
            reply(ex, path.endsWith("/check") ? 200 : 404, new byte[0]);
            return;
        }
        // "Product-2025-0879" -> release "2025-0880", version "Product-2025-0880", package "product-2025-0880.zip"
        String release = current.substring(current.indexOf('-') + 1, dash + 1)
                + String.format("%0" + (current.length() - dash - 1) + "d", Integer.parseInt(current.substring(dash + 1)) + 1);
        String product = current.substring(0, current.indexOf('-'));
        String version = product + "-" + release;
        String id = version.toLowerCase() + ".zip";
        if (path.endsWith("/check")) {
            ex.getResponseHeaders().add("X-3R-Update", id);
            ex.getResponseHeaders().add("X-3R-Version", version);
            reply(ex, 200, new byte[0]);
            return;
        }
        byte[] zip = pack(product.toLowerCase(), release, q.get("major_version"));
        byte[] summed = wrongChecksum ? Arrays.copyOf(zip, zip.length + 1) : zip;
        ex.getResponseHeaders().add("X-3R-Checksum", sha256(summed));
        ex.getResponseHeaders().add("Content-Type", "application/zip");
        reply(ex, 200, zip);
    }

    /** The package: <product>/bin/version.properties for the release; major_version 2025 is book version 5. */
    private static byte[] pack(String product, String release, String majorVersion) throws IOException {
        String major = String.valueOf(Integer.parseInt(majorVersion) - 2020);
        String properties = "build.book_version=" + major + ".0." + release.substring(release.lastIndexOf('-') + 1).replaceFirst("^0+(?=.)", "")
                + "\nbuild.release=" + release + "\nbuild.number=" + release.replace("-", "") + "\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(product + "/bin/version.properties"));
            zip.write(properties.getBytes(StandardCharsets.ISO_8859_1));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
