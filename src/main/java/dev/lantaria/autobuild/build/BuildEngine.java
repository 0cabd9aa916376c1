/*
 * Pastes a loaded schematic into the server world for one player over successive calls, reading
 * and updating the shared PlayerBuildState: cursor, current layer, fractional budget, pasting and
 * paused flags, and the open undo batch. tick filters and orders the schematic entries, then hands
 * them one at a time to placeOne, either all at once, a budgeted count per call, or whole Y
 * layers. Each run of placements is wrapped in an UndoBatch that UndoManager.finishBatch closes.
 * placeOne applies rotation and flips, skips work already done, refuses protected targets, and in
 * Survival (or unknown mode) takes the matching items from the inventory or nearby chests and
 * barrels before setting the block. canStartBuild gates a start with two world scans,
 * showRequiredBlocks reports a material tally using the same counting rules, and completion strips
 * built blocks that cannot survive before unloading the schematic.
 */
package dev.lantaria.autobuild.build;

import dev.lantaria.autobuild.build.undo.UndoBatch;
import dev.lantaria.autobuild.build.undo.UndoEntry;
import dev.lantaria.autobuild.build.undo.UndoManager;
import dev.lantaria.autobuild.net.PreviewNetworking;
import dev.lantaria.autobuild.schematic.RotationUtil;
import dev.lantaria.autobuild.schematic.Schematic;
import dev.lantaria.autobuild.util.Chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/**
 * Holds only static methods, so all progress of a build lives in the PlayerBuildState passed to
 * each call.
 */
public final class BuildEngine {
    private BuildEngine() {}

    /**
     * Advances one player's build by one step. The filtered and ordered entry list is rebuilt on
     * every call, and pasteCursor is an index into that list. Changing the disabled or replacement
     * sets mid-build therefore changes which entry the cursor points at.
     */
    public static void tick(ServerLevel world, ServerPlayer player, PlayerBuildState st) {
        // With no schematic or anchor nothing can be placed, so pasting is switched off silently.
        if (st.schem == null || st.anchor == null) {
            st.pasting = false;
            return;
        }

        // orderedBuildBlocks moves every chain entry after all other blocks. The cursor only stays
        // meaningful because this same ordering is rebuilt identically on each call.
        List<Schematic.BlockEntry> blocks = orderedBuildBlocks(getFilteredBlocks(st));
        if (blocks.isEmpty()) {
            st.pasting = false;
            return;
        }

        // The game mode can be unknown (null); here only Adventure is acted on. This path sets
        // paused=true, unlike the Adventure stop inside placeOne, which leaves paused=false.
        GameType gm = player.gameMode != null ? player.gameMode.getGameModeForPlayer() : null;
        if (gm == GameType.ADVENTURE) {
            st.pasting = false;
            st.paused = true;
            if (st.previewAfterPause) {
                st.showPreview = true;
                PreviewNetworking.sendPreviewTransform(player, st);
            }
            Chat.erraction(player, Component.literal("AutoBuild paused: Adventure mode."), true);
            return;
        }

        if (st.instant) {
            // Procesa TODO lo restante en este tick.
            int i = st.pasteCursor;

            // One batch collects every block placed during this instant run, so a single undo
            // reverts all of it.
            st.currentBatch = new UndoBatch("instant");
            while (i < blocks.size()) {
                if (!placeOne(world, player, st, blocks.get(i))) {
                    break; // paused (falta bloque, etc.)
                }
                i++;
            }
            // The batch is closed even when the loop broke early, so blocks placed before a pause
            // can still be undone.
            UndoManager.finishBatch(st);

            // i was not advanced past the entry that failed, so a resumed build retries that same
            // entry first.
            st.pasteCursor = i;

            // Every false return from placeOne clears st.pasting, so seeing it cleared here means
            // the loop stopped on a pause or stop, not on success.
            if (!st.pasting) {
                // paused
                return;
            }

            if (st.pasteCursor >= blocks.size()) {
                st.pasting = false;
                completeBuild(world, player, st);
                Chat.ok(player, Component.literal("Build completed."));
            }
            return;
        }

        // -------- NO INSTANT --------

        // Modo normal: respeta pastePerTick.
        if (!st.perLayer) {
            // The budget grows by pastePerTick/20 per call, so pastePerTick works as blocks per
            // second at 20 calls per second. Example: pastePerTick=30 adds 1.5; the first call
            // places 1 and keeps 0.5, the next reaches 2.0 and places 2. Values of 0 or below
            // count as 1, giving one entry every 20 calls.
            st.layerBudget += Math.max(1, st.pastePerTick) / 20.0;
            int perTick = (int) st.layerBudget;
            // A budget below one whole entry places nothing and keeps accumulating for the next
            // call.
            if (perTick <= 0) return;

            // Clamped so the last call never reads past the end of the list.
            int end = Math.min(st.pasteCursor + perTick, blocks.size());

            int i = st.pasteCursor;
            st.currentBatch = new UndoBatch("tick");
            while (i < end) {
                if (!placeOne(world, player, st, blocks.get(i))) {
                    break; // paused
                }
                i++;
            }
            UndoManager.finishBatch(st);

            // Subtracts the entries actually processed, skipped ones included. After a pause, the
            // unused part of the budget carries over instead of being lost.
            st.layerBudget -= (i - st.pasteCursor);
            st.pasteCursor = i;

            if (!st.pasting) return;

            // Completion is reached only when the cursor passes the last entry without a pause on
            // the same call.
            if (st.pasteCursor >= blocks.size()) {
                st.pasting = false;
                completeBuild(world, player, st);
                Chat.ok(player, Component.literal("Build completed."));
            }
            return;
        }

        // Modo perLayer NO instant.
        st.layerBudget += Math.max(1, st.pastePerTick) / 20.0;

        // Cada "unidad" de budget permite construir 1 layer (en este modo).
        // Nota: si pastePerTick es muy bajo, la construcción es lenta.
        while (st.layerBudget >= 1.0) {
            // currentLayerY is matched against the untransformed relPos Y. pasteCursor is not used
            // in this mode.
            int y = st.currentLayerY;
            int placed = 0;

            st.currentBatch = new UndoBatch("layer y=" + y);

            boolean ok = true;
            // The whole list is scanned for every layer, so the cost of one layer grows with the
            // total entry count. Within a layer, chains still come last.
            for (Schematic.BlockEntry be : blocks) {
                if (be.relPos().getY() != y) continue;
                if (!placeOne(world, player, st, be)) { ok = false; break; }
                // Counts every entry placeOne accepted, including ones skipped as already matching
                // or air. The reported layer size can therefore exceed the blocks actually set.
                placed++;
            }

            UndoManager.finishBatch(st);

            // On a pause the layer index is kept, so a restart walks the whole layer again.
            // Entries already in place are then passed over by matchesPlacedState.
            if (!ok) return; // paused

            if (!st.pasting) return; // paused dentro de placeOne

            st.currentLayerY++;
            // A layer that holds no entries still costs one budget unit and still produces the
            // progress message.
            st.layerBudget -= 1.0;

            // The build finishes when the layer index reaches the schematic height, for example
            // after layer 9 when sizeY is 10.
            if (st.currentLayerY >= st.schem.sizeY()) {
                st.pasting = false;
                completeBuild(world, player, st);
                Chat.ok(player, Component.literal("Build completed."));
                return;
            }

            Chat.okaction(player, Component.literal("Layer " + y + " placed (" + placed + " blocks)"), true);
        }
    }

    /**
     * Returns true without any world scan unless the mode is Survival or unknown. Creative,
     * Spectator and Adventure players pass straight through here.
     */
    public static boolean canStartBuild(ServerLevel world, ServerPlayer player, PlayerBuildState st) {
        if (world == null || player == null || st == null || st.schem == null || st.anchor == null) {
            return false;
        }

        GameType gm = player.gameMode != null ? player.gameMode.getGameModeForPlayer() : null;
        if (gm == null || gm == GameType.SURVIVAL) {
            if (st.requireClearArea) {
                // The clear-area scan runs before the protected scan, so when both would fail,
                // only the clear-area position is reported.
                BlockPos blocked = findFirstClearAreaCollision(world, st);
                if (blocked != null) {
                    Chat.err(player, Component.literal(
                            "Cannot start build: area is not clear at " + blocked.getX() + " " + blocked.getY() + " " + blocked.getZ()
                    ).withStyle(ChatFormatting.RED));
                    // paused stays false, so the state is idle rather than resumable. The preview
                    // is shown so the player can see where the conflict is.
                    st.pasting = false;
                    st.paused = false;
                    st.showPreview = true;
                    PreviewNetworking.sendPreviewTransform(player, st);
                    return false;
                }
            }

            BlockPos hit = findFirstProtectedCollision(world, st);
            if (hit != null) {
                Chat.err(player, Component.literal(
                        "Cannot start build: protected block found at " + hit.getX() + " " + hit.getY() + " " + hit.getZ()
                ).withStyle(ChatFormatting.RED));
                st.pasting = false;
                st.paused = false;
                st.showPreview = true;
                PreviewNetworking.sendPreviewTransform(player, st);
                return false;
            }
        }

        return true;
    }

    private static boolean isWaterlogged(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED);
    }

    /**
     * Matches only the water and lava blocks themselves. Waterlogged blocks are handled by
     * isWaterlogged.
     */
    private static boolean isPureFluid(BlockState state) {
        return state.is(Blocks.WATER) || state.is(Blocks.LAVA);
    }

    private static boolean isFireLike(BlockState state) {
        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE);
    }

    /**
     * Any state that is not lava maps to a water bucket. It is only called for pure fluids.
     */
    private static Item bucketFor(BlockState state) {
        if (state.is(Blocks.LAVA)) {
            return Items.LAVA_BUCKET;
        }
        return Items.WATER_BUCKET;
    }

    /**
     * Looks at every slot the inventory reports, without consuming anything.
     */
    private static boolean inventoryHas(ServerPlayer player, Item item) {
        Inventory inv = player.getInventory();
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            if (!stack.isEmpty() && stack.is(item) && stack.getCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one item from the first matching slot in slot order. shrink acts on the stack held by
     * the inventory, so the change is live without writing the stack back.
     */
    private static boolean consumeOne(ServerPlayer player, Item item) {
        Inventory inv = player.getInventory();
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            if (!stack.isEmpty() && stack.is(item)) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * The player's own inventory is checked first. Nearby storage is only checked when
     * pullFromNearbyChests is set.
     */
    private static boolean hasRequiredItem(ServerLevel world, ServerPlayer player, PlayerBuildState st, Item item) {
        if (inventoryHas(player, item)) {
            return true;
        }
        return st != null && st.pullFromNearbyChests && containerHas(world, player.blockPosition(), st.chestPullRadius, item);
    }

    /**
     * Consumes in the same order as hasRequiredItem checks: inventory first, then nearby storage
     * if enabled.
     */
    private static boolean consumeRequiredItem(ServerLevel world, ServerPlayer player, PlayerBuildState st, Item item) {
        if (consumeOne(player, item)) {
            return true;
        }
        return st != null && st.pullFromNearbyChests && consumeFromContainer(world, player.blockPosition(), st.chestPullRadius, item);
    }

    private static boolean containerHas(ServerLevel world, BlockPos center, int radius, Item item) {
        return scanNearbyContainers(world, center, radius, item, false);
    }

    private static boolean consumeFromContainer(ServerLevel world, BlockPos center, int radius, Item item) {
        return scanNearbyContainers(world, center, radius, item, true);
    }

    /**
     * Adds the counts of every non-empty stack in nearby chests, trapped chests and barrels into
     * out. The radius is clamped to 1..32, so the scan is a cube with side 2r+1. At r=32 that is
     * 65³ = 274,625 block reads; a radius of 0 or less becomes 1, which is 27 reads.
     */
    private static void addNearbyContainerItems(ServerLevel world, BlockPos center, int radius, Map<Item, Integer> out) {
        if (world == null || center == null || out == null) return;
        int r = Math.max(1, Math.min(32, radius));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int y = center.getY() - r; y <= center.getY() + r; y++) {
            for (int x = center.getX() - r; x <= center.getX() + r; x++) {
                for (int z = center.getZ() - r; z <= center.getZ() + r; z++) {
                    pos.set(x, y, z);
                    BlockState state = world.getBlockState(pos);
                    if (!isAutoBuildStorage(state)) continue;

                    BlockEntity be = world.getBlockEntity(pos);
                    // The storage block must also have a block entity that is a Container before
                    // its slots are read.
                    if (!(be instanceof Container container)) continue;

                    for (int slot = 0; slot < container.getContainerSize(); slot++) {
                        ItemStack stack = container.getItem(slot);
                        if (stack.isEmpty() || stack.getCount() <= 0) continue;
                        // Merged into the same map the caller already filled from the player's
                        // inventory, so the totals combine both sources.
                        out.merge(stack.getItem(), stack.getCount(), Integer::sum);
                    }
                }
            }
        }
    }

    /**
     * Stops at the first matching stack found, scanning y, then x, then z from the lowest corner
     * upward, so lower containers are used first. With consume set, one item is removed and
     * setChanged marks the container as modified.
     */
    private static boolean scanNearbyContainers(ServerLevel world, BlockPos center, int radius, Item item, boolean consume) {
        // AIR can never be supplied from storage, so it is rejected before the scan.
        if (world == null || center == null || item == null || item == Items.AIR) return false;
        int r = Math.max(1, Math.min(32, radius));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int y = center.getY() - r; y <= center.getY() + r; y++) {
            for (int x = center.getX() - r; x <= center.getX() + r; x++) {
                for (int z = center.getZ() - r; z <= center.getZ() + r; z++) {
                    pos.set(x, y, z);
                    BlockState state = world.getBlockState(pos);
                    if (!isAutoBuildStorage(state)) continue;

                    BlockEntity be = world.getBlockEntity(pos);
                    if (!(be instanceof Container container)) continue;

                    for (int slot = 0; slot < container.getContainerSize(); slot++) {
                        ItemStack stack = container.getItem(slot);
                        if (stack.isEmpty() || !stack.is(item) || stack.getCount() <= 0) continue;
                        if (consume) {
                            stack.shrink(1);
                            container.setChanged();
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isAutoBuildStorage(BlockState state) {
        return state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.is(Blocks.BARREL);
    }

    /**
     * Hands back an empty bucket after a filled one is used, so a water or lava bucket is
     * exchanged rather than lost.
     */
    private static void giveEmptyBucket(ServerPlayer player) {
        player.getInventory().placeItemBackInInventory(new ItemStack(Items.BUCKET));
    }

    /**
     * Sets paused=true while keeping the cursor or layer, so /autobuild start continues from the
     * entry that failed. The preview is only re-sent when previewAfterPause is on.
     */
    private static void pauseMissing(ServerPlayer player, PlayerBuildState st, Component whatMissing) {
        Chat.err(player, Component.literal("Missing: ")
                .withStyle(ChatFormatting.RED)
                .append(whatMissing)
                .append(Component.literal(". Build paused.").withStyle(ChatFormatting.RED)));
        Chat.infoRaw(player, Component.literal("Tip: ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal("/autobuild start").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" to continue after restocking.").withStyle(ChatFormatting.GRAY)));
        st.pasting = false;
        st.paused = true;
        if (st.previewAfterPause) {
            st.showPreview = true;
            PreviewNetworking.sendPreviewTransform(player, st);
        }
    }

    /**
     * Used when a Survival build needs a block that has no item form, so no material can ever
     * satisfy it.
     */
    private static void pauseCannotPlace(ServerPlayer player, PlayerBuildState st, BlockState next) {
        Chat.err(player, Component.literal("Can't place: " + next.getBlock().getName().getString()).withStyle(ChatFormatting.RED));
        st.pasting = false;
        st.paused = true;
        if (st.previewAfterPause) {
            st.showPreview = true;
            PreviewNetworking.sendPreviewTransform(player, st);
        }
    }

    /**
     * Retorna true si puede seguir con el siguiente bloque.
     * Retorna false si se pausa la construcción (falta item / error).
     */
    private static boolean placeOne(ServerLevel world, ServerPlayer player, PlayerBuildState st, Schematic.BlockEntry be) {
        // The footprint sizes let transformRel map a relative position through rotation and flips
        // inside the schematic bounds.
        int sx = st.schem.sizeX();
        int sz = st.schem.sizeZ();

        BlockPos transformed = RotationUtil.transformRel(be.relPos(), st.rot, st.flipX, st.flipZ, sx, sz);
        BlockPos pos = st.anchor.offset(transformed);

        BlockState next = RotationUtil.transformState(be.state(), st.rot, st.flipX, st.flipZ);
        // Normalisation runs before the skip and match checks, so comparison with the world uses
        // the retracted, unpowered, unlit and single-chest form.
        next = normalizePlaceableState(next);
        // Technical blocks return true, so the cursor moves past them without placing anything.
        if (shouldSkipTechnicalBlock(next)) return true;

        // Ignora agua/lava que no es fuente.
        if (isPureFluid(next)) {
            FluidState fs = next.getFluidState();
            // Only fluid source blocks are placed; entries for flowing water or lava are passed
            // over.
            if (!fs.isEmpty() && !fs.isSource()) return true;
        }

        BlockState prev = world.getBlockState(pos);
        // Compara por valor, no solo por identidad de instancia (y en hojas ignora persistent/distance).
        if (matchesPlacedState(prev, next)) {
            return true;
        }

        // Limpieza mínima de interferencias comunes que pueden impedir placing tall grass/etc.
        // No borramos "todo"; solo estas plantas blandas.
        if (isReplaceableInterference(prev) && !next.isAir()) {
            // Destroys the block without drops. The state is then read again, because the cell may
            // now hold air or something else.
            world.destroyBlock(pos, false);
            prev = world.getBlockState(pos);
            if (matchesPlacedState(prev, next)) {
                return true;
            }
        }
        // Computed from the re-read state. It is true when the world already has the same block
        // with equal properties (ignoring waterlogged, persistent and distance) but dry, in which
        // case only a water bucket is needed.
        boolean onlyNeedsWaterlogging = onlyNeedsWaterloggingUpdate(prev, next);

        // A missing player or game mode is treated like Survival for both the protection check and
        // item consumption.
        GameType gm = player != null && player.gameMode != null ? player.gameMode.getGameModeForPlayer() : null;
        // Protected targets are only refused for Survival or unknown modes; in Creative such a
        // block is overwritten. Like canStartBuild, this leaves paused=false, so the build stops
        // rather than waiting to resume.
        if ((gm == null || gm == GameType.SURVIVAL) && isProtectedExistingBlock(prev)) {
            if (player != null) {
                Chat.err(player, Component.literal("Cannot replace protected block at "
                        + pos.getX() + " " + pos.getY() + " " + pos.getZ()).withStyle(ChatFormatting.RED));
            }
            st.pasting = false;
            st.paused = false;
            st.showPreview = true;
            if (player != null) {
                PreviewNetworking.sendPreviewTransform(player, st);
            }
            return false;
        }

        // --------- SURVIVAL: consumo de items ---------
        if (player != null) {
            if (gm == GameType.ADVENTURE) {
                Chat.err(player, Component.literal("AutoBuild is disabled in Adventure mode."));
                st.pasting = false;
                st.paused = false;
                st.showPreview = true;
                PreviewNetworking.sendPreviewTransform(player, st);
                return false;
            }

            boolean needsInventory = gm == null || gm == GameType.SURVIVAL;
            if (needsInventory) {
                // Survival never clears a cell to air. Air entries only overwrite existing blocks
                // in the other modes, where setBlock below runs for them.
                if (next.isAir()) return true;
                // Fire is placed only when the player carries flint and steel, which is not
                // consumed, and only the inventory is checked. Without it the entry is skipped and
                // the build carries on.
                if (isFireLike(next)) {
                    if (!inventoryHas(player, Items.FLINT_AND_STEEL)) {
                        return true;
                    }
                    needsInventory = false;
                }
                // Bed heads and upper halves are placed for free, matching showRequiredBlocks,
                // which counts the item only for the other half.
                if (!shouldConsumeInventoryItem(next)) {
                    needsInventory = false;
                }
            }

            if (needsInventory) {
                // Both the block item and the water bucket are checked before either is consumed,
                // so a missing bucket does not cost the block item.
                if (isWaterlogged(next)) {
                    Item blockItem = next.getBlock().asItem();
                    if (blockItem == Items.AIR) {
                        pauseCannotPlace(player, st, next);
                        return false;
                    }

                    // When the block is already present but dry, only the water bucket is
                    // required.
                    if (!onlyNeedsWaterlogging && !hasRequiredItem(world, player, st, blockItem)) {
                        pauseMissing(player, st, new ItemStack(blockItem).getHoverName());
                        return false;
                    }
                    if (!hasRequiredItem(world, player, st, Items.WATER_BUCKET)) {
                        pauseMissing(player, st, new ItemStack(Items.WATER_BUCKET).getHoverName());
                        return false;
                    }

                    if (!onlyNeedsWaterlogging && !consumeRequiredItem(world, player, st, blockItem)) {
                        Chat.err(player, Component.literal("Failed to consume "
                                + new ItemStack(blockItem).getHoverName().getString() + ". Build paused.")
                                .withStyle(ChatFormatting.RED));
                        st.pasting = false;
                        st.paused = true;
                        if (st.previewAfterPause) {
                            st.showPreview = true;
                            PreviewNetworking.sendPreviewTransform(player, st);
                        }
                        return false;
                    }
                    if (!consumeRequiredItem(world, player, st, Items.WATER_BUCKET)) {
                        pauseMissing(player, st, new ItemStack(Items.WATER_BUCKET).getHoverName());
                        return false;
                    }
                    giveEmptyBucket(player);
                } else if (isPureFluid(next)) {
                    FluidState fs = next.getFluidState();
                    if (!fs.isEmpty() && !fs.isSource()) {
                        return true;
                    }
                    // Example: a lava source needs a lava bucket, and a water source needs a water
                    // bucket. Both return an empty bucket afterwards.
                    Item bucket = bucketFor(next);
                    if (!hasRequiredItem(world, player, st, bucket)) {
                        pauseMissing(player, st, new ItemStack(bucket).getHoverName());
                        return false;
                    }
                    if (!consumeRequiredItem(world, player, st, bucket)) {
                        pauseMissing(player, st, new ItemStack(bucket).getHoverName());
                        return false;
                    }
                    giveEmptyBucket(player);
                } else if (isPottedBlock(next)) {
                    // Needs flower pot + content item.
                    List<Item> items = requiredPottedItems(next);
                    // Every required item is checked before any is consumed. For a potted block
                    // this means a flower pot plus its content.
                    for (Item item : items) {
                        if (!hasRequiredItem(world, player, st, item)) {
                            pauseMissing(player, st, new ItemStack(item).getHoverName());
                            return false;
                        }
                    }
                    for (Item item : items) {
                        if (!consumeRequiredItem(world, player, st, item)) {
                            pauseMissing(player, st, new ItemStack(item).getHoverName());
                            return false;
                        }
                    }
                } else {
                    // Ordinary blocks need exactly one of their own item. Blocks with no item form
                    // pause with "Can't place".
                    Item item = next.getBlock().asItem();
                    if (item == Items.AIR) {
                        pauseCannotPlace(player, st, next);
                        return false;
                    }
                    if (!hasRequiredItem(world, player, st, item)) {
                        pauseMissing(player, st, new ItemStack(item).getHoverName());
                        return false;
                    }
                    // This is reported separately from a missing item because hasRequiredItem had
                    // just found one.
                    if (!consumeRequiredItem(world, player, st, item)) {
                        Chat.err(player, Component.literal("Failed to consume "
                                + new ItemStack(item).getHoverName().getString() + ". Build paused.")
                                .withStyle(ChatFormatting.RED));
                        st.pasting = false;
                        st.paused = true;
                        if (st.previewAfterPause) {
                            st.showPreview = true;
                            PreviewNetworking.sendPreviewTransform(player, st);
                        }
                        return false;
                    }
                }
            }
        }

        // --------- UNDO ---------
        if (st.currentBatch != null) {
            // Records the state read after grass or snow was cleared, so undo restores that state,
            // not the removed plant. Nothing is recorded when no batch is open.
            st.currentBatch.entries.add(new UndoEntry(pos.immutable(), prev));
        }

        // --------- PLACE ---------
        // Flags 3: actualiza vecinos y envía el cambio a los clientes.
        world.setBlock(pos, next, 3);
        if (st.playPlacementSounds) {
            // Sound is optional and comes after setBlock, so it never affects placement.
            playPlacementSound(world, pos, next);
        }

        return true;
    }

    /**
     * Passing a null player makes the sound reach every nearby listener, including the builder.
     * Example: a sound group with volume 1.0 and pitch 1.0 plays at volume (1.0+1)/2 = 1.0 and
     * pitch 0.8.
     */
    private static void playPlacementSound(ServerLevel world, BlockPos pos, BlockState state) {
        if (state.isAir()) return;
        SoundType soundGroup = state.getSoundType();
        if (soundGroup == null) return;
        world.playSound(
                null,
                pos,
                soundGroup.getPlaceSound(),
                SoundSource.BLOCKS,
                (soundGroup.getVolume() + 1.0F) / 2.0F,
                soundGroup.getPitch() * 0.8F
        );
    }

    /**
     * Returns 0 on failure and 1 otherwise. Counts come from the filtered, untransformed states of
     * the whole schematic, not just what remains to be built, so blocks already placed still
     * appear as needed.
     */
    public static int showRequiredBlocks(ServerPlayer player, PlayerBuildState st) {
        if (player == null) return 0;
        if (st == null || st.schem == null) {
            Chat.err(player, Component.literal("No schematic loaded. Use /autobuild load < file>.").withStyle(ChatFormatting.RED));
            return 0;
        }

        Map<Item, Integer> need = new HashMap<>();
        for (Schematic.BlockEntry be : getFilteredBlocks(st)) {
            BlockState state = be.state();
            if (state.isAir()) continue;
            // Air, fire, bed heads and upper halves are left out, matching what placeOne treats as
            // free.
            if (shouldSkipMaterialCount(state)) continue;

            if (isPottedBlock(state)) {
                for (Item item : requiredPottedItems(state)) {
                    need.merge(item, 1, Integer::sum);
                }
                continue;
            }

            // A waterlogged block counts one of its item plus one water bucket. Blocks with no
            // item still add the bucket.
            if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
                Item blockItem = state.getBlock().asItem();
                if (blockItem != Items.AIR) {
                    need.merge(blockItem, 1, Integer::sum);
                }
                need.merge(Items.WATER_BUCKET, 1, Integer::sum);
                continue;
            }

            // Only fluid sources need a bucket; flowing entries count nothing.
            if (state.is(Blocks.WATER)) {
                FluidState fs = state.getFluidState();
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
            // Blocks with no item form are left out of the tally, although placeOne pauses on them
            // in Survival.
            if (item == Items.AIR) continue;
            need.merge(item, 1, Integer::sum);
        }

        if (need.isEmpty()) {
            Chat.info(player, Component.literal("No blocks required (empty schematic?).").withStyle(ChatFormatting.GRAY));
            return 1;
        }

        Map<Item, Integer> have = new HashMap<>();
        Inventory inv = player.getInventory();
        // Sums every non-empty stack by item, so several partial stacks of the same item add
        // together.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            have.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        if (st.pullFromNearbyChests) {
            // Nearby storage counts are added only when pulling from chests is enabled, mirroring
            // where consumption can take from.
            addNearbyContainerItems(player.createCommandSourceStack().getLevel(), player.blockPosition(), st.chestPullRadius, have);
        }

        record Row(Item item, int need, int have, int missing) {}
        List<Row> rows = new ArrayList<>(need.size());
        int totalNeed = 0;
        int totalMissing = 0;

        for (var e : need.entrySet()) {
            Item item = e.getKey();
            int n = e.getValue();
            int h = have.getOrDefault(item, 0);
            // Missing never goes negative. Example: need 64 and have 10 gives 54 missing; need 64
            // and have 100 gives 0.
            int m = Math.max(0, n - h);
            rows.add(new Row(item, n, h, m));
            totalNeed += n;
            totalMissing += m;
        }

        // Sorts most-missing first, then largest need. Rows tied on both keep HashMap iteration
        // order, which is unspecified.
        rows.sort((a, b) -> {
            int c = Integer.compare(b.missing, a.missing);
            if (c != 0) return c;
            return Integer.compare(b.need, a.need);
        });

        Chat.info(player, Component.literal("Materials (Need / Have / Missing)").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));

        // The button runs /autobuild missing and is only offered to Creative players who are short
        // of something.
        if (isCreative(player) && totalMissing > 0) {
            Component hover = Component.literal("Give all missing items (Creative only)")
                    .withStyle(ChatFormatting.GRAY);
            Component btn = Component.literal("[GET MISSING]")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
                    .withStyle(s -> s
                            .withClickEvent(new ClickEvent.RunCommand("/autobuild missing"))
                            .withHoverEvent(new HoverEvent.ShowText(hover))
                    );

            Chat.infoRaw(player, Component.literal("Creative: ")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .append(btn)
                    .append(Component.literal(" ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal("(then switch to Survival)").withStyle(ChatFormatting.DARK_GRAY))
            );
        } else {
            Chat.infoRaw(player, Component.literal("Tip: ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("Gather missing blocks before /autobuild start").withStyle(ChatFormatting.GRAY))
            );
        }

        final int limit = 60;
        int shown = 0;
        for (Row r : rows) {
            // The post-increment lets rows 0 to 59 print and breaks on the 61st. The totals below
            // still cover every row.
            if (shown++ >= limit) break;
            ChatFormatting status = r.missing == 0 ? ChatFormatting.GREEN : ChatFormatting.RED;
            Component line = Chat.bullet()
                    .append(Component.literal(new ItemStack(r.item).getHoverName().getString()).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("  " + r.need + " / " + r.have + " / " + r.missing).withStyle(status));
            Chat.infoRaw(player, line);
        }

        if (rows.size() > limit) {
            Chat.infoRaw(player, Component.literal("...and " + (rows.size() - limit) + " more").withStyle(ChatFormatting.DARK_GRAY));
        }

        Chat.infoRaw(player, Component.literal("Total: ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(String.valueOf(totalNeed)).withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  Missing: ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(String.valueOf(totalMissing)).withStyle(totalMissing == 0 ? ChatFormatting.GREEN : ChatFormatting.RED))
        );

        return 1;
    }

    private static void completeBuild(ServerLevel world, ServerPlayer player, PlayerBuildState st) {
        // Cleanup runs before unloading because unloadSchematic nulls the schematic, which the
        // cleanup pass needs.
        cleanupUnsupportedBuiltBlocks(world, st);
        finishAndUnload(player, st);
    }

    private static boolean isCreative(ServerPlayer player) {
        return player.gameMode != null && player.gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public static void finishAndUnload(ServerPlayer player, PlayerBuildState st) {
        if (player == null || st == null) return;
        // The preview flag is left on while the schematic is replaced by an empty one.
        st.showPreview = true;
        unloadSchematic(player, st, false);
    }

    /**
     * Resets the build to its unloaded state. The anchor and speed settings are not touched here.
     */
    public static void unloadSchematic(ServerPlayer player, PlayerBuildState st, boolean notify) {
        if (st.currentBatch != null) {
            // A non-empty open batch is closed so its blocks stay undoable; an empty one is just
            // dropped.
            if (!st.currentBatch.isEmpty()) {
                UndoManager.finishBatch(st);
            } else {
                st.currentBatch = null;
            }
        }

        st.schem = null;
        st.disabledBlockIds.clear();
        st.blockReplacements.clear();
        st.pasting = false;
        st.paused = false;
        st.pasteCursor = 0;
        st.currentLayerY = 0;
        st.layerBudget = 0.0;
        st.particleCursor = 0;
        st.rot = 0;
        st.flipX = false;
        st.flipZ = false;

        // The client receives an empty schematic first, then the reset transform.
        PreviewNetworking.sendEmptyPreviewSchematic(player);
        PreviewNetworking.sendPreviewTransform(player, st);
        if (notify) {
            Chat.ok(player, Component.literal("Schematic unloaded."));
        }
    }

    /**
     * Destroys, without drops, blocks at schematic positions that can no longer survive where they
     * stand. Removing one can leave another unsupported, so up to three passes run, stopping early
     * on a pass that removes nothing. It checks whatever occupies the cell, not only blocks
     * matching the schematic.
     */
    private static void cleanupUnsupportedBuiltBlocks(ServerLevel world, PlayerBuildState st) {
        if (world == null || st == null || st.schem == null || st.anchor == null) return;

        int sx = st.schem.sizeX();
        int sz = st.schem.sizeZ();

        for (int pass = 0; pass < 3; pass++) {
            boolean changed = false;
            for (Schematic.BlockEntry be : getFilteredBlocks(st)) {
                BlockPos transformed = RotationUtil.transformRel(be.relPos(), st.rot, st.flipX, st.flipZ, sx, sz);
                BlockPos pos = st.anchor.offset(transformed);
                BlockState required = normalizePlaceableState(RotationUtil.transformState(be.state(), st.rot, st.flipX, st.flipZ));
                // Cells meant to hold air, technical blocks or fluids are not checked.
                if (required.isAir() || shouldSkipTechnicalBlock(required) || isPureFluid(required)) continue;

                BlockState placed = world.getBlockState(pos);
                if (placed.isAir() || placed.canSurvive(world, pos)) continue;

                world.destroyBlock(pos, false);
                changed = true;
            }
            if (!changed) return;
        }
    }

    private static boolean shouldSkipTechnicalBlock(BlockState state) {
        return state.is(Blocks.PISTON_HEAD)
                || state.is(Blocks.MOVING_PISTON)
                || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.END_PORTAL);
    }

    /**
     * Moves every chain entry (chain or iron_chain id) to the end while keeping the relative order
     * within both groups. With no chains, the input list itself is returned.
     */
    private static List<Schematic.BlockEntry> orderedBuildBlocks(List<Schematic.BlockEntry> blocks) {
        if (blocks == null || blocks.isEmpty()) return List.of();

        List<Schematic.BlockEntry> normal = new ArrayList<>(blocks.size());
        List<Schematic.BlockEntry> chains = new ArrayList<>();
        for (Schematic.BlockEntry be : blocks) {
            if (be == null || be.state() == null) continue;
            Identifier id = BuiltInRegistries.BLOCK.getKey(be.state().getBlock());
            if (id != null
                    && "minecraft".equals(id.getNamespace())
                    && ("chain".equals(id.getPath()) || "iron_chain".equals(id.getPath()))) {
                chains.add(be);
            } else {
                normal.add(be);
            }
        }

        if (chains.isEmpty()) return blocks;
        normal.addAll(chains);
        return normal;
    }

    public static List<Schematic.BlockEntry> getFilteredBlocks(PlayerBuildState st) {
        if (st == null || st.schem == null) return List.of();
        List<Schematic.BlockEntry> all = st.schem.blocks();
        if (all == null || all.isEmpty()) return List.of();

        // With no filters, the schematic's own list is returned rather than a copy.
        if (st.disabledBlockIds.isEmpty() && st.blockReplacements.isEmpty()) return all;

        List<Schematic.BlockEntry> out = new ArrayList<>(all.size());
        for (Schematic.BlockEntry be : all) {
            if (be == null || be.state() == null) continue;
            if (isBlockDisabled(st, be.state())) continue;
            // Builds new entries carrying the replacement state. Disabled ids are checked against
            // the original block before replacement.
            out.add(new Schematic.BlockEntry(be.relPos(), applyBlockReplacement(st, be.state())));
        }
        return out;
    }

    /**
     * Keys are full id strings, for example "minecraft:oak_planks" → "minecraft:spruce_planks".
     * The target's default state is used, so properties such as facing are not carried over. An
     * unparsable or unknown target leaves the state unchanged.
     */
    private static BlockState applyBlockReplacement(PlayerBuildState st, BlockState state) {
        if (st == null || state == null || st.blockReplacements.isEmpty()) return state;
        var sourceId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (sourceId == null) return state;
        String target = st.blockReplacements.get(sourceId.toString());
        if (target == null) return state;
        var targetId = Identifier.tryParse(target);
        if (targetId == null || !BuiltInRegistries.BLOCK.containsKey(targetId)) return state;
        return BuiltInRegistries.BLOCK.getValue(targetId).defaultBlockState();
    }

    private static boolean isBlockDisabled(PlayerBuildState st, BlockState state) {
        if (st == null || state == null || st.disabledBlockIds.isEmpty()) return false;
        var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && st.disabledBlockIds.contains(id.toString());
    }

    /**
     * Existing blocks that placeOne and canStartBuild refuse to overwrite in Survival.
     */
    private static boolean isProtectedExistingBlock(BlockState state) {
        return state.is(Blocks.BEDROCK)
                || state.is(Blocks.BARRIER)
                || state.is(Blocks.END_PORTAL_FRAME)
                || state.is(Blocks.COMMAND_BLOCK)
                || state.is(Blocks.CHAIN_COMMAND_BLOCK)
                || state.is(Blocks.REPEATING_COMMAND_BLOCK)
                || state.is(Blocks.STRUCTURE_BLOCK)
                || state.is(Blocks.JIGSAW)
                || state.is(Blocks.VAULT)
                || state.is(Blocks.LIGHT);
    }

    /**
     * Returns the first protected cell in filtered, unordered schematic order. It skips air,
     * technical blocks and flowing fluids, the same cases placeOne skips before its own protection
     * check.
     */
    private static BlockPos findFirstProtectedCollision(ServerLevel world, PlayerBuildState st) {
        if (world == null || st == null || st.schem == null || st.anchor == null) return null;

        int sx = st.schem.sizeX();
        int sz = st.schem.sizeZ();
        for (Schematic.BlockEntry be : getFilteredBlocks(st)) {
            BlockState next = RotationUtil.transformState(be.state(), st.rot, st.flipX, st.flipZ);
            if (next.isAir()) continue;
            if (shouldSkipTechnicalBlock(next)) continue;
            if (isPureFluid(next)) {
                FluidState fs = next.getFluidState();
                if (!fs.isEmpty() && !fs.isSource()) continue;
            }

            BlockPos transformed = RotationUtil.transformRel(be.relPos(), st.rot, st.flipX, st.flipZ, sx, sz);
            BlockPos pos = st.anchor.offset(transformed);
            BlockState prev = world.getBlockState(pos);
            if (isProtectedExistingBlock(prev)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Any non-air cell whose state does not already match counts as a collision, including grass
     * and snow that placeOne would clear by itself. States are normalised first so that, for
     * example, a retracted piston already in place is accepted.
     */
    private static BlockPos findFirstClearAreaCollision(ServerLevel world, PlayerBuildState st) {
        if (world == null || st == null || st.schem == null || st.anchor == null) return null;

        int sx = st.schem.sizeX();
        int sz = st.schem.sizeZ();
        for (Schematic.BlockEntry be : getFilteredBlocks(st)) {
            BlockState next = RotationUtil.transformState(be.state(), st.rot, st.flipX, st.flipZ);
            next = normalizePlaceableState(next);
            if (next.isAir()) continue;
            if (shouldSkipTechnicalBlock(next)) continue;
            if (isPureFluid(next)) {
                FluidState fs = next.getFluidState();
                if (!fs.isEmpty() && !fs.isSource()) continue;
            }

            BlockPos transformed = RotationUtil.transformRel(be.relPos(), st.rot, st.flipX, st.flipZ, sx, sz);
            BlockPos pos = st.anchor.offset(transformed);
            BlockState existing = world.getBlockState(pos);
            if (existing.isAir()) continue;
            if (matchesPlacedState(existing, next)) continue;
            return pos;
        }
        return null;
    }

    /**
     * Pistons return early because they carry none of the later properties. Example: a schematic
     * piston with extended=true is placed retracted.
     */
    private static BlockState normalizePlaceableState(BlockState state) {
        if ((state.is(Blocks.PISTON) || state.is(Blocks.STICKY_PISTON))
                && state.hasProperty(BlockStateProperties.EXTENDED)
                && state.getValue(BlockStateProperties.EXTENDED)) {
            return state.setValue(BlockStateProperties.EXTENDED, false);
        }

        var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Only plates whose block state has the boolean POWERED property are reset; plates without
        // it pass through unchanged.
        if (id != null
                && "minecraft".equals(id.getNamespace())
                && id.getPath().endsWith("pressure_plate")
                && state.hasProperty(BlockStateProperties.POWERED)
                && state.getValue(BlockStateProperties.POWERED)) {
            state = state.setValue(BlockStateProperties.POWERED, false);
        }

        if (state.is(Blocks.REDSTONE_LAMP)
                && state.hasProperty(BlockStateProperties.LIT)
                && state.getValue(BlockStateProperties.LIT)) {
            state = state.setValue(BlockStateProperties.LIT, false);
        }

        // Every chest-type block, left or right half alike, is placed as a single chest.
        if (state.hasProperty(BlockStateProperties.CHEST_TYPE)
                && state.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE) {
            state = state.setValue(BlockStateProperties.CHEST_TYPE, ChestType.SINGLE);
        }

        return state;
    }

    /**
     * Blocks whose material is not counted or consumed: air, fire, and the second half of two-part
     * blocks, whose item is charged on the other half.
     */
    private static boolean shouldSkipMaterialCount(BlockState state) {
        if (state == null || state.isAir()) return true;
        if (isFireLike(state)) return true;
        if (state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == net.minecraft.world.level.block.state.properties.BedPart.HEAD) {
            return true;
        }
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
            return true;
        }
        return false;
    }

    private static boolean shouldConsumeInventoryItem(BlockState state) {
        return !shouldSkipMaterialCount(state);
    }

    /**
     * Potted blocks are recognised purely by the minecraft "potted_" id prefix.
     */
    private static boolean isPottedBlock(BlockState state) {
        var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null
                && "minecraft".equals(id.getNamespace())
                && id.getPath().startsWith("potted_");
    }

    /**
     * Strips the prefix to find the content. Example: potted_cactus gives cactus, so the list is
     * [flower pot, cactus]. If no item has that id, the block with that id supplies its item. A
     * content with no item leaves just the flower pot.
     */
    private static List<Item> requiredPottedItems(BlockState state) {
        if (!isPottedBlock(state)) return java.util.Collections.emptyList();

        List<Item> out = new ArrayList<>(2);
        out.add(Items.FLOWER_POT);

        var blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (blockId == null) return out;

        String contentPath = blockId.getPath().substring("potted_".length());
        var contentId = Identifier.fromNamespaceAndPath(blockId.getNamespace(), contentPath);

        Item item = BuiltInRegistries.ITEM.getValue(contentId);
        if (item == Items.AIR) {
            Block block = BuiltInRegistries.BLOCK.getValue(contentId);
            if (block != null) item = block.asItem();
        }

        if (item != null && item != Items.AIR) {
            out.add(item);
        }
        return out;
    }

    /**
     * True only when the target is waterlogged, the world holds the same block dry, and every
     * other property matches except persistent and distance.
     */
    private static boolean onlyNeedsWaterloggingUpdate(BlockState existing, BlockState required) {
        if (!isWaterlogged(required)) return false;
        if (!existing.is(required.getBlock())) return false;
        if (isWaterlogged(existing)) return false;

        for (Property<?> property : required.getProperties()) {
            String name = property.getName();
            if ("waterlogged".equals(name) || "persistent".equals(name) || "distance".equals(name)) {
                continue;
            }
            if (!existing.hasProperty(property)) {
                return false;
            }
            if (!existing.getValue(property).equals(required.getValue(property))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Apart from leaves, a match needs exact state equality, so a block facing another way counts
     * as different and is replaced. Leaves ignore persistent and distance. Example: schematic oak
     * leaves with distance=7 and persistent=true match world oak leaves with distance=1 and
     * persistent=false.
     */
    private static boolean matchesPlacedState(BlockState existing, BlockState required) {
        if (existing == required || existing.equals(required)) return true;
        if (!existing.is(required.getBlock())) return false;

        var id = BuiltInRegistries.BLOCK.getKey(required.getBlock());
        if (id != null && "minecraft".equals(id.getNamespace()) && id.getPath().endsWith("_leaves")) {
            for (Property<?> property : required.getProperties()) {
                String name = property.getName();
                if ("persistent".equals(name) || "distance".equals(name)) {
                    continue;
                }
                if (!existing.hasProperty(property)) {
                    return false;
                }
                if (!existing.getValue(property).equals(required.getValue(property))) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Soft plants and snow that placeOne removes before placing anything other than air.
     */
    private static boolean isReplaceableInterference(BlockState state) {
        return state.is(Blocks.SHORT_GRASS)
                || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN)
                || state.is(Blocks.LARGE_FERN)
                || state.is(Blocks.DEAD_BUSH)
                || state.is(Blocks.VINE)
                || state.is(Blocks.SNOW);
    }
}
