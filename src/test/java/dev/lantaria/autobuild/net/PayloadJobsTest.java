/*
 * These tests drive each client-to-server payload through TestGame.send, which returns the lines
 * the server produced: chat, action bar and outgoing payloads. Each test checks those lines and
 * also the PlayerBuildState fields that the receivers change. A 3x1x1 row schematic is written
 * once before all tests, and loaded() loads it fresh for each test. Several tests start a build
 * and pause it, to show that preview moves, the build mode, filters and replacements are locked
 * once a build has progressed. s26 wraps ServerPlayNetworking.clientSink to capture the reply
 * payloads themselves.
 */
package dev.lantaria.autobuild.net;

import static dev.lantaria.autobuild.TestGame.cells;
import static dev.lantaria.autobuild.TestGame.has;
import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.net.payload.export.ExportSelectionPayload;
import dev.lantaria.autobuild.net.payload.export.PrepareSelectionUploadPayload;
import dev.lantaria.autobuild.net.payload.export.PreparedSelectionUploadPayload;
import dev.lantaria.autobuild.net.payload.filter.UpdateBlockFilterPayload;
import dev.lantaria.autobuild.net.payload.filter.UpdateBlockReplacementsPayload;
import dev.lantaria.autobuild.net.payload.preview.FlipXPreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.FlipZPreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.NudgePreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.RotatePreviewPayload;
import dev.lantaria.autobuild.net.payload.schematic.UploadSchematicPayload;
import dev.lantaria.autobuild.net.payload.settings.RequestSettingsMenuPayload;
import dev.lantaria.autobuild.net.payload.settings.UpdateSettingsPayload;
import dev.lantaria.autobuild.schematic.Schematic;
import dev.lantaria.autobuild.schematic.SchematicLoader;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Server half jobs S21-S27: the payloads the client sends, through their codecs and receivers. */
class PayloadJobsTest {
    /**
     * This is the prefix of the line logged when the server sends a preview-transform payload, so
     * its absence shows that no transform went out.
     */
    private static final String XFORM = "[payload] autobuild:preview_xform PreviewTransformPayload";

    /** Stone, oak planks and glass in a row along x. */
    @BeforeAll
    static void schematic() throws Exception {
        // Writes a Version 3 file sized 3x1x1, with cells at x 0, 1 and 2.
        TestGame.writeSchem("PayloadJobsTest_row", 3, 3, 1, 1,
                cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:oak_planks", "2,0,0", "minecraft:glass"));
    }

    /**
     * Loads through the command and returns the live state object that later payloads change, so
     * tests can read its fields directly.
     */
    private static PlayerBuildState loaded(TestGame g) {
        assertTrue(has(g.run("/autobuild load PayloadJobsTest_row"), "Loaded PayloadJobsTest_row (3x1x1)"));
        return BuildStateManager.get(g.player());
    }

    @Test
    void s21_nudgeRotateFlipMoveThePreviewAndAreLockedWhilePastingOrPaused() {
        TestGame g = new TestGame();
        // With nothing loaded, the nudge produces no output at all.
        assertTrue(g.send(new NudgePreviewPayload(1, 1, 1)).isEmpty(), "ignored without a schematic");
        PlayerBuildState st = loaded(g);

        // The anchor starts at 2,0,2, and the nudge adds (1,-2,3) to give 3,-2,5.
        var lines = g.send(new NudgePreviewPayload(1, -2, 3));
        assertTrue(has(lines, "Preview: 3 , -2 , 5"), lines.toString());
        assertTrue(has(lines, XFORM + "[anchor=BlockPos{x=3, y=-2, z=5}, rot=0, flipX=false, flipZ=false, showPreview=true]"), lines.toString());
        // Each rotate advances rot by one and wraps after 3, so the angles run 90°, 180°, 270° and
        // back to 0° with rot 0.
        for (int rot : new int[] {1, 2, 3, 0}) {
            lines = g.send(new RotatePreviewPayload());
            assertTrue(has(lines, "Rotation: " + rot * 90 + "°") && has(lines, "rot=" + rot + ","), lines.toString());
        }
        assertTrue(has(g.send(new FlipXPreviewPayload()), "flipX=true, flipZ=false"));
        assertTrue(has(g.send(new FlipZPreviewPayload()), "flipX=true, flipZ=true"));
        // Rotating and flipping leave the anchor where the nudge put it.
        assertEquals(new BlockPos(3, -2, 5), st.anchor);

        // Speed 1 places a block every 20 ticks, so the build is still running while the payloads arrive.
        g.run("/gamemode creative", "/autobuild speed 1", "/autobuild start");
        // The build is still pasting right after start, because at speed 1 it has placed nothing
        // yet.
        assertTrue(st.pasting);
        String paused = "Build is paused. Use /autobuild start to resume or /autobuild stop to cancel.";
        // Each row holds the payload, the message expected while pasting (phase 1) and the message
        // expected while paused (phase 2), so c[phase] picks the right one.
        List<Object[]> cases = List.of(
                new Object[] {new NudgePreviewPayload(0, 1, 0), "Build in progress. Movement locked.", paused},
                new Object[] {new RotatePreviewPayload(), "Build in progress. Rotation locked.", paused},
                new Object[] {new FlipXPreviewPayload(), "Build in progress. Flip locked.", paused},
                new Object[] {new FlipZPreviewPayload(), "Build in progress. Flip locked.", paused});
        for (int phase = 1; phase <= 2; phase++) {
            if (phase == 2) assertTrue(has(g.run("/autobuild pause"), "Build paused."));
            for (Object[] c : cases) {
                lines = g.send((CustomPacketPayload) c[0]);
                assertTrue(has(lines, "[action bar] [AutoBuild] " + c[phase]), lines.toString());
                // In both phases the refused payload must not send a transform.
                assertFalse(has(lines, XFORM), lines.toString());
            }
        }
        // The state is unchanged since before the build: rot is 0 after four turns, and both flips
        // are still on.
        assertEquals(new BlockPos(3, -2, 5), st.anchor);
        assertEquals(0, st.rot);
        assertTrue(st.flipX && st.flipZ);
    }

    @Test
    void s22_settingsAreStoredClampedAndTheModeLocksOnceABuildHasProgress() {
        TestGame g = new TestGame();
        PlayerBuildState st = loaded(g);

        // perLayer is dropped when instant is on; speed clamps to 1..400, chest radius to 1..32.
        var lines = g.send(new UpdateSettingsPayload(true, true, 999, false, false, false, false, true, true, 0));
        assertTrue(has(lines, "Settings updated."), lines.toString());
        lines = g.send(new RequestSettingsMenuPayload());
        assertTrue(has(lines, "[payload] autobuild:open_settings_menu OpenSettingsMenuPayload[perLayer=false, instant=true, pastePerTick=400, "
                + "showPreview=false, previewAfterPause=false, previewAfterStop=false, playPlacementSounds=false, "
                + "requireClearArea=true, pullFromNearbyChests=true, chestPullRadius=1]"), lines.toString());
        // These are the opposite extremes: speed 0 clamps to 1 and radius 99 clamps to 32.
        g.send(new UpdateSettingsPayload(false, false, 0, true, true, true, true, false, false, 99));
        assertEquals(1, st.pastePerTick);
        assertEquals(32, st.chestPullRadius);
        assertFalse(st.instant);

        // One tick at speed 20 advances pasteCursor to 1, which counts as progress and locks the
        // mode.
        g.run("/gamemode creative", "/autobuild speed 20", "/autobuild start", ":wait 1", "/autobuild pause");
        assertEquals(1, st.pasteCursor);
        // The perLayer change is refused with a message, while the speed of 50 in the same payload
        // is still applied.
        lines = g.send(new UpdateSettingsPayload(true, false, 50, true, true, true, true, false, false, 8));
        assertTrue(has(lines, "Build mode cannot be changed after a build has started."), lines.toString());
        assertFalse(st.perLayer);
        assertEquals(50, st.pastePerTick);
        // A negative speed tells the menu that the mode is locked.
        assertTrue(has(g.send(new RequestSettingsMenuPayload()), "perLayer=false, instant=false, pastePerTick=-50,"));
    }

    @Test
    void s23_filterAndReplacementsShapeBuildAndMaterialsAndLockOnceStarted() {
        TestGame g = new TestGame();
        loaded(g);

        // Ids are trimmed and blank entries dropped, and the server answers with the stored
        // filter.
        var lines = g.send(new UpdateBlockFilterPayload(List.of(" minecraft:glass ", " ")));
        assertTrue(has(lines, "[payload] autobuild:block_filter_state BlockFilterStatePayload[disabledBlockIds=[minecraft:glass]]"), lines.toString());
        // Unknown blocks and a block replaced by itself are dropped.
        lines = g.send(new UpdateBlockReplacementsPayload(
                List.of("minecraft:stone", "minecraft:nope", "minecraft:dirt"),
                List.of("minecraft:bricks", "minecraft:stone", "minecraft:dirt")));
        // The server echoes the cleaned lists, so only the stone-to-bricks pair is left.
        assertTrue(has(lines, "UpdateBlockReplacementsPayload[sources=[minecraft:stone], targets=[minecraft:bricks]]"), lines.toString());

        lines = g.run("/autobuild materials");
        // The stone is listed as Bricks, and the glass is missing because the filter removed it.
        assertTrue(has(lines, "- Bricks  1 / 0 / 1") && has(lines, "- Oak Planks  1 / 0 / 1"), lines.toString());
        // The total is 2, not 3, because the filtered glass is not counted.
        assertTrue(has(lines, "Total: 2  Missing: 2"), lines.toString());

        // Placing one block and pausing makes the filter and replacements locked.
        g.run("/gamemode creative", "/autobuild speed 20", "/autobuild start", ":wait 1", "/autobuild pause");
        lines = g.send(new UpdateBlockFilterPayload(List.of()));
        // Clearing the filter is refused, and the echo still carries glass.
        assertTrue(has(lines, "Block filters can only be changed before the build starts.")
                && has(lines, "disabledBlockIds=[minecraft:glass]"), lines.toString());
        lines = g.send(new UpdateBlockReplacementsPayload(List.of(), List.of()));
        assertTrue(has(lines, "Block replacements can only be changed before the build starts.")
                && has(lines, "sources=[minecraft:stone], targets=[minecraft:bricks]"), lines.toString());

        assertTrue(has(g.run("/autobuild start", ":wait 5"), "Build completed."));
        // With the anchor at 2,0,2, x 0 becomes bricks and x 1 oak planks, while filtered glass
        // leaves 4,0,2 as air.
        assertEquals("minecraft:bricks", g.block(2, 0, 2));
        assertEquals("minecraft:oak_planks", g.block(3, 0, 2));
        assertEquals("minecraft:air", g.block(4, 0, 2));
    }

    @Test
    void s24_uploadedSchematicIsLoadedAndItsTempFileDeleted() throws Exception {
        TestGame g = new TestGame();
        // The file is written, read into bytes and deleted, so the schematic exists only as
        // uploaded bytes.
        File f = TestGame.writeSchem("PayloadJobsTest_upload", 3, 2, 1, 1, cells("1,0,0", "minecraft:stone"));
        byte[] bytes = Files.readAllBytes(f.toPath());
        Files.delete(f.toPath());

        // A snapshot of the web-copy directory, used to show the temp file was removed afterwards.
        Set<String> before = Set.of(AutoBuildPaths.WEB_COPY_DIR.list());
        var lines = g.send(new UploadSchematicPayload("PayloadJobsTest up", bytes));
        // The upload name "PayloadJobsTest up" is loaded as PayloadJobsTest_up.schem, with the
        // space made an underscore and .schem added.
        assertTrue(has(lines, "Loaded PayloadJobsTest_up.schem (2x1x1)") && has(lines, "Website build loaded."), lines.toString());
        assertTrue(has(lines, "[payload] autobuild:preview_schem PreviewSchematicPayload[sizeX=2, sizeY=1, sizeZ=1"), lines.toString());
        assertEquals(1, BuildStateManager.get(g.player()).schem.blocks().size());
        assertEquals(before, Set.of(AutoBuildPaths.WEB_COPY_DIR.list()), "temp file left in web-copied");

        // A zero-byte upload is refused with its own message.
        assertTrue(has(g.send(new UploadSchematicPayload("empty", new byte[0])), "Uploaded schematic is empty."));
    }

    @Test
    void s25_exportSelectionWritesTheFile() {
        TestGame g = new TestGame();
        File out = new File(AutoBuildPaths.EXPORT_DIR, "PayloadJobsTest_export.schem");
        // Deleting first means out.isFile() proves that this export wrote the file.
        out.delete();
        g.run("/setblock 5 0 5 minecraft:stone");
        var lines = g.send(new ExportSelectionPayload(new BlockPos(5, 0, 5), new BlockPos(6, 1, 6), "PayloadJobsTest_export", false, true));
        assertTrue(has(lines, "[chat] [AutoBuild] Exported: PayloadJobsTest_export.schem"), lines.toString());
        assertTrue(out.isFile());
    }

    @Test
    void s26_prepareSelectionUploadAnswersWithSchemBytesOrTheLimitError() throws Exception {
        TestGame g = new TestGame();
        List<PreparedSelectionUploadPayload> got = new ArrayList<>();
        // The previous sink is kept and called, so the usual payload lines still appear while
        // replies are captured.
        BiConsumer<ServerPlayer, CustomPacketPayload> sink = ServerPlayNetworking.clientSink;
        ServerPlayNetworking.clientSink = (p, payload) -> {
            if (payload instanceof PreparedSelectionUploadPayload r) got.add(r);
            sink.accept(p, payload);
        };
        g.run("/setblock 5 0 5 minecraft:oak_log[axis=z]");

        Set<String> before = Set.of(AutoBuildPaths.EXPORT_DIR.list());
        // The corners are given maximum first, yet the result is still the 2x2x2 box starting at
        // 5,0,5.
        g.send(new PrepareSelectionUploadPayload(new BlockPos(6, 1, 6), new BlockPos(5, 0, 5)));
        PreparedSelectionUploadPayload ok = got.get(0);
        assertEquals("", ok.error());
        // The generated name is "selection-" followed by eight lowercase hex digits.
        assertTrue(ok.fileName().matches("selection-[0-9a-f]{8}\\.schem"), ok.fileName());
        // The returned bytes go to a temp file so that SchematicLoader can parse them like any
        // schematic file.
        File copy = File.createTempFile("PayloadJobsTest", ".schem");
        Files.write(copy.toPath(), ok.bytes());
        Schematic s = SchematicLoader.loadFromFile(copy);
        copy.delete();
        assertEquals(List.of(2, 2, 2), List.of(s.sizeX(), s.sizeY(), s.sizeZ()));
        // Only the log is listed, because air cells give no entry, and it must keep its exact
        // world state at 0,0,0.
        assertEquals(List.of(new Schematic.BlockEntry(new BlockPos(0, 0, 0), g.level().getBlockState(new BlockPos(5, 0, 5)))), s.blocks());
        // Preparing an upload must leave nothing behind in the export directory.
        assertEquals(before, Set.of(AutoBuildPaths.EXPORT_DIR.list()), "temp export left behind");

        // Over 512 along one axis, or over 300,000 blocks in all.
        for (BlockPos far : new BlockPos[] {new BlockPos(512, 0, 0), new BlockPos(69, 69, 69)}) {
            got.clear();
            g.send(new PrepareSelectionUploadPayload(new BlockPos(0, 0, 0), far));
            PreparedSelectionUploadPayload err = got.get(0);
            assertEquals("Selection exceeds the 300,000 block or 512 block dimension limit.", err.error());
            // On error the reply carries an empty file name and zero bytes.
            assertEquals("", err.fileName());
            assertEquals(0, err.bytes().length);
        }
    }

    @Test
    void s27_leavingResetsTheStateAndClearsThePreview() {
        TestGame g = new TestGame();
        PlayerBuildState st = loaded(g);
        // The rotate and the nudge make the reset visible: without a reset the anchor would be
        // 2,5,2 and rot 1.
        g.send(new RotatePreviewPayload());
        g.send(new NudgePreviewPayload(0, 5, 0));
        g.run("/gamemode creative", "/autobuild speed 1", "/autobuild start");
        assertTrue(st.pasting);

        // :quit has the player leave, and the server answers with an empty preview schematic and a
        // default transform.
        var lines = g.run(":quit");
        assertTrue(has(lines, "[payload] autobuild:preview_schem PreviewSchematicPayload[sizeX=0, sizeY=0, sizeZ=0, blocks=[]]"), lines.toString());
        assertTrue(has(lines, XFORM + "[anchor=BlockPos{x=2, y=0, z=2}, rot=0, flipX=false, flipZ=false, showPreview=true]"), lines.toString());
        // The state object the test still holds is reset in place rather than left as it was.
        assertNull(st.schem);
        assertFalse(st.pasting);
        assertEquals(0, st.rot);
        assertEquals(new BlockPos(2, 0, 2), st.anchor);
    }
}
