/*
 * Registers the export payload types with Fabric's play-phase registries: one serverbound and two
 * clientbound. Each type must be registered with its codec before any packet of that type is sent
 * or received.
 */
package dev.lantaria.autobuild.net.payload.export;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/** Central registry for all export related payload types. */
public final class ExportPayloads {
    private ExportPayloads() {}

    public static void register() {
        // C2S
        PayloadTypeRegistry.serverboundPlay().register(ExportSelectionPayload.ID, ExportSelectionPayload.CODEC);
        // S2C
        PayloadTypeRegistry.clientboundPlay().register(OpenExportMenuPayload.ID, OpenExportMenuPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SetSelectionPosPayload.ID, SetSelectionPosPayload.CODEC);
    }
}
