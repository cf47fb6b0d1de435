/*
 * Stand-in for the central upload server and the QR service that SyncService talks to; neither can
 * be reached from here. Runs with the JDK alone, on localhost:
 *
 *     java stubs/SyncServer.java PORT FOLDER
 *
 * POST /SmartEyes/upload/smteyes.php reads the multipart form that the app sends, checks its Bearer
 * JWT (HS256 with the key the app signs with, not expired, aud equal to the Device field) and its
 * Auth field (compared as the app sends it), stores an info record as a line of FOLDER/info.txt or an
 * image file as FOLDER/<device without colons>/<file name>, and replies
 * {"status":"OK","device":<Device>,"thoigian":<Time>}, or another status when a check fails.
 * POST /api/QRScanHistory/ScanQR takes the form fields A (phone), B (QR data) and X (location),
 * records the scan as a line of FOLDER/qr.txt and replies a JSON made from them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SyncServer {

    static final String KEY = "JWT_SECRET_PLACEHOLDER";
    static final String AUTH = "Q0xpU21hcnRFeWVzVXBsb2Fk";
    static Path folder;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        folder = Paths.get(args[1]);
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/SmartEyes/upload/smteyes.php", SyncServer::upload);
        server.createContext("/api/QRScanHistory/ScanQR", SyncServer::scanQr);
        server.start();
        System.out.println("SyncServer on localhost:" + port + ", storing under " + folder.toAbsolutePath());
    }

    static void upload(HttpExchange exchange) throws IOException {
        // ISO-8859-1 keeps one char per byte, so file parts come back out byte for byte
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, String> fileNames = new LinkedHashMap<>();
        int boundary = contentType.indexOf("boundary=");
        if (boundary >= 0) {
            for (String part : body.split(Pattern.quote("--" + contentType.substring(boundary + 9)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find() || name.start() > split) {
                    continue;
                }
                fields.put(name.group(1), part.substring(split + 4, part.length() - 2));
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
                if (fileName.find()) {
                    fileNames.put(name.group(1), fileName.group(1));
                }
            }
        }
        String device = text(fields.getOrDefault("Device", ""));
        String time = text(fields.getOrDefault("Time", ""));
        String status = check(exchange.getRequestHeaders().getFirst("Authorization"), device, fields.get("Auth"));
        if (status.equals("OK") && fileNames.containsKey("file")) {
            Path file = folder.resolve(device.replace(":", "")).resolve(Paths.get(fileNames.get("file")).getFileName());
            Files.createDirectories(file.getParent());
            Files.write(file, fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
            System.out.println("image " + file + " " + status);
        } else if (status.equals("OK")) {
            StringBuilder line = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (!field.getKey().equals("Auth")) {
                    line.append(field.getKey()).append('=').append(text(field.getValue())).append('\t');
                }
            }
            append("info.txt", line.toString().trim());
            System.out.println("info " + device + " " + time + " " + status);
        } else {
            System.out.println("refused " + device + " " + time + " " + status);
        }
        reply(exchange, json("status", status, "device", device, "thoigian", time));
    }

    /** "OK", or what failed: the Auth field, or the token's signature, expiry or audience. */
    static String check(String authorization, String device, String auth) {
        if (auth == null || !AUTH.equals(text(auth))) {
            return "AUTH_INVALID";
        }
        String[] jwt = authorization == null || !authorization.startsWith("Bearer ")
                ? new String[0] : authorization.substring(7).split("\\.");
        if (jwt.length != 3) {
            return "TOKEN_MISSING";
        }
        try {
            String header = new String(Base64.getUrlDecoder().decode(jwt[0]), StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
            if (!header.contains("\"alg\":\"HS256\"")
                    || !MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(jwt[2]))) {
                return "TOKEN_INVALID";
            }
            String claims = new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8);
            Matcher exp = Pattern.compile("\"exp\":(\\d+)").matcher(claims);
            if (!exp.find() || Long.parseLong(exp.group(1)) < System.currentTimeMillis() / 1000L) {
                return "TOKEN_EXPIRED";
            }
            Matcher aud = Pattern.compile("\"aud\":\"([^\"]*)\"").matcher(claims);
            return aud.find() && aud.group(1).equals(device) ? "OK" : "TOKEN_AUDIENCE";
        } catch (Exception e) {
            return "TOKEN_INVALID";
        }
    }

    static void scanQr(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String phone = form.getOrDefault("A", "");
        String qrCode = form.getOrDefault("B", "");
        String location = form.getOrDefault("X", "");
        String scanned = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        String status = phone.isEmpty() || qrCode.isEmpty() || location.isEmpty() ? "MISSING_FIELDS" : "OK";
        append("qr.txt", "A=" + phone + "\tB=" + qrCode + "\tX=" + location + "\tscanned=" + scanned + "\t" + status);
        System.out.println("qr " + qrCode + " at " + location + " " + status);
        reply(exchange, json("status", status, "phone", phone, "qrcode", qrCode, "location", location, "scanned", scanned));
    }

    static String text(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    static synchronized void append(String fileName, String line) throws IOException {
        Files.write(folder.resolve(fileName), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static String json(String... keysAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.append(i == 0 ? "" : ",").append('"').append(keysAndValues[i]).append("\":\"")
                    .append(keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
