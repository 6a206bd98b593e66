/*
 * Stand-in for the two servers that the app talks to, on the JDK's own HTTP server:
 * - the vendor's login server (sign-in: a plain stand-in), POST /api/login.php, which accepts the
 *   users that its start names; customer_url points at this server itself;
 * - the customer's print-queue API under /print/api/ (a small working replacement): it checks the
 *   tokens of its logins, records each login's printers, hands each queued job out once to the
 *   printer that it is queued for, serves its bytes and records and prints its outcome.
 * Start: java stubs/server/PrintServer.java [--port 8080] [--user email:password]...
 *          [--queue "printer name=file[:copies]"]...
 * Queue while it runs: curl --data-binary @file.pdf 'http://localhost:8080/queue?printer=Kasse&copies=1'
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintServer {
    public static class Job {
        public final int id;
        public final String printer;
        public final String filename;
        public final int copies;
        public final long created = System.currentTimeMillis() / 1000;
        final byte[] data;
        String token;
        public String outcome;

        Job(int id, String printer, String filename, int copies, byte[] data) {
            this.id = id;
            this.printer = printer;
            this.filename = filename;
            this.copies = copies;
            this.data = data;
        }
    }

    private final Map<String, String> users;
    private final Map<String, String> logins = new HashMap<>();
    private final Map<String, Set<String>> printers = new HashMap<>();
    public final List<Job> jobs = new ArrayList<>();
    private final HttpServer http;

    /** users maps each e-mail to its password; port 0 takes a free port. */
    public PrintServer(int port, Map<String, String> users) throws IOException {
        this.users = users;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Job queue(String printer, String filename, byte[] data, int copies) {
        Job job = new Job(jobs.size() + 1, printer, filename, copies, data);
        jobs.add(job);
        System.out.println("job " + job.id + " (" + filename + ", " + data.length + " bytes) queued for " + printer);
        return job;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/api/login.php")) {
            Map<String, String> login = form(new String(body, StandardCharsets.UTF_8));
            String email = login.getOrDefault("email", "");
            if (!users.containsKey(email) || !users.get(email).equals(login.get("password"))) {
                send(exchange, 200, "{\"ok\":false,\"message\":\"Forkert e-mail eller kodeord\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            logins.put(token, email);
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/kunde/";
            send(exchange, 200, "{\"ok\":true,\"message\":\"\",\"token\":" + quote(token) + ",\"customer_name\":"
                    + quote(email) + ",\"customer_url\":" + quote(url) + "}");
            return;
        }
        if (path.equals("/queue")) {
            Job job = queue(query.getOrDefault("printer", ""), query.getOrDefault("filename", "job"), body,
                    Integer.parseInt(query.getOrDefault("copies", "1")));
            send(exchange, 200, "{\"success\":true,\"id\":" + job.id + "}");
            return;
        }
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
        String email = logins.get(token);
        String given = path.endsWith("/register_printer.php") ? field(body, "token") : query.get("token");
        if (email == null || !token.equals(given)) {
            send(exchange, 401, "{\"success\":false,\"message\":\"Ugyldigt token\"}");
            return;
        }
        Set<String> own = printers.computeIfAbsent(email, e -> new HashSet<>());
        switch (path) {
            case "/print/api/register_printer.php" -> {
                String name = field(body, "printer_name");
                if (name == null || name.isBlank()) {
                    send(exchange, 400, "{\"success\":false,\"message\":\"printer_name mangler\"}");
                    return;
                }
                own.add(name);
                System.out.println("printer " + name + " registered for " + email);
                send(exchange, 200, "{\"success\":true,\"message\":\"Printeren er registreret\"}");
            }
            case "/print/api/get_job.php" -> {
                String printer = query.get("printer_name");
                if (!own.contains(printer)) {
                    send(exchange, 404, "{\"success\":false,\"message\":\"Ukendt printer\"}");
                    return;
                }
                Job job = jobs.stream().filter(j -> j.token == null && j.printer.equals(printer)).findFirst().orElse(null);
                if (job == null) {
                    send(exchange, 200, "{\"success\":true,\"job\":null}");
                    return;
                }
                job.token = token;
                send(exchange, 200, "{\"success\":true,\"job\":{\"id\":" + job.id + ",\"filename\":" + quote(job.filename)
                        + ",\"copies\":" + job.copies + ",\"created\":" + job.created + "}}");
            }
            case "/print/api/download_job.php", "/print/api/job_done.php", "/print/api/job_error.php" -> {
                Job job = jobs.stream().filter(j -> token.equals(j.token) && String.valueOf(j.id).equals(query.get("job_id")))
                        .findFirst().orElse(null);
                if (job == null) {
                    send(exchange, 404, "Job " + query.get("job_id") + " findes ikke");
                } else if (path.endsWith("download_job.php")) {
                    exchange.sendResponseHeaders(200, job.data.length);
                    exchange.getResponseBody().write(job.data);
                } else {
                    job.outcome = path.endsWith("job_done.php") ? "done" : "error: " + query.getOrDefault("error", "");
                    System.out.println("job " + job.id + " (" + job.filename + ") " + job.outcome);
                    send(exchange, 200, "{\"success\":true}");
                }
            }
            default -> send(exchange, 404, "Ukendt sti " + path);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /** A string field of a flat JSON object. */
    private static String field(byte[] json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(new String(json, StandardCharsets.UTF_8));
        if (!m.find()) return null;
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
            } else if (s.charAt(++i) == 'u') {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(switch (s.charAt(i)) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> s.charAt(i); });
            }
        }
        return out.toString();
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        Map<String, String> users = new HashMap<>();
        List<String> queued = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--user" -> users.put(args[i + 1].substring(0, args[i + 1].indexOf(':')), args[i + 1].substring(args[i + 1].indexOf(':') + 1));
                case "--queue" -> queued.add(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        PrintServer server = new PrintServer(port, users);
        System.out.println("login: http://localhost:" + server.port() + "/api/login.php, users " + users.keySet());
        for (String entry : queued) {
            String printer = entry.substring(0, entry.indexOf('='));
            String[] file = entry.substring(entry.indexOf('=') + 1).split(":(?=\\d+$)");
            Path path = Path.of(file[0]);
            server.queue(printer, path.getFileName().toString(), Files.readAllBytes(path), file.length > 1 ? Integer.parseInt(file[1]) : 1);
        }
    }
}
