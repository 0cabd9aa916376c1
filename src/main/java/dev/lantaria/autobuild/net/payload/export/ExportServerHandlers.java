/*
 * Handles the serverbound export request. The receiver builds a schematic file from the two
 * corners in the sending player's world and reports success or failure to that same player in
 * chat.
 */
package dev.lantaria.autobuild.net.payload.export;

import dev.lantaria.autobuild.export.SelectionExporter;
import dev.lantaria.autobuild.util.Chat;

import java.io.File;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Server-side networking: receive C2S payloads and perform the export. */
public final class ExportServerHandlers {
    private ExportServerHandlers() {}

    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(
                ExportSelectionPayload.ID,
                (payload, context) -> {
                    final ServerPlayer plr = context.player();
                    try {
                        // The level comes from the player's command source stack, which is the
                        // level the player is in when the packet is handled; the payload itself
                        // names no level.
                        File out = SelectionExporter.exportToSchem(
                                plr.createCommandSourceStack().getLevel(),
                                payload.pos1(),
                                payload.pos2(),
                                payload.name(),
                                payload.includeAir(),
                                payload.includeBlockEntities()
                        );
                        Chat.ok(plr, Component.literal("Exported: " + out.getName()));
                    } catch (Exception e) {
                        // Any exception ends here, including one thrown by the exporter. A null
                        // exception message prints as "Export failed: null" because of string
                        // concatenation.
                        Chat.err(plr, Component.literal("Export failed: " + e.getMessage()));
                        e.printStackTrace();
                    }
                }
                );
    }
}
