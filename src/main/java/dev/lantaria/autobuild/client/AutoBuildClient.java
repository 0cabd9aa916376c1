/*
 * Client entry point. It clears preview state on join and disconnect, and registers receivers for
 * server payloads that open or switch overlay tabs, set selection corners, pass prepared uploads,
 * and replace the preview blocks, filter, replacements and transform held in PreviewClientState.
 * It then initializes the client tools, keybinds, local commands and web link, and blocks
 * main-hand interactions while the mover tool is held. A per-tick handler runs global keys and the
 * web link on every tick, but runs mover input only when its cooldown is zero.
 */
package dev.lantaria.autobuild.client;

import dev.lantaria.autobuild.client.commands.AutoBuildLocalCommands;
import dev.lantaria.autobuild.client.export.SelectionManager;
import dev.lantaria.autobuild.client.export.SelectionOutlineRenderer;
import dev.lantaria.autobuild.client.export.SelectionWandClient;
import dev.lantaria.autobuild.client.keybinds.AutoBuildKeybindHandler;
import dev.lantaria.autobuild.client.keybinds.AutoBuildKeybinds;
import dev.lantaria.autobuild.client.keybinds.MoverInputHandler;
import dev.lantaria.autobuild.client.menus.AutoBuildOverlayScreen;
import dev.lantaria.autobuild.client.preview.PreviewClientState;
import dev.lantaria.autobuild.client.preview.PreviewMoverClient;
import dev.lantaria.autobuild.client.web.AutoBuildWebLink;
import dev.lantaria.autobuild.client.web.BuildUploadService;
import dev.lantaria.autobuild.net.payload.OpenOverlayMenuPayload;
import dev.lantaria.autobuild.net.payload.export.OpenExportMenuPayload;
import dev.lantaria.autobuild.net.payload.export.PreparedSelectionUploadPayload;
import dev.lantaria.autobuild.net.payload.export.SetSelectionPosPayload;
import dev.lantaria.autobuild.net.payload.filter.BlockFilterStatePayload;
import dev.lantaria.autobuild.net.payload.filter.UpdateBlockReplacementsPayload;
import dev.lantaria.autobuild.net.payload.preview.PreviewSchematicPayload;
import dev.lantaria.autobuild.net.payload.preview.PreviewTransformPayload;
import dev.lantaria.autobuild.net.payload.settings.OpenSettingsMenuPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public class AutoBuildClient implements ClientModInitializer {

    /**
     * Ticks left before MoverInputHandler may run again. Only the client tick handler reads or
     * writes it.
     */
    private int cooldown = 0;

    @Override
    public void onInitializeClient() {
        // Clearing on both disconnect and join keeps a preview from a previous server out of the
        // next session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            PreviewClientState.INSTANCE.clear();
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            PreviewClientState.INSTANCE.clear();
        });

        // Network handlers hand their work to execute so screens and state change on the client
        // thread.
        ClientPlayNetworking.registerGlobalReceiver(OpenOverlayMenuPayload.ID,
                (OpenOverlayMenuPayload payload, ClientPlayNetworking.Context ctx) -> {
                    ctx.client().execute(() -> {
                        Minecraft mc = ctx.client();
                        Screen parent = mc.screen;

                        // An open overlay switches tab in place rather than stacking a second one.
                        // Otherwise the mode is recorded and a new overlay opens with the current
                        // screen as parent.
                        if (parent instanceof AutoBuildOverlayScreen abs) {
                            abs.openCommands();
                        } else {
                            AutoBuildClientSettings.overlayLastMode = "COMMANDS";
                            mc.setScreenAndShow(new AutoBuildOverlayScreen(parent));
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(OpenExportMenuPayload.ID,
                (OpenExportMenuPayload payload, ClientPlayNetworking.Context ctx) -> {
                    ctx.client().execute(() -> {
                        Minecraft mc = ctx.client();
                        Screen parent = mc.screen;

                        if (parent instanceof AutoBuildOverlayScreen abs) {
                            abs.openExport();
                        } else {
                            AutoBuildClientSettings.overlayLastMode = "EXPORT";
                            mc.setScreenAndShow(new AutoBuildOverlayScreen(parent));
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(OpenSettingsMenuPayload.ID,
                (OpenSettingsMenuPayload payload, ClientPlayNetworking.Context ctx) -> {
                    ctx.client().execute(() -> {
                        Minecraft mc = ctx.client();
                        Screen parent = mc.screen;

                        // The server's settings are pushed into an open overlay before it switches
                        // tabs. A new overlay receives them through its constructor instead, and
                        // overlayLastMode is left unchanged here.
                        if (parent instanceof AutoBuildOverlayScreen abs) {
                            abs.applySettingsFromServer(
                                    payload.perLayer(),
                                    payload.instant(),
                                    payload.pastePerTick(),
                                    payload.showPreview(),
                                    payload.previewAfterPause(),
                                    payload.previewAfterStop(),
                                    payload.playPlacementSounds(),
                                    payload.requireClearArea(),
                                    payload.pullFromNearbyChests(),
                                    payload.chestPullRadius()
                            );
                            abs.openSettings();
                        } else {
                            mc.setScreenAndShow(new AutoBuildOverlayScreen(
                                    parent,
                                    payload.perLayer(),
                                    payload.instant(),
                                    payload.pastePerTick(),
                                    payload.showPreview(),
                                    payload.previewAfterPause(),
                                    payload.previewAfterStop(),
                                    payload.playPlacementSounds(),
                                    payload.requireClearArea(),
                                    payload.pullFromNearbyChests(),
                                    payload.chestPullRadius()
                            ));
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(SetSelectionPosPayload.ID,
                (SetSelectionPosPayload payload, ClientPlayNetworking.Context ctx) -> {
                    ctx.client().execute(() -> {
                        BlockPos p = payload.pos();
                        // Only corner numbers 1 and 2 are acted on; any other value is ignored.
                        if (payload.which() == 1) {
                            SelectionManager.setPos1(p);
                        } else if (payload.which() == 2) {
                            SelectionManager.setPos2(p);
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(PreparedSelectionUploadPayload.ID,
                (PreparedSelectionUploadPayload payload, ClientPlayNetworking.Context ctx) -> {
                    ctx.client().execute(() -> BuildUploadService.receiveSelection(payload));
                });

        ClientPlayNetworking.registerGlobalReceiver(PreviewSchematicPayload.ID, (payload, ctx) -> ctx.client().execute(() -> {
            PreviewClientState st = PreviewClientState.INSTANCE;
            // The disabled-block filter is cleared together with the old blocks, so a new
            // schematic starts unfiltered.
            st.blocks.clear();
            st.disabledBlockIds.clear();
            st.sizeX = payload.sizeX();
            st.sizeY = payload.sizeY();
            st.sizeZ = payload.sizeZ();
            for (var e : payload.blocks()) {
                // Null and air states are skipped, so the preview list holds only visible blocks.
                if (e.state() == null || e.state().isAir()) {
                    continue;
                }
                st.blocks.add(new PreviewClientState.BlockEntry(e.relPos(), e.state()));
            }
            // The surface set is rebuilt once, after every block has been added.
            st.rebuildSurfaceBlocks();
        }));

        ClientPlayNetworking.registerGlobalReceiver(BlockFilterStatePayload.ID,
                (BlockFilterStatePayload payload, ClientPlayNetworking.Context ctx) -> {
                    ctx.client().execute(() -> {
                        PreviewClientState st = PreviewClientState.INSTANCE;
                        // The filter is replaced wholesale, not merged, and the render cache is
                        // marked dirty so the change shows.
                        st.disabledBlockIds.clear();
                        st.disabledBlockIds.addAll(payload.disabledBlockIds());
                        st.markRenderCacheDirty();
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(UpdateBlockReplacementsPayload.ID,
                (UpdateBlockReplacementsPayload payload, ClientPlayNetworking.Context ctx) -> {
                    ctx.client().execute(() -> {
                        PreviewClientState st = PreviewClientState.INSTANCE;
                        st.blockReplacements.clear();

                        /* Calculo manual para que el cliente tambien rastree y sepa que hacer... */
                        int count = Math.min(payload.sources().size(), payload.targets().size());
                        for (int i = 0; i < count; i++) {
                            st.blockReplacements.put(payload.sources().get(i), payload.targets().get(i));
                        }
                        st.markRenderCacheDirty();
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(PreviewTransformPayload.ID, (payload, ctx) -> ctx.client().execute(() -> {
            PreviewClientState st = PreviewClientState.INSTANCE;
            st.anchor = payload.anchor();
            st.rot = payload.rot();
            st.flipX = payload.flipX();
            st.flipZ = payload.flipZ();
            st.showPreview = payload.showPreview();
            st.markRenderCacheDirty();
        }));

        PreviewMoverClient.init();
        SelectionWandClient.init();
        SelectionOutlineRenderer.init();
        AutoBuildKeybinds.register();
        AutoBuildLocalCommands.init();
        AutoBuildWebLink.init();

        registerInteractionBlockers();
        // The handler does nothing while no player exists. If handle returns 4, the next 4 ticks
        // only count the cooldown down to 0, and handle runs again on the fifth tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.player == null) {
                return;
            }

            AutoBuildKeybindHandler.handleGlobalKeys(client);
            AutoBuildWebLink.tick(client);

            if (cooldown > 0) {
                cooldown--;
            } else {
                int cd = MoverInputHandler.handle(client);
                if (cd > 0) {
                    cooldown = cd;
                }
            }
        });
    }

    /**
     * The mover tool is a wooden hoe whose custom data holds autobuild_preview_tool set to true. A
     * hoe without custom data, or with the tag missing or false, does not count.
     */
    private static boolean isHoldingMoverTool(Player player) {
        ItemStack stack = player.getMainHandItem();
        if (!stack.is(Items.WOODEN_HOE)) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return false;
        }
        CompoundTag nbt = data.copyTag();
        return nbt.getBoolean("autobuild_preview_tool").orElse(false);
    }

    /**
     * Each of the four callbacks returns FAIL, which cancels the attack or use, only for the main
     * hand while the mover tool is held. Off-hand actions and other items return PASS.
     */
    private static void registerInteractionBlockers() {
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction)
                -> hand == InteractionHand.MAIN_HAND && isHoldingMoverTool(player)
                ? InteractionResult.FAIL
                : InteractionResult.PASS
        );

        UseBlockCallback.EVENT.register((player, world, hand, hit)
                -> hand == InteractionHand.MAIN_HAND && isHoldingMoverTool(player)
                ? InteractionResult.FAIL
                : InteractionResult.PASS
        );

        UseItemCallback.EVENT.register((player, world, hand)
                -> hand == InteractionHand.MAIN_HAND && isHoldingMoverTool(player)
                ? InteractionResult.FAIL
                : InteractionResult.PASS
        );

        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit)
                -> hand == InteractionHand.MAIN_HAND && isHoldingMoverTool(player)
                ? InteractionResult.FAIL
                : InteractionResult.PASS
        );
    }
}
