/*
 * Links the mod to an AutoBuild website account and pulls schematics copied there into the game.
 * Logging in or redeeming a link code posts JSON to the configured server and keeps the returned
 * token. loadConfig and saveConfig store that token in a properties file relative to the working
 * directory. While linked, tick polls the server at most every five seconds; a copy_schematic
 * reply triggers a download, a save to the web copy directory and an upload of the bytes to the
 * game server. HTTP work runs asynchronously, and replies to the player go back to the client
 * thread through Minecraft.execute.
 */
package dev.lantaria.autobuild.client.web;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.lantaria.autobuild.net.payload.schematic.UploadSchematicPayload;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class AutoBuildWebLink {

    /**
     * One shared client; each request adds its own total timeout on top of this 8-second connect
     * limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    private static final Path CONFIG_PATH = Path.of("autobuild", "web-link.properties");
    private static final long POLL_INTERVAL_MS = 5000L;

    /**
     * Replaced by the saved serverUrl when loadConfig finds one.
     */
    private static String serverUrl = "https://builds.example";
    private static String token = "";
    private static String linkedName = "";
    private static String copiedBuildName = "";
    /**
     * copiedBuildName and copiedBuildStatus live only in memory; saveConfig does not write them.
     */
    private static String copiedBuildStatus = "No website build loaded.";

    private static long lastPollAt = 0L;
    /**
     * Set while a poll started by tick is in flight, so slow replies never overlap a second tick
     * poll; pollAsync does not check it.
     */
    private static boolean polling = false;

    private AutoBuildWebLink() {}

    public static void init() {
        loadConfig();
        registerCommands();
    }

    public static void tick(Minecraft client) {
        // Skips the tick when there is no player in a world, when the client is not linked, or
        // when a tick poll is still running.
        if (client.player == null || token.isBlank() || polling) return;
        long now = System.currentTimeMillis();
        if (now - lastPollAt < POLL_INTERVAL_MS) return;
        // The time is recorded before the request, so a failed poll also waits out the interval:
        // with lastPollAt at 10000, a tick at 14000 is skipped and the next poll goes out at 15000
        // or later.
        lastPollAt = now;
        polling = true;

        poll().whenComplete((ignored, error) -> {
            // Cleared on every outcome, success or failure, so polling can resume.
            polling = false;
            if (error != null && client.player != null) {
                // The completion runs off the client thread, so the chat message is queued onto
                // it.
                client.execute(() -> client.player.sendSystemMessage(
                        Component.literal("[AutoBuild] Web sync failed: " + shortMessage(error))));
            }
        });
    }

    public static String getServerUrl() { return serverUrl; }
    public static boolean isLinked() { return !token.isBlank(); }
    public static String getStatusText() {
        if (token.isBlank()) return "Not linked";
        return "Linked" + (linkedName.isBlank() ? "" : " as " + linkedName);
    }
    /**
     * Falls back to a generic label for display only; isLinked and getStatusText still see the
     * blank name.
     */
    public static String getLinkedName() { return linkedName.isBlank() ? "AutoBuild account" : linkedName; }
    static String authToken() { return token; }
    public static String getCopiedBuildName() { return copiedBuildName.isBlank() ? "None" : copiedBuildName; }
    public static String getCopiedBuildStatus() { return copiedBuildStatus; }

    public static void setServerUrl(String url) {
        String normalized = url.trim();
        // Removes one trailing slash so resolveUrl can join paths without doubling it. A blank
        // result leaves the old URL and the file untouched.
        if (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        if (!normalized.isBlank()) {
            serverUrl = normalized;
            saveConfig();
        }
    }

    public static CompletableFuture<String> loginAsync(String nextServerUrl, String username, String password) {
        setServerUrl(nextServerUrl);
        // The body is built by hand; jsonEscape handles quotes and backslashes in the user's text.
        String body = "{\"username\":\"" + jsonEscape(username) + "\",\"password\":\"" + jsonEscape(password) + "\",\"deviceName\":\"Minecraft client\"}";
        return postJson("/api/mod/login", body).thenApply(response -> {
            String nextToken = jsonString(response, "token");
            String displayName = jsonString(response, "displayName");
            // Throwing inside thenApply fails the returned future, so callers see a normal login
            // failure and nothing is stored.
            if (nextToken.isBlank()) throw new IllegalStateException("No token returned.");
            token = nextToken;
            // Prefers the server's display name, otherwise the name the user typed.
            linkedName = displayName.isBlank() ? username : displayName;
            saveConfig();
            return "Linked as " + linkedName + ".";
        });
    }

    public static CompletableFuture<String> linkCodeAsync(String nextServerUrl, String code) {
        setServerUrl(nextServerUrl);
        String body = "{\"code\":\"" + jsonEscape(code) + "\",\"deviceName\":\"Minecraft client\"}";
        return postJson("/api/mod/link-code", body).thenApply(response -> {
            String nextToken = jsonString(response, "token");
            String displayName = jsonString(response, "displayName");
            String username = jsonString(response, "username");
            if (nextToken.isBlank()) throw new IllegalStateException("No token returned.");
            token = nextToken;
            // There is no typed name here, so the fallback is the username the server returned,
            // which may also be blank; getLinkedName then supplies the generic label.
            linkedName = displayName.isBlank() ? username : displayName;
            saveConfig();
            return "Linked as " + getLinkedName() + ".";
        });
    }

    public static void logout() {
        token = "";
        linkedName = "";
        copiedBuildName = "";
        copiedBuildStatus = "No website build loaded.";
        // Saves the empty token, so the link stays gone after a restart.
        saveConfig();
    }

    public static CompletableFuture<String> pollAsync() {
        // Returns a failed future instead of throwing, so callers handle both cases in one place.
        if (token.isBlank()) return CompletableFuture.failedFuture(new IllegalStateException("Log in first."));
        return poll().thenApply(ignored -> "Web sync checked.");
    }

    private static void registerCommands() {
        // The greedy arguments take the rest of the line, so link codes, passwords and URLs may
        // contain spaces, while the username is a single word. This is why password must come
        // last.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                literal("autobuildweb")
                        .then(literal("link")
                                .then(argument("code", StringArgumentType.greedyString())
                                        .executes(ctx -> linkCode(ctx.getSource(), StringArgumentType.getString(ctx, "code")))))
                        .then(literal("login")
                                .then(argument("username", StringArgumentType.word())
                                        .then(argument("password", StringArgumentType.greedyString())
                                                .executes(ctx -> login(ctx.getSource(), StringArgumentType.getString(ctx, "username"),
                                                        StringArgumentType.getString(ctx, "password"))))))
                        .then(literal("server")
                                .then(argument("url", StringArgumentType.greedyString())
                                        .executes(ctx -> setServer(ctx.getSource(), StringArgumentType.getString(ctx, "url")))))
                        .then(literal("status").executes(ctx -> status(ctx.getSource())))
                        .then(literal("poll").executes(ctx -> pollNow(ctx.getSource())))
                        .then(literal("logout").executes(ctx -> logout(ctx.getSource())))
        ));
    }

    /**
     * Typed helpers let the builder chain infer FabricClientCommandSource.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    private static RequiredArgumentBuilder<FabricClientCommandSource, String> argument(String name, StringArgumentType type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    private static int login(FabricClientCommandSource source, String username, String password) {
        send(source, "Logging in to AutoBuild web...");
        // Returns before the request completes; the outcome message arrives later on the client
        // thread.
        loginAsync(serverUrl, username, password)
                .thenAccept(message -> Minecraft.getInstance().execute(() -> send(source, message)))
                .exceptionally(error -> {
                    Minecraft.getInstance().execute(() -> send(source, "Login failed: " + shortMessage(error)));
                    return null;
                });
        return Command.SINGLE_SUCCESS;
    }

    private static int linkCode(FabricClientCommandSource source, String code) {
        send(source, "Linking AutoBuild web...");
        linkCodeAsync(serverUrl, code)
                .thenAccept(message -> Minecraft.getInstance().execute(() -> send(source, message)))
                .exceptionally(error -> {
                    Minecraft.getInstance().execute(() -> send(source, "Link failed: " + shortMessage(error)));
                    return null;
                });
        return Command.SINGLE_SUCCESS;
    }

    private static int setServer(FabricClientCommandSource source, String url) {
        String normalized = url.trim();
        if (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        // The scheme check happens here, before setServerUrl, which itself only rejects blank
        // text.
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            send(source, "Use a full URL, for example https://builds.example");
            // Returning 0 reports the command to Brigadier as unsuccessful.
            return 0;
        }
        setServerUrl(normalized);
        send(source, "AutoBuild web server set to " + serverUrl);
        return Command.SINGLE_SUCCESS;
    }

    private static int pollNow(FabricClientCommandSource source) {
        if (token.isBlank()) {
            send(source, "Link first with /autobuildweb link <code>");
            return 0;
        }
        send(source, "Checking for copied schematics...");
        pollAsync()
                .thenAccept(message -> Minecraft.getInstance().execute(() -> send(source, message)))
                .exceptionally(error -> {
                    Minecraft.getInstance().execute(() -> send(source, "Poll failed: " + shortMessage(error)));
                    return null;
                });
        return Command.SINGLE_SUCCESS;
    }

    private static int status(FabricClientCommandSource source) {
        send(source, token.isBlank() ? "AutoBuild web is not linked." : "AutoBuild web is linked as " + getLinkedName() + ". Server: " + serverUrl);
        return Command.SINGLE_SUCCESS;
    }

    private static int logout(FabricClientCommandSource source) {
        logout();
        send(source, "Logged out from AutoBuild web.");
        return Command.SINGLE_SUCCESS;
    }

    private static CompletableFuture<Void> poll() {
        // The token travels in the request body rather than in a header.
        String body = "{\"token\":\"" + jsonEscape(token) + "\"}";
        return postJson("/api/mod/poll", body).thenCompose(response -> {
            String type = jsonString(response, "type");
            String fileName = jsonString(response, "fileName");
            String downloadUrl = jsonString(response, "downloadUrl");
            // Any other reply, or one missing a file name or download URL, means there is nothing
            // to copy, and the poll succeeds without doing work.
            if (!"copy_schematic".equals(type) || fileName.isBlank() || downloadUrl.isBlank()) {
                return CompletableFuture.completedFuture(null);
            }
            copiedBuildName = fileName;
            copiedBuildStatus = "Loading from website...";
            // thenCompose chains the download, so tick's polling flag stays set until the file is
            // saved.
            return downloadAndLoad(fileName, downloadUrl);
        });
    }

    private static CompletableFuture<Void> downloadAndLoad(String fileName, String downloadUrl) {
        // The sanitized name gets .schem appended unless it already ends with .schem, .schematic
        // or .litematic; for example, house becomes house.schem.
        String safeName = AutoBuildPaths.sanitizeName(fileName);
        if (!safeName.endsWith(".schem") && !safeName.endsWith(".schematic") && !safeName.endsWith(".litematic")) {
            safeName = safeName + ".schem";
        }
        // The download URL may be absolute or a path on the configured server.
        URI uri = URI.create(resolveUrl(downloadUrl));
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30))
                .GET()
                .build();
        String finalName = safeName;
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenAccept(response -> {
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // A non-2xx status fails the future, which tick reports as a sync failure.
                throw new IllegalStateException("Download failed: HTTP " + response.statusCode());
            }
            try {
                AutoBuildPaths.ensureDirs();
                // normalize collapses any . or .. segments in the joined path.
                Path target = AutoBuildPaths.WEB_COPY_DIR.toPath().resolve(finalName).normalize();
                Files.write(target, response.body());
                // The status reflects the saved file; the upload below happens afterwards and only
                // while connected.
                copiedBuildStatus = "Loaded into AutoBuild preview.";
            } catch (IOException e) {
                copiedBuildStatus = "Could not load website build.";
                throw new IllegalStateException("Could not save schematic: " + e.getMessage(), e);
            }
            // Chat messages and network packets are queued onto the client thread.
            Minecraft.getInstance().execute(() -> {
                Minecraft client = Minecraft.getInstance();
                if (client.player != null && client.player.connection != null) {
                    client.player.sendSystemMessage(Component.literal("[AutoBuild] Downloaded " + finalName));
                    // The same bytes just written to disk are sent to the game server as the
                    // upload.
                    ClientPlayNetworking.send(new UploadSchematicPayload(finalName, response.body()));
                }
            });
        });
    }

    /**
     * Resolves path against serverUrl and posts body as UTF-8 JSON with a 15-second limit. The
     * future completes with the raw response text. A non-2xx reply fails it with the server's
     * error string when present, or otherwise with the status, such as HTTP 401.
     */
    static CompletableFuture<String> postJson(String path, String body) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(resolveUrl(path)))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException e) {
            // A malformed server URL fails the returned future like any other request error, so
            // tick clears its polling flag and the commands report it.
            return CompletableFuture.failedFuture(e);
        }
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).thenApply(response -> {
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                String message = jsonString(response.body(), "error");
                throw new IllegalStateException(message.isBlank() ? "HTTP " + response.statusCode() : message);
            }
            return response.body();
        });
    }

    private static String resolveUrl(String pathOrUrl) {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) return pathOrUrl;
        // Absolute URLs pass through unchanged; /api/mod/poll and api/mod/poll both become
        // serverUrl followed by /api/mod/poll.
        return serverUrl + (pathOrUrl.startsWith("/") ? pathOrUrl : "/" + pathOrUrl);
    }

    private static void loadConfig() {
        // A missing file keeps the defaults, leaving the client unlinked.
        if (!Files.exists(CONFIG_PATH)) return;
        Properties props = new Properties();
        try (var reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            props.load(reader);
            // A saved file without serverUrl keeps the current value; token and name default to
            // blank.
            serverUrl = props.getProperty("serverUrl", serverUrl);
            token = props.getProperty("token", "");
            linkedName = props.getProperty("linkedName", "");
        } catch (IOException ignored) {
            // An unreadable file leaves the client unlinked and keeps the current serverUrl.
            token = "";
            linkedName = "";
        }
    }

    private static void saveConfig() {
        try {
            // Write failures are swallowed, so changes then last only in memory for this session.
            Files.createDirectories(CONFIG_PATH.getParent());
            Properties props = new Properties();
            props.setProperty("serverUrl", serverUrl);
            props.setProperty("token", token);
            props.setProperty("linkedName", linkedName);
            try (var writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                props.store(writer, "AutoBuild web account link");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * A small lookup rather than a JSON parser. It finds the first quoted key, then the next colon
     * and the next quote, and reads up to the next unescaped quote. An escape keeps the following
     * character as is, so {"a":"x\"y"} gives x"y, while \n gives a plain n. A missing key, colon
     * or closing quote yields an empty result.
     */
    static String jsonString(String json, String key) {
        String needle = "\"" + key + "\"";
        int keyIndex = json.indexOf(needle);
        if (keyIndex < 0) return "";
        int colon = json.indexOf(':', keyIndex + needle.length());
        if (colon < 0) return "";
        int start = json.indexOf('"', colon + 1);
        if (start < 0) return "";
        StringBuilder value = new StringBuilder();
        boolean escaping = false;
        for (int i = start + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (escaping) {
                value.append(c);
                escaping = false;
                continue;
            }
            if (c == '\\') {
                escaping = true;
                continue;
            }
            if (c == '"') return value.toString();
            value.append(c);
        }
        return "";
    }

    static String jsonEscape(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again: a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String shortMessage(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    private static void send(FabricClientCommandSource source, String message) {
        // Each message gets the same prefix, so every one is recognisable in chat.
        source.sendFeedback(Component.literal("[AutoBuild] " + message));
    }
}
