/*
 * STAND-IN: a small replacement for the ticket scanner's API server, which cannot be had here. It is
 * written from the app's callers (ApiService, AppUpdateService) and keeps real state in memory:
 * tickets change when checked in or out and record their operations. It is also the stand-in for
 * the emailed sign-in code: the code it "sends" is printed on its console.
 *
 * Start (Java 17, no build needed):
 *   java stubs/StubApiServer.java [--port 8089] [--data stubs/data.json] [--token-ttl 3600]
 *        [--version-code 1] [--version-name 1.0] [--force] [--notes "..."]
 * then run the app with -Dscanner.api.url=http://127.0.0.1:8089
 *
 * The data file lists events with their tickets; an event's date is "dayOffset" days from today
 * at "time" (UTC), so that current and past events stay so.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubApiServer {
    private static final DateTimeFormatter ISO =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);

    private final SecureRandom random = new SecureRandom();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Map<String, String> codes = new LinkedHashMap<>();          // email -> code
    private final Map<String, Session> accessTokens = new LinkedHashMap<>();  // token -> session
    private final Map<String, String> refreshTokens = new LinkedHashMap<>();  // token -> email
    private long tokenTtlSeconds = 3600;
    private int versionCode = 1;
    private String versionName = "1.0";
    private boolean force = false;
    private String notes = "";
    private final byte[] apk = new byte[256 * 1024];
    private HttpServer server;

    private record Session(String email, long expiresAtMillis) {}

    public static void main(String[] args) throws IOException {
        int port = 8089;
        String data = "stubs/data.json";
        StubApiServer stub = new StubApiServer();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--data" -> data = args[++i];
                case "--token-ttl" -> stub.tokenTtlSeconds = Long.parseLong(args[++i]);
                case "--version-code" -> stub.versionCode = Integer.parseInt(args[++i]);
                case "--version-name" -> stub.versionName = args[++i];
                case "--force" -> stub.force = true;
                case "--notes" -> stub.notes = args[++i];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        stub.load(Path.of(data));
        stub.start(port);
    }

    @SuppressWarnings("unchecked")
    private void load(Path data) throws IOException {
        Object parsed = new JsonReader(Files.readString(data)).read();
        for (Object item : (List<Object>) parsed) {
            Map<String, Object> event = (Map<String, Object>) item;
            LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(((Number) event.remove("dayOffset")).longValue());
            LocalTime time = LocalTime.parse((String) event.remove("time"));
            event.put("date", ISO.format(OffsetDateTime.of(day, time, ZoneOffset.UTC)));
            for (Object t : (List<Object>) event.get("tickets")) {
                Map<String, Object> ticket = (Map<String, Object>) t;
                ticket.putIfAbsent("checkedIn", false);
                ticket.putIfAbsent("checkedAt", null);
                ticket.putIfAbsent("checkedOut", false);
                ticket.put("operations", new ArrayList<>());
            }
            events.add(event);
        }
        random.nextBytes(apk);
    }

    private void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "<html><body>Internal error</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> body = raw.isBlank() ? Map.of() : asMap(new JsonReader(raw).read());
        System.out.println(method + " " + path);

        if (method.equals("GET") && path.equals("/scanner/version.json")) {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            sendJson(exchange, 200, obj("versionCode", versionCode, "versionName", versionName,
                "apkUrl", base + "/scanner/app.apk", "force", force, "notes", notes));
            return;
        }
        if (method.equals("GET") && path.equals("/scanner/app.apk")) {
            send(exchange, 200, apk, "application/vnd.android.package-archive");
            return;
        }
        if (method.equals("POST") && path.equals("/api/mobile/auth/request-otp")) {
            String email = String.valueOf(body.getOrDefault("email", "")).trim();
            if (!email.contains("@")) {
                sendJson(exchange, 400, obj("success", false, "error", "Некорректный email"));
                return;
            }
            String code = String.format("%06d", random.nextInt(1_000_000));
            codes.put(email, code);
            System.out.println("EMAIL to " + email + ": your sign-in code is " + code);
            sendJson(exchange, 200, obj("success", true, "message", "Код отправлен на " + email));
            return;
        }
        if (method.equals("POST") && path.equals("/api/mobile/auth/verify-otp")) {
            String email = String.valueOf(body.getOrDefault("email", "")).trim();
            String code = codes.get(email);
            if (code == null || !code.equals(String.valueOf(body.get("token")))) {
                sendJson(exchange, 400, obj("success", false, "error", "Неверный или просроченный код"));
                return;
            }
            codes.remove(email);
            sendJson(exchange, 200, obj("success", true, "data", issueTokens(email)));
            return;
        }
        if (method.equals("POST") && path.equals("/api/mobile/auth/refresh")) {
            String email = refreshTokens.remove(String.valueOf(body.get("refreshToken")));
            if (email == null) {
                sendJson(exchange, 401, obj("success", false, "error", "Сессия истекла"));
                return;
            }
            Map<String, Object> answer = issueTokens(email);
            answer.put("success", true);
            sendJson(exchange, 200, answer);
            return;
        }
        if (!path.startsWith("/api/mobile/tickets")) {
            sendJson(exchange, 404, obj("success", false, "error", "Не найдено"));
            return;
        }

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Session session = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
        if (session == null || session.expiresAtMillis() < System.currentTimeMillis()) {
            sendJson(exchange, 401, obj("success", false, "error", "Требуется авторизация"));
            return;
        }
        String rest = path.substring("/api/mobile/tickets".length());
        String[] parts = rest.split("/");
        if (method.equals("GET") && rest.isEmpty()) {
            sendJson(exchange, 200, obj("success", true, "data", events));
            return;
        }
        Map<String, Object> ticket = parts.length >= 2 ? findTicket(parts[1]) : null;
        if (ticket == null) {
            sendJson(exchange, 404, obj("success", false, "error", "Билет не найден"));
            return;
        }
        if (method.equals("GET") && parts.length == 2) {
            sendJson(exchange, 200, obj("success", true, "data", ticket));
            return;
        }
        if (method.equals("POST") && parts.length == 3) {
            boolean in = Boolean.TRUE.equals(ticket.get("checkedIn"));
            boolean out = Boolean.TRUE.equals(ticket.get("checkedOut"));
            String at = ISO.format(requestTime(body.get("date")));
            String type;
            String conflict = null;
            if (parts[2].equals("check-in")) {
                type = "ScannedInTicket";
                if (in) conflict = "Билет уже погашен";
            } else if (parts[2].equals("check-out") && !Boolean.FALSE.equals(body.get("isOut"))) {
                type = "ScannedOutTicket";
                if (!in || out) conflict = "Клиент не в зале";
            } else if (parts[2].equals("check-out")) {
                type = "ScannedBackTicket";
                if (!in || !out) conflict = "Клиент уже в зале";
            } else {
                sendJson(exchange, 404, obj("success", false, "error", "Не найдено"));
                return;
            }
            if (conflict != null) {
                sendJson(exchange, 409, obj("success", false, "error", conflict));
                return;
            }
            switch (type) {
                case "ScannedInTicket" -> {
                    ticket.put("checkedIn", true);
                    ticket.put("checkedAt", at);
                    ticket.put("checkedOut", false);
                }
                case "ScannedOutTicket" -> ticket.put("checkedOut", true);
                default -> ticket.put("checkedOut", false);
            }
            asList(ticket.get("operations")).add(obj("id", UUID.randomUUID().toString(), "type", type,
                "createdAt", at, "mode", "online", "source", obj("email", session.email(), "role", "scanner")));
            sendJson(exchange, 200, obj("success", true, "data", ticket));
            return;
        }
        sendJson(exchange, 404, obj("success", false, "error", "Не найдено"));
    }

    private Map<String, Object> issueTokens(String email) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Session(email, System.currentTimeMillis() + tokenTtlSeconds * 1000));
        refreshTokens.put(refresh, email);
        return obj("accessToken", access, "refreshToken", refresh, "expiresIn", tokenTtlSeconds);
    }

    // The app sends the action time as epoch millis or as an ISO string; none means now.
    private static Instant requestTime(Object date) {
        if (date instanceof Number n) return Instant.ofEpochMilli(n.longValue());
        if (date instanceof String s && !s.isBlank()) return OffsetDateTime.parse(s).toInstant();
        return Instant.now();
    }

    private Map<String, Object> findTicket(String id) {
        for (Map<String, Object> event : events) {
            for (Object t : asList(event.get("tickets"))) {
                if (id.equals(asMap(t).get("id"))) return asMap(t);
            }
        }
        return null;
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        return (List<Object>) value;
    }

    private static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, toJson(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof String s) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return sb.append('"').toString();
        }
        if (value instanceof Map<?, ?> map) {
            List<String> items = new ArrayList<>();
            map.forEach((k, v) -> items.add(toJson(k) + ":" + toJson(v)));
            return "{" + String.join(",", items) + "}";
        }
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            list.forEach(v -> items.add(toJson(v)));
            return "[" + String.join(",", items) + "]";
        }
        return String.valueOf(value);
    }

    /** Reads JSON text into maps, lists, strings, longs or doubles, booleans and null. */
    static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object read() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == '}') { pos++; return map; }
                while (true) {
                    skipSpace();
                    String key = (String) read();
                    skipSpace();
                    expect(':');
                    map.put(key, read());
                    skipSpace();
                    if (text.charAt(pos++) == '}') return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == ']') { pos++; return list; }
                while (true) {
                    list.add(read());
                    skipSpace();
                    if (text.charAt(pos++) == ']') return list;
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (text.charAt(pos) != '"') {
                    char ch = text.charAt(pos++);
                    if (ch == '\\') {
                        char esc = text.charAt(pos++);
                        switch (esc) {
                            case 'n' -> sb.append('\n');
                            case 't' -> sb.append('\t');
                            case 'r' -> sb.append('\r');
                            case 'b' -> sb.append('\b');
                            case 'f' -> sb.append('\f');
                            case 'u' -> { sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; }
                            default -> sb.append(esc);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                pos++;
                return sb.toString();
            }
            if (text.startsWith("true", pos)) { pos += 4; return true; }
            if (text.startsWith("false", pos)) { pos += 5; return false; }
            if (text.startsWith("null", pos)) { pos += 4; return null; }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            String number = text.substring(start, pos);
            if (number.isEmpty()) throw new IllegalArgumentException("Bad JSON at " + start);
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private void expect(char c) {
            if (text.charAt(pos++) != c) throw new IllegalArgumentException("Expected " + c + " at " + (pos - 1));
        }
    }
}
