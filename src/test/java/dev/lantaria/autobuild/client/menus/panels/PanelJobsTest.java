/*
 * Drives the overlay's build, settings, block-filter and export panels through scripted input,
 * then checks the results on the server's PlayerBuildState, on SelectionManager and in the world.
 * Each test opens a game at a window size and starting panel, opens the overlay with ":key
 * mainmenu" and acts on it with clicks, keys and typing. The two helpers turn a ":screen" dump
 * into click commands: one for drawn text, one for a numbered widget. The later tests pin down
 * draft rules: edits stay local until Apply or Start Build, survive tab switches, and Reset and
 * the server's build lock override them.
 */
package dev.lantaria.autobuild.client.menus.panels;

import static dev.lantaria.autobuild.client.menus.OverlayScreenTest.HUT_PATH;
import static dev.lantaria.autobuild.client.menus.OverlayScreenTest.game;
import static dev.lantaria.autobuild.client.menus.OverlayScreenTest.pos;
import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.client.export.SelectionManager;
import dev.lantaria.autobuild.client.preview.PreviewClientState;
import dev.lantaria.autobuild.schematic.Schematic;
import dev.lantaria.autobuild.schematic.SchematicLoader;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The overlay's panels (G6-G9): build controls, settings, block filters, create/export. */
class PanelJobsTest {

    /** A ":clickat" line inside the drawn text (a hand-drawn row or button). */
    private static String click(List<String> screen, String text) {
        // pos gives the drawn text's top-left corner, or null when the text is not on screen; the
        // assertion prints the whole screen so a failure shows what was drawn instead.
        int[] p = pos(screen, text);
        assertNotNull(p, "no \"" + text + "\" on screen:\n" + String.join("\n", screen));
        // The 10 and 4 pixel offsets move the click inside the text rather than onto its corner:
        // text drawn at 100,50 becomes ":clickat 110 54".
        return ":clickat " + (p[0] + 10) + " " + (p[1] + 4);
    }

    /** ":click #n" for the one widget whose ":screen" line holds the fragment (e.g. an EditBox's hint). */
    private static String widget(List<String> screen, String fragment) {
        // Widget lines in the dump start with "#" and the widget number. Exactly one line must
        // match, because a fragment found on two widgets would make the click ambiguous.
        List<String> found = screen.stream().filter(l -> l.startsWith("#") && l.contains(fragment)).toList();
        assertEquals(1, found.size(), fragment + " in\n" + String.join("\n", screen));
        // The number runs from after the "#" to the first space, so "#7 EditBox ..." becomes
        // ":click 7".
        return ":click " + found.get(0).substring(1, found.get(0).indexOf(' '));
    }

    @Test
    void g6BuildControlsRunStartPauseStopAndUndo() throws Exception {
        TestGame g = game(640, 360, "COMMANDS");
        // Speed 1 keeps the build slow enough for Pause to catch it part way through. The three
        // stone make the undo refund visible in slot 0.
        g.run("/autobuild load " + HUT_PATH, "/autobuild speed 1", "/give minecraft:stone 3", ":key mainmenu", ":wait 1");
        // 25 ticks is enough for the first block to land at the anchor (2,0,2).
        g.run(":click Start Build", ":wait 25");
        PlayerBuildState st = BuildStateManager.get(g.player());
        assertTrue(st.pasting);
        assertEquals("minecraft:stone", g.block(2, 0, 2));

        g.run(":click Pause", ":wait 1");
        // Pause must keep the cursor above zero so the build can go on from where it stopped;
        // Stop, below, resets it to 0.
        assertTrue(st.paused && !st.pasting && st.pasteCursor > 0);
        // Start Build on a paused build resumes it instead of starting over.
        assertTrue(TestGame.has(g.run(":click Start Build", ":wait 1"), "Build resumed (per block)"));
        assertTrue(st.pasting);
        g.run(":click Stop", ":wait 1");
        assertFalse(st.pasting);
        assertEquals(0, st.pasteCursor);

        // Undo (all) clears the placed block and gives the stone back, so slot 0 holds all 3
        // again.
        g.run(":click Undo (all)", ":wait 1");
        assertEquals("minecraft:air", g.block(2, 0, 2));
        assertTrue(TestGame.has(g.run(":inv"), "slot 0: 3 minecraft:stone"), "the stone is refunded");
    }

    @Test
    void g7SettingsApplySendsModeSpeedTogglesAndRadius() throws Exception {
        TestGame g = game(640, 360, "SETTINGS");
        g.run(":key mainmenu", ":wait 1");
        // Each click only changes the local draft: Mode moves on to Per Layer, the speed to 201,
        // both toggles flip and the radius goes to 17. The labels below show these drafts, and
        // Apply stays active.
        g.run(":click Mode", ":click layers/sec", ":click Preview: ON", ":click Chest Pull", ":click Chest Radius");
        List<String> s = g.run(":screen");
        // "\"Apply\" at" appears only for an active button that has a position; an inactive one is
        // listed as "inactive".
        for (String label : List.of("\"Mode: Per Layer\"", "\"201 layers/sec\"", "\"Preview: OFF\"", "\"Chest Pull: ON\"", "\"Chest Radius: 17\"", "\"Apply\" at"))
            assertTrue(TestGame.has(s, label), label + " in\n" + String.join("\n", s));

        // Apply sends every draft at once; two ticks give the server time to answer with the
        // action-bar message.
        List<String> out = g.run(":click Apply", ":wait 2");
        assertTrue(TestGame.has(out, "[action bar] [AutoBuild] Settings updated."), String.join("\n", out));
        PlayerBuildState st = BuildStateManager.get(g.player());
        // Per Layer is the only mode in which perLayer is set and instant is clear.
        assertTrue(st.perLayer && !st.instant);
        assertEquals(201, st.pastePerTick);
        assertFalse(st.showPreview);
        assertTrue(st.pullFromNearbyChests);
        assertEquals(17, st.chestPullRadius);
        // Once applied, the drafts equal the server's values, so Apply has nothing left to send
        // and goes inactive.
        assertTrue(TestGame.has(g.run(":screen"), "\"Apply\" inactive"), "applied: nothing left to apply");
    }

    @Test
    void g8BlockFiltersToggleEnableDisableAllAndReplaceWithTheHeldBlock() throws Exception {
        TestGame g = game(640, 360, "BLOCK_FILTER");
        g.run("/autobuild load " + HUT_PATH, "/give minecraft:bricks", ":wait 1", ":key mainmenu", ":wait 1");
        PlayerBuildState st = BuildStateManager.get(g.player());
        List<String> s = g.run(":screen");
        // A left click on a block's row toggles that block in the disabled set.
        g.run(click(s, "Glass"), ":wait 2");
        assertEquals(Set.of("minecraft:glass"), st.disabledBlockIds);
        s = g.run(":screen");
        // The disabled row is marked SKIP, and the counter reflects the hut's 3 block types with 1
        // of them off.
        assertNotNull(pos(s, "SKIP"));
        assertNotNull(pos(s, "Block types: 3   Disabled: 1"));

        // The old screen s is reused because the Disable All and Enable All buttons stay in place.
        g.run(click(s, "Disable All"), ":wait 2");
        assertEquals(Set.of("minecraft:glass", "minecraft:oak_planks", "minecraft:stone"), st.disabledBlockIds);
        g.run(click(s, "Enable All"), ":wait 2");
        assertTrue(st.disabledBlockIds.isEmpty());

        // A right click replaces the block with the held one; the bricks from /give are in hand.
        g.run(click(g.run(":screen"), "Stone") + " right", ":wait 2");
        // The server keys replacements by block id.
        assertEquals(Map.of("minecraft:stone", "minecraft:bricks"), st.blockReplacements);
        assertNotNull(pos(g.run(":screen"), "Stone -> Bricks"));
    }

    @Test
    void g9CreateTabSetsTheCornersAndExportsTheSelection() throws Exception {
        TestGame g = game(640, 360, "EXPORT");
        File out = new File(AutoBuildPaths.EXPORT_DIR, "PanelJobsTest_box.schem");
        // The file is deleted first so the checks below can only pass on a file this run wrote.
        out.delete();
        // The player stands at (0,0,0) for Pos1, then is teleported to (3,0,4) for Pos2, which
        // fills the P2 boxes (Z shows 4).
        List<String> s = g.run(":key mainmenu", ":wait 1", ":click Set Pos1 Here", "/tp 3 0 4", ":wait 1", ":click Set Pos2 Here", ":screen");
        assertEquals(new BlockPos(0, 0, 0), SelectionManager.getPos1());
        assertEquals(new BlockPos(3, 0, 4), SelectionManager.getPos2());
        assertTrue(TestGame.has(s, "value=\"4\" hint=\"P2 Z\""), String.join("\n", s));

        // Typed coordinates and name
        g.run(widget(s, "hint=\"P2 Y\""), ":press backspace", ":type 2");
        assertEquals(new BlockPos(3, 2, 4), SelectionManager.getPos2());
        // The six backspaces clear the default name "export" (see
        // draftsAndTogglesSurviveTabSwitches) before the new name is typed.
        g.run(widget(s, "hint=\"File name"), ":press backspace", ":press backspace", ":press backspace",
                ":press backspace", ":press backspace", ":press backspace", ":type PanelJobsTest box");
        // The space in "PanelJobsTest box" becomes an underscore in the exported file name.
        List<String> lines = g.run(":click Export", ":wait 2");
        assertTrue(TestGame.has(lines, "[AutoBuild] Exported: PanelJobsTest_box.schem"), String.join("\n", lines));
        Schematic exported = SchematicLoader.loadFromFile(out);
        // Sizes count both corners: x 0..3 gives 4, y 0..2 gives 3, z 0..4 gives 5.
        assertEquals(List.of(4, 3, 5), List.of(exported.sizeX(), exported.sizeY(), exported.sizeZ()));

        s = g.run(":click Clear", ":screen");
        assertNull(SelectionManager.getPos1());
        assertNull(SelectionManager.getPos2());
        assertFalse(TestGame.has(s, "value=\"3\""), String.join("\n", s));
        // Leaving the tab and coming back must not refill the boxes from values left over from
        // before Clear.
        s = g.run(":click Help", ":click Create", ":screen");
        assertFalse(TestGame.has(s, "value=\"4\" hint=\"P2 Z\""), "the boxes stay empty: " + String.join("\n", s));
    }

    // ---- the rules these rest on ----

    @Test
    void draftsAndTogglesSurviveTabSwitches() throws Exception {
        TestGame g = game(640, 360, "EXPORT");
        List<String> s = g.run(":key mainmenu", ":wait 1", ":screen");
        // Typing appends to the default name "export", which gives "export_draft". The widget
        // numbers from s are still valid because the panel's widgets do not change.
        g.run(widget(s, "hint=\"File name"), ":type _draft", widget(s, "hint=\"P1 X\""), ":type 12");
        // Preview is toggled without Apply, then both tabs are left and reopened.
        g.run(":click Settings", ":click Preview: ON", ":click Help", ":click Create");
        s = g.run(":screen");
        assertTrue(TestGame.has(s, "value=\"export_draft\"") && TestGame.has(s, "value=\"12\" hint=\"P1 X\""), String.join("\n", s));
        s = g.run(":click Settings", ":screen");
        // The unapplied toggle is kept and Apply is still active, so the pending change can still
        // be sent.
        assertTrue(TestGame.has(s, "\"Preview: OFF\"") && TestGame.has(s, "\"Apply\" at"), String.join("\n", s));
    }

    @Test
    void slidersKeepTheirDraftsAndANarrowOverlayKeepsTheServersValues() throws Exception {
        TestGame g = game(640, 360, "SETTINGS");
        // These clicks change drafts only; the radius becomes 17 and the speed 201, and switching
        // tabs must not reset them.
        g.run(":key mainmenu", ":wait 1", ":click Chest Pull", ":click Chest Radius", ":click Mode", ":click layers/sec");
        List<String> s = g.run(":click Help", ":click Settings", ":screen");
        assertTrue(TestGame.has(s, "\"Chest Radius: 17\"") && TestGame.has(s, "\"201 layers/sec\""), String.join("\n", s));

        // At 640 wide the right column is narrower than the one the settings overlay is made with.
        g.run(":press escape", ":wait 1", "/autobuild load " + HUT_PATH, "/gamemode creative", "/autobuild speed 1", "/autobuild start", ":wait 1");
        s = g.run("/autobuild menu", ":wait 1", ":screen");
        // While building, the mode button is shown but cannot be clicked.
        assertTrue(TestGame.has(s, "\"Mode: Per Layer\" inactive"), "building locks the mode: " + String.join("\n", s));
    }

    @Test
    void startBuildSendsUnappliedSettings() throws Exception {
        TestGame g = game(640, 360, "SETTINGS");
        g.run("/autobuild load " + HUT_PATH, "/gamemode creative", ":key mainmenu", ":wait 1");
        // The speed label is pastePerTick divided by 20: a draft of 201 reads 10.05 blocks/tick.
        assertTrue(TestGame.has(g.run(":click blocks/tick", ":screen"), "\"10.05 blocks/tick\""));
        // The unapplied speed draft goes out with Start Build, so the server ends with 201.
        List<String> out = g.run(":click Start Build", ":wait 2");
        assertTrue(TestGame.has(out, "Build started"), String.join("\n", out));
        assertEquals(201, BuildStateManager.get(g.player()).pastePerTick);
    }

    @Test
    void instantStopsTheSpeedResetRevertsAndTheServerLocksTheModeWhileBuilding() throws Exception {
        TestGame g = game(0, 0, "SETTINGS"); // the host's default size: at 640x360 the right column's Open Folder covers Reset
        // Two Mode clicks go Per Block, then Per Layer, then Instant. Instant greys out the speed
        // slider, which makes the speed meaningless.
        List<String> s = g.run(":key mainmenu", ":wait 1", ":click Preview: ON", ":click Mode", ":click Mode", ":screen");
        assertTrue(TestGame.has(s, "\"Mode: Instant\"") && TestGame.has(s, "Slider \"Instant Mode\" value=0.198 inactive"), String.join("\n", s));
        g.run(":click Require Clear Area");
        assertTrue(TestGame.has(g.run(":screen"), "\"Reset\" at"));
        // Reset turns every draft back to the server's values: Per Block, Require Clear Area off,
        // Preview on. Apply then goes inactive, and Close has nothing to send.
        s = g.run(":click Reset", ":screen");
        assertTrue(TestGame.has(s, "\"Mode: Per Block\"") && TestGame.has(s, "\"Require Clear Area: OFF\"")
                && TestGame.has(s, "\"Preview: ON\""), String.join("\n", s));
        assertTrue(TestGame.has(s, "\"Apply\" inactive"), String.join("\n", s));
        assertFalse(TestGame.has(g.run(":click Close", ":wait 2"), "Settings updated"), "nothing to send after Reset");
        assertNull(Minecraft.getInstance().screen, "Close closes");

        // /autobuild menu opens Settings with the server's values; while building the mode cannot change.
        g.run("/autobuild load " + HUT_PATH, "/autobuild speed 40", "/gamemode creative");
        s = g.run("/autobuild menu", ":wait 1", ":screen");
        // Speed 40 shows as 40 / 20 = 2 blocks/tick.
        assertTrue(TestGame.has(s, "\"2 blocks/tick\"") && TestGame.has(s, "\"Mode: Per Block\" at"), String.join("\n", s));
        g.run(":press escape", "/autobuild speed 1", "/autobuild start", ":wait 1");
        s = g.run("/autobuild menu", ":wait 1", ":screen");
        assertTrue(TestGame.has(s, "\"Mode: Per Block\" inactive"), String.join("\n", s));
    }

    @Test
    void rightClickWithoutAnotherBlockRemovesTheReplacementAndFiltersLockOnceBuilding() throws Exception {
        TestGame g = game(640, 360, "BLOCK_FILTER");
        g.run("/autobuild load " + HUT_PATH, "/give minecraft:bricks", "/autobuild speed 1", "/gamemode creative", ":wait 1", ":key mainmenu", ":wait 1");
        PlayerBuildState st = BuildStateManager.get(g.player());
        g.run(click(g.run(":screen"), "Stone") + " right", ":wait 2");
        assertEquals(Map.of("minecraft:stone", "minecraft:bricks"), st.blockReplacements);
        // Slot 5 is empty, and a right click with an empty hand removes the replacement instead of
        // setting one.
        g.run(":slot 5", click(g.run(":screen"), "Stone -> Bricks") + " right", ":wait 2");
        assertTrue(st.blockReplacements.isEmpty(), "empty hand removes it");

        // From here the server refuses filter changes, so the Glass click is rejected.
        g.run(":click Start Build", ":wait 1");
        List<String> out = g.run(click(g.run(":screen"), "Glass"), ":wait 2");
        assertTrue(TestGame.has(out, "Block filters can only be changed before the build starts."), String.join("\n", out));
        assertTrue(st.disabledBlockIds.isEmpty());
        // The client's own filter copy is overwritten by the server's empty set, so no row shows
        // SKIP.
        assertTrue(PreviewClientState.INSTANCE.disabledBlockIds.isEmpty(), "the client takes the server's filter back");
        assertNull(pos(g.run(":screen"), "SKIP"));
    }

    @Test
    void exportAppliesOnlyCompleteNumericCornersAndSendsNothingWithoutBoth() throws Exception {
        TestGame g = game(640, 360, "EXPORT");
        List<String> s = g.run(":key mainmenu", ":wait 1", ":screen");
        // Only two of Pos1's three boxes are filled, which must not set a corner.
        g.run(widget(s, "hint=\"P1 X\""), ":type 1", widget(s, "hint=\"P1 Y\""), ":type 2");
        assertNull(SelectionManager.getPos1(), "two of three fields set no corner");
        g.run(widget(s, "hint=\"P1 Z\""), ":type x");
        assertNull(SelectionManager.getPos1(), "a non-number sets no corner");
        // Backspace removes the "x", and the negative number -3 is accepted, which completes
        // (1,2,-3).
        g.run(":press backspace", ":type -3");
        assertEquals(new BlockPos(1, 2, -3), SelectionManager.getPos1());

        // Pos2 was never set, so Export sends no request and no "Exported" message comes back.
        List<String> out = g.run(":click Export", ":wait 2");
        assertFalse(TestGame.has(out, "Exported"), "no Pos2, nothing sent: " + String.join("\n", out));
    }
}
