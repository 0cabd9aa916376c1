/*
 * Registers two client-side commands: /autobuildlocal with list and load subcommands, and /upload,
 * which opens the overlay on its upload tab. The list command walks the schematics folder under
 * the game directory, creating it if needed. It prints folders and .schem, .schematic or
 * .litematic files, and each file line can be clicked to suggest the matching load command. The
 * load command first checks that the server accepts the upload payload, then resolves the argument
 * inside the same folder, reads the whole file and sends its name and bytes in one payload. Each
 * handler reports problems in chat and returns 0 on failure or 1 on success.
 */
package dev.lantaria.autobuild.client.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.lantaria.autobuild.client.AutoBuildClientSettings;
import dev.lantaria.autobuild.client.menus.AutoBuildOverlayScreen;
import dev.lantaria.autobuild.net.payload.schematic.UploadSchematicPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/**
 * Client commands for local schematic uploads.
 *
 * The client sends the selected schematic file to a server that has the same AutoBuild mod installed.
 */
public final class AutoBuildLocalCommands {
    private AutoBuildLocalCommands() {
    }

    public static void init() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(literal("autobuildlocal")
                    .then(literal("list")
                            .executes(ctx -> list(ctx.getSource())))
                    .then(literal("load")
                            .then(argument("file", StringArgumentType.greedyString())
                                    .executes(ctx -> load(ctx.getSource(), StringArgumentType.getString(ctx, "file"))))));

            // Short alias: opens the overlay on the upload tab.
            dispatcher.register(literal("upload")
                    .executes(ctx -> openUpload()));
        });
    }

    private static int openUpload() {
        Minecraft client = Minecraft.getInstance();
        // The setting write and the screen change both run later on the client thread, in that
        // order, so the command returns 1 before the screen is actually open.
        client.execute(() -> {
            AutoBuildClientSettings.overlayLastMode = "UPLOAD";
            client.setScreenAndShow(new AutoBuildOverlayScreen(null));
        });
        return 1;
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    private static RequiredArgumentBuilder<FabricClientCommandSource, String> argument(String name, StringArgumentType type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    private static int list(FabricClientCommandSource source) {
        Path base = schematicsFolder();
        try {
            // Creating the folder first means an absent folder lists as empty instead of making
            // Files.walk throw.
            Files.createDirectories(base);
            // Files.walk recurses to every depth and holds open directory handles, so the stream
            // is closed by try-with-resources.
            try (Stream<Path> walk = Files.walk(base)) {
                List<Path> paths = walk
                        .filter(path -> !path.equals(base))
                        .filter(path -> {
                            // Directories are kept even if they hold no schematics, so empty
                            // subfolders still appear.
                            if (Files.isDirectory(path)) {
                                return true;
                            }
                            // Root-locale lowercasing makes the extension check case-insensitive,
                            // so "Tower.SCHEM" matches.
                            String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                            return name.endsWith(".schem") || name.endsWith(".schematic") || name.endsWith(".litematic");
                        })
                        .sorted((a, b) -> {
                            boolean da = Files.isDirectory(a);
                            boolean db = Files.isDirectory(b);
                            // All directories sort before all files, so a nested file such as
                            // "houses/a.schem" is listed after every folder rather than directly
                            // under "houses/".
                            if (da != db) {
                                return da ? -1 : 1;
                            }
                            // Entries of the same kind compare by relative path ignoring case, so
                            // "Barn.schem" precedes "castle.schem".
                            return rel(base, a).compareToIgnoreCase(rel(base, b));
                        })
                        .toList();

                // Directories count as entries, so a folder holding only empty subfolders does not
                // produce the "no schematics" message.
                if (paths.isEmpty()) {
                    source.sendFeedback(Component.literal("[AutoBuild] No local schematics found in .minecraft/autobuild/schematics.").withStyle(ChatFormatting.GRAY));
                    return 1;
                }

                source.sendFeedback(Component.literal("[AutoBuild] Local schematics:").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
                for (Path path : paths) {
                    String rel = rel(base, path);
                    if (Files.isDirectory(path)) {
                        source.sendFeedback(Component.literal("  " + rel + "/").withStyle(ChatFormatting.DARK_AQUA));
                    } else {
                        // SuggestCommand only fills the chat box, so the user still confirms the
                        // upload. The greedy argument strips one outer pair of quotes, so an
                        // embedded quote is left as it is.
                        String cmd = "/autobuildlocal load \"" + rel + "\"";
                        Component hover = Component.literal("Click to upload local schematic").withStyle(ChatFormatting.GRAY);
                        Component line = Component.literal("  " + rel)
                                .withStyle(ChatFormatting.YELLOW)
                                .withStyle(style -> style.withClickEvent(new ClickEvent.SuggestCommand(cmd)).withHoverEvent(new HoverEvent.ShowText(hover)));
                        source.sendFeedback(line);
                    }
                }
                source.sendFeedback(Component.literal("[AutoBuild] Tip: GUI Library uses these same local files.").withStyle(ChatFormatting.GRAY));
                return 1;
            }
        } catch (Exception e) {
            source.sendFeedback(Component.literal("[AutoBuild] Failed to list local schematics: " + message(e)).withStyle(ChatFormatting.RED));
            return 0;
        }
    }

    private static int load(FabricClientCommandSource source, String file) {
        Path base = schematicsFolder();
        try {
            // This is checked before touching the disk, so a server without the payload registered
            // gets no file read.
            if (!ClientPlayNetworking.canSend(UploadSchematicPayload.ID)) {
                source.sendFeedback(Component.literal("[AutoBuild] This server does not support local schematic upload. Install the same AutoBuild jar on the server.").withStyle(ChatFormatting.RED));
                return 0;
            }

            Path target = resolveInside(base, file);
            // Directories and missing paths both fail here, including an empty argument, which
            // resolves to the base folder itself.
            if (!Files.isRegularFile(target)) {
                source.sendFeedback(Component.literal("[AutoBuild] Local schematic not found: " + file).withStyle(ChatFormatting.RED));
                return 0;
            }

            byte[] bytes = Files.readAllBytes(target);
            // Only the last name element is sent, so "houses/a.schem" reaches the server as
            // "a.schem"; the fallback covers a path with no name element.
            String fileName = target.getFileName() != null ? target.getFileName().toString() : "schematic.schem";
            ClientPlayNetworking.send(new UploadSchematicPayload(fileName, bytes));
            source.sendFeedback(Component.literal("[AutoBuild] Uploading local schematic: " + rel(base, target)).withStyle(ChatFormatting.AQUA));
            return 1;
        } catch (Exception e) {
            source.sendFeedback(Component.literal("[AutoBuild] Local upload failed: " + message(e)).withStyle(ChatFormatting.RED));
            return 0;
        }
    }

    private static Path schematicsFolder() {
        // An absolute, normalized base gives resolveInside a fixed prefix to compare normalized
        // targets against.
        return FabricLoader.getInstance().getGameDir().resolve("autobuild").resolve("schematics").toAbsolutePath().normalize();
    }

    private static Path resolveInside(Path base, String file) {
        String cleaned = file.trim();
        // The length check keeps a lone quote character, which both starts and ends with a quote,
        // from being reduced by substring.
        if (cleaned.startsWith("\"") && cleaned.endsWith("\"") && cleaned.length() >= 2) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);
        }
        // Backslashes become slashes so Windows-style input works everywhere, and normalize
        // collapses "..": with base /g/autobuild/schematics, "../../options.txt" becomes
        // /g/options.txt and is rejected. Path.startsWith compares whole name elements, so a
        // sibling "schematics2" folder is not treated as inside.
        Path target = base.resolve(cleaned.replace('\\', '/')).normalize();
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("Invalid path.");
        }
        return target;
    }

    private static String rel(Path base, Path path) {
        // Forward slashes keep the displayed and suggested paths the same on every OS, and
        // resolveInside accepts them back.
        return base.relativize(path).toString().replace('\\', '/');
    }

    private static String message(Exception e) {
        // Some exceptions carry no message, so the class name is shown instead of "null".
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
