/*
 * Commits a player's open undo batch into a bounded history and undoes whole batches newest first.
 * Undo restores each recorded previous state and refunds items for the blocks it removes to
 * players not in creative mode.
 */
package dev.lantaria.autobuild.build.undo;

import dev.lantaria.autobuild.build.PlayerBuildState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class UndoManager {

    private UndoManager() {
    }

    /**
     * The open batch is detached even when empty, so empty batches are discarded. Whole oldest
     * batches are dropped while the total exceeds the cap. With a cap of 50000 and a count of
     * 49900, adding a batch of 300 gives 50200, and removing an oldest batch of 250 leaves 49950.
     * A single batch larger than the cap is itself removed, leaving the count at 0.
     */
    public static void finishBatch(PlayerBuildState st) {
        if (st.currentBatch == null) {
            return;
        }
        UndoBatch b = st.currentBatch;
        st.currentBatch = null;

        if (b.isEmpty()) {
            return;
        }
        st.undoBatches.addLast(b);
        st.undoEntryCount += b.size();
        while (st.undoEntryCount > st.undoMaxEntries && !st.undoBatches.isEmpty()) {
            UndoBatch drop = st.undoBatches.removeFirst();
            st.undoEntryCount -= drop.size();
        }
        if (st.undoEntryCount < 0) {
            st.undoEntryCount = 0;
        }
    }

    /**
     * Closes the open batch first so the latest changes are undone first. The return value is the
     * number of batches undone, which is below steps when history runs out; a steps value of 0 or
     * less does nothing.
     */
    public static int undoBatches(ServerLevel world, ServerPlayer player, PlayerBuildState st, int steps) {
        int done = 0;
        if (st.currentBatch != null && !st.currentBatch.isEmpty()) {
            finishBatch(st);
        }
        while (done < steps && !st.undoBatches.isEmpty()) {
            UndoBatch b = st.undoBatches.removeLast();
            // Entries are replayed in reverse, so for a position recorded twice, the earliest
            // prevState is written last and the pre-batch state wins.
            for (int i = b.entries.size() - 1; i >= 0; i--) {
                UndoEntry e = b.entries.get(i);
                BlockState placedState = world.getBlockState(e.pos());
                // The refund uses the block currently in the world, read before it is overwritten.
                if (!player.isCreative()) {
                    giveUndoRefund(player, placedState);
                }
                // Flag 3 triggers neighbour updates and sends the change to clients.
                world.setBlock(e.pos(), e.prevState(), 3);
            }
            st.undoEntryCount -= b.size();
            done++;
        }
        if (st.undoEntryCount < 0) {
            st.undoEntryCount = 0;
        }
        return done;
    }

    private static void giveUndoRefund(ServerPlayer player, BlockState state) {
        if (state == null || state.isAir()) {
            return;
        }

        ItemStack refund = getRefundStack(state);
        if (refund.isEmpty()) {
            return;
        }

        // Inventory.add shrinks the stack by what fits, so any remainder is dropped at the player.
        boolean inserted = player.getInventory().add(refund);
        if (!inserted && !refund.isEmpty()) {
            player.drop(refund, false);
        }
    }

    /**
     * Piston heads and moving pistons give nothing. The fluid check runs before the block item, so
     * a source water or lava state, including a waterlogged block, yields a bucket. Flowing fluids
     * fall through to asItem, where a block without an item returns empty.
     */
    private static ItemStack getRefundStack(BlockState state) {
        Block block = state.getBlock();
        if (block == Blocks.PISTON_HEAD || block == Blocks.MOVING_PISTON) {
            return ItemStack.EMPTY;
        }
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty() && fluid.isSource()) {
            if (fluid.is(Fluids.WATER)) {
                return new ItemStack(Items.WATER_BUCKET);
            }
            if (fluid.is(Fluids.LAVA)) {
                return new ItemStack(Items.LAVA_BUCKET);
            }
        }
        if (block == Blocks.AIR || block == Blocks.CAVE_AIR || block == Blocks.VOID_AIR) {
            return ItemStack.EMPTY;
        }

        Item item = block.asItem();
        if (item == Items.AIR) {
            return ItemStack.EMPTY;
        }

        return new ItemStack(item, 1);
    }
}
