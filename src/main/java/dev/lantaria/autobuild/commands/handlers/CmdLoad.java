/*
 * Loads a schematic for the command player into their build state, either by name from the
 * schematics folder or from the web copy folder. Both entry points clean the given name into a
 * path relative to their folder, load the schematic from it and hand it to the shared
 * loadSchematic. loadSchematic either refuses or replaces the player's whole build state. It then
 * pushes the new preview, filter, replacement and transform state to the client and reports the
 * load in chat. For a web copy, the file is deleted once the load has gone through.
 */
package dev.lantaria.autobuild.commands.handlers;

import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.net.PreviewNetworking;
import dev.lantaria.autobuild.schematic.Schematic;
import dev.lantaria.autobuild.schematic.SchematicLoader;
import dev.lantaria.autobuild.util.AutoBuildPaths;
import dev.lantaria.autobuild.util.Chat;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class CmdLoad {
  private CmdLoad() {}

  public static int usage(CommandSourceStack src) {
    ServerPlayer p = src.getPlayer();
    if (p != null) {
      // Only a player is told the usage; the method returns 1 for any source.
      Chat.err(p, Component.literal("Usage: /autobuild load < file>").withStyle(ChatFormatting.RED));
    }
    return 1;
  }

  public static int doLoad(CommandSourceStack source, String file) {
    ServerPlayer player = source.getPlayer();
    if (player == null) {
      // A source with no player, such as the console, ends here with 0 and no message.
      return 0;
    }

    try {
      // The cleaned relative name is used both to load the file and as the label shown in the
      // "Loaded" message. doLoad passes no path to delete, so files in the schematics folder are
      // kept.
      String rel = resolveRelativeFile(file, AutoBuildPaths.SCHEMATIC_DIR.toPath(), "Invalid path. Use files inside the schematics folder.");
      Schematic schematic = SchematicLoader.loadFromRunSchematics(rel);
      return loadSchematic(source, player, schematic, rel, false, null);
    } catch (Exception e) {
      Chat.err(player, Component.literal("Failed to load: " + message(e)));
      return 0;
    }
  }

  public static int doLoadWeb(CommandSourceStack source, String file) {
    ServerPlayer player = source.getPlayer();
    if (player == null) {
      return 0;
    }

    try {
      // The folder is normalized here so the target below resolves the same way
      // resolveRelativeFile checked it.
      Path base = AutoBuildPaths.WEB_COPY_DIR.toPath().toAbsolutePath().normalize();
      String rel = resolveRelativeFile(file, AutoBuildPaths.WEB_COPY_DIR.toPath(), "Invalid web copy path.");
      // The same target is loaded and is also passed on as the file to delete after a successful
      // load.
      Path target = base.resolve(rel).normalize();
      Schematic schematic = SchematicLoader.loadFromFile(target.toFile());
      return loadSchematic(source, player, schematic, rel, true, target);
    } catch (Exception e) {
      Chat.err(player, Component.literal("Failed to load copied schematic: " + message(e)));
      return 0;
    }
  }

  private static String resolveRelativeFile(String file, Path basePath, String error) {
    // Trims the input and turns backslashes into slashes. For example, ` "houses\castle.schem" `
    // first becomes `"houses/castle.schem"`.
    String cleaned = file.trim().replace('\\', '/');
    // The length check keeps a lone `"` from being stripped, since it both starts and ends with a
    // quote.
    if (cleaned.startsWith("\"") && cleaned.endsWith("\"") && cleaned.length() >= 2) {
      cleaned = cleaned.substring(1, cleaned.length() - 1);
    }

    // Any name holding two dots in a row is rejected, including a file name like "a..b.schem", not
    // only parent steps.
    if (cleaned.contains("..")) {
      throw new IllegalArgumentException(error);
    }

    Path base = basePath.toAbsolutePath().normalize();
    Path target = base.resolve(cleaned).normalize();
    // An absolute input resolves to itself, so it lands outside the base and is rejected here too.
    if (!target.startsWith(base)) {
      throw new IllegalArgumentException(error);
    }

    // Returns the path relative to the folder with forward slashes, for example
    // "houses/castle.schem".
    return base.relativize(target).toString().replace('\\', '/');
  }

  /**
   * Shared by both loaders. It refuses while pasting, while a started build is paused or has
   * progress, or in Adventure mode. In those cases state is untouched and deleteAfterLoad is kept.
   */
  public static int loadSchematic(
      CommandSourceStack source,
      ServerPlayer player,
      Schematic schematic,
      String label,
      boolean webCopy,
      Path deleteAfterLoad
  ) throws Exception {
    PlayerBuildState state = BuildStateManager.getOrCreate(player);

    if (state.pasting) {
      Chat.err(player, Component.literal("A build is currently running. Use /autobuild stop before loading another schematic.")
          .withStyle(ChatFormatting.RED));
      return 0;
    }

    // A schematic that is loaded but not yet started, with no pause, zero cursor and layer zero,
    // may still be replaced.
    if (state.schem != null && (state.paused || state.pasteCursor > 0 || state.currentLayerY > 0)) {
      Chat.err(player, Component.literal("A build is still in progress. Use /autobuild stop before loading another schematic.")
          .withStyle(ChatFormatting.RED));
      return 0;
    }

    if (player.gameMode.getGameModeForPlayer() == GameType.ADVENTURE) {
      Chat.err(player, Component.literal("You cannot load schematics while in Adventure mode.")
          .withStyle(ChatFormatting.RED));
      return 0;
    }

    // Each per-build field is reset, so nothing from the earlier schematic is kept, including its
    // undo history, block filters, replacements and rotation or flips.
    state.schem = schematic;
    state.disabledBlockIds.clear();
    state.blockReplacements.clear();
    // Places the anchor two blocks along +X and +Z from the player's block. For a player at (10,
    // 64, 10) it is (12, 64, 12).
    state.anchor = player.blockPosition().offset(2, 0, 2);
    state.pasting = false;
    state.paused = false;
    state.pasteCursor = 0;
    state.currentLayerY = 0;
    state.particleCursor = 0;
    state.undoBatches.clear();
    state.undoEntryCount = 0;
    state.currentBatch = null;
    state.rot = 0;
    state.flipX = false;
    state.flipZ = false;
    state.showPreview = true;

    // The packets are sent after the state is reset, so the client gets the new schematic together
    // with empty filters and replacements and the cleared transform.
    PreviewNetworking.sendPreviewSchematic(player, state);
    PreviewNetworking.sendBlockFilterState(player, state);
    PreviewNetworking.sendBlockReplacementState(player, state);
    PreviewNetworking.sendPreviewTransform(player, state);

    Chat.ok(player, Component.literal("Loaded " + label
        + " (" + schematic.sizeX() + "x" + schematic.sizeY() + "x" + schematic.sizeZ() + ")"));
    Chat.ok(player, Component.literal(webCopy ? "Website build loaded. Start: /autobuild start" : "Start: /autobuild start"));

    // Deletion runs after the state change and the chat messages. If it throws, the exception
    // reaches the caller's catch after the schematic is already loaded.
    if (deleteAfterLoad != null) {
      Files.deleteIfExists(deleteAfterLoad);
    }
    return 1;
  }

  private static String message(Exception e) {
    // Falls back to the exception's simple class name when there is no message, for example
    // "Failed to load: NullPointerException".
    return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
  }
}
