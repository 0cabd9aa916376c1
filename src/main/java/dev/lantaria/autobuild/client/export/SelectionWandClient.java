/*
 * Turns a golden hoe carrying a true autobuild_selection_tool custom-data flag into a selection
 * wand that writes corners into SelectionManager. Two paths feed it. A per-tick handler consumes
 * queued attack and use key presses and picks the looked-at block, or the player's own block when
 * not aimed at one. Block attack and use callbacks take the clicked block directly and return FAIL
 * to cancel the normal action. Every corner change is announced with the same styled chat line.
 */
package dev.lantaria.autobuild.client.export;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class SelectionWandClient {
    private SelectionWandClient() {
    }

    public static void init() {
        // Tool-held controls.
        // While holding the golden hoe:
        //   LMB / Attack -> set Pos1.
        //   RMB / Use    -> set Pos2.
        // Right click is intercepted before block interaction so placing machines/blocks does not happen.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The tick event also fires outside a world, when there is no player.
            if (client.player == null) {
                return;
            }

            if (!isHoldingSelectionWand(client.player)) {
                return;
            }

            // consumeClick reports one queued press and removes it, and the if rather than a loop
            // handles at most one attack press and one use press per tick.
            if (client.options.keyAttack.consumeClick()) {
                setPos1FromCrosshair(client);
            }

            if (client.options.keyUse.consumeClick()) {
                setPos2FromCrosshair(client);
            }
        });

        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Only the client-side invocation edits the selection; the server-side call passes
            // through untouched.
            if (!world.isClientSide()) {
                return InteractionResult.PASS;
            }

            // The off-hand call is passed, so a single click sets the corner once from the main
            // hand.
            if (hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }

            if (!isHoldingSelectionWand(player)) {
                return InteractionResult.PASS;
            }

            BlockPos pos = hit.getBlockPos();
            // The clicked block itself is stored, not the adjacent position where a block would be
            // placed.
            SelectionManager.setPos2(pos);

            player.sendSystemMessage(selectionMessage("Pos2", pos));
            // FAIL cancels the use, so the hoe does not till and no block is placed.
            return InteractionResult.FAIL;
        });

        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            if (!world.isClientSide()) {
                return InteractionResult.PASS;
            }

            if (hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }

            if (!isHoldingSelectionWand(player)) {
                return InteractionResult.PASS;
            }

            SelectionManager.setPos1(pos);

            player.sendSystemMessage(selectionMessage("Pos1", pos));
            // FAIL cancels the attack, so the wand does not start breaking the block.
            return InteractionResult.FAIL;
        });
    }

    private static void setPos1FromCrosshair(Minecraft client) {
        HitResult hit = client.hitResult;
        BlockPos pos;

        // A miss or an entity hit falls back to the block at the player's position.
        if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
            pos = ((BlockHitResult) hit).getBlockPos();
        } else {
            pos = client.player.blockPosition();
        }

        SelectionManager.setPos1(pos);
        client.player.sendSystemMessage(selectionMessage("Pos1", pos));
    }

    private static void setPos2FromCrosshair(Minecraft client) {
        HitResult hit = client.hitResult;
        BlockPos pos;

        if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
            pos = ((BlockHitResult) hit).getBlockPos();
        } else {
            // Same fallback as for Pos1: without a block hit the player's position is used.
            pos = client.player.blockPosition();
        }

        SelectionManager.setPos2(pos);
        client.player.sendSystemMessage(selectionMessage("Pos2", pos));
    }

    private static MutableComponent selectionMessage(String label, BlockPos pos) {
        return Component.literal("[")
                .withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal("AutoBuild")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal("] ")
                        .withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(label + " set to ")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal(pos.toShortString())
                        .withStyle(ChatFormatting.WHITE));
    }

    /**
     * A plain golden hoe is not enough; it also needs the custom-data flag.
     */
    private static boolean isHoldingSelectionWand(Player player) {
        ItemStack stack = player.getMainHandItem();

        if (!stack.is(Items.GOLDEN_HOE)) {
            return false;
        }

        CustomData data = stack.get(DataComponents.CUSTOM_DATA);

        if (data == null) {
            return false;
        }

        CompoundTag nbt = data.copyTag();
        // getBoolean returns an Optional here, so a missing key reads as false.
        return nbt.getBoolean("autobuild_selection_tool").orElse(false);
    }
}
