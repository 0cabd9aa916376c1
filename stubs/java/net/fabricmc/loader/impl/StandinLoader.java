// Stand-in for the Fabric loader: reads fabric.mod.json from the classpath (own tiny JSON parser) and runs its entrypoints.
package net.fabricmc.loader.impl;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Knows a single mod, the one in fabric.mod.json; unlike Fabric's loader, it does not list the
 * game, Java or the loader itself as mods.
 */
public final class StandinLoader implements FabricLoader {
    private static volatile StandinLoader instance;

    private final Path gameDir;
    private final Metadata metadata;
    private final Map<String, List<String>> entrypoints;

    private StandinLoader(Path gameDir, Metadata metadata, Map<String, List<String>> entrypoints) {
        this.gameDir = gameDir;
        this.metadata = metadata;
        this.entrypoints = entrypoints;
    }

    public static StandinLoader load(Path gameDir) {
        ClassLoader classLoader = StandinLoader.class.getClassLoader();
        String text;
        try (InputStream in = classLoader.getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("fabric.mod.json is not on the classpath");
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read fabric.mod.json", e);
        }
        if (!(new Json(text).parseDocument() instanceof Map<?, ?> root)) {
            throw new IllegalStateException("fabric.mod.json: the top level is not an object");
        }
        if (!(root.get("id") instanceof String id)) {
            throw new IllegalStateException("fabric.mod.json: no \"id\"");
        }
        // A missing version becomes 0.0.0 here, whereas Fabric's loader rejects a fabric.mod.json
        // without one.
        String version = root.get("version") instanceof String v ? v : "0.0.0";
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (root.get("entrypoints") instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                List<String> classes = new ArrayList<>();
                List<?> values = entry.getValue() instanceof List<?> list ? list : List.of(entry.getValue());
                for (Object value : values) {
                    // Object entries are reduced to their value, and any adapter field is ignored,
                    // so only the default Java adapter is imitated.
                    Object name = value instanceof Map<?, ?> object ? object.get("value") : value;
                    if (!(name instanceof String className)) {
                        throw new IllegalStateException("fabric.mod.json: bad entrypoint " + value);
                    }
                    classes.add(className);
                }
                entrypoints.put((String) entry.getKey(), List.copyOf(classes));
            }
        }
        StandinLoader loader = new StandinLoader(gameDir.toAbsolutePath().normalize(),
                new Metadata(id, new SimpleVersion(version)), entrypoints);
        instance = loader;
        return loader;
    }

    public static StandinLoader instance() {
        StandinLoader loader = instance;
        if (loader == null) {
            throw new IllegalStateException("The loader has not been set up: call StandinLoader.load(gameDir) first");
        }
        return loader;
    }

    private List<String> getEntrypoints(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }

    public void runMain() {
        for (String className : getEntrypoints("main")) {
            ModInitializer initializer;
            try {
                initializer = create(className, ModInitializer.class);
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new IllegalStateException("Cannot create main entrypoint " + className, e);
            }
            // An exception from one initializer ends the run at once, while Fabric runs every
            // entrypoint and throws the collected failures afterwards.
            initializer.onInitialize();
        }
    }

    // Client entrypoints whose classes are missing (the client half is not built) are reported and skipped.
    public void runClient() {
        for (String className : getEntrypoints("client")) {
            ClientModInitializer initializer;
            try {
                initializer = create(className, ClientModInitializer.class);
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                System.out.println("[loader] client entrypoint " + className + " is not on the classpath; skipped");
                continue;
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new IllegalStateException("Cannot create client entrypoint " + className, e);
            }
            initializer.onInitializeClient();
        }
    }

    private static <T> T create(String className, Class<T> type) throws ReflectiveOperationException {
        Class<?> cls = Class.forName(className, true, StandinLoader.class.getClassLoader());
        if (!type.isAssignableFrom(cls)) {
            throw new ClassCastException(className + " does not implement " + type.getName());
        }
        // Only the declared no-argument constructor is used, so a Class::member reference, which
        // Fabric's default adapter accepts, fails here.
        return type.cast(cls.getDeclaredConstructor().newInstance());
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        // Any id other than this mod's gives empty; Fabric also reports minecraft, java and
        // fabricloader.
        return metadata.id().equals(id) ? Optional.of(() -> metadata) : Optional.empty();
    }

    private record Metadata(String id, Version getVersion) implements ModMetadata {
    }

    private record SimpleVersion(String getFriendlyString) implements Version {
        @Override
        public String toString() {
            return getFriendlyString;
        }
    }

    // A minimal JSON reader: objects -> LinkedHashMap, arrays -> ArrayList, strings, numbers (Double), booleans, null.
    private static final class Json {
        private final String s;
        private int pos;

        Json(String s) {
            this.s = s;
        }

        Object parseDocument() {
            Object value = parseValue();
            skipSpace();
            if (pos < s.length()) {
                throw error("trailing text");
            }
            return value;
        }

        private Object parseValue() {
            skipSpace();
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                if (!consume('}')) {
                    do {
                        skipSpace();
                        String key = parseString();
                        expect(':');
                        map.put(key, parseValue());
                    } while (consume(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                if (!consume(']')) {
                    do {
                        list.add(parseValue());
                    } while (consume(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') {
                return parseString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                return Double.valueOf(s.substring(start, pos));
            } catch (NumberFormatException e) {
                pos = start;
                throw error("unexpected character '" + c + "'");
            }
        }

        private String parseString() {
            if (pos >= s.length() || s.charAt(pos) != '"') {
                throw error("expected a string");
            }
            pos++;
            StringBuilder out = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (pos >= s.length()) {
                    break;
                }
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (pos + 4 > s.length()) {
                            throw error("short \\u escape");
                        }
                        try {
                            out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException x) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                    }
                    default -> out.append(e); // \" \\ \/
                }
            }
            throw error("unclosed string");
        }

        private void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private boolean consume(char c) {
            skipSpace();
            if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!consume(c)) {
                throw error("expected '" + c + "'");
            }
        }

        private IllegalStateException error(String what) {
            return new IllegalStateException("fabric.mod.json: " + what + " at offset " + pos);
        }
    }
}
