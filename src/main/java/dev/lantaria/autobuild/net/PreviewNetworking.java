/*
 * Server-side networking for per-player schematic building: it registers payload codecs for both
 * directions, handles client requests, and sends preview, filter and selection state back. Every
 * receiver reads the player on the network thread and then queues its work on the server thread
 * with execute, so PlayerBuildState, the world and the file system are touched only there. The
 * handlers that move, rotate, flip or edit a preview all share the PlayerBuildState kept by
 * BuildStateManager, and the send helpers at the bottom echo that state to the client after each
 * change. registerPayloads must run before registerReceivers and before any send, because Fabric
 * only accepts payload types that are already in the registry.
 */
package dev.lantaria.autobuild.net;

import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.build.undo.UndoManager;
import dev.lantaria.autobuild.export.SelectionExporter;
import dev.lantaria.autobuild.export.ServerSelectionState;
import dev.lantaria.autobuild.net.payload.OpenOverlayMenuPayload;
import dev.lantaria.autobuild.net.payload.export.ExportSelectionPayload;
import dev.lantaria.autobuild.net.payload.export.OpenExportMenuPayload;
import dev.lantaria.autobuild.net.payload.export.PrepareSelectionUploadPayload;
import dev.lantaria.autobuild.net.payload.export.PreparedSelectionUploadPayload;
import dev.lantaria.autobuild.net.payload.export.SetSelectionPosPayload;
import dev.lantaria.autobuild.net.payload.filter.BlockFilterStatePayload;
import dev.lantaria.autobuild.net.payload.filter.UpdateBlockFilterPayload;
import dev.lantaria.autobuild.net.payload.filter.UpdateBlockReplacementsPayload;
import dev.lantaria.autobuild.net.payload.preview.FlipXPreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.FlipZPreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.NudgePreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.PreviewSchematicPayload;
import dev.lantaria.autobuild.net.payload.preview.PreviewTransformPayload;
import dev.lantaria.autobuild.net.payload.preview.RotatePreviewPayload;
import dev.lantaria.autobuild.net.payload.schematic.UploadSchematicPayload;
import dev.lantaria.autobuild.net.payload.settings.OpenSettingsMenuPayload;
import dev.lantaria.autobuild.net.payload.settings.RequestSettingsMenuPayload;
import dev.lantaria.autobuild.net.payload.settings.UpdateSettingsPayload;
import dev.lantaria.autobuild.net.payload.undo.UndoPayload;
import dev.lantaria.autobuild.schematic.Schematic;
import dev.lantaria.autobuild.util.Chat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Holds only static members, and the private constructor blocks instances.
 */
public final class PreviewNetworking {
    private PreviewNetworking() {}

    /**
     * Registers serverbound and clientbound codecs separately; UpdateBlockReplacementsPayload is
     * registered in both directions because the client sends edits and the server echoes the
     * accepted map back in the same payload type.
     */
    public static void registerPayloads() {
        PayloadTypeRegistry.serverboundPlay().register(NudgePreviewPayload.ID, NudgePreviewPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RotatePreviewPayload.ID, RotatePreviewPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FlipXPreviewPayload.ID, FlipXPreviewPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FlipZPreviewPayload.ID, FlipZPreviewPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UndoPayload.ID, UndoPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateSettingsPayload.ID, UpdateSettingsPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateBlockFilterPayload.ID, UpdateBlockFilterPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateBlockReplacementsPayload.ID, UpdateBlockReplacementsPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestSettingsMenuPayload.ID, RequestSettingsMenuPayload.CODEC);

        // C2S (Export)
        PayloadTypeRegistry.serverboundPlay().register(ExportSelectionPayload.ID, ExportSelectionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PrepareSelectionUploadPayload.ID, PrepareSelectionUploadPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UploadSchematicPayload.ID, UploadSchematicPayload.CODEC);

        // These types are sent from the server to the client by the send and open helpers below.
        PayloadTypeRegistry.clientboundPlay().register(PreviewSchematicPayload.ID, PreviewSchematicPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PreviewTransformPayload.ID, PreviewTransformPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BlockFilterStatePayload.ID, BlockFilterStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(UpdateBlockReplacementsPayload.ID, UpdateBlockReplacementsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenSettingsMenuPayload.ID, OpenSettingsMenuPayload.CODEC);

        // S2C (Export)
        PayloadTypeRegistry.clientboundPlay().register(OpenExportMenuPayload.ID, OpenExportMenuPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PreparedSelectionUploadPayload.ID, PreparedSelectionUploadPayload.CODEC);

        // SetSelectionPosPayload is sent by setSelectionPosFromLook, and OpenOverlayMenuPayload by
        // openOverlayMenu.
        PayloadTypeRegistry.clientboundPlay().register(SetSelectionPosPayload.ID, SetSelectionPosPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenOverlayMenuPayload.ID, OpenOverlayMenuPayload.CODEC);
    }

    public static void registerReceivers() {
        // The nudge handler moves the anchor by the client's delta without touching rotation,
        // flips or undo history.
        ServerPlayNetworking.registerGlobalReceiver(NudgePreviewPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                PlayerBuildState st = BuildStateManager.get(player);
                // With no state or no loaded schematic there is nothing to move, so the request is
                // dropped without any message.
                if (st == null || st.schem == null) return;

                // Moves are refused while pasting or paused, so the anchor stays fixed for a build
                // already under way; pasting is checked first and gets its own message.
                if (st.pasting) {
                    Chat.erraction(player, Component.literal("Build in progress. Movement locked."), true);
                    return;
                }
                if (st.paused) {
                    Chat.erraction(player, Component.literal("Build is paused. Use /autobuild start to resume or /autobuild stop to cancel."), true);
                    return;
                }

                // Worked example: an anchor at 10,64,10 with dx=1, dy=0, dz=-2 becomes 11,64,8.
                st.anchor = st.anchor.offset(payload.dx(), payload.dy(), payload.dz());
                Chat.infoaction(player, Component.literal("Preview: " + st.anchor.getX() + " , " + st.anchor.getY() + " , " + st.anchor.getZ()), true);
                // Echoes the new transform so the client draws the preview where the server now
                // has it.
                sendPreviewTransform(player, st);
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(RotatePreviewPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                PlayerBuildState st = BuildStateManager.get(player);
                if (st == null || st.schem == null) return;

                if (st.pasting) {
                    Chat.erraction(player, Component.literal("Build in progress. Rotation locked."), true);
                    return;
                }
                if (st.paused) {
                    Chat.erraction(player, Component.literal("Build is paused. Use /autobuild start to resume or /autobuild stop to cancel."), true);
                    return;
                }

                // rot counts quarter turns and is kept in 0..3 by masking with 3: from 3, (3+1)&3
                // gives 0, so the fourth press returns to 0°, and the message shows rot*90, for
                // example 2 gives 180°.
                st.rot = (st.rot + 1) & 3;
                // particleCursor restarts at 0 after every rotate or flip.
                st.particleCursor = 0;

                // Every rotate or flip drops all undo batches, the entry count and the open batch
                // together, so the three fields never disagree.
                st.undoBatches.clear();
                st.undoEntryCount = 0;
                st.currentBatch = null;

                Chat.infoaction(player, Component.literal("Rotation: " + (st.rot * 90) + "°"), true);
                sendPreviewTransform(player, st);
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(FlipXPreviewPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                PlayerBuildState st = BuildStateManager.get(player);
                if (st == null || st.schem == null) return;

                if (st.pasting) {
                    Chat.erraction(player, Component.literal("Build in progress. Flip locked."), true);
                    return;
                }
                if (st.paused) {
                    Chat.erraction(player, Component.literal("Build is paused. Use /autobuild start to resume or /autobuild stop to cancel."), true);
                    return;
                }

                // Same locks and resets as rotation; only the X mirror flag is toggled.
                st.flipX = !st.flipX;
                st.particleCursor = 0;

                st.undoBatches.clear();
                st.undoEntryCount = 0;
                st.currentBatch = null;

                Chat.infoaction(player, Component.literal("FlipX: " + st.flipX), true);
                sendPreviewTransform(player, st);
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(FlipZPreviewPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                PlayerBuildState st = BuildStateManager.get(player);
                if (st == null || st.schem == null) return;

                if (st.pasting) {
                    Chat.erraction(player, Component.literal("Build in progress. Flip locked."), true);
                    return;
                }
                if (st.paused) {
                    Chat.erraction(player, Component.literal("Build is paused. Use /autobuild start to resume or /autobuild stop to cancel."), true);
                    return;
                }

                // Same as the X flip, but toggles the Z mirror flag.
                st.flipZ = !st.flipZ;
                st.particleCursor = 0;

                st.undoBatches.clear();
                st.undoEntryCount = 0;
                st.currentBatch = null;

                Chat.infoaction(player, Component.literal("FlipZ: " + st.flipZ), true);
                sendPreviewTransform(player, st);
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(UndoPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                PlayerBuildState st = BuildStateManager.get(player);
                // Undo needs a state but not a schematic, and unlike the transforms it is allowed
                // while paused; only active pasting blocks it.
                if (st == null) return;

                if (st.pasting) {
                    Chat.erraction(player, Component.literal("Build in progress. Use /autobuild stop first."), true);
                    return;
                }

                // A zero or negative step count from the client is treated as one step.
                int steps = Math.max(1, payload.steps());
                ServerLevel world = player.createCommandSourceStack().getLevel();

                // Returns how many batches were really undone, which may be fewer than asked for,
                // or zero.
                int undone = UndoManager.undoBatches(world, player, st, steps);

                // State is reset only when something was undone, but the chat line reports the
                // count even when it is zero.
                if (undone > 0) {
                    st.resetAfterUndo();
                }

                Chat.infoaction(player, Component.literal("Undo: " + undone + " step(s)."), true);
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(UpdateSettingsPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                // getOrCreate lets settings be stored before any schematic is loaded.
                PlayerBuildState st = BuildStateManager.getOrCreate(player);

                // Change flags are computed before the assignments below overwrite the old values,
                // using the same clamps, so a stored 400 with a requested 1000 clamps to 400 and
                // counts as no speed change.
                boolean speedChanged = st.pastePerTick != Math.max(1, Math.min(400, payload.pastePerTick()));
                boolean previewChanged = st.showPreview != payload.showPreview();
                boolean afterPauseChanged = st.previewAfterPause != payload.previewAfterPause();
                boolean afterStopChanged = st.previewAfterStop != payload.previewAfterStop();
                boolean placeSoundsChanged = st.playPlacementSounds != payload.playPlacementSounds();
                boolean clearAreaChanged = st.requireClearArea != payload.requireClearArea();
                // Chest pulling counts as changed when either the toggle or the radius, clamped to
                // 1..32, differs.
                boolean chestPullChanged = st.pullFromNearbyChests != payload.pullFromNearbyChests()
                        || st.chestPullRadius != Math.max(1, Math.min(32, payload.chestPullRadius()));

                // perLayer is compared with its effective value, which is forced false under
                // instant: stored perLayer false with a payload of perLayer true and instant true
                // is no perLayer change.
                boolean modeChanged =
                        (st.instant != payload.instant()) ||
                                (st.perLayer != (payload.perLayer() && !payload.instant()));

                // Speed is clamped to 1..400, so 0 becomes 1 and 1000 becomes 400.
                st.pastePerTick = Math.max(1, Math.min(400, payload.pastePerTick()));
                st.showPreview = payload.showPreview();
                st.previewAfterPause = payload.previewAfterPause();
                st.previewAfterStop = payload.previewAfterStop();
                st.playPlacementSounds = payload.playPlacementSounds();
                st.requireClearArea = payload.requireClearArea();
                st.pullFromNearbyChests = payload.pullFromNearbyChests();
                st.chestPullRadius = Math.max(1, Math.min(32, payload.chestPullRadius()));
                // layerBudget is reset to 0 on every settings update, including during a build.
                st.layerBudget = 0;

                // During a build the non-mode settings take effect at once, while instant and
                // perLayer are never written here; the message only says speed when nothing but
                // speed changed.
                if (st.pasting) {
                    // The transform is resent because it carries showPreview.
                    if (st.schem != null && st.anchor != null) sendPreviewTransform(player, st);

                    if (speedChanged && !previewChanged && !afterPauseChanged && !afterStopChanged && !placeSoundsChanged && !clearAreaChanged && !chestPullChanged && !modeChanged) {
                        Chat.infoaction(player, Component.literal("Speed updated (build in progress)."), true);
                    } else {
                        Chat.infoaction(player, Component.literal("Settings updated (build in progress)."), true);
                    }
                    return;
                }

                // Progress here means a pasteCursor or currentLayerY above zero; once there is
                // progress the mode stays as it was and a requested change only produces an error.
                boolean hasProgress = st.pasteCursor > 0 || st.currentLayerY > 0;
                if (hasProgress) {
                    if (modeChanged) {
                        Chat.erraction(player, Component.literal(
                                "Build mode cannot be changed after a build has started. Load a new schematic (or /autobuild stop) to change it."), true);
                    }
                } else {
                    // perLayer is never stored as true together with instant.
                    st.instant = payload.instant();
                    st.perLayer = payload.perLayer() && !st.instant;
                }

                // The resend needs both a schematic and an anchor.
                if (st.schem != null && st.anchor != null) sendPreviewTransform(player, st);
                Chat.infoaction(player, Component.literal("Settings updated."), true);
            });
        });

        // The filter handler replaces the set of disabled block ids, but only before a build
        // starts.
        ServerPlayNetworking.registerGlobalReceiver(UpdateBlockFilterPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                PlayerBuildState st = BuildStateManager.getOrCreate(player);
                // Without a schematic the filter is emptied and the empty state is sent back,
                // whatever the payload asked for.
                if (st.schem == null) {
                    st.disabledBlockIds.clear();
                    sendBlockFilterState(player, st);
                    return;
                }

                // Stricter than the settings check: pasting or paused alone also counts as
                // progress.
                boolean hasProgress = st.pasting || st.paused || st.pasteCursor > 0 || st.currentLayerY > 0;
                if (hasProgress) {
                    Chat.erraction(player, Component.literal("Block filters can only be changed before the build starts."), true);
                    // A refused edit still echoes the current state so the client's list falls
                    // back to what the server holds.
                    sendBlockFilterState(player, st);
                    return;
                }

                // Drops null and blank ids, trims the rest and removes duplicates in first-seen
                // order: ["a", " a ", ""] becomes ["a"].
                java.util.LinkedHashSet<String> next = new java.util.LinkedHashSet<>();
                for (String blockId : payload.disabledBlockIds()) {
                    if (blockId == null || blockId.isBlank()) continue;
                    next.add(blockId.trim());
                }

                // The new set is built first and then swapped in whole, so no old entry survives.
                st.disabledBlockIds.clear();
                st.disabledBlockIds.addAll(next);

                sendBlockFilterState(player, st);
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(UpdateBlockReplacementsPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                PlayerBuildState st = BuildStateManager.getOrCreate(player);
                // Without a schematic the current state is echoed silently; once a build has
                // progress an error is shown first.
                boolean hasProgress = st.pasting || st.paused || st.pasteCursor > 0 || st.currentLayerY > 0;
                if (st.schem == null || hasProgress) {
                    if (hasProgress) {
                        Chat.erraction(player, Component.literal("Block replacements can only be changed before the build starts."), true);
                    }
                    sendBlockReplacementState(player, st);
                    return;
                }

                // The map is rebuilt from index-paired lists, and extra entries in the longer list
                // are ignored: three sources and two targets give at most two pairs.
                st.blockReplacements.clear();
                int count = Math.min(payload.sources().size(), payload.targets().size());
                for (int i = 0; i < count; i++) {
                    String source = payload.sources().get(i);
                    String target = payload.targets().get(i);
                    net.minecraft.resources.Identifier sourceId = net.minecraft.resources.Identifier.tryParse(source);
                    net.minecraft.resources.Identifier targetId = net.minecraft.resources.Identifier.tryParse(target);
                    // Unparsable ids, identity mappings and blocks missing from the block registry
                    // are skipped; keys and values are stored in parsed form, so "stone" is stored
                    // as "minecraft:stone", and a repeated source keeps its last target.
                    if (sourceId == null || targetId == null || sourceId.equals(targetId)) continue;
                    if (!net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(sourceId)) continue;
                    if (!net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(targetId)) continue;
                    st.blockReplacements.put(sourceId.toString(), targetId.toString());
                }

                sendBlockReplacementState(player, st);
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(UploadSchematicPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                // Declared outside the try so the cleanup after the catch can reach the file.
                java.nio.file.Path temp = null;
                try {
                    byte[] bytes = payload.bytes();
                    // Empty uploads and those over 8,388,608 bytes are refused before anything is
                    // written, so temp is still null and nothing needs deleting.
                    if (bytes.length <= 0) {
                        Chat.err(player, Component.literal("Uploaded schematic is empty."));
                        return;
                    }
                    if (bytes.length > 8 * 1024 * 1024) {
                        Chat.err(player, Component.literal("Uploaded schematic is too large. Max size is 8 MB."));
                        return;
                    }

                    // Names without a known schematic extension get ".schem" added; the check
                    // ignores case, so "house" becomes "house.schem" and "House.LITEMATIC" is
                    // kept.
                    String safeName = dev.lantaria.autobuild.util.AutoBuildPaths.sanitizeName(payload.fileName());
                    String lower = safeName.toLowerCase(java.util.Locale.ROOT);
                    if (!lower.endsWith(".schem") && !lower.endsWith(".schematic") && !lower.endsWith(".litematic")) {
                        safeName = safeName + ".schem";
                    }

                    dev.lantaria.autobuild.util.AutoBuildPaths.ensureDirs();
                    // The player UUID and a random UUID prefix the name, so two uploads with the
                    // same file name never share a path.
                    temp = dev.lantaria.autobuild.util.AutoBuildPaths.WEB_COPY_DIR.toPath().resolve(player.getUUID() + "-" + java.util.UUID.randomUUID() + "-" + safeName).normalize();
                    java.nio.file.Files.write(temp, bytes);

                    Schematic schematic = dev.lantaria.autobuild.schematic.SchematicLoader.loadFromFile(temp.toFile());
                    // The temp path is passed along with the loaded schematic.
                    dev.lantaria.autobuild.commands.handlers.CmdLoad.loadSchematic(player.createCommandSourceStack(), player, schematic, safeName, true, temp);
                } catch (Exception e) {
                    // When the exception has no message, its simple class name is shown instead.
                    Chat.err(player, Component.literal("Failed to load uploaded schematic: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())));
                }
                // A loaded upload is already deleted; one that failed or was refused is removed here.
                if (temp != null) temp.toFile().delete();
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(RequestSettingsMenuPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                // get rather than getOrCreate, so opening the menu never creates state; without
                // state the menu gets 80 per tick, previews and sounds on, clear-area and chest
                // pulling off, and radius 8.
                PlayerBuildState st = BuildStateManager.get(player);

                boolean perLayer = (st != null && st.perLayer);
                boolean instant = (st != null && st.instant);

                int pastePerTick = (st != null) ? st.pastePerTick : 80;
                boolean showPreview = (st != null) ? st.showPreview : true;
                boolean afterPause = (st != null) ? st.previewAfterPause : true;
                boolean afterStop  = (st != null) ? st.previewAfterStop : true;
                boolean playPlacementSounds = (st != null) ? st.playPlacementSounds : true;
                boolean requireClearArea = (st != null && st.requireClearArea);
                boolean pullFromNearbyChests = (st != null && st.pullFromNearbyChests);
                int chestPullRadius = (st != null) ? st.chestPullRadius : 8;

                // Same progress test as the settings handler, plus active pasting; for example,
                // speed 80 during a build is sent as -80.
                boolean lockMode = st != null && (st.pasting || st.pasteCursor > 0 || st.currentLayerY > 0);

                // A negative speed tells the client the build mode is locked
                int speedToSend = lockMode ? -pastePerTick : pastePerTick;

                ServerPlayNetworking.send(player, new OpenSettingsMenuPayload(
                        perLayer, instant, speedToSend, showPreview, afterPause, afterStop, playPlacementSounds, requireClearArea, pullFromNearbyChests, chestPullRadius));
            });
        });

        // =========================
        // Export handlers
        // =========================
        ServerPlayNetworking.registerGlobalReceiver(ExportSelectionPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                try {
                    // Uses the level the player is in now, together with the client-given corners,
                    // name and options.
                    ServerLevel world = player.createCommandSourceStack().getLevel();
                    File out = SelectionExporter.exportToSchem(
                            world,
                            payload.pos1(),
                            payload.pos2(),
                            payload.name(),
                            payload.includeAir(),
                            payload.includeBlockEntities()
                    );
                    Chat.infoaction(player, Component.literal("Exported: " + out.getName()), false);
                } catch (Exception e) {
                    // Any failure, including a bad name or selection, is reported as a failed
                    // export rather than dropped.
                    Chat.erraction(player, Component.literal("Export failed: " + e.getMessage()), false);
                }
            });
        });

        // Exports the selection to a temporary file and sends its bytes back to the client, or
        // sends an error message instead.
        ServerPlayNetworking.registerGlobalReceiver(PrepareSelectionUploadPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                File temporary = null;
                try {
                    // Sizes are computed in long and are inclusive, so x from 0 to 9 gives 10, and
                    // far-apart coordinates cannot overflow an int.
                    long sx = Math.abs((long) payload.pos1().getX() - payload.pos2().getX()) + 1L;
                    long sy = Math.abs((long) payload.pos1().getY() - payload.pos2().getY()) + 1L;
                    long sz = Math.abs((long) payload.pos1().getZ() - payload.pos2().getZ()) + 1L;
                    // Both limits apply: 100×100×31 is 310,000 blocks and is refused even though
                    // every side is within 512.
                    if (sx * sy * sz > 300_000L || sx > 512 || sy > 512 || sz > 512) {
                        throw new IllegalArgumentException("Selection exceeds the 300,000 block or 512 block dimension limit.");
                    }

                    String tempName = "community-upload-" + player.getUUID() + "-" + java.util.UUID.randomUUID();
                    // The temporary export leaves out air and keeps block entities.
                    temporary = SelectionExporter.exportToSchem(
                            player.createCommandSourceStack().getLevel(),
                            payload.pos1(),
                            payload.pos2(),
                            tempName,
                            false,
                            true
                    );

                    // The file is read back and held to the same 8,388,608-byte cap as uploads.
                    byte[] bytes = java.nio.file.Files.readAllBytes(temporary.toPath());
                    if (bytes.length > 8 * 1024 * 1024) {
                        throw new IllegalArgumentException("Schematic exceeds 8 MB.");
                    }

                    // The client-facing name uses the first 8 characters of a random UUID; an
                    // empty error string marks success.
                    String uploadName = "selection-" + java.util.UUID.randomUUID().toString().substring(0, 8) + ".schem";
                    ServerPlayNetworking.send(player, new PreparedSelectionUploadPayload(uploadName, bytes, ""));
                } catch (Exception error) {
                    // A failure sends an empty name, no bytes and a non-empty message.
                    ServerPlayNetworking.send(player, new PreparedSelectionUploadPayload("", new byte[0],
                            error.getMessage() == null ? "Selection export failed." : error.getMessage()));
                } finally {
                    // The temporary export is deleted on success and on failure alike; errors
                    // while deleting are ignored.
                    if (temporary != null) {
                        try { java.nio.file.Files.deleteIfExists(temporary.toPath()); } catch (Exception ignored) {}
                    }
                }
            });
        });
    }

    /**
     * Only tells the client to open the overlay menu; no state is sent with it.
     */
    public static void openOverlayMenu(ServerPlayer player) {
        ServerPlayNetworking.send(player, new OpenOverlayMenuPayload());
    }

    /**
     * Only tells the client to open the export menu.
     */
    public static void openExportMenu(ServerPlayer player) {
        ServerPlayNetworking.send(player, new OpenExportMenuPayload());
    }

    /**
     * which = 1 => Pos1, which = 2 => Pos2
     * Determines target block by raycast, falling back to the player's own position.
     */
    public static void setSelectionPosFromLook(ServerPlayer player, int which) {
        // Casts up to 200 blocks from the player's eyes, with fluids not counted as hits.
        HitResult hit = player.pick(200, 1.0f, false);
        BlockPos pos;

        // Only a block hit gives the target; a miss falls back to the block the player stands in.
        if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult bhr) {
            pos = bhr.getBlockPos();
        } else {
            pos = player.blockPosition();
        }

        // A which of anything but 1 or 2 stores no corner, but the payload and chat line below are
        // still sent.
        if (which == 1) ServerSelectionState.setPos1(player.getUUID(), pos);
        else if (which == 2) ServerSelectionState.setPos2(player.getUUID(), pos);

        ServerPlayNetworking.send(player, new SetSelectionPosPayload(which, pos));
        Chat.infoaction(player, Component.literal("Pos" + which + " set to " + pos.toShortString()), false);
    }

    /**
     * Clears the client side with a zero-size schematic, an empty filter and empty replacement
     * lists.
     */
    public static void sendEmptyPreviewSchematic(ServerPlayer player) {
        ServerPlayNetworking.send(player, new PreviewSchematicPayload(0, 0, 0, List.of()));
        ServerPlayNetworking.send(player, new BlockFilterStatePayload(List.of()));
        ServerPlayNetworking.send(player, new UpdateBlockReplacementsPayload(List.of(), List.of()));
    }

    /**
     * Copies each block's relative position and state into the payload along with the schematic
     * size; nothing is sent without a state or schematic.
     */
    public static void sendPreviewSchematic(ServerPlayer player, PlayerBuildState st) {
        if (st == null || st.schem == null) return;

        ArrayList<PreviewSchematicPayload.BlockEntry> entries = new ArrayList<>(st.schem.blocks().size());
        for (Schematic.BlockEntry be : st.schem.blocks()) {
            entries.add(new PreviewSchematicPayload.BlockEntry(be.relPos(), be.state()));
        }

        ServerPlayNetworking.send(player, new PreviewSchematicPayload(
                st.schem.sizeX(),
                st.schem.sizeY(),
                st.schem.sizeZ(),
                entries
        ));
    }


    /**
     * Needs only an anchor; rotation, both flips and showPreview travel with it.
     */
    public static void sendPreviewTransform(ServerPlayer player, PlayerBuildState st) {
        if (st == null || st.anchor == null) return;
        ServerPlayNetworking.send(player, new PreviewTransformPayload(st.anchor, st.rot, st.flipX, st.flipZ, st.showPreview));
    }

    /**
     * Copies the set into a list so the payload holds a snapshot; a null state sends an empty
     * list.
     */
    public static void sendBlockFilterState(ServerPlayer player, PlayerBuildState st) {
        List<String> disabled = st == null ? List.of() : new ArrayList<>(st.disabledBlockIds);
        ServerPlayNetworking.send(player, new BlockFilterStatePayload(disabled));
    }

    /**
     * Sources and targets are read from the same map with nothing changing in between, so position
     * i of each list forms one pair, as the receiver above expects.
     */
    public static void sendBlockReplacementState(ServerPlayer player, PlayerBuildState st) {
        List<String> sources = st == null ? List.of() : new ArrayList<>(st.blockReplacements.keySet());
        List<String> targets = st == null ? List.of() : new ArrayList<>(st.blockReplacements.values());
        ServerPlayNetworking.send(player, new UpdateBlockReplacementsPayload(sources, targets));
    }
}
