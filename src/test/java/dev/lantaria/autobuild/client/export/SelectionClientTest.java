/*
 * Checks that the client's selection corners follow both the server's pos1/pos2 commands and
 * clicks with the selection wand. SelectionManager keeps the corners in static state that outlives
 * each game, so every test clears it before starting. The first test reads the drawn outline with
 * ":frame" after each corner is set. The second compares the wand with a plain golden hoe that
 * lacks the tool's custom data.
 */
package dev.lantaria.autobuild.client.export;

import static dev.lantaria.autobuild.TestGame.has;
import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;

import java.util.List;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Client jobs C3 (selection outline) and C9 (selection wand). The selection is client-wide, so each test clears it first. */
class SelectionClientTest {

    @Test
    void c3_outlineBoxCoversBothCornersSetOnTheServer() {
        SelectionManager.clear();
        TestGame g = new TestGame();
        List<String> lines = g.run("/setblock 3 0 0 minecraft:stone", ":look 3 0 0", "/autobuild pos1", ":wait 1");
        assertTrue(has(lines, "[chat] [AutoBuild] Pos1 set to 3, 0, 0"), lines.toString());
        assertEquals(new BlockPos(3, 0, 0), SelectionManager.getPos1());
        // With only one corner set, no outline is drawn.
        assertTrue(has(g.run(":frame"), "selection outline: none"));

        g.run("/setblock 5 1 4 minecraft:stone", ":look 5 1 4", "/autobuild pos2", ":wait 1");
        assertEquals(new BlockPos(5, 1, 4), SelectionManager.getPos2());
        // Whole blocks: the far faces sit one past the larger corner.
        List<String> frame = g.run(":frame");
        // Corners 3,0,0 and 5,1,4 give the minimum 3,0,0 and the maximum plus one, 6,2,5.
        assertTrue(has(frame, "selection outline: box 3, 0, 0 -> 6, 2, 5"), frame.toString());
    }

    @Test
    void c9_wandClicksSetTheCornersWithoutMiningAndAPlainHoeIsNoWand() {
        SelectionManager.clear();
        TestGame g = new TestGame();
        // The wand goes into slot 0 and the hoe from /give into slot 1; the two stones are the
        // click targets for each corner.
        g.run("/autobuild give selectiontool", "/give minecraft:golden_hoe", ":slot 0",
                "/setblock 3 0 0 minecraft:stone", "/setblock 0 0 3 minecraft:stone");
        List<String> lines = g.run(":look 3 0 0", ":key attack");
        // Exactly one Pos1 line, and it comes from the client, unlike the "[chat]" line that the
        // pos1 command produces.
        assertEquals(List.of("[client] [AutoBuild] Pos1 set to 3, 0, 0"),
                lines.stream().filter(l -> l.contains("Pos1")).toList());
        lines = g.run(":look 0 0 3", ":key use");
        assertTrue(has(lines, "[client] [AutoBuild] Pos2 set to 0, 0, 3"), lines.toString());
        assertEquals(new BlockPos(3, 0, 0), SelectionManager.getPos1());
        assertEquals(new BlockPos(0, 0, 3), SelectionManager.getPos2());
        assertEquals("minecraft:stone", g.block(3, 0, 0), "the wand does not mine (survival)");

        // Slot 1 holds a golden hoe without the tool's custom data: the click mines as usual.
        lines = g.run(":slot 1", ":look 3 0 0", ":key attack");
        assertFalse(has(lines, "Pos1"), lines.toString());
        // The block is now air: the plain hoe broke it.
        assertEquals("minecraft:air", g.block(3, 0, 0));
    }
}
