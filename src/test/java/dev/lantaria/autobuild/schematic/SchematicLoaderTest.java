/*
 * These tests write schematic files in Sponge v3, Sponge v2 and litematic form through TestGame
 * helpers, then load them with /autobuild load. They compare the player's loaded blocks as a map
 * from "x,y,z" to the serialized state. The load helper also requires the success line with its
 * size, and assertLoadFails requires the exact error line. Together the tests cover equal results
 * across formats, error messages for malformed files, extension lookup, unknown ids and bad
 * property values, the legacy chain id, and the v3 fallback to one byte per block.
 */
package dev.lantaria.autobuild.schematic;

import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.build.BuildStateManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class SchematicLoaderTest {
    /**
     * Every file name starts with this prefix, which keeps it apart from other tests' files.
     */
    private static final String P = "SchematicLoaderTest_";

    /** Loads through the command and returns the blocks of the player's schematic as "x,y,z" -> state. */
    private static Map<String, String> load(TestGame g, String file, String loadedLine) {
        List<String> lines = g.run("/autobuild load " + file);
        assertTrue(TestGame.has(lines, "Loaded " + file + " (" + loadedLine + ")"), lines.toString());
        // A TreeMap keeps keys sorted, so a failure message lists the cells in a stable order.
        Map<String, String> m = new TreeMap<>();
        for (Schematic.BlockEntry e : BuildStateManager.get(g.player()).schem.blocks())
            m.put(e.relPos().getX() + "," + e.relPos().getY() + "," + e.relPos().getZ(), BlockStateParser.serialize(e.state()));
        return m;
    }

    private static void assertLoadFails(TestGame g, String file, String message) {
        List<String> lines = g.run("/autobuild load " + file);
        assertTrue(TestGame.has(lines, "[chat] [AutoBuild] Failed to load: " + message), file + " -> " + lines);
    }

    /**
     * Builds a Sponge palette from alternating state string and index pairs, for example
     * ("minecraft:air", 0, "minecraft:stone", 1). Any other argument types make the casts throw.
     */
    private static CompoundTag palette(Object... stateAndIndex) {
        CompoundTag t = new CompoundTag();
        for (int i = 0; i < stateAndIndex.length; i += 2) t.putInt((String) stateAndIndex[i], (Integer) stateAndIndex[i + 1]);
        return t;
    }

    @Test
    void spongeV3V2AndLitematicLoadTheSameBlocks() throws Exception {
        // Full serialized forms are expected because loaded states serialize with every property,
        // defaults included.
        String stairs = "minecraft:oak_stairs[facing=east,half=top,shape=straight,waterlogged=false]";
        String slab = "minecraft:oak_slab[type=top,waterlogged=false]";
        // 5x3x3 with 3 bits per litematic entry: the cell 1,1,1 (index 21) straddles two longs.
        Map<String, String> cells = TestGame.cells(
                "0,0,0", "minecraft:stone",
                "4,0,2", stairs,
                "1,1,1", "minecraft:oak_log[axis=x]",
                "3,2,0", slab,
                "0,2,2", "examplemod:copper_gear");
        // The arguments are version, then size x, y and z, then the cells.
        TestGame.writeSchem(P + "v3", 3, 5, 3, 3, cells);
        TestGame.writeSchem(P + "v2", 2, 5, 3, 3, cells);
        // With litematic index (y*3+z)*5+x, cell 1,1,1 is 21. At 3 bits per entry it uses bits 63
        // to 65, so the reader must join the last bit of one long with the first two of the next.
        TestGame.writeLitematic(P + "lite", 5, 3, 3, cells);
        TestGame g = new TestGame();

        Map<String, String> v3 = load(g, P + "v3.schem", "5x3x3");
        // Air cells give no entries, and the examplemod id loads like a vanilla one here.
        assertEquals(Map.of(
                "0,0,0", "minecraft:stone",
                "4,0,2", stairs,
                "1,1,1", "minecraft:oak_log[axis=x]",
                "3,2,0", slab,
                "0,2,2", "examplemod:copper_gear"), v3);
        assertEquals(v3, load(g, P + "v2.schem", "5x3x3"));
        assertEquals(v3, load(g, P + "lite.litematic", "5x3x3"));
    }

    @Test
    void loaderErrors() throws Exception {
        // Index 0 is air and index 1 is stone.
        CompoundTag pal = palette("minecraft:air", 0, "minecraft:stone", 1);
        // The arguments are version, size x, y and z, palette and data, and a null palette or data
        // leaves that tag out. An x size of 0 gives an invalid size.
        TestGame.writeSponge(P + "zero", 3, 0, 1, 1, pal, new byte[0]);
        TestGame.writeSponge(P + "v3nopal", 3, 1, 1, 1, null, new byte[] {1});
        TestGame.writeSponge(P + "v3nodata", 3, 1, 1, 1, pal, null);
        TestGame.writeSponge(P + "v2nopal", 2, 1, 1, 1, null, new byte[] {1});
        TestGame.writeSponge(P + "v2nodata", 2, 1, 1, 1, pal, null);
        // A 2x1x1 box needs two entries but is given one, which gives the "1 < 2" messages.
        TestGame.writeSponge(P + "v3small", 3, 2, 1, 1, pal, new byte[] {1});
        TestGame.writeSponge(P + "v2small", 2, 2, 1, 1, pal, new byte[] {1});
        // Regions is present but empty here, while the bare file has no Regions tag at all, and
        // each gives its own message.
        CompoundTag noRegions = new CompoundTag();
        noRegions.put("Regions", new CompoundTag());
        TestGame.write(P + "empty.litematic", noRegions);
        TestGame.write(P + "bare.litematic", new CompoundTag());
        TestGame.writeLitematic(P + "flat", 0, 1, 1, TestGame.cells());
        TestGame g = new TestGame();

        // Names are given without an extension, which the loader resolves.
        assertLoadFails(g, P + "zero", "Invalid schem size: 0x1x1");
        assertLoadFails(g, P + "v3nopal", "Missing Blocks/Palette");
        assertLoadFails(g, P + "v3nodata", "Missing Blocks/Data");
        assertLoadFails(g, P + "v2nopal", "Missing Palette");
        assertLoadFails(g, P + "v2nodata", "Missing BlockData");
        assertLoadFails(g, P + "v3small", "Blocks/Data too small (1 < 2)");
        assertLoadFails(g, P + "v2small", "BlockData too small (1 < 2)");
        assertLoadFails(g, P + "empty", "No Regions in litematic");
        assertLoadFails(g, P + "bare", "Missing Regions");
        assertLoadFails(g, P + "flat", "Invalid litematic size: 0x1x1");
        // Nothing is stored for the player after ten failed loads, so a failure never leaves a
        // partly loaded schematic.
        assertNull(BuildStateManager.get(g.player()), "no failed file may be loaded");
    }

    @Test
    void extensionIsOptionalAndSchemComesFirst() throws Exception {
        // Both formats share one base name but hold different blocks, so the loaded result shows
        // which file was chosen.
        TestGame.writeSchem(P + "both", 3, 1, 1, 1, TestGame.cells("0,0,0", "minecraft:stone"));
        TestGame.writeLitematic(P + "both", 2, 1, 1, TestGame.cells("0,0,0", "minecraft:bricks", "1,0,0", "minecraft:bricks"));
        TestGame.writeLitematic(P + "onlylite", 1, 1, 1, TestGame.cells("0,0,0", "minecraft:glass"));
        TestGame g = new TestGame();

        // With no extension, .schem is chosen even though a .litematic of the same name exists.
        assertEquals(Map.of("0,0,0", "minecraft:stone"), load(g, P + "both", "1x1x1"));
        assertEquals(Map.of("0,0,0", "minecraft:bricks", "1,0,0", "minecraft:bricks"), load(g, P + "both.litematic", "2x1x1"));
        // When only the .litematic exists, the bare name still finds it.
        assertEquals(Map.of("0,0,0", "minecraft:glass"), load(g, P + "onlylite", "1x1x1"));
    }

    @Test
    void unknownBlockIdsBecomeAirAndBadPropertyValuesAreIgnored() throws Exception {
        Map<String, String> cells = TestGame.cells(
                "0,0,0", "examplemod:no_such_block",
                "1,0,0", "minecraft:not_a_block[facing=east]",
                "2,0,0", "minecraft:oak_log[axis=sideways,colour=red]",
                "3,0,0", "minecraft:stone");
        TestGame.writeSchem(P + "unknown", 3, 4, 1, 1, cells);
        TestGame.writeLitematic(P + "unknown", 4, 1, 1, cells);
        TestGame g = new TestGame();

        // Both unknown ids are dropped like air. The log ignores axis=sideways and the unknown
        // colour property and keeps its default axis=y.
        Map<String, String> expected = Map.of("2,0,0", "minecraft:oak_log[axis=y]", "3,0,0", "minecraft:stone");
        assertEquals(expected, load(g, P + "unknown.schem", "4x1x1"));
        assertEquals(expected, load(g, P + "unknown.litematic", "4x1x1"));
    }

    @Test
    void onlyTheChainIdTakesTheLegacyChainPath() throws Exception {
        Map<String, String> cells = TestGame.cells(
                "0,0,0", "minecraft:chain[axis=x]",
                "1,0,0", "minecraft:chain_command_block[conditional=true,facing=up]");
        TestGame.writeSchem(P + "chains", 3, 2, 1, 1, cells);
        TestGame.writeLitematic(P + "chains", 2, 1, 1, cells);
        TestGame g = new TestGame();
        Map<String, String> loaded = load(g, P + "chains.schem", "2x1x1");
        // "minecraft:chain" loads as iron_chain with its axis kept, and startsWith allows the
        // properties that follow.
        assertTrue(loaded.get("0,0,0").startsWith("minecraft:iron_chain[axis=x"), loaded.toString());
        // An id that merely starts with "chain" is not remapped.
        assertEquals("minecraft:chain_command_block[conditional=true,facing=up]", loaded.get("1,0,0"));
        assertEquals(loaded, load(g, P + "chains.litematic", "2x1x1"), "a .litematic maps the legacy id too");
    }

    @Test
    void v3DataFallsBackToOneBytePerBlock() throws Exception {
        // As varints the bytes 200, 1, 0 read as two entries (200 and 0); as single bytes they are 200, 1, 0.
        CompoundTag pal = palette("minecraft:air", 0, "minecraft:bricks", 1, "minecraft:stone", 200);
        // Three bytes for a 3x1x1 box: read as varints they give only two entries.
        byte[] data = {(byte) 200, 1, 0};
        TestGame.writeSponge(P + "bytes3", 3, 3, 1, 1, pal, data);
        TestGame.writeSponge(P + "bytes2", 2, 3, 1, 1, pal, data);
        // The 4x1x1 box matches neither count, because the varint count is 2 and the byte count is
        // 3. So the error reports the varint count, 2 < 4.
        TestGame.writeSponge(P + "bytes3short", 3, 4, 1, 1, pal, data);
        TestGame g = new TestGame();

        // Read as single bytes, 200 is stone at x 0, 1 is bricks at x 1, and 0 is air at x 2,
        // which is not listed.
        assertEquals(Map.of("0,0,0", "minecraft:stone", "1,0,0", "minecraft:bricks"), load(g, P + "bytes3", "3x1x1"));
        // Sponge v2 has no such fallback, and v3 takes it only when the byte count matches the volume.
        assertLoadFails(g, P + "bytes2", "BlockData too small (2 < 3)");
        assertLoadFails(g, P + "bytes3short", "Blocks/Data too small (2 < 4)");
    }
}
