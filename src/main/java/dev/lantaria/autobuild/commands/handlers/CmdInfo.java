/*
 * Routes the help and materials commands: help opens the overlay menu on the client, and materials
 * hands the player's build state to BuildEngine, whose int result becomes the command result.
 */
package dev.lantaria.autobuild.commands.handlers;

import dev.lantaria.autobuild.build.BuildEngine;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.net.PreviewNetworking;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles information commands:
 *   /autobuild help | materials
 * Note: The fallback 'autobuild <unknown>' is handled in AutoBuildCommands via dispatcher.
 */
public final class CmdInfo {
    private CmdInfo() {
    }

    public static int showInfo(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;
        PreviewNetworking.openOverlayMenu(player);
        return 1;
    }

    public static int materials(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;
        PlayerBuildState st = BuildStateManager.get(player);
        // st is passed on without a null check, so a player with no state still reaches
        // showRequiredBlocks.
        return BuildEngine.showRequiredBlocks(player, st);
    }
}
