/*
 * Gives a creative player every item needed to build their loaded schematic. Each block in the
 * filtered list is turned into an item count: waterlogged blocks need their item plus a water
 * bucket, and water and lava source blocks need a bucket. Blocks with no item are skipped. The
 * totals are then handed out in stacks no larger than each item's maximum stack size, and the
 * total count is reported.
 */
package dev.lantaria.autobuild.commands.handlers;

import dev.lantaria.autobuild.build.BuildEngine;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.schematic.Schematic;
import dev.lantaria.autobuild.util.Chat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;

public final class CmdMissing {
  private CmdMissing() {}

  public static int cmdMissing(CommandSourceStack source) {
    ServerPlayer player = source.getPlayer();
    if (player == null) return 0;
    // A player with no game mode object is treated as not creative and refused.
    if (player.gameMode == null || player.gameMode.getGameModeForPlayer() != GameType.CREATIVE) {
      Chat.err(player, Component.literal("Creative only."));
      return 0;
    }

    PlayerBuildState st = BuildStateManager.get(player);
    if (st == null || st.schem == null) {
      Chat.err(player, Component.literal("No schematic loaded."));
      return 0;
    }

    Map<Item, Integer> need = new HashMap<>();
    // Uses the block list after the player's filters, so disabled blocks are not counted.
    for (Schematic.BlockEntry be : BuildEngine.getFilteredBlocks(st)) {
      BlockState state = be.state();
      if (state.isAir()) continue;

      // Waterlogged blocks are counted before the fluid checks. A waterlogged stair needs one
      // stair item and one water bucket.
      if (state.hasProperty(BlockStateProperties.WATERLOGGED)
          && state.getValue(BlockStateProperties.WATERLOGGED)) {
        Item blockItem = state.getBlock().asItem();
        if (blockItem != Items.AIR) {
          need.merge(blockItem, 1, Integer::sum);
        }
        need.merge(Items.WATER_BUCKET, 1, Integer::sum);
        continue;
      }

      if (state.is(Blocks.WATER)) {
        FluidState fs = state.getFluidState();
        // Only source blocks count, so flowing water in the schematic needs no bucket.
        if (!fs.isEmpty() && fs.isSource()) {
          need.merge(Items.WATER_BUCKET, 1, Integer::sum);
        }
        continue;
      }

      if (state.is(Blocks.LAVA)) {
        FluidState fs = state.getFluidState();
        if (!fs.isEmpty() && fs.isSource()) {
          need.merge(Items.LAVA_BUCKET, 1, Integer::sum);
        }
        continue;
      }

      Item item = state.getBlock().asItem();
      // Blocks whose item is air have no item form and are skipped, for example fire or portal
      // blocks.
      if (item == Items.AIR) continue;
      need.merge(item, 1, Integer::sum);
    }

    Inventory inv = player.getInventory();
    int given = 0;

    // The full requirement is given every time, and items the player already holds are not
    // subtracted.
    for (Map.Entry<Item, Integer> e : need.entrySet()) {
      Item item = e.getKey();
      int count = e.getValue();
      // Clamped to at least 1 so the loop always advances. With 130 stone and a max of 64, it
      // gives 64, 64 and 2. Buckets, at 1 per stack, go out one by one.
      int max = Math.max(1, item.getDefaultMaxStackSize());
      int left = count;
      while (left > 0) {
        int give = Math.min(left, max);
        inv.placeItemBackInInventory(new ItemStack(item, give));
        left -= give;
        // Counts items, not stacks, so the message above reports 130 in the stone example.
        given += give;
      }
    }

    Chat.ok(player, Component.literal("Given missing items: " + given));
    return 1;
  }
}
