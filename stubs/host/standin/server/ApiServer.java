/*
 * Stand-in for the app's API server (AppPrefs.getBaseUrl(): http://api-test.example:30038/api/alluser/ and
 * http://api-formal.example:30038/api/alluser/), run on 127.0.0.1; the JVM setting jdk.net.hosts.file
 * (src/test/resources/api-hosts, surefire argLine) points those hosts at it. It does the server's work:
 * type 10 (time sync) answers its clock; type 15 (app-info report) decrypts "word" with the app key of the
 * host it was called on, checks the CheckKey, and answers the app base info AES-encrypted with that
 * CheckKey; /files/ serves the update file whose MD5 it reports; /feedback takes the log upload.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs a JDK HttpServer whose single handler records each request in received before answering, so
 * tests inspect what the app sent through received or last, which returns the newest map whose
 * path ends with the given suffix, or an empty map. publish sets the version, upgrade type, MD5
 * and bytes that later /files/ and type 15 replies read; until it is called, /files/ gives 404 and
 * type 15 returns an encrypted "{}". Replies to types 10 and 15 and to unknown paths all travel as
 * HTTP 200 with a JSON status, errorCode 103 marking a bad CheckKey and 404 an unknown path, and
 * any exception gives an empty 500.
 */
public class ApiServer implements AutoCloseable {
    public static final String TEST_KEY = "YOUR_UAT_KEY_016", FORMAL_KEY = "YOUR_MAIN_KEY_16", SIGN_KEY = "YOUR_SIGN_KEY";

    /** Each request: "path", "host", its form fields, "word." + each decrypted word field, "file." + each upload. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Milliseconds the server clock is ahead of the device. */
    public long clockAhead = 5000;
    public boolean failUploads;
    private final HttpServer server;
    private String version, upgradeType, md5;
    private byte[] file;

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Offers an update: the file is served, its MD5 reported; corrupt serves other bytes than the MD5 says. */
    public void publish(String version, String upgradeType, byte[] file, boolean corrupt) throws Exception {
        this.version = version;
        this.upgradeType = upgradeType;
        this.md5 = hex(MessageDigest.getInstance("MD5").digest(file));
        this.file = corrupt ? Arrays.copyOf(file, file.length + 1) : file;
    }

    public Map<String, String> last(String path) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).get("path").endsWith(path)) return received.get(i);
            }
        }
        return new LinkedHashMap<>();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        Map<String, String> request = new LinkedHashMap<>();
        request.put("path", path);
        request.put("host", host);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        try {
            if (path.startsWith("/files/")) {
                request.put("method", ex.getRequestMethod());
                request.put("agent", String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")));
                received.add(request);
                ex.getResponseHeaders().set("Last-Modified", "Mon, 15 Jan 2024 10:30:00 GMT");
                if (file == null) {
                    ex.sendResponseHeaders(404, -1);
                } else if ("HEAD".equals(ex.getRequestMethod())) {
                    ex.getResponseHeaders().set("Content-Length", "" + file.length);
                    ex.sendResponseHeaders(200, -1);
                } else {
                    reply(ex, 200, file);
                }
                return;
            }
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    if (pair.isEmpty()) continue;
                    String[] kv = pair.split("=", 2);
                    request.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            received.add(request);
            if (path.endsWith("/feedback")) {
                reply(ex, failUploads ? 500 : 200, "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/10")) {
                answer(ex, "10", "True", "", "" + (System.currentTimeMillis() + clockAhead));
            } else if (path.endsWith("/15")) {
                String key = host.contains("formal") ? FORMAL_KEY : TEST_KEY;
                String word = new String(aes(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(unsafe(request.get("word")))), StandardCharsets.UTF_8).trim();
                String checkKey = "";
                for (String pair : word.split("&")) {
                    String[] kv = pair.split("=", 2);
                    request.put("word." + kv[0], kv.length > 1 ? kv[1] : "");
                    if (kv[0].equals("CheckKey")) checkKey = kv[1];
                }
                if (!checkKey.equals(md5(md5(SIGN_KEY + request.get("word.Tp")).substring(0, 15)))) {
                    answer(ex, "15", "False", "103", "");
                    return;
                }
                String info = version == null ? "{}" : "{\"android_version\":{\"app_version\":\"" + version + "\",\"app_url\":\"http://" + host + ":"
                        + server.getAddress().getPort() + "/files/t620.apk\",\"app_md5\":\"" + md5 + "\",\"app_upgrade_type\":\"" + upgradeType + "\"}}";
                answer(ex, "15", "True", "", safe(Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, checkKey.substring(0, 16), info.getBytes(StandardCharsets.UTF_8)))));
            } else {
                answer(ex, "", "False", "404", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, new byte[0]);
        }
    }

    private void answer(HttpExchange ex, String type, String status, String errorCode, String data) throws IOException {
        String json = "{\"type\":\"" + type + "\",\"status\":\"" + status + "\",\"errorCode\":\"" + errorCode
                + "\",\"msg\":\"\",\"data\":\"" + data + "\",\"return\":\"\"}";
        reply(ex, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Form fields into request; each file part as "file.<filename>" = its zip entry names, or its size. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> request) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                StringBuilder entries = new StringBuilder();
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        entries.append(entry.getName()).append(' ').append(readAll(zip).length).append(" bytes;");
                    }
                }
                request.put("file." + headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"),
                        entries.length() > 0 ? entries.toString() : content.length + " bytes");
            } else {
                request.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] aes(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(key.getBytes()));
        return cipher.doFinal(mode == Cipher.ENCRYPT_MODE ? Arrays.copyOf(data, (data.length + 15) / 16 * 16) : data);
    }

    private static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static String safe(String base64) {
        return base64.replace("+", "%2B").replace("=", "%3D").replace("/", "%2F");
    }

    private static String unsafe(String text) {
        return text.replace("%2B", "+").replace("%3D", "=").replace("%2F", "/");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
