/*
 * Server-side entry point. It creates the schematic and export folders, registers the network
 * payloads, receivers and commands, and then hooks two server events. At the end of every server
 * tick, each online player whose state holds a loaded schematic and is pasting is handed to
 * BuildEngine.tick. On disconnect, the player's runtime state is reset and preview updates are
 * sent that reflect the reset.
 */
package dev.lantaria.autobuild;

import dev.lantaria.autobuild.build.BuildEngine;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.commands.AutoBuildCommands;
import dev.lantaria.autobuild.net.PreviewNetworking;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoBuild implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("AutoBuild");

    @Override
    public void onInitialize() {
        // Folders are created before their paths are logged, so the logged locations already
        // exist.
        AutoBuildPaths.ensureDirs();
        LOGGER.info("[AutoBuild] Schematics folder: " + AutoBuildPaths.SCHEMATIC_DIR.getPath());
        LOGGER.info("[AutoBuild] Exports folder: " + AutoBuildPaths.EXPORT_DIR.getPath());

        // Payload types are registered before the receivers that handle them, as Fabric networking
        // requires.
        PreviewNetworking.registerPayloads();
        PreviewNetworking.registerReceivers();
        AutoBuildCommands.register();

        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PlayerBuildState st = BuildStateManager.get(player);
                // State is null for players who never triggered getOrCreate.
                if (st == null || st.schem == null) {
                    continue;
                }
                if (!st.pasting) {
                    continue;
                }
                // The level comes from the player's command source, so pasting follows whichever
                // dimension the player is currently in.
                ServerLevel world = player.createCommandSourceStack().getLevel();
                BuildEngine.tick(world, player, st);
            }
        });

        ServerPlayConnectionEvents.DISCONNECT.register((ServerGamePacketListenerImpl handler, MinecraftServer server) -> {
            ServerPlayer player = handler.getPlayer();
            BuildStateManager.resetRuntime(player);
            PreviewNetworking.sendEmptyPreviewSchematic(player);
            // Read after resetRuntime, so the transform sent carries the reset anchor, zero
            // rotation and cleared flips.
            PlayerBuildState st = BuildStateManager.get(player);
            if (st != null) {
                PreviewNetworking.sendPreviewTransform(player, st);
            }
        });
    }
}
