/*
 * Lists the schematic folder in chat as subfolder lines and clickable file entries. It walks the
 * folder recursively, keeps directories and files ending in .schem or .litematic, and sorts them.
 * It then prints each path relative to the folder, and clicking a file fills the chat box with the
 * matching load command. It returns 1 for a listing, including an empty one, and 0 when the folder
 * is missing or the walk fails.
 */
package dev.lantaria.autobuild.commands.handlers;

import dev.lantaria.autobuild.util.AutoBuildPaths;
import dev.lantaria.autobuild.util.Chat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;

/**
 * /autobuild list - Lists available .schem and .litematic files in /autobuild/schematics (with subfolders).
 */
public final class CmdList {
    private CmdList() {
    }

    public static int listSchematics(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;

        File dirFile = AutoBuildPaths.SCHEMATIC_DIR;
        // mkdirs creates the folder on first use, so the exists check only catches a folder that
        // could not be created.
        dirFile.mkdirs();
        // An absolute, normalized base lets relativize turn every walked path into a short
        // relative name.
        Path base = dirFile.toPath().toAbsolutePath().normalize();
        if (!Files.exists(base)) {
            Chat.err(player, Component.literal("Schematic folder not found.").withStyle(ChatFormatting.RED));
            return 0;
        }

        try (Stream<Path> walk = Files.walk(base)) {
            List<Path> paths = walk.filter(p -> !p.equals(base))
                    .filter(p -> {
                        // Directories always pass, so folders with no schematics inside are still
                        // listed.
                        if (Files.isDirectory(p)) return true;
                        String lowerName = p.getFileName().toString().toLowerCase();
                        return lowerName.endsWith(".schem") || lowerName.endsWith(".litematic");
                    })
                    .sorted((a, b) -> {
                        boolean da = Files.isDirectory(a), db = Files.isDirectory(b);
                        if (da != db) return da ? -1 : 1;
                        String ra = base.relativize(a).toString().toLowerCase();
                        String rb = base.relativize(b).toString().toLowerCase();
                        return ra.compareTo(rb);
                    })
                    .toList();

            if (paths.isEmpty()) {
                Chat.info(player, Component.literal("No schematics found in /autobuild/schematics.")
                        .withStyle(ChatFormatting.GRAY));
                return 1;
            }

            Chat.info(player, Component.literal("Available schematics:")
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));

            for (Path p : paths) {
                // Backslashes become forward slashes, so a path built with Windows separators
                // still forms a working load argument.
                String rel = base.relativize(p).toString().replace('\\', '/');
                if (Files.isDirectory(p)) {
                    Chat.infoRaw(player, Chat.bullet().append(Component.literal(rel + "/").withStyle(ChatFormatting.AQUA)));
                    continue;
                }
                // The path is wrapped in quotes. load's argument is greedy and strips one outer
                // pair, so an embedded quote is left as it is.
                // SuggestCommand only fills the chat box, so the player still sends the command.
                String cmd = "/autobuild load \"" + rel + "\"";
                Component hover = Component.literal("Click to load: ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(cmd).withStyle(ChatFormatting.WHITE));
                Component clickable = Component.literal(rel).withStyle(ChatFormatting.YELLOW)
                        .withStyle(style -> style
                                .withClickEvent(new ClickEvent.SuggestCommand(cmd))
                                .withHoverEvent(new HoverEvent.ShowText(hover)));

                Chat.infoRaw(player, Chat.bullet().append(clickable));
            }

            // The empty component prints a blank spacer line before the tip.
            Chat.infoRaw(player, Component.literal(""));
            Chat.infoRaw(player, Component.literal("Tip: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("Use subfolders like houses/ or castles/ to organize files.")
                            .withStyle(ChatFormatting.GRAY)));
            return 1;
        } catch (Exception e) {
            Chat.err(player, Component.literal("Failed to list schematics.").withStyle(ChatFormatting.RED));
            e.printStackTrace();
            return 0;
        }
    }
}
