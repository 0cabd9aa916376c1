/*
 * Holds the one client-wide schematic preview, reached through INSTANCE. It keeps the block list
 * with positions relative to anchor, the placement transforms (rot, flipX, flipZ), per-block
 * disable and replace settings, and a render limit. rebuildSurfaceBlocks derives the subset worth
 * drawing and must run again whenever blocks changes. Each change that should redraw bumps
 * dataVersion, so readers can compare it with a stored value to tell that their cached data is
 * stale. Fields are public and are changed directly.
 */
package dev.lantaria.autobuild.client.preview;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public final class PreviewClientState {

    public static final PreviewClientState INSTANCE = new PreviewClientState();

    public static final class BlockEntry {
        public final BlockPos relPos;
        public final BlockState state;
        public final int outlineColor;

        public BlockEntry(BlockPos relPos, BlockState state) {
            this.relPos = relPos;
            this.state = state;
            // Outline colours come from the block's map colour at high brightness, or from a fixed
            // cyan-like value when state is null.
            var mapColor = state != null
                    ? state.getBlock().defaultMapColor().calculateARGBColor(MapColor.Brightness.HIGH)
                    : 0x33E5FF;
            // Keeps the low 24 colour bits and forces alpha to 0xA0, so a null state gives
            // 0xA033E5FF.
            this.outlineColor = 0xA0000000 | (mapColor & 0xFFFFFF);
        }
    }

    public final List<BlockEntry> blocks = new ArrayList<>();
    public final List<BlockEntry> surfaceBlocks = new ArrayList<>();
    public final Set<String> disabledBlockIds = new LinkedHashSet<>();
    public final Map<String, String> blockReplacements = new LinkedHashMap<>();

    public BlockPos anchor = null;
    public int rot = 0;
    public boolean flipX = false;
    public boolean flipZ = false;
    public boolean showPreview = false;
    public int dataVersion = 0;

    public int sizeX;
    public int sizeY;

    public int getRenderLimitClamped() {
        int n = blocks.size();
        if (n <= 0) return 0;
        if (renderLimit == Integer.MAX_VALUE) return n;
        // Clamps the limit to 0..n: with 200 blocks, a limit of 500 gives 200 and a limit of -5
        // gives 0.
        return Math.max(0, Math.min(renderLimit, n));
    }

    public int sizeZ;

    /**
     * Cap on how many blocks are rendered. {@link Integer#MAX_VALUE} shows everything.
     */
    public int renderLimit = Integer.MAX_VALUE;

    private PreviewClientState() {}

    public boolean hasSchematic() {
        // The preview counts as loaded only when it has both a non-empty block list and an anchor.
        return !blocks.isEmpty() && anchor != null;
    }

    public void rebuildSurfaceBlocks() {
        surfaceBlocks.clear();
        if (blocks.isEmpty()) return;

        LongOpenHashSet occupied = new LongOpenHashSet(blocks.size() * 2);
        for (BlockEntry entry : blocks) occupied.add(entry.relPos.asLong());

        for (BlockEntry entry : blocks) {
            boolean exposed = false;
            for (Direction dir : Direction.values()) {
                long neighbor = entry.relPos.relative(dir).asLong();
                // A block is on the surface if any of its six neighbours is absent from the
                // schematic itself. World blocks are not considered, so a block enclosed on all
                // sides by other schematic blocks is left out.
                if (!occupied.contains(neighbor)) { exposed = true; break; }
            }
            if (exposed) surfaceBlocks.add(entry);
        }
        dataVersion++;
    }

    public void markRenderCacheDirty() {
        dataVersion++;
    }

    public void clear() {
        blocks.clear();
        surfaceBlocks.clear();
        disabledBlockIds.clear();
        blockReplacements.clear();
        anchor = null;
        sizeX = sizeY = sizeZ = 0;
        rot = 0;
        flipX = flipZ = false;
        showPreview = false;
        renderLimit = Integer.MAX_VALUE;
        dataVersion++;
    }
}
