/*
 * Builds and gives the two special items: the preview mover, a wooden hoe, and the selection tool,
 * a golden hoe. Each gets a custom name, lore lines that describe its clicks, a boolean marker in
 * custom data and an enchantment glint. Each is then put into the player's inventory, or dropped
 * at the player when it does not fit. The lore only describes controls and does not set them.
 */
package dev.lantaria.autobuild.commands.handlers;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class CmdTool {

    private CmdTool() {}

    public static int giveTool(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // A non-player source gets nothing and returns 0.
        if (player == null) return 0;

        // A hoe stacks to one, so a single item is built and given.
        ItemStack stack = new ItemStack(Items.WOODEN_HOE);

        // The name is display text only. Renaming the item in an anvil can change it, so it should
        // not be used to recognize the tool.
        stack.set(
                DataComponents.CUSTOM_NAME,
                Component.literal("AutoBuild: Preview Mover")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
        );

        // The empty literal makes a blank lore line between the description and the click list.
        stack.set(
                DataComponents.LORE,
                new ItemLore(List.of(
                        Component.literal("Move and rotate your schematic preview")
                                .withStyle(ChatFormatting.GRAY),
                        Component.literal(""),
                        Component.literal("Left Click ").withStyle(ChatFormatting.YELLOW)
                                .append(Component.literal("→ Move forward").withStyle(ChatFormatting.GRAY)),
                        Component.literal("Right Click ").withStyle(ChatFormatting.YELLOW)
                                .append(Component.literal("→ Move backward").withStyle(ChatFormatting.GRAY)),
                        Component.literal("Shift + Click ").withStyle(ChatFormatting.YELLOW)
                                .append(Component.literal("→ Rotate").withStyle(ChatFormatting.GRAY)),
                        Component.literal("Ctrl + Click ").withStyle(ChatFormatting.YELLOW)
                                .append(Component.literal("→ Flip Axis").withStyle(ChatFormatting.GRAY))
                ))
        );

        // The marker key in custom data sets this hoe apart from a plain wooden hoe. Changing the
        // key name changes what counts as the preview tool.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("autobuild_preview_tool", true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        // Glint is added after the other components; the order does not matter because each sets
        // its own component.
        addGlow(stack);

        // Called last so the stack is fully built before it is handed over.
        giveToPlayer(player, stack);

        return 1;
    }

    public static int giveSelectionWand(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return 0;

        // A golden hoe, so it differs from the wooden preview mover even without reading its data.
        ItemStack stack = new ItemStack(Items.GOLDEN_HOE);

        stack.set(
                DataComponents.CUSTOM_NAME,
                Component.literal("AutoBuild: Selection Tool")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
        );

        // The lore lists two clicks, setting Pos1 and Pos2, the same corners the pos1 and pos2
        // commands set.
        stack.set(
                DataComponents.LORE,
                new ItemLore(List.of(
                        Component.literal("Select an area for export")
                                .withStyle(ChatFormatting.GRAY),
                        Component.literal(""),
                        Component.literal("Left Click ").withStyle(ChatFormatting.YELLOW)
                                .append(Component.literal("→ Set Pos1").withStyle(ChatFormatting.GRAY)),
                        Component.literal("Right Click ").withStyle(ChatFormatting.YELLOW)
                                .append(Component.literal("→ Set Pos2").withStyle(ChatFormatting.GRAY))
                ))
        );

        CompoundTag tag = new CompoundTag();
        // A separate marker key from the preview tool, so a stack holds only one of the two
        // markers.
        tag.putBoolean("autobuild_selection_tool", true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        addGlow(stack);

        giveToPlayer(player, stack);

        return 1;
    }

    private static void giveToPlayer(ServerPlayer player, ItemStack stack) {
        // add returns false when the stack could not be placed, for example with a full inventory.
        // The same stack is then dropped, so the item is not lost.
        boolean inserted = player.getInventory().add(stack);
        if (!inserted) {
            player.drop(stack, false);
        }
    }

    private static void addGlow(ItemStack stack) {
        // Forces the enchanted shimmer without adding any enchantment.
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
    }
}
