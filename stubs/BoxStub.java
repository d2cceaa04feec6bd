/*
 * Stand-in for the TV box's HTTP API (the box is a device that can't be had here).
 * Run: java stubs/BoxStub.java [data.json]  (as root: it binds 127.0.0.1:80; the app reaches it
 * through stubs/hosts, which maps mafreebox.freebox.fr to 127.0.0.1).
 *
 * The data file is read again on each request, so a change shows at the next call. It holds
 * {"channels": [{"uuid", "name", "logo_url", "available", "programmes": [{"id", "start": "HH:mm"
 * (UTC), "duration": seconds, and any of "title", "sub_title", "category_name", "picture"}]}]}.
 * The schedule repeats every day. Answers:
 *   GET /api/v3/tv/channels/            the channels, keyed by uuid
 *   GET /api/v3//tv/epg/by_time/<t>     for each channel, the programmes on at t (unix seconds)
 *   GET <a logo_url or picture path>    a small PNG of one colour
 *   anything else                       404
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class BoxStub {

    static final String CHANNELS = "/api/v3/tv/channels/";
    static final String BY_TIME = "/api/v3//tv/epg/by_time/";
    static final long DAY = 86400;

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/sample.json");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, data);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("BoxStub: http://127.0.0.1:80/ on " + data);
    }

    @SuppressWarnings("unchecked")
    static void answer(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        List<Object> channels = (List<Object>) ((Map<String, Object>) new Json(Files.readString(data)).value()).get("channels");
        boolean byTime = path.startsWith(BY_TIME);
        long t = byTime ? Long.parseLong(path.substring(BY_TIME.length())) : 0;
        Map<String, Object> result = new LinkedHashMap<>();
        List<String> images = new ArrayList<>();

        for (Object o : channels) {
            Map<String, Object> channel = (Map<String, Object>) o;
            images.add((String) channel.get("logo_url"));
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String key : new String[] {"uuid", "name", "logo_url", "available"}) {
                shown.put(key, channel.get(key));
            }
            Map<String, Object> onAir = new LinkedHashMap<>();
            for (Object p : (List<Object>) channel.getOrDefault("programmes", List.of())) {
                Map<String, Object> programme = (Map<String, Object>) p;
                images.add((String) programme.get("picture"));
                String[] hm = ((String) programme.get("start")).split(":");
                long start = Math.floorDiv(t, DAY) * DAY + Long.parseLong(hm[0]) * 3600 + Long.parseLong(hm[1]) * 60;
                long duration = ((Number) programme.get("duration")).longValue();
                // A programme that began the day before may still be on.
                for (long s : new long[] {start - DAY, start}) {
                    if (s <= t && t < s + duration) {
                        Map<String, Object> entry = new LinkedHashMap<>(programme);
                        entry.remove("id");
                        entry.remove("start");
                        entry.put("date", s);
                        onAir.put(String.valueOf(programme.get("id")), entry);
                    }
                }
            }
            if (!byTime) {
                result.put((String) channel.get("uuid"), shown);
            } else if (!onAir.isEmpty()) {
                result.put((String) channel.get("uuid"), onAir);
            }
        }

        if (path.equals(CHANNELS) || byTime) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("success", true);
            body.put("result", result);
            send(exchange, 200, "application/json", Json.write(body).getBytes(StandardCharsets.US_ASCII));
        } else if (images.contains(path)) {
            send(exchange, 200, "image/png", png(path.hashCode()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
        }
    }

    static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(68, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb | 0x404040));
        g.fillRect(0, 0, 68, 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Minimal JSON: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                char end = c == '{' ? '}' : ']';
                skip();
                if (s.charAt(i) == end) {
                    i++;
                } else {
                    do {
                        if (c == '{') {
                            skip();
                            String key = string();
                            skip();
                            if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected at " + i);
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        skip();
                    } while (s.charAt(i++) == ',');
                    if (s.charAt(i - 1) != end) throw new IllegalArgumentException("'" + end + "' expected at " + i);
                }
                return c == '{' ? map : list;
            }
            if (c == '"') return string();
            for (Object word : new Object[] {true, false, null}) {
                if (s.startsWith(String.valueOf(word), i)) {
                    i += String.valueOf(word).length();
                    return word;
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("value expected at " + i);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("string expected at " + i);
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    int at = "bfnrt".indexOf(c);
                    if (at >= 0) c = "\b\f\n\r\t".charAt(at);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        /** Writes ASCII only: other characters as \\u escapes. */
        @SuppressWarnings("unchecked")
        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            if (v instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    sb.append(sb.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return sb.length() == 0 ? "{}" : sb.append('}').toString();
            }
            if (v instanceof List) {
                for (Object o : (List<Object>) v) {
                    sb.append(sb.length() == 0 ? "[" : ",").append(write(o));
                }
                return sb.length() == 0 ? "[]" : sb.append(']').toString();
            }
            if (!(v instanceof String)) return String.valueOf(v);
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
    }
}
