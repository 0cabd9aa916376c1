/*
 * Reads every block in the box between two corners of a server world, numbers each distinct block
 * state in the order it is first met, and writes the result as a compressed NBT file. One pass
 * over y, then z, then x fills the palette map, the varint byte stream and the optional
 * block-entity list together; only after the loop are they wrapped into the tag tree and written
 * to disk.
 */
package dev.lantaria.autobuild.export;

import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes the cuboid between two corners as a gzip Sponge schematic, version 3: the game's
 * DataVersion, Width, Height and Length, then Blocks with the Palette (block id with its properties
 * to index) and Data (one varint per cell, in y, z, x order), the layout SchematicLoader reads.
 */
public final class SelectionExporter {
    private SelectionExporter() {}

    /**
     * The file goes to the export folder as the sanitized name plus ".schem"; an existing file of
     * that name is replaced. Sponge stores every cell, so air is written either way; without
     * includeAir, cave and void air are written as plain air. With includeBlockEntities, each
     * block entity is listed by its block id and position.
     */
    public static File exportToSchem(ServerLevel world, BlockPos pos1, BlockPos pos2, String name,
                                     boolean includeAir, boolean includeBlockEntities) throws Exception {
        if (world == null || pos1 == null || pos2 == null) {
            throw new IllegalArgumentException("Set Pos1 and Pos2 first.");
        }
        int minX = Math.min(pos1.getX(), pos2.getX());
        int minY = Math.min(pos1.getY(), pos2.getY());
        int minZ = Math.min(pos1.getZ(), pos2.getZ());
        // Sizes count both corners: x 10 and x 7 give width 4.
        int w = Math.abs(pos1.getX() - pos2.getX()) + 1;
        int h = Math.abs(pos1.getY() - pos2.getY()) + 1;
        int l = Math.abs(pos1.getZ() - pos2.getZ()) + 1;
        // Width, Height and Length are stored as shorts below, so a side over 32767 is refused
        // before the cast can wrap it.
        if (w > Short.MAX_VALUE || h > Short.MAX_VALUE || l > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Selection too large: " + w + "x" + h + "x" + l);
        }

        // Insertion order keeps each key in the order its index was handed out, so the state of
        // the cell at the minimum corner always gets index 0.
        Map<String, Integer> palette = new LinkedHashMap<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ListTag blockEntities = new ListTag();
        for (int y = 0; y < h; y++) {
            for (int z = 0; z < l; z++) {
                for (int x = 0; x < w; x++) {
                    BlockPos pos = new BlockPos(minX + x, minY + y, minZ + z);
                    BlockState state = world.getBlockState(pos);
                    // isAir is true for cave and void air too; folding them into plain air leaves
                    // one palette entry for all air, while with includeAir each air kind keeps its
                    // own.
                    if (!includeAir && state.isAir()) state = Blocks.AIR.defaultBlockState();
                    // computeIfAbsent reads palette.size() before the key is added, so each new
                    // state gets the next index: 0, 1, 2 and so on.
                    Integer idx = palette.computeIfAbsent(BlockStateParser.serialize(state), k -> palette.size());
                    // One to five bytes per cell; any index under 128 takes a single byte.
                    writeVarInt(data, idx);

                    // With the flag off the block entity is never looked up.
                    BlockEntity be = includeBlockEntities ? world.getBlockEntity(pos) : null;
                    if (be != null) {
                        CompoundTag entry = new CompoundTag();
                        entry.putString("Id", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
                        // Pos is relative to the minimum corner, not a world position.
                        entry.putIntArray("Pos", new int[]{x, y, z});
                        blockEntities.add(entry);
                    }
                }
            }
        }

        CompoundTag paletteTag = new CompoundTag();
        // Each serialized state string becomes a key holding its palette index.
        palette.forEach(paletteTag::putInt);
        CompoundTag blocks = new CompoundTag();
        blocks.put("Palette", paletteTag);
        blocks.putByteArray("Data", data.toByteArray());
        // Without the flag the BlockEntities key is left out entirely rather than written as an
        // empty list.
        if (includeBlockEntities) blocks.put("BlockEntities", blockEntities);

        CompoundTag schem = new CompoundTag();
        schem.putInt("Version", 3);
        schem.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        schem.putShort("Width", (short) w);
        schem.putShort("Height", (short) h);
        schem.putShort("Length", (short) l);
        // Always zero.
        schem.putIntArray("Offset", new int[]{0, 0, 0});
        schem.put("Blocks", blocks);
        CompoundTag root = new CompoundTag();
        root.put("Schematic", schem);

        // Creates the folder on the first export; if it cannot be made, opening the stream below
        // throws.
        AutoBuildPaths.EXPORT_DIR.mkdirs();
        // Names that sanitize to the same string share one file, and the later export replaces the
        // earlier.
        File out = new File(AutoBuildPaths.EXPORT_DIR, AutoBuildPaths.sanitizeName(name) + ".schem");
        try (OutputStream os = new FileOutputStream(out)) {
            NbtIo.writeCompressed(root, os);
        }
        return out;
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        // Seven bits per byte, lowest first, with the high bit set while more bytes follow: 300
        // writes 0xAC then 0x02. The unsigned shift makes a negative value end after five bytes.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
