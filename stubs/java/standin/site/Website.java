// Stand-in for the AutoBuild website (not the real site, which is not rebuilt): a plain HTTP server on
// 127.0.0.1 answering the client's calls in flat, string-valued JSON (errors: non-2xx with "error").
// Sign-in checks the accounts given at start, link codes work once, poll hands out the builds queued
// from the console (as the site's copy-to-game button would), uploads are stored as pending review.
// State lives in memory, plus the stored files in the data folder.
package standin.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Consumer;

public final class Website {
    /** A received build; screenshot is null when none was sent. */
    public record Upload(String id, String name, String description, String category, String account,
                         String fileName, Path file, String screenshotName, Path screenshot, String status) {}
    private record Account(String password, String displayName) {}
    private record Copy(String fileName, String key) {}
    private static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> codes = new LinkedHashMap<>();   // link code -> username
    private final Map<String, String> tokens = new HashMap<>();        // token -> username
    private final Map<String, ArrayDeque<Copy>> queues = new HashMap<>();
    private final Map<String, Path> downloads = new HashMap<>();       // download key -> file
    private final List<Upload> uploads = new ArrayList<>();
    private final Path dataDir;
    private final HttpServer server;
    private volatile Consumer<String> log = System.out::println;
    private int lastId;

    private Website(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves on 127.0.0.1:port (0 = any free port); uploads are stored under dataDir. */
    public static Website start(int port, Path dataDir) throws IOException { return new Website(port, dataDir); }

    public synchronized Website account(String username, String password, String displayName) {
        accounts.put(username, new Account(password, displayName == null || displayName.isBlank() ? username : displayName));
        return this;
    }

    public synchronized Website code(String code, String username) {
        if (!accounts.containsKey(username)) throw new IllegalArgumentException("No account " + username);
        codes.put(code, username);
        return this;
    }

    /** Where the site's own lines go (default standard output). */
    public Website log(Consumer<String> sink) { log = sink; return this; }
    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); }
    public synchronized List<Upload> uploads() { return List.copyOf(uploads); }

    /** Queues a stored upload for the account's next poll; returns the download path. */
    public synchronized String queue(String username, String uploadId) {
        Upload u = uploads.stream().filter(x -> x.id().equals(uploadId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No upload " + uploadId));
        return enqueue(username, u.fileName(), u.file());
    }

    /** Queues a schematic file for the account's next poll; returns the download path. */
    public synchronized String queue(String username, Path file) {
        if (!Files.isRegularFile(file)) throw new IllegalArgumentException("No file " + file);
        return enqueue(username, file.getFileName().toString(), file.toAbsolutePath().normalize());
    }

    private String enqueue(String username, String fileName, Path file) {
        if (!accounts.containsKey(username)) throw new IllegalArgumentException("No account " + username);
        String key = hex(12);
        downloads.put(key, file);
        queues.computeIfAbsent(username, k -> new ArrayDeque<>()).add(new Copy(fileName, key));
        return "/download/" + key;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            try {
                if (path.startsWith("/download/") && ex.getRequestMethod().equals("GET")) {
                    Path file;
                    synchronized (this) { file = downloads.get(path.substring("/download/".length())); }
                    if (file == null || !Files.isRegularFile(file)) throw new Refused(404, "No such download.");
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
                    return;
                }
                if (!path.startsWith("/api/mod/")) throw new Refused(404, "Not found.");
                if (!post) throw new Refused(405, "Use POST.");
                Map<String, String> req = FlatJson.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String answer;
                synchronized (this) {
                    answer = switch (path) {
                        case "/api/mod/login" -> login(req);
                        case "/api/mod/link-code" -> linkCode(req);
                        case "/api/mod/poll" -> poll(req);
                        case "/api/mod/upload" -> upload(req);
                        default -> throw new Refused(404, "Not found.");
                    };
                }
                send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                int status = e instanceof Refused r ? r.status : e instanceof IllegalArgumentException ? 400 : 500;
                send(ex, status, "application/json", FlatJson.write("error", status == 500 ? "Server error: " + e : e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static String need(Map<String, String> req, String key) {
        String v = req.get(key);
        if (v == null || v.isBlank()) throw new IllegalArgumentException("Missing " + key + ".");
        return v;
    }

    private String user(Map<String, String> req) {
        String username = tokens.get(need(req, "token"));
        if (username == null) throw new Refused(401, "Not linked: unknown token.");
        return username;
    }

    private String newToken(String username, Map<String, String> req) {
        String token = hex(24);
        tokens.put(token, username);
        log.accept("[site] linked " + username + " (" + req.getOrDefault("deviceName", "?") + ")");
        return token;
    }

    private String login(Map<String, String> req) {
        String username = need(req, "username");
        Account a = accounts.get(username);
        if (a == null || !a.password().equals(need(req, "password"))) throw new Refused(401, "Wrong username or password.");
        return FlatJson.write("token", newToken(username, req), "displayName", a.displayName());
    }

    private String linkCode(Map<String, String> req) {
        String username = codes.remove(need(req, "code").trim());
        if (username == null) throw new Refused(401, "Unknown or used link code.");
        return FlatJson.write("token", newToken(username, req), "displayName", accounts.get(username).displayName(), "username", username);
    }

    private String poll(Map<String, String> req) {
        String username = user(req);
        ArrayDeque<Copy> q = queues.get(username);
        Copy c = q == null ? null : q.poll();
        if (c == null) return FlatJson.write("type", "none");
        log.accept("[site] sent " + c.fileName() + " to " + username);
        return FlatJson.write("type", "copy_schematic", "fileName", c.fileName(), "downloadUrl", "/download/" + c.key());
    }

    private String upload(Map<String, String> req) throws IOException {
        String username = user(req);
        String fileName = Path.of(need(req, "fileName").replace('\\', '/')).getFileName().toString();
        byte[] data = base64(need(req, "data"), "data");
        String name = need(req, "name");
        byte[] shot = base64(req.getOrDefault("screenshot", ""), "screenshot");
        String shotName = req.getOrDefault("screenshotName", "");
        String id;
        do id = "b" + ++lastId; while (Files.exists(dataDir.resolve(id + ".properties")));
        Files.createDirectories(dataDir);
        Path file = dataDir.resolve(id + ext(fileName, ".schem", ".schem", ".schematic", ".litematic"));
        Files.write(file, data);
        Path shotFile = null;
        if (shot.length > 0) Files.write(shotFile = dataDir.resolve(id + "-screenshot" + ext(shotName, ".png", ".png", ".jpg", ".jpeg", ".webp")), shot);
        Upload u = new Upload(id, name, req.getOrDefault("description", ""), req.getOrDefault("category", ""), username,
                fileName, file, shotName, shotFile, "pending review");
        Properties meta = new Properties();
        meta.putAll(Map.of("name", u.name(), "description", u.description(), "category", u.category(), "account", username,
                "fileName", fileName, "screenshotName", shotName, "screenshotFile", shotFile == null ? "" : shotFile.getFileName().toString(),
                "status", u.status()));
        try (var w = Files.newBufferedWriter(dataDir.resolve(id + ".properties"))) { meta.store(w, "stand-in website upload"); }
        uploads.add(u);
        log.accept("[site] upload " + describe(u));
        return FlatJson.write("id", id, "status", "pending_review");
    }

    private static byte[] base64(String text, String field) {
        try { return Base64.getDecoder().decode(text); }
        catch (IllegalArgumentException e) { throw new IllegalArgumentException(field + " is not base64."); }
    }

    private static String ext(String name, String fallback, String... known) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String k : known) if (lower.endsWith(k)) return k;
        return fallback;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String describe(Upload u) {
        return u.id() + "  \"" + u.name() + "\"  [" + u.category() + "]  by " + u.account() + "  " + u.status()
                + "  file " + u.fileName() + "  screenshot " + (u.screenshot() == null ? "none" : u.screenshotName());
    }

    /** One console line; false for quit. */
    private synchronized boolean command(String line) {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "" -> { }
            case "uploads" -> {
                if (uploads.isEmpty()) System.out.println("no uploads yet");
                uploads.forEach(u -> System.out.println(describe(u)));
            }
            case "queue" -> {
                if (w.length < 3) { System.out.println("usage: queue <username> <upload-id or file>"); break; }
                try {
                    boolean stored = uploads.stream().anyMatch(u -> u.id().equals(w[2]));
                    String url = stored ? queue(w[1], w[2]) : queue(w[1], Path.of(w[2]));
                    System.out.println("queued for " + w[1] + "'s next poll: " + url);
                } catch (IllegalArgumentException e) { System.out.println(e.getMessage()); }
            }
            case "accounts" -> {
                accounts.forEach((n, a) -> System.out.println(n + " (" + a.displayName() + ")  tokens "
                        + tokens.values().stream().filter(n::equals).count() + "  queued " + queues.getOrDefault(n, new ArrayDeque<>()).size()));
                codes.forEach((c, n) -> System.out.println("unused link code " + c + " -> " + n));
            }
            case "help" -> System.out.println("uploads | queue <username> <upload-id or .schem/.litematic path> | accounts | help | quit");
            case "quit" -> { return false; }
            default -> System.out.println("unknown line; try help");
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        int port = 8765;
        Path data = Path.of("site-data");
        List<String> accountArgs = new ArrayList<>(), codeArgs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (i + 1 >= args.length) throw new IllegalArgumentException("No value after " + args[i]);
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--account" -> accountArgs.add(args[++i]);
                case "--code" -> codeArgs.add(args[++i]);
                case "--data" -> data = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]
                        + " (--port <n>, --account <user>:<password>[:<name>], --code <code>:<user>, --data <dir>)");
            }
        }
        Website site = start(port, data);
        try {
            for (String a : accountArgs) {
                String[] p = a.split(":", 3);
                if (p.length < 2) throw new IllegalArgumentException("--account <user>:<password>[:<name>]");
                site.account(p[0], p[1], p.length > 2 ? p[2] : "");
            }
            for (String c : codeArgs) {
                String[] p = c.split(":", 2);
                site.code(p[0], p.length > 1 ? p[1] : "");
            }
        } catch (RuntimeException e) {
            site.stop();
            throw e;
        }
        System.out.println("AutoBuild website stand-in on " + site.url() + " (uploads in " + site.dataDir + "); type help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!site.command(line.trim())) { site.stop(); return; }
        }
        System.out.println("console closed; serving until the process is stopped");
    }
}
