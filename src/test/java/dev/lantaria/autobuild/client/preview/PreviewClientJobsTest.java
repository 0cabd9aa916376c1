/*
 * Checks the client's preview state and its ghost rendering against payloads and commands from the
 * server. Each test loads a small schematic written once before all tests, then sends preview
 * payloads or runs commands. It reads the shared PreviewClientState directly, or the ":frame" line
 * that reports the ghost count and the world box they cover. Transforms apply around the anchor
 * (2,0,2): nudges move the anchor, while flips and quarter turns move the cells inside the
 * schematic's box.
 */
package dev.lantaria.autobuild.client.preview;

import static dev.lantaria.autobuild.TestGame.cells;
import static dev.lantaria.autobuild.TestGame.has;
import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.net.payload.filter.UpdateBlockFilterPayload;
import dev.lantaria.autobuild.net.payload.filter.UpdateBlockReplacementsPayload;
import dev.lantaria.autobuild.net.payload.preview.FlipXPreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.NudgePreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.RotatePreviewPayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Client jobs C1 (preview state from the server) and C2 (ghost preview), and the surface-block rule. */
class PreviewClientJobsTest {
    /**
     * One shared client state: every test reads the same instance.
     */
    private static final PreviewClientState ST = PreviewClientState.INSTANCE;

    /** 3 wide, 2 long: stone at x=0 and oak planks at x=1 on the z=0 row; the rest is air. */
    @BeforeAll
    static void schematics() throws Exception {
        // Cells are given as "x,y,z" strings paired with block ids.
        TestGame.writeSchem("PreviewClientJobsTest_pair", 3, 3, 1, 2,
                cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:oak_planks"));
        Map<String, String> cube = new LinkedHashMap<>();
        // Index i maps to x = i % 3, y = i / 9, z = i / 3 % 3. For i = 13 this gives x = 1, y = 1
        // and z = 4 % 3 = 1, the centre, which is the only stone; the other 26 cells are glass.
        for (int i = 0; i < 27; i++) cube.put(i % 3 + "," + i / 9 + "," + i / 3 % 3, i == 13 ? "minecraft:stone" : "minecraft:glass");
        TestGame.writeSchem("PreviewClientJobsTest_cube", 3, 3, 3, 3, cube);
    }

    private static TestGame loaded(String name) {
        TestGame g = new TestGame();
        // The one-tick wait lets the load payloads reach the client before "Loaded" is checked.
        List<String> lines = g.run("/autobuild load " + name, ":wait 1");
        assertTrue(has(lines, "Loaded " + name), lines.toString());
        return g;
    }

    @Test
    void c1_serverPayloadsFillAndMoveThePreviewState() {
        TestGame g = loaded("PreviewClientJobsTest_pair");
        assertEquals(2, ST.blocks.size());
        assertEquals(List.of(3, 1, 2), List.of(ST.sizeX, ST.sizeY, ST.sizeZ));
        assertEquals(new BlockPos(2, 0, 2), ST.anchor);
        assertTrue(ST.showPreview && ST.hasSchematic() && ST.rot == 0 && !ST.flipX && !ST.flipZ);

        // The nudge moves the anchor from (2,0,2) by (1,0,-1) to (3,0,1).
        g.send(new NudgePreviewPayload(1, 0, -1));
        g.send(new RotatePreviewPayload());
        g.send(new FlipXPreviewPayload());
        assertEquals(new BlockPos(3, 0, 1), ST.anchor);
        assertTrue(ST.rot == 1 && ST.flipX && !ST.flipZ);

        g.send(new UpdateBlockFilterPayload(List.of("minecraft:stone")));
        // The two lists pair up by index into one map entry, planks to glass.
        g.send(new UpdateBlockReplacementsPayload(List.of("minecraft:oak_planks"), List.of("minecraft:glass")));
        assertEquals(List.of("minecraft:stone"), List.copyOf(ST.disabledBlockIds));
        assertEquals(Map.of("minecraft:oak_planks", "minecraft:glass"), ST.blockReplacements);

        g.run("/autobuild preview off", ":wait 1");
        assertFalse(ST.showPreview);
        g.run("/autobuild unload", ":wait 1");
        assertTrue(ST.blocks.isEmpty() && ST.disabledBlockIds.isEmpty() && ST.blockReplacements.isEmpty());
        assertFalse(ST.hasSchematic());
    }

    @Test
    void c2_ghostBlocksAtTheAnchorTurnWithThePreviewAndHideWhenFilteredOrOff() {
        TestGame g = loaded("PreviewClientJobsTest_pair");
        // The two blocks at x 0 and 1, placed from the anchor x 2, cover x 2..3.
        assertTrue(has(g.run(":frame"), "ghost blocks: 2, box 2, 0, 2 -> 3, 0, 2"));
        // Flip X mirrors across the 3-wide box: stone x=2, planks x=1.
        g.send(new FlipXPreviewPayload());
        // After the flip, stone at x 2 and planks at x 1 land at world x 3..4.
        assertTrue(has(g.run(":frame"), "ghost blocks: 2, box 3, 0, 2 -> 4, 0, 2"));
        // A quarter turn after the flip: (x, z) -> (z, 2 - x), so the row runs along z.
        g.send(new RotatePreviewPayload());
        List<String> frame = g.run(":frame");
        // The flipped cells (2,0) and (1,0) turn into (0,0) and (0,1), so x stays at 2 and z
        // covers 2..3.
        assertTrue(has(frame, "ghost blocks: 2, box 2, 0, 2 -> 2, 0, 3"), frame.toString());

        g.send(new UpdateBlockFilterPayload(List.of("minecraft:oak_planks")));
        frame = g.run(":frame");
        // With planks filtered out, only the stone at (2,0,2) is drawn.
        assertTrue(has(frame, "ghost blocks: 1, box 2, 0, 2 -> 2, 0, 2"), frame.toString());

        g.run("/autobuild preview off", ":wait 1");
        assertTrue(has(g.run(":frame"), "ghost blocks: 0"));
    }

    /** Enclosed blocks are left out of the surface list; the frame draws the 26 shell blocks. */
    @Test
    void surfaceBlocksDropEnclosedOnesAndTheFrameDrawsTheShell() {
        TestGame g = loaded("PreviewClientJobsTest_cube");
        assertEquals(27, ST.blocks.size());
        // Only the centre (1,1,1) is dropped, because all six of its neighbours are filled.
        assertEquals(26, ST.surfaceBlocks.size());
        assertFalse(ST.surfaceBlocks.stream().anyMatch(e -> e.relPos.equals(new BlockPos(1, 1, 1))));
        List<String> frame = g.run(":frame");
        // Cells 0..2 on every axis from the anchor (2,0,2) cover 2..4, 0..2 and 2..4.
        assertTrue(has(frame, "ghost blocks: 26, box 2, 0, 2 -> 4, 2, 4"), frame.toString());
    }
}
