/*
 * These tests export a box of world blocks to a gzip-compressed schematic file and check what was
 * written. The schematic holds Version 3 under a root "Schematic" compound, which blocksTag checks
 * on every read. Each test places blocks in a fresh TestGame and exports them, either by sending
 * ExportSelectionPayload or by running /autobuild export. It then reads the NBT directly, or loads
 * the file back with /autobuild load and compares the player's loaded blocks. All output goes to
 * AutoBuildPaths.EXPORT_DIR, and a file is deleted first whenever the test needs to prove that a
 * run wrote it.
 */
package dev.lantaria.autobuild.export;

import static dev.lantaria.autobuild.TestGame.has;
import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.net.payload.export.ExportSelectionPayload;
import dev.lantaria.autobuild.schematic.Schematic;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

class SelectionExporterTest {

    /**
     * Reads the compressed NBT, requires the "Schematic" root at Version 3 and returns its
     * "Blocks" compound. Each orElseThrow makes a missing tag fail the test with an exception
     * rather than yield null.
     */
    private static CompoundTag blocksTag(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            CompoundTag schem = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()).getCompound("Schematic").orElseThrow();
            assertEquals(3, schem.getInt("Version").orElseThrow());
            return schem.getCompound("Blocks").orElseThrow();
        }
    }

    @Test
    void exportedAreaLoadsBackWithTheSameBlocksWhateverTheCornerOrder() {
        TestGame g = new TestGame();
        g.run("/setblock 10 0 20 minecraft:oak_stairs[facing=north,half=top,shape=outer_left]",
                "/setblock 11 0 20 minecraft:chest[facing=east,type=left]",
                "/setblock 12 0 21 minecraft:oak_log[axis=z]",
                "/setblock 10 1 21 minecraft:stone",
                "/setblock 12 1 20 minecraft:oak_slab[type=top]");
        // Keys are relative to the box's minimum corner 10,0,20, and air is skipped. For example,
        // the stone at 10,1,21 is keyed (0,1,1).
        Map<BlockPos, String> expected = new HashMap<>();
        for (int y = 0; y <= 1; y++) for (int z = 20; z <= 21; z++) for (int x = 10; x <= 12; x++) {
            String state = g.block(x, y, z);
            if (!state.equals("minecraft:air")) expected.put(new BlockPos(x - 10, y, z - 20), state);
        }
        // Five of the twelve cells in the 3x2x2 box hold placed blocks and the other seven are
        // air, so this checks that every setblock took effect.
        assertEquals(5, expected.size());

        // The requested name carries "../" and a space, yet the file is expected under this
        // sanitized name inside EXPORT_DIR, not in a parent directory.
        File out = new File(AutoBuildPaths.EXPORT_DIR, "_SelectionExporterTest_map.schem");
        // Fully reversed corners, in order, and mixed (x from one corner, y and z from the other).
        BlockPos[][] corners = {
                {new BlockPos(12, 1, 21), new BlockPos(10, 0, 20)},
                {new BlockPos(10, 0, 20), new BlockPos(12, 1, 21)},
                {new BlockPos(10, 1, 21), new BlockPos(12, 0, 20)}};
        // Every corner pair spans the same box with minimum 10,0,20, so each export must give the
        // same relative positions whatever order the corners come in.
        for (BlockPos[] c : corners) {
            // Deleting first means out.isFile() proves that this iteration wrote the file.
            out.delete();
            var lines = g.send(new ExportSelectionPayload(c[0], c[1], "../SelectionExporterTest map", false, true));
            assertTrue(has(lines, "Exported: _SelectionExporterTest_map.schem") && out.isFile(), lines.toString());

            lines = g.run("/autobuild load exports/_SelectionExporterTest_map");
            // The size reads x by y by z: x 10..12 is 3, y 0..1 is 2 and z 20..21 is 2.
            assertTrue(has(lines, "Loaded exports/_SelectionExporterTest_map (3x2x2)"), lines.toString());
            Map<BlockPos, String> got = new HashMap<>();
            // Loaded states are serialized to strings so they compare directly with the strings
            // read from the world.
            for (Schematic.BlockEntry be : BuildStateManager.get(g.player()).schem.blocks()) got.put(be.relPos(), BlockStateParser.serialize(be.state()));
            assertEquals(expected, got, "corners " + c[0] + " " + c[1]);
        }
    }

    @Test
    void exportCommandWritesTheGameIdsAndDataVersionAndTheStairsBuildBack() throws Exception {
        TestGame g = new TestGame();
        // Each :look aims the player before the pos command, so the selection is the column from
        // 4,0,4 to 4,1,4.
        g.run("/setblock 4 0 4 minecraft:oak_stairs[facing=west,half=top]", "/setblock 4 1 4 minecraft:stone",
                ":look 4 0 4", "/autobuild pos1", ":look 4 1 4", "/autobuild pos2");
        // The space in the requested name becomes an underscore in the file name.
        assertTrue(has(g.run("/autobuild export SelectionExporterTest fmt"), "Exported: SelectionExporterTest_fmt.schem"));
        File out = new File(AutoBuildPaths.EXPORT_DIR, "SelectionExporterTest_fmt.schem");
        try (FileInputStream in = new FileInputStream(out)) {
            CompoundTag schem = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()).getCompound("Schematic").orElseThrow();
            // DataVersion must equal the data version of the running game.
            assertEquals(SharedConstants.getCurrentVersion().dataVersion().version(), schem.getInt("DataVersion").orElseThrow());
        }
        // Palette keys are full serialized states, including the defaults shape=straight and
        // waterlogged=false that the setblock never gave.
        String stairs = "minecraft:oak_stairs[facing=west,half=top,shape=straight,waterlogged=false]";
        assertEquals(Set.of(stairs, "minecraft:stone"), blocksTag(out).getCompound("Palette").orElseThrow().keySet());

        // Building back with no rotation puts relative 0,0,0 at the player's anchor, 2,0,2, so the
        // stairs must come back with the same facing and half.
        g.run("/gamemode creative", "/autobuild load exports/SelectionExporterTest_fmt", "/autobuild start", ":wait 2");
        assertEquals(stairs, g.block(2, 0, 2));
    }

    @Test
    void airAndBlockEntityOptionsSizeLimitAndReplacedFile() throws Exception {
        TestGame g = new TestGame();
        // Cave air is a separate block from plain air, and the chest carries a block entity.
        g.run("/setblock 30 0 30 minecraft:cave_air", "/setblock 31 0 30 minecraft:chest[facing=south,type=single]");
        File out = new File(AutoBuildPaths.EXPORT_DIR, "SelectionExporterTest_opts.schem");
        BlockPos a = new BlockPos(30, 0, 30), b = new BlockPos(31, 0, 30);

        // Without includeAir cave air is written as plain air; without includeBlockEntities there is no list.
        assertTrue(has(g.send(new ExportSelectionPayload(a, b, "SelectionExporterTest_opts", false, false)), "Exported: SelectionExporterTest_opts.schem"));
        CompoundTag blocks = blocksTag(out);
        String chest = "minecraft:chest[facing=south,type=single,waterlogged=false]";
        // The two-cell box gives a two-entry palette: cave air is folded into plain air, and the
        // chest is written with all its properties.
        assertEquals(Set.of("minecraft:air", chest), blocks.getCompound("Palette").orElseThrow().keySet());
        // There is one byte per cell, because both palette indices are small.
        assertEquals(2, blocks.getByteArray("Data").orElseThrow().length);
        assertFalse(blocks.contains("BlockEntities"));

        // The same name again replaces the file.
        g.send(new ExportSelectionPayload(a, b, "SelectionExporterTest_opts", true, true));
        // The same path is read again, so the second export has overwritten the first file.
        blocks = blocksTag(out);
        assertEquals(Set.of("minecraft:cave_air", chest), blocks.getCompound("Palette").orElseThrow().keySet());
        ListTag entities = blocks.getList("BlockEntities").orElseThrow();
        assertEquals(1, entities.size());
        CompoundTag entity = entities.get(0).asCompound().orElseThrow();
        assertEquals("minecraft:chest", entity.getString("Id").orElseThrow());
        // Pos is relative to the box minimum: 31,0,30 minus 30,0,30 gives 1,0,0.
        assertArrayEquals(new int[] {1, 0, 0}, entity.getIntArray("Pos").orElseThrow());

        // Width, height and length are stored as shorts: 32767 fits, 32768 is refused.
        File wide = new File(AutoBuildPaths.EXPORT_DIR, "SelectionExporterTest_wide.schem");
        File wider = new File(AutoBuildPaths.EXPORT_DIR, "SelectionExporterTest_wider.schem");
        // Deleting first means the later assertFalse proves that the refused export wrote nothing.
        wider.delete();
        // x from 0 to 32766 gives a width of 32767, the largest value a short can hold.
        var lines = g.send(new ExportSelectionPayload(new BlockPos(0, 5, 0), new BlockPos(32766, 5, 0), "SelectionExporterTest_wide", false, false));
        assertTrue(has(lines, "Exported: SelectionExporterTest_wide.schem"), lines.toString());
        // z from 0 to 32767 gives a length of 32768, one past the short range, so the export is
        // refused with the size in the message.
        lines = g.send(new ExportSelectionPayload(new BlockPos(0, 5, 0), new BlockPos(0, 5, 32767), "SelectionExporterTest_wider", false, false));
        assertTrue(has(lines, "[chat] [AutoBuild] Export failed: Selection too large: 1x1x32768"), lines.toString());
        assertFalse(wider.exists());
        // Removes the one-block-high but very wide file that this test produced.
        wide.delete();
    }
}
