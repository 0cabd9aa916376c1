/*
 * Runs /autobuild subcommands in a game and checks the chat lines, the payloads sent to the
 * client, the tool items given and the server's build and selection state. Tests write schematics
 * into the schematics folder with TestGame helpers before running commands. payloads() picks the
 * "[payload] autobuild:<id> " lines out of a command's output so a test can count or inspect what
 * was sent. The cases cover overlay opening, tool items, the settings menu speed, selection
 * corners, export, listing, loading from the library and the web copy folder, usage text, and
 * refusals for bad paths, running or paused builds and Adventure mode.
 */
package dev.lantaria.autobuild.commands;

import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.export.ServerSelectionState;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import org.junit.jupiter.api.Test;

class CommandJobsTest {
    /**
     * Shared by several tests; writeRow rewrites the file each time, so content left by earlier
     * runs does not matter.
     */
    private static final String STONE_ROW = "CommandJobsTest_row";

    private static void writeRow(String name) throws Exception {
        // Six blocks: three stone at y=0 and three bricks at y=1 along x, which loads as 3x2x1.
        TestGame.writeSchem(name, 3, 3, 2, 1, TestGame.cells(
                "0,0,0", "minecraft:stone", "1,0,0", "minecraft:stone", "2,0,0", "minecraft:stone",
                "0,1,0", "minecraft:bricks", "1,1,0", "minecraft:bricks", "2,1,0", "minecraft:bricks"));
    }

    /**
     * Returns the first stack of the item found in any slot, or EMPTY when there is none, so
     * callers assert isEmpty() before reading components.
     */
    private static ItemStack findItem(TestGame g, net.minecraft.world.item.Item item) {
        var inv = g.player().getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) return inv.getItem(i);
        return ItemStack.EMPTY;
    }

    private static List<String> payloads(List<String> lines, String id) {
        // The trailing space after the id keeps one id from matching another id that merely starts
        // with it.
        return lines.stream().filter(l -> l.startsWith("[payload] autobuild:" + id + " ")).collect(Collectors.toList());
    }

    @Test
    void s1BareHelpAndUnmatchedTextOpenTheOverlay() {
        TestGame g = new TestGame();
        // Bare /autobuild, help and unknown text must each send exactly one overlay-open payload.
        for (String cmd : List.of("/autobuild", "/autobuild help", "/autobuild what is this")) {
            List<String> lines = g.run(cmd);
            assertEquals(1, payloads(lines, "open_overlay_menu").size(), cmd + " -> " + lines);
        }
    }

    @Test
    void s2GivePreviewTool() {
        TestGame g = new TestGame();
        g.run("/autobuild give previewtool");
        ItemStack hoe = findItem(g, Items.WOODEN_HOE);
        assertFalse(hoe.isEmpty(), "no wooden hoe in the inventory");
        assertEquals("AutoBuild: Preview Mover", hoe.getHoverName().getString());
        ItemLore lore = hoe.get(DataComponents.LORE);
        assertNotNull(lore);
        assertEquals("Move and rotate your schematic preview", lore.lines().get(0).getString());
        CustomData data = hoe.get(DataComponents.CUSTOM_DATA);
        // orElse(false) makes a missing flag fail the check instead of throwing.
        assertEquals(true, data.copyTag().getBoolean("autobuild_preview_tool").orElse(false));
    }

    @Test
    void s3GiveSelectionTool() {
        TestGame g = new TestGame();
        g.run("/autobuild give selectiontool");
        ItemStack hoe = findItem(g, Items.GOLDEN_HOE);
        assertFalse(hoe.isEmpty(), "no golden hoe in the inventory");
        assertEquals("AutoBuild: Selection Tool", hoe.getHoverName().getString());
        CustomData data = hoe.get(DataComponents.CUSTOM_DATA);
        assertEquals(true, data.copyTag().getBoolean("autobuild_selection_tool").orElse(false));
        // The selection tool must not also carry the preview tool's flag.
        assertFalse(data.copyTag().contains("autobuild_preview_tool"));
    }

    @Test
    void s4MenuSendsTheSettingsAndNegativeSpeedWhilePastingOrPaused() throws Exception {
        writeRow(STONE_ROW);
        TestGame g = new TestGame();
        // A player with state: speed 40 is two blocks per tick, so the 6-block row takes several ticks.
        List<String> idle = g.run("/autobuild speed 40", "/autobuild preview off", "/autobuild menu");
        // The player got state from the speed and preview commands, so the menu reports those
        // values rather than defaults.
        List<String> open = payloads(idle, "open_settings_menu");
        assertEquals(1, open.size(), idle.toString());
        // The comma after 40 keeps a longer number such as 400 from matching.
        assertTrue(open.get(0).contains("pastePerTick=40,") && open.get(0).contains("showPreview=false"), open.get(0));

        g.run("/gamemode creative", "/autobuild load " + STONE_ROW, "/autobuild start");
        String pasting = payloads(g.run("/autobuild menu"), "open_settings_menu").get(0);
        // While a paste runs, the menu sends the speed negated: 40 becomes -40.
        assertTrue(pasting.contains("pastePerTick=-40,"), pasting);

        // One tick places part of the six-block row, so the build is still running when it is
        // paused.
        g.run(":wait 1", "/autobuild pause");
        assertTrue(BuildStateManager.get(g.player()).paused);
        String paused = payloads(g.run("/autobuild menu"), "open_settings_menu").get(0);
        // A paused build also counts as in progress, so the speed is still sent as -40.
        assertTrue(paused.contains("pastePerTick=-40,"), paused);
    }

    @Test
    void menuForANewPlayerSendsTheDefaultSpeed() {
        TestGame g = new TestGame();
        String open = payloads(g.run("/autobuild menu"), "open_settings_menu").get(0);
        // With no state yet, the menu sends the default speed of 80.
        assertTrue(open.contains("pastePerTick=80,"), open);
        TestGame other = new TestGame();
        // A second player sends the request payload directly instead of the command and gets the
        // same default.
        String requested = payloads(other.send(new dev.lantaria.autobuild.net.payload.settings.RequestSettingsMenuPayload()), "open_settings_menu").get(0);
        assertTrue(requested.contains("pastePerTick=80,"), requested);
    }

    @Test
    void s5PosCornersFromTheLook() {
        TestGame g = new TestGame();
        // The player looks at the placed stone, so pos1 is the looked-at block.
        List<String> lines = g.run("/setblock 4 1 0 minecraft:stone", ":look 4 1 0", "/autobuild pos1");
        assertTrue(TestGame.has(lines, "[chat] [AutoBuild] Pos1 set to 4, 1, 0"), lines.toString());
        String payload = payloads(lines, "set_selection_pos").get(0);
        assertTrue(payload.contains("which=1, pos=BlockPos{x=4, y=1, z=0}"), payload);
        assertEquals(new BlockPos(4, 1, 0), ServerSelectionState.getPos1(g.player().getUUID()));

        // Looking at the sky hits nothing: the corner falls back to the player's own block.
        lines = g.run(":look 0 300 0", "/autobuild pos2");
        // The fallback sets pos2 to the player's own block, 0,0,0 here.
        assertTrue(TestGame.has(lines, "Pos2 set to 0, 0, 0"), lines.toString());
        assertEquals(1, payloads(lines, "set_selection_pos").size());
        assertEquals(new BlockPos(0, 0, 0), ServerSelectionState.getPos2(g.player().getUUID()));
        // Setting pos2 leaves pos1 untouched.
        assertEquals(new BlockPos(4, 1, 0), ServerSelectionState.getPos1(g.player().getUUID()));
    }

    @Test
    void s6ExportOpensTheExportMenu() {
        TestGame g = new TestGame();
        List<String> lines = g.run("/autobuild export");
        assertEquals(1, payloads(lines, "open_export_menu").size(), lines.toString());
        assertTrue(payloads(lines, "open_overlay_menu").isEmpty(), lines.toString());
    }

    @Test
    void s7ExportWritesTheServerSelection() {
        TestGame g = new TestGame();
        List<String> unset = g.run("/autobuild export CommandJobsTest_sel");
        // Exporting with a name but no corners is refused.
        assertTrue(TestGame.has(unset, "Set Pos1 and Pos2 first."), unset.toString());

        // pos1 lands on the placed bricks, and pos2 falls back to the player's block because the
        // look hits sky.
        List<String> lines = g.run("/setblock 3 0 1 minecraft:bricks", ":look 3 0 1", "/autobuild pos1",
                ":look 0 300 0", "/autobuild pos2", "/autobuild export CommandJobsTest_sel");
        assertTrue(TestGame.has(lines, "Exported: CommandJobsTest_sel.schem"), lines.toString());
        assertTrue(new File(AutoBuildPaths.EXPORT_DIR, "CommandJobsTest_sel.schem").isFile());
        // With a name given, export writes the file and does not open the menu.
        assertTrue(payloads(lines, "open_export_menu").isEmpty(), lines.toString());
    }

    @Test
    void s8ListShowsFoldersAndSchematicsOnly() throws Exception {
        String dir = "CommandJobsTest_list";
        new File(AutoBuildPaths.SCHEMATIC_DIR, dir).mkdirs();
        writeRow(dir + "/inner house");
        TestGame.writeLitematic(dir + "/b", 1, 1, 1, TestGame.cells("0,0,0", "minecraft:stone"));
        writeRow("CommandJobsTest_rootfile");
        // A non-schematic file in the same folder must not be listed.
        Files.writeString(new File(AutoBuildPaths.SCHEMATIC_DIR, dir + "/notes.txt").toPath(), "not a schematic");
        TestGame g = new TestGame();
        List<String> lines = g.run("/autobuild list");
        assertTrue(TestGame.has(lines, "Available schematics:"), lines.toString());
        int folder = lines.indexOf("[chat] - " + dir + "/");
        int inner = lines.indexOf("[chat] - " + dir + "/inner house.schem");
        int lite = lines.indexOf("[chat] - " + dir + "/b.litematic");
        int root = lines.indexOf("[chat] - CommandJobsTest_rootfile.schem");
        assertTrue(folder >= 0 && inner >= 0 && lite >= 0 && root >= 0, lines.toString());
        // Folders come before root files, and inside the folder b.litematic sorts before "inner
        // house.schem".
        assertTrue(folder < root && lite < inner, "folders first, then files by path: " + lines);
        assertFalse(TestGame.has(lines, "notes.txt"), lines.toString());

        // The click suggests the quoted path; that command loads the file, spaces and all.
        List<String> load = g.run("/autobuild load \"" + dir + "/inner house.schem\"");
        // The quoted path, space included, loads the nested file at its 3x2x1 size.
        assertTrue(TestGame.has(load, "Loaded " + dir + "/inner house.schem (3x2x1)"), load.toString());
    }

    @Test
    void s9LoadReportsTheSizeAndSendsThePreview() throws Exception {
        writeRow(STONE_ROW);
        TestGame g = new TestGame();
        List<String> lines = g.run("/autobuild load " + STONE_ROW);
        assertTrue(TestGame.has(lines, "[chat] [AutoBuild] Loaded " + STONE_ROW + " (3x2x1)"), lines.toString());
        assertTrue(TestGame.has(lines, "Start: /autobuild start"), lines.toString());
        String schem = payloads(lines, "preview_schem").get(0);
        assertTrue(schem.contains("sizeX=3, sizeY=2, sizeZ=1"), schem);
        String transform = payloads(lines, "preview_xform").get(0);
        // Loading also sends the preview transform, with the preview shown by default.
        assertTrue(transform.contains("x=2, y=0, z=2") && transform.contains("showPreview=true"), transform);
        assertEquals(1, payloads(lines, "block_filter_state").size(), lines.toString());
        // All six cells of the row make it into the server-side schematic.
        assertEquals(6, BuildStateManager.get(g.player()).schem.blocks().size());
    }

    @Test
    void s10LoadWebLoadsTheCopyAndDeletesIt() throws Exception {
        String name = "CommandJobsTest_web";
        writeRow(name);
        AutoBuildPaths.WEB_COPY_DIR.mkdirs();
        File web = new File(AutoBuildPaths.WEB_COPY_DIR, name + ".schem");
        // The file is moved out of the schematics folder, so only the web copy folder holds it for
        // loadweb.
        Files.move(new File(AutoBuildPaths.SCHEMATIC_DIR, name + ".schem").toPath(), web.toPath(), StandardCopyOption.REPLACE_EXISTING);
        TestGame g = new TestGame();

        // A refused load keeps the file for later.
        List<String> refused = g.run("/gamemode adventure", "/autobuild loadweb " + name + ".schem");
        assertTrue(TestGame.has(refused, "You cannot load schematics while in Adventure mode."), refused.toString());
        // The Adventure mode refusal leaves the web copy in place for a later try.
        assertTrue(web.exists());

        List<String> lines = g.run("/gamemode survival", "/autobuild loadweb " + name + ".schem");
        assertTrue(TestGame.has(lines, "Loaded " + name + ".schem (3x2x1)"), lines.toString());
        assertTrue(TestGame.has(lines, "Website build loaded. Start: /autobuild start"), lines.toString());
        // A successful loadweb deletes the copy it loaded.
        assertFalse(web.exists(), "the web copy should be deleted after loading");
        assertEquals(6, BuildStateManager.get(g.player()).schem.blocks().size());
    }

    @Test
    void s20BareSubcommandsPrintUsage() {
        TestGame g = new TestGame();
        assertTrue(TestGame.has(g.run("/autobuild load"), "Usage: /autobuild load"));
        assertTrue(TestGame.has(g.run("/autobuild undo"), "Usage: /autobuild undo <steps|all>"));
        assertTrue(TestGame.has(g.run("/autobuild preview"), "Usage: /autobuild preview <on|off>"));
        assertTrue(TestGame.has(g.run("/autobuild speed"), "Usage: /autobuild speed <value>"));
    }

    @Test
    void loadErrors() throws Exception {
        writeRow(STONE_ROW);
        Files.writeString(new File(AutoBuildPaths.SCHEMATIC_DIR, "CommandJobsTest_notes.txt").toPath(), "x");
        TestGame g = new TestGame();
        String failed = "[chat] [AutoBuild] Failed to load: ";

        assertTrue(TestGame.has(g.run("/autobuild load CommandJobsTest_nothing"),
                failed + "Schematic not found. Place .schem or .litematic files in /autobuild/schematics"));
        // An existing file with an unsupported extension gets its own message, not "not found".
        assertTrue(TestGame.has(g.run("/autobuild load CommandJobsTest_notes.txt"),
                failed + "Unsupported file: CommandJobsTest_notes.txt"));
        String outside = failed + "Invalid path. Use files inside the schematics folder.";
        // A relative path climbing out of the folder is refused, even though it names a real
        // schematic.
        assertTrue(TestGame.has(g.run("/autobuild load ../schematics/" + STONE_ROW), outside));
        // An absolute path is refused even when it points into the web copy folder.
        assertTrue(TestGame.has(g.run("/autobuild load " + new File(AutoBuildPaths.WEB_COPY_DIR, "x.schem").getAbsolutePath()), outside));
        // No failed load creates build state for the player.
        assertNull(BuildStateManager.get(g.player()), "failed loads make no state");

        // A running build, then a paused one with progress, refuse another load and keep the schematic.
        g.run("/gamemode creative", "/autobuild speed 20", "/autobuild load " + STONE_ROW, "/autobuild start");
        // Speed 20 places one block per tick, so the six-block row is still running after start
        // and after one tick.
        PlayerBuildState st = BuildStateManager.get(g.player());
        var first = st.schem;
        List<String> running = g.run("/autobuild load " + STONE_ROW);
        assertTrue(TestGame.has(running, "A build is currently running. Use /autobuild stop before loading another schematic."), running.toString());
        g.run(":wait 1", "/autobuild pause");
        // Progress is made before the pause, so the next refusal is the paused-in-progress
        // message, not the running one.
        assertTrue(st.pasteCursor > 0, "one block per tick should have been placed");
        List<String> paused = g.run("/autobuild load " + STONE_ROW);
        assertTrue(TestGame.has(paused, "A build is still in progress. Use /autobuild stop before loading another schematic."), paused.toString());
        // The refused load keeps the same schematic object and sends no new preview.
        assertSame(first, st.schem);
        assertTrue(payloads(paused, "preview_schem").isEmpty());

        g.run("/autobuild stop");
        // After stop, Adventure mode still refuses the load and keeps the stopped build's
        // schematic.
        List<String> adventure = g.run("/gamemode adventure", "/autobuild load " + STONE_ROW);
        assertTrue(TestGame.has(adventure, "You cannot load schematics while in Adventure mode."), adventure.toString());
        assertSame(first, st.schem);
    }
}
