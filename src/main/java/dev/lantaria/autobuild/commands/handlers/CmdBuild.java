/*
 * Starts, pauses, stops and unloads a player's build by changing fields on the PlayerBuildState
 * that BuildStateManager keeps for that player. The state moves between idle, running (pasting)
 * and paused, and pasteCursor and currentLayerY hold progress so that a later start can resume.
 * Whenever showPreview changes, the new transform is sent to the client through PreviewNetworking.
 * Each handler returns 0 when it refuses and 1 when it acts, and returns 0 without a message when
 * the source is not a player.
 */
package dev.lantaria.autobuild.commands.handlers;

import dev.lantaria.autobuild.build.BuildEngine;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.net.PreviewNetworking;
import dev.lantaria.autobuild.util.Chat;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Handles build pipeline commands: /autobuild start / pause / stop / unload.
 */
public final class CmdBuild {
    private CmdBuild() {
    }

    /**
     * The checks run in a fixed order: a loaded schematic, at least one enabled block, not
     * Adventure mode, not already running, then BuildEngine.canStartBuild. The first check that
     * fails decides the outcome.
     */
    public static int startBuild(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;
        PlayerBuildState st = BuildStateManager.get(player);
        if (st == null || st.schem == null) {
            Chat.erraction(player, Component.literal("No schematic loaded. Use /autobuild load < file> first."), true);
            return 0;
        }
        if (BuildEngine.getFilteredBlocks(st).isEmpty()) {
            Chat.erraction(player, Component.literal("No enabled blocks left in the current schematic."), true);
            return 0;
        }
        // A missing gameMode yields null, which is not Adventure, so the start continues.
        GameType gm = (player.gameMode != null) ? player.gameMode.getGameModeForPlayer() : null;
        if (gm == GameType.ADVENTURE) {
            Chat.erraction(player, Component.literal("AutoBuild is disabled in Adventure mode."), true);
            return 0;
        }
        if (st.pasting) {
            Chat.infoaction(player, Component.literal("Build is already running. Use /autobuild pause to pause or /autobuild stop to stop."), true);
            return 0;
        }
        if (!BuildEngine.canStartBuild(source.getLevel(), player, st)) return 0;
        // Any progress means a resume, so the cursor, layer and layerBudget are kept. With no
        // progress the cursor and layer are already 0, so the reset only clears layerBudget. A
        // build paused before it placed anything therefore reports "Build started".
        boolean hasProgress = (st.pasteCursor > 0) || (st.currentLayerY > 0);
        if (!hasProgress) {
            st.pasteCursor = 0;
            st.currentLayerY = 0;
            st.layerBudget = 0.0;
        }
        st.paused = false;
        st.pasting = true;
        // The preview is hidden while pasting and particleCursor restarts at 0, and sending the
        // transform tells the client the preview is now hidden.
        st.showPreview = false;
        st.particleCursor = 0;
        PreviewNetworking.sendPreviewTransform(player, st);
        String mode = st.instant ? "instant" : (st.perLayer ? "per layer" : "per block");
        String speedPart = st.instant ? "" : (", speed " + st.pastePerTick);
        Chat.ok(player, Component.literal((hasProgress ? "Build resumed" : "Build started") + " (" + mode + ")" + speedPart));
        return 1;
    }

    public static int stopBuild(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;
        PlayerBuildState st = BuildStateManager.get(player);
        if (st == null || st.schem == null) {
            Chat.erraction(player, Component.literal("No schematic loaded."), true);
            return 0;
        }
        // There is nothing to stop only when the build is not running, not paused and has no
        // progress. A paused build can still be stopped.
        if (!st.pasting && !st.paused && st.pasteCursor == 0 && st.currentLayerY == 0) {
            Chat.infoaction(player, Component.literal("Nothing to stop."), true);
            return 0;
        }
        // Resetting the cursor and layer means the next start sees no progress and begins from the
        // first block.
        st.pasting = false;
        st.paused = false;
        st.pasteCursor = 0;
        st.currentLayerY = 0;
        st.layerBudget = 0.0;
        if (st.previewAfterStop) {
            st.showPreview = true;
            PreviewNetworking.sendPreviewTransform(player, st);
        }
        Chat.ok(player, Component.literal("Build stopped. Use /autobuild start to start again."));
        return 1;
    }

    public static int pauseBuild(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;
        PlayerBuildState st = BuildStateManager.get(player);
        if (st == null || st.schem == null) {
            Chat.erraction(player, Component.literal("No schematic loaded."), true);
            return 0;
        }
        // Only a running build can be paused, so pausing twice gives "Build is not running.". The
        // progress fields are left as they are, which is what lets startBuild resume.
        if (!st.pasting) {
            Chat.infoaction(player, Component.literal("Build is not running."), true);
            return 0;
        }
        st.pasting = false;
        st.paused = true;
        if (st.previewAfterPause) {
            st.showPreview = true;
            PreviewNetworking.sendPreviewTransform(player, st);
        }
        Chat.ok(player, Component.literal("Build paused. Use /autobuild start to resume."));
        return 1;
    }

    public static int unloadSchematic(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;
        PlayerBuildState st = BuildStateManager.get(player);
        if (st == null || st.schem == null) {
            Chat.warn(player, Component.literal("No schematic loaded."));
            return 0;
        }
        BuildEngine.unloadSchematic(player, st, true);
        return 1;
    }
}
