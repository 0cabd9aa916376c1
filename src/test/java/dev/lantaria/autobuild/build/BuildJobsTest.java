/*
 * Runs each build command the way a player would: the test gives items, loads a schematic and
 * starts it through command lines, lets ':wait' advance ticks, then checks world blocks, inventory
 * counts, printed lines and the player's PlayerBuildState. The anchor is 2 0 2, so schematic cell
 * (x, y, z) lands at (x + 2, y, z + 2). Speed is set in twentieths of a block per tick: 20 places
 * one block a tick, and 80 places four.
 */
package dev.lantaria.autobuild.build;

import static dev.lantaria.autobuild.TestGame.cells;
import static dev.lantaria.autobuild.TestGame.has;
import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.net.payload.settings.UpdateSettingsPayload;
import dev.lantaria.autobuild.net.payload.undo.UndoPayload;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One short test per build job S11-S19, run as a player runs them: commands in the host, then ticks. */
class BuildJobsTest {
    /**
     * Cells 0 to 3 land at x 2 to 5 on row z 2.
     */
    static final String ROW = "BuildJobsTest_row"; // four stone along +x

    /**
     * Written once before the tests; the class-name prefix keeps these files apart from other
     * classes' files in the shared folder.
     */
    @BeforeAll
    static void schematics() throws Exception {
        TestGame.writeSchem(ROW, 3, 4, 1, 1, cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:stone",
                "2,0,0", "minecraft:stone", "3,0,0", "minecraft:stone"));
        // Written as Sponge version 2 while ROW is version 3, so both layouts get loaded.
        TestGame.writeSchem("BuildJobsTest_mix", 2, 5, 1, 1, cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:stone",
                "2,0,0", "minecraft:stone", "3,0,0", "minecraft:oak_planks", "4,0,0", "minecraft:oak_planks"));
    }

    /**
     * Sums every inventory slot whose item id matches, across all stacks.
     */
    static int count(TestGame g, String id) {
        int n = 0;
        for (int i = 0; i < g.player().getInventory().getContainerSize(); i++) {
            ItemStack s = g.player().getInventory().getItem(i);
            if (!s.isEmpty() && BuiltInRegistries.ITEM.getKey(s.getItem()).toString().equals(id)) n += s.getCount();
        }
        return n;
    }

    static PlayerBuildState st(TestGame g) {
        return BuildStateManager.get(g.player());
    }

    @Test
    void s11StartBuildsAtTheAnchorAndPays() throws Exception {
        TestGame g = new TestGame();
        TestGame.writeSchem("BuildJobsTest_s11", 3, 2, 2, 1, cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:oak_planks",
                "0,1,0", "minecraft:oak_stairs[facing=east]"));
        // Exactly enough of each item for the three cells, so every count below ends at zero.
        g.run("/give minecraft:stone 3", "/give minecraft:oak_planks 1", "/give minecraft:oak_stairs 1", "/autobuild load BuildJobsTest_s11");
        List<String> lines = g.run("/autobuild start");
        assertTrue(has(lines, "Build started (per block), speed 80"), lines.toString());
        // start only queues the work; blocks appear on the next tick.
        assertEquals("minecraft:air", g.block(2, 0, 2), "nothing is placed before a tick");
        lines = g.run(":wait 3");
        assertTrue(has(lines, "Build completed."), lines.toString());
        assertEquals("minecraft:stone", g.block(2, 0, 2));
        assertEquals("minecraft:oak_planks", g.block(3, 0, 2));
        // Checked by prefix because the placed stairs carry more state properties than the
        // schematic gave.
        assertTrue(g.block(2, 1, 2).startsWith("minecraft:oak_stairs[facing=east"), g.block(2, 1, 2));
        assertEquals(List.of(2, 0, 0), List.of(count(g, "minecraft:stone"), count(g, "minecraft:oak_planks"), count(g, "minecraft:oak_stairs")));
        assertNull(st(g).schem, "a completed build unloads its schematic");
    }

    @Test
    void s12PauseHoldsTheBuildAndStartResumesIt() {
        TestGame g = new TestGame();
        // At speed 20 two ticks place cells 0 and 1, reaching x 3.
        g.run("/give minecraft:stone 4", "/autobuild load " + ROW, "/autobuild speed 20", "/autobuild start", ":wait 2");
        assertEquals("minecraft:stone", g.block(3, 0, 2));
        // Three ticks of waiting show the pause holds across ticks, not just for one.
        List<String> lines = g.run("/autobuild pause", ":wait 3");
        assertTrue(has(lines, "Build paused. Use /autobuild start to resume."), lines.toString());
        assertTrue(st(g).paused && !st(g).pasting);
        // x 4 is cell 2, the next block due.
        assertEquals("minecraft:air", g.block(4, 0, 2), "nothing placed while paused");
        lines = g.run("/autobuild start", ":wait 2");
        assertTrue(has(lines, "Build resumed (per block), speed 20"), lines.toString());
        assertTrue(has(lines, "Build completed."), lines.toString());
        // Two more ticks place cells 2 and 3; x 5 is the last block.
        assertEquals("minecraft:stone", g.block(5, 0, 2));
        assertEquals(0, count(g, "minecraft:stone"));
    }

    @Test
    void s13StopResetsTheProgress() {
        TestGame g = new TestGame();
        g.run("/give minecraft:stone 4", "/autobuild load " + ROW, "/autobuild speed 20", "/autobuild start", ":wait 2");
        List<String> lines = g.run("/autobuild stop", ":wait 2");
        assertTrue(has(lines, "Build stopped. Use /autobuild start to start again."), lines.toString());
        // Stop rewinds the cursor to 0 while the two blocks already placed stay.
        assertEquals(0, st(g).pasteCursor);
        assertFalse(st(g).pasting || st(g).paused);
        // The three ticks after the stop placed nothing further.
        assertEquals("minecraft:air", g.block(4, 0, 2));
        assertTrue(has(g.run("/autobuild stop"), "Nothing to stop."));
        lines = g.run("/autobuild start");
        assertTrue(has(lines, "Build started (per block)"), "a stopped build starts over, not resumes: " + lines);
    }

    @Test
    void aBuildPausedBeforeItsCountersMoveRefusesALoadAndCanBeStopped() throws Exception {
        String s = "minecraft:stone";
        TestGame.writeSchem("BuildJobsTest_cube", 3, 2, 2, 2, cells("0,0,0", s, "1,0,0", s, "0,0,1", s, "1,0,1", s,
                "0,1,0", s, "1,1,0", s, "0,1,1", s, "1,1,1", s));
        // Both paste modes are checked, each in a fresh game.
        for (boolean perLayer : new boolean[] {true, false}) {
            TestGame g = new TestGame();
            // With no stone per block pauses on the very first cell; per layer with two stones it
            // places two of layer 0's four and pauses, and in both cases the cursor and layer stay
            // 0.
            if (perLayer) g.run("/give minecraft:stone 2"); // layer 0 pauses after two blocks, per block at the first
            g.run("/autobuild load BuildJobsTest_cube");
            // Only perLayer varies; speed 80 and chest pull off.
            g.send(new UpdateSettingsPayload(perLayer, false, 80, true, true, true, false, false, false, 8));
            List<String> lines = g.run("/autobuild start", ":wait 2");
            assertTrue(has(lines, "Build paused.") && st(g).pasteCursor == 0 && st(g).currentLayerY == 0, lines.toString());
            // A paused build still counts as in progress, so a new load is refused.
            lines = g.run("/autobuild load " + ROW);
            assertTrue(has(lines, "A build is still in progress."), "per layer " + perLayer + ": " + lines);
            assertTrue(has(g.run("/autobuild stop"), "Build stopped."));
            // After stop the same load goes through.
            assertTrue(has(g.run("/autobuild load " + ROW), "Loaded " + ROW));
        }
    }

    @Test
    void s14UnloadDropsTheSchematicAndClearsThePreview() {
        TestGame g = new TestGame();
        g.run("/autobuild load " + ROW);
        List<String> lines = g.run("/autobuild unload");
        assertTrue(has(lines, "Schematic unloaded."), lines.toString());
        // Unloading sends an empty preview so the client stops drawing it.
        assertTrue(has(lines, "PreviewSchematicPayload[sizeX=0, sizeY=0, sizeZ=0, blocks=[]]"), lines.toString());
        assertNull(st(g).schem);
        // The start refusal repeats the command usage text exactly as printed.
        assertTrue(has(g.run("/autobuild start"), "No schematic loaded. Use /autobuild load < file> first."));

        // A paused build that is unloaded leaves the controls unlocked.
        g.run("/gamemode creative", "/autobuild load " + ROW, "/autobuild speed 20", "/autobuild start", ":wait 1", "/autobuild pause");
        g.run("/autobuild unload");
        // The unload clears the paused flag too.
        assertFalse(st(g).paused);
        // The menu reply still carries speed 20 set before the pause.
        assertTrue(has(g.run("/autobuild menu"), "pastePerTick=20,"));
    }

    @Test
    void s15UndoRestoresBlocksAndRefundsInSurvival() {
        TestGame g = new TestGame();
        // one block per tick gives one undo step per block; the last spot held dirt before
        g.run("/setblock 5 0 2 minecraft:dirt", "/give minecraft:stone 4", "/autobuild load " + ROW, "/autobuild speed 20",
                "/autobuild start", ":wait 1");
        // Undo is refused while a build is running.
        assertTrue(has(g.run("/autobuild undo 1"), "Build in progress. Use /autobuild stop first."));
        List<String> lines = g.run(":wait 4");
        assertTrue(has(lines, "Build completed."), lines.toString());
        assertEquals(0, count(g, "minecraft:stone"));

        // One block a tick made one undo step per block, so one step takes back only the last
        // block, x 5, and puts the dirt back.
        assertTrue(has(g.run("/autobuild undo 1"), "Undone 1 step(s)."));
        assertEquals("minecraft:dirt", g.block(5, 0, 2));
        assertEquals("minecraft:stone", g.block(4, 0, 2));
        // Survival refunds the stone taken off x 5.
        assertEquals(1, count(g, "minecraft:stone"));

        // The undo payload reaches the same undo through the network path.
        assertTrue(has(g.send(new UndoPayload(1)), "Undo: 1 step(s)."));
        assertEquals("minecraft:air", g.block(4, 0, 2));
        assertEquals(2, count(g, "minecraft:stone"));

        // Two steps were left; all takes both and a further all finds none.
        assertTrue(has(g.run("/autobuild undo all"), "Undone 2 step(s)."));
        assertEquals("minecraft:air", g.block(2, 0, 2));
        assertEquals("minecraft:air", g.block(3, 0, 2));
        assertEquals(4, count(g, "minecraft:stone"));
        assertTrue(has(g.run("/autobuild undo all"), "Undone 0 step(s)."));
    }

    @Test
    void s16PreviewOnOffSendsTheTransform() {
        TestGame g = new TestGame();
        g.run("/autobuild load " + ROW);
        List<String> lines = g.run("/autobuild preview off");
        assertTrue(has(lines, "Preview disabled."), lines.toString());
        // The transform goes to the client even with the preview off, with rotation 0 and no
        // flips.
        assertTrue(has(lines, "PreviewTransformPayload[anchor=BlockPos{x=2, y=0, z=2}, rot=0, flipX=false, flipZ=false, showPreview=false]"), lines.toString());
        assertFalse(st(g).showPreview);
        lines = g.run("/autobuild preview on");
        assertTrue(has(lines, "Preview enabled."), lines.toString());
        assertTrue(has(lines, "showPreview=true]"), lines.toString());
        assertTrue(st(g).showPreview);
    }

    @Test
    void s17SpeedIsSetAndOutOfRangeRefusedByTheParser() {
        TestGame g = new TestGame();
        // 400 is twenty blocks a tick.
        assertTrue(has(g.run("/autobuild speed 400"), "Paste speed set to 20 blocks/tick."));
        // 30 twentieths is 1.50 blocks a tick.
        assertTrue(has(g.run("/autobuild speed 30"), "Paste speed set to 1.50 blocks/tick."));
        assertTrue(has(g.run("/autobuild speed 1"), "Paste speed set to 0.05 blocks/tick."));
        // The stored value stays in twentieths, 1, not the 0.05 shown.
        assertEquals(1, st(g).pastePerTick);
        List<String> lines = g.run("/autobuild speed 0", "/autobuild speed 401");
        // Out-of-range values never reach the command; the argument parser rejects both with its
        // own messages.
        assertTrue(has(lines, "Integer must not be less than 1, found 0"), lines.toString());
        assertTrue(has(lines, "Integer must not be more than 400, found 401"), lines.toString());
        assertFalse(has(lines, "Paste speed set"), lines.toString());
        // The refused values leave the last good speed in place.
        assertEquals(1, st(g).pastePerTick);
    }

    @Test
    void s18MaterialsListsNeedHaveMissingAndCountsChestsWhenPullIsOn() {
        TestGame g = new TestGame();
        // The planks sit in a chest two blocks from the player, read only when chest pull is on.
        g.run("/give minecraft:stone 1", "/setblock -2 0 0 minecraft:chest",
                "/item replace block -2 0 0 container.0 with minecraft:oak_planks 5", "/autobuild load BuildJobsTest_mix");
        List<String> lines = g.run("/autobuild materials");
        assertTrue(has(lines, "Materials (Need / Have / Missing)"), lines.toString());
        // Need 3, one in the inventory, 2 missing.
        assertTrue(has(lines, "- Stone  3 / 1 / 2"), lines.toString());
        assertTrue(has(lines, "- Oak Planks  2 / 0 / 2"), lines.toString());
        // Missing is summed over blocks: 2 stone plus 2 planks.
        assertTrue(has(lines, "Total: 5  Missing: 4"), lines.toString());

        // Chest pull on, radius 8, clear area off.
        g.send(new UpdateSettingsPayload(false, false, 80, true, true, true, true, false, true, 8));
        lines = g.run("/autobuild materials");
        // Have counts all five planks in the chest, more than needed, so none are missing.
        assertTrue(has(lines, "- Oak Planks  2 / 5 / 0"), lines.toString());
        // Only the 2 stone remain missing.
        assertTrue(has(lines, "Total: 5  Missing: 2"), lines.toString());
    }

    @Test
    void s19MissingGivesItemsInCreativeOnly() {
        TestGame g = new TestGame();
        g.run("/autobuild load BuildJobsTest_mix");
        // Survival gets a refusal and no items.
        assertTrue(has(g.run("/autobuild missing"), "Creative only."));
        assertEquals(0, count(g, "minecraft:stone"));
        g.run("/gamemode creative");
        // The count is the full need, 3 stone and 2 planks, because the inventory was empty.
        assertTrue(has(g.run("/autobuild missing"), "Given missing items: 5"));
        assertEquals(3, count(g, "minecraft:stone"));
        assertEquals(2, count(g, "minecraft:oak_planks"));
    }
}
