// Stand-in for the app's web backend, used for runs and tests on this machine.
// The app's client setting sends every request (whatever the host) here, keeping path and query,
// so this server routes by path only. It answers from catalogue.json and from in-memory state.
package backend;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class BackendServer {
    /** Thrown by handlers to answer with a status and a short text body. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static {
        System.setProperty("java.awt.headless", "true"); // before any image code runs
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String NO_COVER = "https://cdn.example/img/nocover.jpg";

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final Catalogue catalogue = Catalogue.load();
    private final Accounts accounts = new Accounts(catalogue);
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer b = new BackendServer(port);
        b.server.start();
        return b;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println("Backend stand-in listening on " + start(port).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        try {
            if (method.equals("POST")) {
                accounts.handle(ex, path, parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            } else if (method.equals("GET")) {
                get(ex, path, parseForm(ex.getRequestURI().getRawQuery()));
            } else {
                throw new HttpError(404, "Not found");
            }
        } catch (HttpError e) {
            text(ex, e.status, e.getMessage());
        } catch (JsonParseException | IllegalArgumentException e) { // bad JSON or bad %-encoding
            text(ex, 400, "Bad request");
        } catch (RuntimeException e) {
            e.printStackTrace();
            text(ex, 500, "Internal error");
        } finally {
            ex.close();
        }
    }

    private void get(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/php/i_songsearch_mb.php" -> {
                List<Object> items = new ArrayList<>();
                for (Catalogue.Track t : catalogue.search(arg(q, "qs"))) {
                    String thumb = t.image.isEmpty() ? NO_COVER : t.image;
                    items.add(obj("kind", "youtube#video", "id", t.ytid, "snippet",
                            obj("title", t.title(), "thumbnails", obj("high", obj("url", thumb)))));
                }
                json(ex, obj("items", items));
            }
            case "/php/i_songsearch_default.php" -> {
                Catalogue.Track t = catalogue.bestMatch(arg(q, "qs"));
                if (t == null) throw new HttpError(404, "No match");
                json(ex, obj("videoId", t.ytid));
            }
            case "/php/i_suggest.php" -> {
                String prefix = arg(q, "q");
                List<Object> texts = new ArrayList<>();
                for (String s : catalogue.suggest(prefix)) texts.add(List.of(s, 0));
                String body = "window.suggest(" + GSON.toJson(List.of(prefix, texts)) + ")";
                send(ex, 200, "text/javascript; charset=utf-8", body.getBytes(UTF_8));
            }
            case "/img/nocover.jpg" -> send(ex, 200, "image/png", png("nocover", Color.GRAY.getRGB()));
            case "/watch" -> watch(ex, arg(q, "v"));
            default -> {
                if (path.startsWith("/img/cover/") && path.endsWith(".png")) {
                    String slug = path.substring("/img/cover/".length(), path.length() - ".png".length());
                    if (!catalogue.hasCover(slug)) throw new HttpError(404, "No such cover");
                    float hue = (slug.hashCode() & 0xffff) / 65536f;
                    send(ex, 200, "image/png", png("cover/" + slug, Color.HSBtoRGB(hue, 0.55f, 0.85f)));
                } else if (path.startsWith("/stream/") && catalogue.track(path.substring("/stream/".length())) != null) {
                    send(ex, 200, "audio/wav", toneWav(catalogue.track(path.substring("/stream/".length())).seconds));
                } else {
                    throw new HttpError(404, "Not found");
                }
            }
        }
    }

    private void watch(HttpExchange ex, String ytid) throws IOException {
        Catalogue.Track t = catalogue.track(ytid);
        if (t == null) throw new HttpError(404, "No such video");
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host == null ? url() : "http://" + host;
        List<Object> streams = new ArrayList<>();
        // Both itags get a URL on this server's /stream/ path, and that path ignores the itag
        // query and always answers with the same WAV tone. On YouTube, itag 140 is AAC audio in
        // MP4 and itag 251 is Opus audio in WebM.
        for (int itag : new int[] {140, 251})
            streams.add(obj("itag", itag, "url", base + "/stream/" + t.ytid + "?itag=" + itag));
        json(ex, obj("videoId", t.ytid, "title", t.title(), "author", t.artist,
                "lengthSeconds", String.valueOf(t.seconds), "streams", streams));
    }

    /** A 64x64 PNG of one colour, made once per key. */
    private byte[] png(String key, int rgb) {
        return images.computeIfAbsent(key, k -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** A 220 Hz tone as long as the track: WAV, 1 kHz, mono, 8-bit unsigned. */
    private static byte[] toneWav(int seconds) {
        int rate = 1000, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(US_ASCII));
        b.put("fmt ".getBytes(US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1) // PCM, mono
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8); // byte rate, block align, bits
        b.put("data".getBytes(US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 220 * i / rate)));
        return b.array();
    }

    // ---- small helpers shared with Accounts ----

    /** Decodes a form body or a raw query string (UTF-8). */
    static Map<String, String> parseForm(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return out;
    }

    static String arg(Map<String, String> params, String key) { return params.getOrDefault(key, ""); }

    /** An ordered JSON object from alternating keys and values. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    static void text(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", body.getBytes(UTF_8));
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
