/*
 * Undoes the player's pasted blocks in batches through UndoManager, either a given number of steps
 * or all of them. Both commands need existing build state and refuse while a paste is running. The
 * build state is reset only when at least one batch was actually undone, and the count is reported
 * in chat.
 */
package dev.lantaria.autobuild.commands.handlers;

import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.build.undo.UndoManager;
import dev.lantaria.autobuild.util.Chat;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class CmdUndo {
  private CmdUndo() {}

  public static int usage(CommandSourceStack src) {
    ServerPlayer p = src.getPlayer();
    if (p != null) {
      Chat.err(p, Component.literal("Usage: /autobuild undo <steps|all>").withStyle(ChatFormatting.RED));
    }
    return 1;
  }

  public static int undoCmd(CommandSourceStack source, int steps) {
    ServerPlayer player = source.getPlayer();
    if (player == null) {
      return 0;
    }

    // get does not create state, so a player who never built gets 0 and no message.
    PlayerBuildState st = BuildStateManager.get(player);
    if (st == null) {
      return 0;
    }

    // Only an active paste blocks undo. A paused build may be undone.
    if (st.pasting) {
      Chat.erraction(player, Component.literal("Build in progress. Use /autobuild stop first."), true);
      return 0;
    }

    ServerLevel world = source.getLevel();
    // Steps are raised to at least 1: 0 or -3 undo one batch. The return value is how many batches
    // were really undone, which can be fewer than asked.
    int undone = UndoManager.undoBatches(world, player, st, Math.max(1, steps));
    if (undone > 0) {
      // Skipped when nothing was undone, so the current build progress stays as it was.
      st.resetAfterUndo();
    }
    // Also sent when zero steps were undone, and the command still returns 1.
    Chat.ok(player, Component.literal("Undone " + undone + " step(s)."));
    return 1;
  }

  public static int undoAllCmd(CommandSourceStack source) {
    ServerPlayer player = source.getPlayer();
    if (player == null) {
      return 0;
    }

    PlayerBuildState st = BuildStateManager.get(player);
    if (st == null) {
      return 0;
    }

    if (st.pasting) {
      Chat.erraction(player, Component.literal("Build in progress. Use /autobuild stop first."), true);
      return 0;
    }

    ServerLevel world = source.getLevel();
    // Integer.MAX_VALUE works as "no limit", so every stored batch is undone.
    int undone = UndoManager.undoBatches(world, player, st, Integer.MAX_VALUE);
    if (undone > 0) {
      st.resetAfterUndo();
    }
    Chat.ok(player, Component.literal("Undone " + undone + " step(s)."));
    return 1;
  }
}
