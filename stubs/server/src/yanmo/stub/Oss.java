// Stand-in for the Alibaba Cloud OSS bucket the yanmo app uses (not the real service): objects in
// memory, path-style GET/HEAD/PUT/DELETE /meiyi-ym/<key> and listing GET /meiyi-ym?prefix=...,
// seeded at start with small generated placeholders (PNG images, a tiny mp4) from oss.json.
package yanmo.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Serves OSS-style path requests for one bucket from an in-memory map sorted by key. The
 * constructor seeds a PNG for each course cover, preview, homework and page, plus the video and
 * avatar keys listed in oss.json. handle() routes by bucket, key and method, and list() pages
 * through the sorted keys after the marker. Requests are served without checking any Authorization
 * signature, which OSS requires for private buckets.
 */
final class Oss {
    static final String BUCKET = "meiyi-ym";

    private record Obj(byte[] data, long time) { }

    private final TreeMap<String, Obj> objects = new TreeMap<>();
    private final Map<Integer, byte[]> pngs = new HashMap<>();

    Oss(Path dataDir, Collection<JsonObject> courses) throws IOException {
        JsonObject seed = Store.read(dataDir.resolve("oss.json"));
        int pages = seed.get("pages").getAsInt();
        for (JsonObject c : courses) {
            String kid = Store.s(c, "kid");
            put(Store.s(c, "fmurl"), png(0x4682B4));            // cover: steel blue
            put("image/" + kid + "_yugao", png(0x3CA05A));      // preview: green
            put("image/" + kid + "_zuoye", png(0xE68C28));      // homework: orange
            for (int n = 0; n < pages; n++) {
                put("file/" + kid + "/" + n + "_page.png", png(0xF0F0F0 - n * 0x181818)); // pages: greys
            }
        }
        // A bare ISO-BMFF "ftyp" box: a few bytes that still start like an mp4.
        byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        for (JsonElement e : seed.getAsJsonArray("videos")) put(e.getAsString(), mp4);
        for (JsonElement e : seed.getAsJsonArray("images")) put(e.getAsString(), png(0x8A4FC8)); // avatar: purple
    }

    private synchronized void put(String key, byte[] data) {
        objects.put(key, new Obj(data, System.currentTimeMillis()));
    }

    /** A 96x64 PNG of one colour. */
    private byte[] png(int rgb) {
        return pngs.computeIfAbsent(rgb, c -> {
            BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, c);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** Serves one OSS request whose path starts with "/<bucket>". */
    void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        if (!bucket.equals(BUCKET)) {
            error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.", "");
        } else if (key.isEmpty() && method.equals("GET")) {
            list(ex, query(ex.getRequestURI().getRawQuery()));
        } else if (key.isEmpty()) {
            error(ex, 405, "MethodNotAllowed", "The specified method is not allowed.", "");
        } else if (method.equals("PUT")) {
            // Request headers are not kept, unlike OSS, which stores an uploaded object's
            // Content-Type and returns it on GET; here type(key) picks the type from the key
            // alone.
            byte[] data = ex.getRequestBody().readAllBytes();
            put(key, data);
            ex.getResponseHeaders().set("ETag", etag(data));
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("DELETE")) {
            synchronized (this) {
                objects.remove(key);
            }
            ex.sendResponseHeaders(204, -1);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            Obj o;
            synchronized (this) {
                o = objects.get(key);
            }
            if (o == null) {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type(key));
            ex.getResponseHeaders().set("ETag", etag(o.data()));
            ex.getResponseHeaders().set("Last-Modified", rfc822(o.time()));
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(o.data().length));
                ex.sendResponseHeaders(200, -1);
            } else {
                // A Range header is ignored and the whole object is sent with 200, whereas OSS
                // answers a valid Range request with 206 and only the requested bytes.
                send(ex, 200, o.data());
            }
        } else {
            error(ex, 405, "MethodNotAllowed", "The specified method is not allowed.", key);
        }
    }

    private void list(HttpExchange ex, Map<String, String> q) throws IOException {
        // A delimiter parameter is not read, so keys are never grouped into CommonPrefixes as OSS
        // does, and max-keys is not capped at 1000.
        String prefix = q.getOrDefault("prefix", ""), marker = q.getOrDefault("marker", "");
        int max = q.containsKey("max-keys") ? Integer.parseInt(q.get("max-keys")) : 100;
        StringBuilder contents = new StringBuilder();
        String last = null;
        boolean truncated = false;
        synchronized (this) {
            int n = 0;
            for (Map.Entry<String, Obj> e : objects.tailMap(marker, false).entrySet()) {
                if (!e.getKey().startsWith(prefix)) continue;
                if (n++ == max) {
                    truncated = true;
                    break;
                }
                last = e.getKey();
                Obj o = e.getValue();
                contents.append("<Contents><Key>").append(xml(last)).append("</Key><LastModified>").append(iso8601(o.time()))
                        .append("</LastModified><ETag>").append(xml(etag(o.data()))).append("</ETag><Type>Normal</Type><Size>")
                        .append(o.data().length).append("</Size><StorageClass>Standard</StorageClass></Contents>");
            }
        }
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>" + BUCKET + "</Name><Prefix>"
                + xml(prefix) + "</Prefix><Marker>" + xml(marker) + "</Marker><MaxKeys>" + max + "</MaxKeys><IsTruncated>"
                + truncated + "</IsTruncated>" + (truncated ? "<NextMarker>" + xml(last) + "</NextMarker>" : "")
                + contents + "</ListBucketResult>";
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String code, String message, String key) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>yanmo-stand-in</RequestId><HostId>127.0.0.1</HostId>"
                + (key.isEmpty() ? "" : "<Key>" + xml(key) + "</Key>") + "</Error>";
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
        } else {
            send(ex, status, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String type(String key) {
        if (key.endsWith(".mp4")) return "video/mp4";
        if (key.endsWith(".jpg") || key.endsWith(".jpeg")) return "image/jpeg";
        return key.startsWith("image/") || key.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    private static String etag(byte[] data) {
        try {
            return "\"" + String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String rfc822(long time) {
        return format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", time);
    }

    private static String iso8601(long time) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", time);
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }
}
