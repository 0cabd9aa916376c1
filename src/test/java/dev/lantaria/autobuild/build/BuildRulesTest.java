/*
 * Checks the build engine's rules end to end: placement order, paste modes and their undo steps,
 * survival payment and refunds, pauses on missing items or Adventure mode, chest pull, protected
 * blocks and the clear-area check, and rotation and flips. Each test starts its own game, writes a
 * small schematic, drives it with commands, settings payloads and ':wait' ticks, then reads world
 * blocks, inventory or container counts and PlayerBuildState flags. Cell (x, y, z) lands at world
 * (x + 2, y, z + 2) unless turned or flipped.
 */
package dev.lantaria.autobuild.build;

import static dev.lantaria.autobuild.TestGame.cells;
import static dev.lantaria.autobuild.TestGame.has;
import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.net.payload.preview.FlipXPreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.RotatePreviewPayload;
import dev.lantaria.autobuild.net.payload.settings.UpdateSettingsPayload;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules the build rests on (BuildEngine, UndoManager), each group through commands, payloads and ticks. */
class BuildRulesTest {

    /**
     * Adds up every inventory stack whose item id matches.
     */
    static int count(TestGame g, String id) {
        int n = 0;
        for (int i = 0; i < g.player().getInventory().getContainerSize(); i++) n += countIf(g.player().getInventory().getItem(i), id);
        return n;
    }

    static int countIn(TestGame g, int x, int y, int z, String id) {
        // The position must hold a container block, or the cast fails.
        Container c = (Container) g.level().getBlockEntity(new BlockPos(x, y, z));
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) n += countIf(c.getItem(i), id);
        return n;
    }

    private static int countIf(ItemStack s, String id) {
        // Empty stacks count zero whatever item they report.
        return !s.isEmpty() && BuiltInRegistries.ITEM.getKey(s.getItem()).toString().equals(id) ? s.getCount() : 0;
    }

    /** The settings screen's Apply: mode, speed, clear-area and chest pull (previews on, sounds off). */
    static List<String> settings(TestGame g, boolean perLayer, boolean instant, int speed, boolean clearArea, boolean pull, int radius) {
        // Goes through send, so the settings take effect after its tick and that tick's output is
        // returned.
        return g.send(new UpdateSettingsPayload(perLayer, instant, speed, true, true, true, false, clearArea, pull, radius));
    }

    static PlayerBuildState st(TestGame g) {
        return BuildStateManager.get(g.player());
    }

    @Test
    void chainsArePlacedAfterEverythingElse() throws Exception {
        // The chain is cell 0 and the stone cell 1, so a plain order would place the chain first.
        TestGame.writeSchem("BuildRulesTest_chain", 3, 2, 1, 1, cells("0,0,0", "minecraft:chain[axis=y]", "1,0,0", "minecraft:stone"));
        TestGame g = new TestGame();
        g.run("/gamemode creative", "/autobuild load BuildRulesTest_chain");
        // One block a tick, so each tick shows which block came next.
        settings(g, false, false, 20, false, false, 8);
        g.run("/autobuild start", ":wait 1");
        // After one tick only the stone at cell 1 stands.
        assertEquals("minecraft:stone", g.block(3, 0, 2));
        assertEquals("minecraft:air", g.block(2, 0, 2));
        assertTrue(has(g.run(":wait 1"), "Build completed."));
        // The placed chain reads back as minecraft:iron_chain, so the check is on that id.
        assertTrue(g.block(2, 0, 2).startsWith("minecraft:iron_chain[axis=y"));
    }

    @Test
    void pasteModesPlacePerBlockAtTheSpeedPerLayerOrAllAtOnce() throws Exception {
        TestGame.writeSchem("BuildRulesTest_modes", 3, 2, 2, 1, cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:stone",
                "0,1,0", "minecraft:stone", "1,1,0", "minecraft:stone"));
        TestGame g = new TestGame();
        g.run("/gamemode creative");

        // per block: speed 10 adds half a block of budget per tick
        g.run("/autobuild load BuildRulesTest_modes");
        settings(g, false, false, 10, false, false, 8);
        assertTrue(has(g.run("/autobuild start"), "Build started (per block), speed 10"));
        // Half a block of budget after the first tick places nothing.
        g.run(":wait 1");
        assertEquals("minecraft:air", g.block(2, 0, 2));
        // The budget reaches one whole block after the second tick.
        g.run(":wait 1");
        assertEquals("minecraft:stone", g.block(2, 0, 2));
        assertEquals("minecraft:air", g.block(3, 0, 2));
        // Four blocks at half a block a tick need eight ticks, and two have run.
        assertTrue(has(g.run(":wait 6"), "Build completed."));
        assertEquals("minecraft:stone", g.block(3, 1, 2));
        assertTrue(has(g.run("/autobuild undo all"), "Undone 4 step(s)."), "one undo step per placed block at this speed");

        // per layer: speed 20 gives one layer per tick
        g.run("/autobuild load BuildRulesTest_modes");
        settings(g, true, false, 20, false, false, 8);
        assertTrue(has(g.run("/autobuild start"), "Build started (per layer), speed 20"));
        List<String> lines = g.run(":wait 1");
        // Layer 0 is the two blocks at y 0, placed in one tick while y 1 stays empty.
        assertTrue(has(lines, "Layer 0 placed (2 blocks)"), lines.toString());
        assertEquals("minecraft:stone", g.block(3, 0, 2));
        assertEquals("minecraft:air", g.block(2, 1, 2));
        assertTrue(has(g.run(":wait 1"), "Build completed."));
        assertEquals("minecraft:stone", g.block(3, 1, 2));
        assertTrue(has(g.run("/autobuild undo all"), "Undone 2 step(s)."), "one undo step per layer");

        // instant: everything in the first tick, as one undo step
        g.run("/autobuild load BuildRulesTest_modes");
        // In instant mode the speed argument of 1 does not slow the build.
        settings(g, false, true, 1, false, false, 8);
        assertTrue(has(g.run("/autobuild start"), "Build started (instant)"));
        assertTrue(has(g.run(":wait 1"), "Build completed."));
        assertEquals("minecraft:stone", g.block(3, 1, 2));
        assertTrue(has(g.run("/autobuild undo 1"), "Undone 1 step(s)."));
        assertEquals("minecraft:air", g.block(2, 0, 2));
        assertEquals("minecraft:air", g.block(3, 1, 2));
    }

    @Test
    void survivalPaysBucketsPotsWaterloggedAndFireWhileSecondHalvesAreFree() throws Exception {
        TestGame.writeSchem("BuildRulesTest_pay", 3, 9, 2, 1, cells(
                "0,0,0", "minecraft:water",
                "1,0,0", "minecraft:lava",
                "2,0,0", "minecraft:potted_poppy",
                "3,0,0", "minecraft:oak_slab[type=bottom,waterlogged=true]",
                "4,0,0", "minecraft:red_bed[facing=east,part=foot]",
                "5,0,0", "minecraft:red_bed[facing=east,part=head]",
                "6,0,0", "minecraft:oak_door[facing=east,half=lower]",
                "6,1,0", "minecraft:oak_door[facing=east,half=upper]",
                "7,0,0", "minecraft:tall_grass[half=lower]",
                "7,1,0", "minecraft:tall_grass[half=upper]",
                "8,0,0", "minecraft:fire"));
        TestGame g = new TestGame();
        // Two water buckets, one for the water source and one for the waterlogged slab; bed, door
        // and grass are given once though each fills two cells.
        g.run("/give minecraft:water_bucket 2", "/give minecraft:lava_bucket 1", "/give minecraft:flower_pot 1", "/give minecraft:poppy 1",
                "/give minecraft:oak_slab 1", "/give minecraft:red_bed 1", "/give minecraft:oak_door 1", "/give minecraft:tall_grass 1",
                "/autobuild load BuildRulesTest_pay", "/autobuild start");
        // Five ticks at the default speed 80 are more than enough for the eleven cells.
        List<String> lines = g.run(":wait 5");
        assertTrue(has(lines, "Build completed."), lines.toString());
        assertEquals("minecraft:water[level=0]", g.block(2, 0, 2));
        assertEquals("minecraft:lava[level=0]", g.block(3, 0, 2));
        assertEquals("minecraft:potted_poppy", g.block(4, 0, 2));
        assertTrue(g.block(5, 0, 2).contains("waterlogged=true"), g.block(5, 0, 2));
        // The bed's head and the upper halves of door and grass are placed without their own item.
        assertTrue(g.block(7, 0, 2).contains("part=head"), g.block(7, 0, 2));
        assertTrue(g.block(8, 1, 2).contains("half=upper"), g.block(8, 1, 2));
        assertTrue(g.block(9, 1, 2).contains("half=upper"), g.block(9, 1, 2));
        assertEquals("minecraft:air", g.block(10, 0, 2), "fire is skipped without flint and steel");
        // every item went, one each; the three emptied buckets came back
        for (String id : List.of("water_bucket", "lava_bucket", "flower_pot", "poppy", "oak_slab", "red_bed", "oak_door", "tall_grass"))
            assertEquals(0, count(g, "minecraft:" + id), id);
        // Water, lava and the waterlogged slab each hand back an empty bucket.
        assertEquals(3, count(g, "minecraft:bucket"));

        // again with flint and steel: what already stands costs nothing, the fire is lit and the tool kept
        lines = g.run("/give minecraft:flint_and_steel 1", "/autobuild load BuildRulesTest_pay", "/autobuild start", ":wait 5");
        assertTrue(has(lines, "Build completed."), lines.toString());
        assertFalse(has(lines, "Missing"), lines.toString());
        assertTrue(g.block(10, 0, 2).startsWith("minecraft:fire"), g.block(10, 0, 2));
        // Lighting the fire uses the flint and steel but does not take it.
        assertEquals(1, count(g, "minecraft:flint_and_steel"));
    }

    @Test
    void missingItemsAndAdventurePauseTheBuildUntilStartAgain() throws Exception {
        TestGame.writeSchem("BuildRulesTest_pause", 3, 3, 1, 1, cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:potted_poppy",
                "2,0,0", "minecraft:oak_slab[type=bottom,waterlogged=true]"));
        TestGame g = new TestGame();
        g.run("/give minecraft:stone 1", "/give minecraft:flower_pot 1", "/give minecraft:oak_slab 1",
                "/autobuild load BuildRulesTest_pause", "/autobuild speed 20", "/autobuild start", ":wait 1");
        assertEquals("minecraft:stone", g.block(2, 0, 2));

        // The mode change is noticed on the next tick, which pauses the build instead of placing.
        List<String> lines = g.run("/gamemode adventure", ":wait 1");
        assertTrue(has(lines, "AutoBuild paused: Adventure mode."), lines.toString());
        assertTrue(st(g).paused && !st(g).pasting);
        // Adventure mode refuses a resume even though the build is paused.
        assertTrue(has(g.run("/autobuild start"), "AutoBuild is disabled in Adventure mode."));

        lines = g.run("/gamemode survival", "/autobuild start", ":wait 1");
        assertTrue(has(lines, "Build resumed (per block), speed 20"), lines.toString());
        assertTrue(has(lines, "Missing: Poppy. Build paused."), lines.toString());
        assertTrue(has(lines, "Tip: /autobuild start to continue after restocking."), lines.toString());
        assertTrue(st(g).paused && !st(g).pasting);
        // A potted plant needs both the pot and the plant; with the poppy missing neither is
        // taken.
        assertEquals(1, count(g, "minecraft:flower_pot"), "the pot is not taken while the plant is missing");
        assertEquals("minecraft:air", g.block(3, 0, 2));

        // Two ticks: one places the pot, the next hits the slab.
        lines = g.run("/give minecraft:poppy 1", "/autobuild start", ":wait 2");
        assertEquals("minecraft:potted_poppy", g.block(3, 0, 2));
        assertTrue(has(lines, "Missing: Water Bucket. Build paused."), lines.toString());
        // A waterlogged slab needs a water bucket as well; the slab stays in the inventory until
        // both are there.
        assertEquals(1, count(g, "minecraft:oak_slab"), "the slab is not taken while the water is missing");

        lines = g.run("/give minecraft:water_bucket 1", "/autobuild start", ":wait 2");
        assertTrue(has(lines, "Build completed."), lines.toString());
        assertTrue(g.block(4, 0, 2).contains("waterlogged=true"));
        assertEquals(0, count(g, "minecraft:oak_slab"));
    }

    @Test
    void chestPullTakesFromChestsTrappedChestsAndBarrelsWithinTheRadiusOnly() throws Exception {
        TestGame.writeSchem("BuildRulesTest_pull", 3, 4, 1, 1, cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:oak_planks",
                "2,0,0", "minecraft:bricks", "3,0,0", "minecraft:glass"));
        // Radius 3 around the player at 0 0 0.
        TestGame g = new TestGame(); // stands at 0 0 0
        g.run("/give minecraft:stone 1",
                "/setblock -3 0 0 minecraft:chest", "/item replace block -3 0 0 container.0 with minecraft:stone 1",
                "/setblock 0 0 -3 minecraft:trapped_chest", "/item replace block 0 0 -3 container.4 with minecraft:oak_planks 1",
                "/setblock -3 0 -3 minecraft:barrel", "/item replace block -3 0 -3 container.0 with minecraft:bricks 1",
                "/setblock -4 0 0 minecraft:chest", "/item replace block -4 0 0 container.0 with minecraft:glass 1",
                "/autobuild load BuildRulesTest_pull");
        // Speed 80, clear area off, chest pull on, radius 3.
        settings(g, false, false, 80, false, true, 3);
        List<String> lines = g.run("/autobuild start", ":wait 2");
        // The chest at -4 lies one block past the radius, so its glass is never found.
        assertTrue(has(lines, "Missing: Glass. Build paused."), "the chest one block beyond radius 3 is not searched: " + lines);
        assertEquals("minecraft:bricks", g.block(4, 0, 2));
        // The inventory stone went first, so the chest stone at -3 stays.
        assertEquals(0, count(g, "minecraft:stone"), "the inventory is used first");
        assertEquals(1, countIn(g, -3, 0, 0, "minecraft:stone"));
        assertEquals(0, countIn(g, 0, 0, -3, "minecraft:oak_planks"));
        // The barrel at -3 0 -3 is about 4.2 blocks away in a straight line yet was searched, so
        // the radius reaches by axis, a box rather than a sphere.
        assertEquals(0, countIn(g, -3, 0, -3, "minecraft:bricks"));
        assertEquals(1, countIn(g, -4, 0, 0, "minecraft:glass"));

        // with chest pull off, glass in a chest inside the radius is not used
        g.run("/item replace block -3 0 0 container.1 with minecraft:glass 1");
        settings(g, false, false, 80, false, false, 3);
        // With pull off the same glass is ignored.
        assertTrue(has(g.run("/autobuild start", ":wait 1"), "Missing: Glass. Build paused."));
        settings(g, false, false, 80, false, true, 3);
        // With pull back on, the resumed build takes the glass and finishes.
        assertTrue(has(g.run("/autobuild start", ":wait 1"), "Build completed."));
        assertEquals("minecraft:glass", g.block(5, 0, 2));
        assertEquals(0, countIn(g, -3, 0, 0, "minecraft:glass"));
    }

    @Test
    void protectedBlocksAndANonClearAreaRefuseTheBuildInSurvival() throws Exception {
        TestGame.writeSchem("BuildRulesTest_protect", 3, 2, 1, 1, cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:stone"));
        TestGame g = new TestGame();
        g.run("/give minecraft:stone 2", "/autobuild load BuildRulesTest_protect", "/autobuild speed 20");
        // Each id is placed at cell 1's spot, 3 0 2, and the start is refused before anything is
        // placed.
        for (String id : List.of("bedrock", "barrier", "end_portal_frame", "command_block", "chain_command_block",
                "repeating_command_block", "structure_block", "jigsaw", "vault", "light")) {
            List<String> lines = g.run("/setblock 3 0 2 minecraft:" + id, "/autobuild start");
            assertTrue(has(lines, "Cannot start build: protected block found at 3 0 2"), id + ": " + lines);
            // A refused start still sends the preview transform back.
            assertTrue(has(lines, "showPreview=true]"), lines.toString());
            assertFalse(st(g).pasting, id);
        }
        // one that appears during the build stops it, not as a resumable pause
        g.run("/setblock 3 0 2 minecraft:air", "/autobuild start", ":wait 1", "/setblock 3 0 2 minecraft:bedrock");
        List<String> lines = g.run(":wait 1");
        assertTrue(has(lines, "Cannot replace protected block at 3 0 2"), lines.toString());
        // Neither flag stays set: the build ended instead of pausing.
        assertFalse(st(g).pasting || st(g).paused);
        assertEquals("minecraft:bedrock", g.block(3, 0, 2));
        // Creative skips the protection (and pays nothing)
        lines = g.run("/gamemode creative", "/autobuild start", ":wait 2");
        assertTrue(has(lines, "Build completed."), lines.toString());
        assertEquals("minecraft:stone", g.block(3, 0, 2));
        // Creative took nothing, so the one stone left from the first survival block remains.
        assertEquals(1, count(g, "minecraft:stone"));

        // require a clear area: a matching block counts as clear, anything else refuses (checked before protection)
        g.run("/gamemode survival", "/autobuild load BuildRulesTest_protect");
        // Speed 80, clear area on, chest pull off.
        settings(g, false, false, 80, true, false, 8);
        lines = g.run("/setblock 3 0 2 minecraft:dirt", "/autobuild start");
        assertTrue(has(lines, "Cannot start build: area is not clear at 3 0 2"), lines.toString());
        lines = g.run("/setblock 3 0 2 minecraft:bedrock", "/autobuild start");
        assertTrue(has(lines, "Cannot start build: area is not clear at 3 0 2"), lines.toString());
        // The bedrock is reported as not clear rather than protected, since that check comes
        // first.
        assertFalse(has(lines, "protected"), lines.toString());
        lines = g.run("/setblock 3 0 2 minecraft:air", "/autobuild start", ":wait 1");
        assertTrue(has(lines, "Build completed."), lines.toString());
        // The one remaining stone went to 3 0 2.
        assertEquals(0, count(g, "minecraft:stone"), "the stone already standing at 2 0 2 cost nothing");
    }

    @Test
    void rotateAndFlipBeforeStartTurnPositionsAndStatesTogether() throws Exception {
        TestGame.writeSchem("BuildRulesTest_turn", 3, 2, 1, 1, cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:oak_stairs[facing=east]"));
        TestGame g = new TestGame();
        g.run("/gamemode creative", "/autobuild load BuildRulesTest_turn");
        // One payload is one quarter turn, reported back as rot=1.
        assertTrue(has(g.send(new RotatePreviewPayload()), "rot=1"));
        g.run("/autobuild start", ":wait 1");
        // a quarter turn takes +x to -z: the stairs land at the anchor facing north, the stone south of them
        assertTrue(g.block(2, 0, 2).startsWith("minecraft:oak_stairs[facing=north"), g.block(2, 0, 2));
        assertEquals("minecraft:stone", g.block(2, 0, 3));

        g.run("/autobuild undo all", "/autobuild load BuildRulesTest_turn");
        g.send(new FlipXPreviewPayload());
        g.run("/autobuild start", ":wait 1");
        // Mirroring on x swaps the two cells and turns east-facing stairs to face west.
        assertTrue(g.block(2, 0, 2).startsWith("minecraft:oak_stairs[facing=west"), g.block(2, 0, 2));
        assertEquals("minecraft:stone", g.block(3, 0, 2));

        // flip then turn: stairs west, turned a quarter to south, one block south of the stone
        g.run("/autobuild undo all", "/autobuild load BuildRulesTest_turn");
        g.send(new FlipXPreviewPayload());
        g.send(new RotatePreviewPayload());
        g.run("/autobuild start", ":wait 1");
        // The turn takes the flipped west-facing stairs to south and puts them on the +z side of
        // the stone.
        assertEquals("minecraft:stone", g.block(2, 0, 2));
        assertTrue(g.block(2, 0, 3).startsWith("minecraft:oak_stairs[facing=south"), g.block(2, 0, 3));
    }

    @Test
    void undoRefundsWhatStandsThereInSurvivalAndNothingInCreative() throws Exception {
        TestGame.writeSchem("BuildRulesTest_undo", 3, 3, 1, 1, cells("0,0,0", "minecraft:water", "1,0,0", "minecraft:stone",
                "2,0,0", "minecraft:stone"));
        TestGame g = new TestGame();
        // Four blocks a tick place all three cells in one tick, one undo step.
        g.run("/give minecraft:water_bucket 1", "/give minecraft:stone 2", "/autobuild load BuildRulesTest_undo", "/autobuild start", ":wait 2");
        // Placing the water emptied its bucket.
        assertEquals(1, count(g, "minecraft:bucket"));
        // The stone at cell 2 is replaced by something other than what was placed.
        g.run("/setblock 4 0 2 minecraft:piston_head");
        assertTrue(has(g.run("/autobuild undo all"), "Undone 1 step(s)."));
        assertEquals("minecraft:air", g.block(2, 0, 2));
        assertEquals("minecraft:air", g.block(4, 0, 2));
        // The water gives back a filled bucket while the empty bucket is kept, so the bucket count
        // stays 1.
        assertEquals(1, count(g, "minecraft:water_bucket"), "a water source gives back a water bucket");
        // The stone at cell 1 is refunded; the piston head at cell 2 gives nothing.
        assertEquals(1, count(g, "minecraft:stone"), "the piston head standing in the stone's place gives nothing");
        assertEquals(1, count(g, "minecraft:bucket"));

        g.run("/gamemode creative", "/autobuild load BuildRulesTest_undo", "/autobuild start", ":wait 2");
        // All three cells stand again; Creative paid nothing for them.
        assertEquals("minecraft:stone", g.block(4, 0, 2));
        assertTrue(has(g.run("/autobuild undo all"), "Undone 1 step(s)."));
        assertEquals("minecraft:air", g.block(3, 0, 2));
        // Creative undo refunds nothing, so all three counts are unchanged.
        assertEquals(List.of(1, 1, 1), List.of(count(g, "minecraft:water_bucket"), count(g, "minecraft:stone"), count(g, "minecraft:bucket")));
    }
}
