/*
 * Checks the build keys and the preview mover tool by reading the player's PlayerBuildState after
 * each input. Every test first calls loaded(), which places a two-block row at the default anchor
 * 2,0,2 and waits out any cooldown left over from an earlier game. Tool presses go through
 * click(), which waits past the two-tick cooldown so that each press counts as new. The tests then
 * compare the anchor, the rotation and the flip flags with their expected values.
 */
package dev.lantaria.autobuild.client.keybinds;

import static dev.lantaria.autobuild.TestGame.cells;
import static dev.lantaria.autobuild.TestGame.has;
import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.client.menus.AutoBuildOverlayScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Client jobs C7 (keys) and C8 (preview mover tool), and MoverInputHandler's look direction and cooldown. */
class KeyJobsTest {
    /**
     * Used both as the file name and as the argument to /autobuild load.
     */
    private static final String NAME = "KeyJobsTest_row";

    @BeforeAll
    static void schematic() throws Exception {
        // Two cells along x, stone at 0 and planks at 1, so a build at 2,0,2 puts stone at 2,0,2
        // and planks at 3,0,2.
        TestGame.writeSchem(NAME, 3, 2, 1, 1, cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:oak_planks"));
    }

    /** Loaded at the default anchor 2,0,2; the wait lets a mover cooldown left from an earlier game run out. */
    private static PlayerBuildState loaded(TestGame g, String... before) {
        // Setup commands such as giving a tool or changing game mode run before the load.
        g.run(before);
        List<String> lines = g.run("/autobuild load " + NAME, ":wait 6");
        assertTrue(has(lines, "Loaded " + NAME), lines.toString());
        return BuildStateManager.get(g.player());
    }

    /** A tool click; the wait covers the 2-tick cooldown, so the next click is seen as a new press. */
    private static void click(TestGame g, String keys) {
        g.run(":key " + keys, ":wait 3");
    }

    @Test
    void c7_arrowsPageKeysRotateFlipAndMoveToPlayerMoveThePreview() {
        TestGame g = new TestGame();
        PlayerBuildState st = loaded(g);
        // Traced from 2,0,2: left is x-1, up is z-1, raise is y+1, right is x+1, down is z+1,
        // lower is y-1. So up and down move along z, and the six moves end back at 2,0,2.
        String[][] moves = {{"left", "1,0,2"}, {"up", "1,0,1"}, {"raise", "1,1,1"},
                {"right", "2,1,1"}, {"down", "2,1,2"}, {"lower", "2,0,2"}};
        for (String[] m : moves) {
            g.run(":key " + m[0], ":wait 2");
            assertEquals(m[1], st.anchor.getX() + "," + st.anchor.getY() + "," + st.anchor.getZ(), m[0]);
        }
        // The six-tick waits cover the rotate and flip cooldown, so each key acts exactly once.
        g.run(":key rotate", ":wait 6");
        assertEquals(1, st.rot);
        g.run(":key flipx", ":wait 6");
        assertTrue(st.flipX && !st.flipZ);
        g.run(":key flipz", ":wait 6");
        assertTrue(st.flipX && st.flipZ);
        // After the teleport, movetoplayer sets the anchor to the player's block, 7,0,-3.
        g.run("/tp 7 0 -3", ":key movetoplayer", ":wait 4");
        assertEquals(new BlockPos(7, 0, -3), st.anchor);
    }

    @Test
    void c7_startKeyBuildsAndRightAltOpensTheOverlay() {
        TestGame g = new TestGame();
        PlayerBuildState st = loaded(g, "/gamemode creative");
        List<String> lines = g.run(":key start", ":wait 3");
        // At 80 blocks per tick, both blocks are placed within the three-tick wait, at the
        // positions traced from the schematic's cells.
        assertTrue(has(lines, "[chat] [AutoBuild] Build started (per block), speed 80"), lines.toString());
        assertEquals("minecraft:stone", g.block(2, 0, 2));
        assertEquals("minecraft:oak_planks", g.block(3, 0, 2));
        assertNull(Minecraft.getInstance().screen);
        g.run(":key mainmenu", ":wait 1");
        assertInstanceOf(AutoBuildOverlayScreen.class, Minecraft.getInstance().screen);
        // The two-block build has finished, so it is no longer pasting.
        assertFalse(st.pasting);
    }

    @Test
    void c8_moverToolNudgesRotatesAndFlipsButNeverMines() {
        TestGame g = new TestGame();
        PlayerBuildState st = loaded(g, "/autobuild give previewtool", ":slot 0", "/setblock 4 0 0 minecraft:stone", ":look 4 0 0");
        // Facing east at the stone, looking 16 degrees down: a level push along +x.
        click(g, "attack");
        // Attack pushes the anchor one block along +x, and use pulls it back.
        assertEquals(new BlockPos(3, 0, 2), st.anchor);
        click(g, "use");
        assertEquals(new BlockPos(2, 0, 2), st.anchor);
        click(g, "sneak+use");
        assertEquals(1, st.rot);
        click(g, "sneak+attack");
        // One quarter turn plus three quarter turns is four, which wraps back to 0.
        assertEquals(0, st.rot, "three quarter turns");
        click(g, "sprint+attack");
        assertTrue(st.flipX && !st.flipZ);
        click(g, "sprint+use");
        assertTrue(st.flipX && st.flipZ);
        // Rotating and flipping leave the anchor where the last nudge put it.
        assertEquals(new BlockPos(2, 0, 2), st.anchor);
        // The clicks went to the stone (survival): it was not mined.
        assertEquals(new BlockPos(4, 0, 0), ((BlockHitResult) Minecraft.getInstance().hitResult).getBlockPos());
        assertEquals("minecraft:stone", g.block(4, 0, 0));
    }

    /** A steep look moves along y (left pushes, right pulls), a level one along the facing; held keys repeat every 3 ticks. */
    @Test
    void moverDirectionFollowsTheLookAndInputWaitsOutItsCooldown() {
        TestGame g = new TestGame();
        PlayerBuildState st = loaded(g, "/autobuild give previewtool", ":slot 0");
        // The direction is mostly north with a slight downward tilt, so it counts as level and
        // moves z by -1.
        g.run(":look 0 -1 -4");
        click(g, "attack");
        assertEquals(new BlockPos(2, 0, 1), st.anchor, "facing north");
        g.run(":look 0 -1 0");
        click(g, "attack");
        // Looking straight down, attack moves y by -1, the two uses then add 2 to reach y 1, and
        // looking straight up, attack adds 1 to reach y 2.
        assertEquals(new BlockPos(2, -1, 1), st.anchor, "straight down, pushed");
        click(g, "use");
        click(g, "use");
        assertEquals(new BlockPos(2, 1, 1), st.anchor, "straight down, pulled");
        g.run(":look 0 5 0");
        click(g, "attack");
        assertEquals(new BlockPos(2, 2, 1), st.anchor, "straight up, pushed");

        // Held 7 ticks: nudges on ticks 1, 4 and 7 (each nudge skips the next 2).
        g.run(":key left 7", ":wait 1");
        // Three nudges of x-1 each take x from 2 to -1.
        assertEquals(new BlockPos(-1, 2, 1), st.anchor);
        // A second rotate inside the 6-tick cooldown stays queued and turns once it ends.
        g.run(":wait 2", ":key rotate", ":key rotate", ":wait 2");
        // Two ticks after the first press, only one turn has happened; the second waits for the
        // cooldown to end.
        assertEquals(1, st.rot);
        g.run(":wait 5");
        assertEquals(2, st.rot);
    }
}
