/*
 * Stand-in for the cloud storage service that 003_file uploads to: the upload-address lookup
 * (BaseAPI, command bapi.file.getuploadaddr) and the upload server (init, resume and data
 * requests). Plain Java on 127.0.0.1; files are kept in memory.
 *
 * Start: java stubs/cloud-storage/src/main/java/cloudstorage/CloudStorageServer.java [port]
 * Lookup address: http://127.0.0.1:<port>/JPJX/BaseAPI   upload address: http://127.0.0.1:<port>/upload
 */
package cloudstorage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class CloudStorageServer {

    private static final String LOOKUP_PATH = "/JPJX/BaseAPI";
    private static final String UPLOAD_PREFIX = "/upload";
    private static final long SAMPLE_LEN = 1048577L;
    private static final Pattern RANGE = Pattern.compile("(\\d+)-(\\d+)/(\\d+)");

    /** One remote file: its bytes so far and, once complete, its final reply. */
    private static final class StoredFile {
        byte[] data;
        long received;
        String finalReply;
    }

    private final HttpServer server;
    private final Map<String, StoredFile> files = new HashMap<>();

    public CloudStorageServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(LOOKUP_PATH, this::lookup);
        server.createContext(UPLOAD_PREFIX + "/", this::upload);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getLookupUrl() {
        return "http://127.0.0.1:" + getPort() + LOOKUP_PATH;
    }

    private void lookup(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        if (isBlank(ex.getRequestHeaders().getFirst("x-service-token"))) {
            reply(ex, 401, "{\"error\":\"no service token\"}");
        } else if (!body.contains("\"bapi.file.getuploadaddr\"")) {
            reply(ex, 400, "{\"error\":\"unknown command\"}");
        } else {
            reply(ex, 200, "{\"uploadAddr\":[\"http://127.0.0.1:" + getPort() + UPLOAD_PREFIX + "\"]}");
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String query = ex.getRequestURI().getRawQuery();
        String path = ex.getRequestURI().getPath().substring(UPLOAD_PREFIX.length());
        String size = ex.getRequestHeaders().getFirst("nsp-file-size");
        if (query == null || !query.contains("service_token=") || query.endsWith("service_token=")) {
            reply(ex, 401, "{\"error\":\"no service token\"}");
            return;
        }
        if (size == null) {
            reply(ex, 400, "{\"error\":\"no nsp-file-size\"}");
            return;
        }
        long total = Long.parseLong(size);
        synchronized (files) {
            if (query.startsWith("init&")) {
                init(ex, path, total);
            } else if (query.startsWith("resume&")) {
                reply(ex, 200, state(files.get(path)));
            } else {
                data(ex, path, total, body);
            }
        }
    }

    /** Init: content already held (same size, file MD5 and sample MD5s) completes at once. */
    private void init(HttpExchange ex, String path, long total) throws IOException {
        String fileMd5 = ex.getRequestHeaders().getFirst("nsp-file-md5");
        String samples = ex.getRequestHeaders().getFirst("nsp-content-md5");
        for (StoredFile held : files.values()) {
            if (held.finalReply != null && held.data.length == total && md5(held.data, 0, held.data.length).equals(fileMd5)
                    && sampleMd5s(held.data).equals(samples)) {
                StoredFile copy = new StoredFile();
                copy.data = held.data;
                copy.received = total;
                copy.finalReply = finalReply(copy.data);
                files.put(path, copy);
                reply(ex, 200, copy.finalReply);
                return;
            }
        }
        reply(ex, 200, state(files.get(path)));
    }

    /** Data: stores the body at its nsp-content-range; completes when every byte is held. */
    private void data(HttpExchange ex, String path, long total, byte[] body) throws IOException {
        String range = ex.getRequestHeaders().getFirst("nsp-content-range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            reply(ex, 400, "{\"error\":\"bad nsp-content-range\"}");
            return;
        }
        long first = Long.parseLong(m.group(1));
        long last = Long.parseLong(m.group(2));
        StoredFile file = files.get(path);
        if (file == null || file.data.length != total || file.finalReply != null && first == 0) {
            file = new StoredFile();
            file.data = new byte[(int) total];
            files.put(path, file);
        }
        if (Long.parseLong(m.group(3)) != total || last >= total || first > file.received
                || body.length != last - first + 1) {
            reply(ex, 400, "{\"error\":\"range does not fit\"}");
            return;
        }
        System.arraycopy(body, 0, file.data, (int) first, body.length);
        file.received = Math.max(file.received, last + 1);
        if (file.received == total) {
            file.finalReply = finalReply(file.data);
        }
        reply(ex, 200, state(file));
    }

    private static String state(StoredFile file) {
        if (file == null || file.received == 0) {
            return "{\"upload_status\":\"0\"}";
        }
        if (file.finalReply != null) {
            return file.finalReply;
        }
        return "{\"upload_status\":\"1\",\"completed_range\":[[0," + (file.received - 1) + "]]}";
    }

    private static String finalReply(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return "{\"fileid\":\"" + UUID.randomUUID() + "\",\"size\":" + data.length + ",\"md5\":\""
                + md5(data, 0, data.length) + "\",\"checksum\":\"" + Long.toHexString(crc.getValue()) + "\"}";
    }

    /** The two sample MD5s, taken where the client takes them, as JSON array text. */
    private static String sampleMd5s(byte[] data) {
        String fileMd5 = md5(data, 0, data.length);
        String[] md5s = new String[2];
        for (int i = 1; i <= 2; i++) {
            CRC32 crc = new CRC32();
            crc.update((fileMd5 + i).getBytes(StandardCharsets.UTF_8));
            int pos = (int) (crc.getValue() % data.length);
            md5s[i - 1] = "\"" + md5(data, pos, (int) Math.min(SAMPLE_LEN, data.length - pos)) + "\"";
        }
        return "[" + String.join(",", Arrays.asList(md5s)) + "]";
    }

    private static String md5(byte[] data, int off, int len) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data, off, len);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudStorageServer server = new CloudStorageServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("lookup address: " + server.getLookupUrl());
    }
}
