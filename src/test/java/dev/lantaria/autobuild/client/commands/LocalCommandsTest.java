/*
 * Checks the client's local schematic commands against a running TestGame. The one-time setup
 * writes three files into the shared schematic directory: one schematic at its root, one inside a
 * subfolder, and a text file beside the inner one. The list test reads the text lines and then
 * checks the click action on a line, which the plain strings cannot show. The load tests follow
 * the upload until the server loads the file, and check the two refusals. The last test checks
 * that /upload opens the overlay on its upload tab.
 */
package dev.lantaria.autobuild.client.commands;

import static dev.lantaria.autobuild.TestGame.cells;
import static dev.lantaria.autobuild.TestGame.has;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;
import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.client.AutoBuildClientSettings;
import dev.lantaria.autobuild.client.menus.AutoBuildOverlayScreen;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Client jobs C4 (/autobuildlocal list), C5 (/autobuildlocal load) and C6 (/upload). */
class LocalCommandsTest {
    /**
     * Starts with the class name, so these files stay apart from those that other test classes
     * write to the same schematic directory.
     */
    private static final String DIR = "LocalCommandsTest_dir";
    /**
     * Relative to the schematic directory with a forward slash, in the form the list command
     * prints and the load command accepts.
     */
    private static final String INNER = DIR + "/LocalCommandsTest_in.schem";
    /**
     * The exact command the inner file's list line suggests, with the path in double quotes; c5
     * runs this same string, so the suggestion itself is what gets tested as a working load.
     */
    private static final String SUGGESTED = "/autobuildlocal load \"" + INNER + "\"";

    @BeforeAll
    static void files() throws Exception {
        // The subfolder must exist before the inner schematic and the text file are written into
        // it.
        new File(AutoBuildPaths.SCHEMATIC_DIR, DIR).mkdirs();
        // Two cells, stone and glass, side by side along x: c5 expects the "(2x1x1)" size and a
        // block count of 2 from this file.
        TestGame.writeSchem(DIR + "/LocalCommandsTest_in", 3, 2, 1, 1, cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:glass"));
        TestGame.writeSchem("LocalCommandsTest_a", 3, 1, 1, 1, cells("0,0,0", "minecraft:stone"));
        Files.writeString(new File(AutoBuildPaths.SCHEMATIC_DIR, DIR + "/LocalCommandsTest_notes.txt").toPath(), "not a schematic");
    }

    @Test
    void c4_listShowsFoldersFirstThenSchematicsThatClickToLoad() throws Exception {
        TestGame g = new TestGame();
        List<String> lines = g.run("/autobuildlocal list");
        assertTrue(has(lines, "[client] [AutoBuild] Local schematics:"), lines.toString());
        int folder = lines.indexOf("[client]   " + DIR + "/");
        int root = lines.indexOf("[client]   LocalCommandsTest_a.schem");
        int inner = lines.indexOf("[client]   " + INNER);
        // Requires the order folder line, root schematic, inner schematic: folders come first,
        // then root files, then the files inside folders.
        assertTrue(folder >= 0 && folder < root && root < inner, lines.toString());
        assertFalse(has(lines, "notes.txt"), lines.toString());

        // The chat line's click: the same registration, run against a source that keeps the components.
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // Fires the same client registration callback into a fresh Brigadier dispatcher, so the
        // real command tree runs outside the game's chat; the build context is an empty anonymous
        // implementation.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {});
        List<Component> got = new ArrayList<>();
        // Brigadier parses the command without its leading slash; feedback and errors both land in
        // got.
        dispatcher.execute("autobuildlocal list", new FabricClientCommandSource() {
            public void sendFeedback(Component message) { got.add(message); }

            public void sendError(Component message) { got.add(message); }

            public Minecraft getClient() { return Minecraft.getInstance(); }

            public LocalPlayer getPlayer() { return Minecraft.getInstance().player; }
        });
        // The raw component text has no "[client] " prefix, only the two-space indent; orElseThrow
        // fails the test if the inner file's line is missing.
        Component line = got.stream().filter(c -> c.getString().equals("  " + INNER)).findFirst().orElseThrow();
        // The click suggests the load command, filling the chat box rather than running it.
        assertEquals(new ClickEvent.SuggestCommand(SUGGESTED), line.getStyle().getClickEvent());
    }

    @Test
    void c5_loadUploadsTheFileAndTheServerLoadsIt() throws Exception {
        TestGame g = new TestGame();
        // The one-tick wait gives the server time to answer the upload with its load message.
        List<String> lines = g.run(SUGGESTED, ":wait 1");
        assertTrue(has(lines, "[client] [AutoBuild] Uploading local schematic: " + INNER), lines.toString());
        assertTrue(has(lines, "[chat] [AutoBuild] Loaded LocalCommandsTest_in.schem (2x1x1)"), lines.toString());
        assertTrue(has(lines, "Website build loaded. Start: /autobuild start"), lines.toString());
        assertEquals(2, BuildStateManager.get(g.player()).schem.blocks().size());
        String uuid = g.player().getUUID().toString();
        // Uploaded copies are named after the player's UUID; a null from listFiles, as when the
        // folder does not exist, counts as none left.
        File[] left = AutoBuildPaths.WEB_COPY_DIR.listFiles((d, n) -> n.startsWith(uuid));
        assertEquals(0, left == null ? 0 : left.length, "the uploaded copy is deleted after loading");
    }

    @Test
    void loadRefusesPathsOutsideTheFolderAndMissingFiles() {
        TestGame g = new TestGame();
        // The first path climbs out of the schematic folder with "..", and the second names a file
        // that was never written.
        List<String> lines = g.run("/autobuildlocal load ../LocalCommandsTest_a.schem", "/autobuildlocal load "
                + DIR + "/LocalCommandsTest_none.schem", ":wait 1");
        // Exactly these two lines in this order: both loads are refused on the client, and the
        // server sends nothing.
        assertEquals(List.of("[client] [AutoBuild] Local upload failed: Invalid path.",
                "[client] [AutoBuild] Local schematic not found: " + DIR + "/LocalCommandsTest_none.schem"), lines);
    }

    @Test
    void c6_uploadOpensTheOverlayOnTheUploadTab() {
        // A different saved tab, so the test shows that /upload picks the upload tab itself rather
        // than restoring the last one.
        AutoBuildClientSettings.overlayLastMode = "COMMANDS";
        TestGame g = new TestGame();
        List<String> lines = g.run("/upload", ":wait 1", ":screen");
        assertInstanceOf(AutoBuildOverlayScreen.class, Minecraft.getInstance().screen);
        // As with the other tab buttons, the open tab's own button is shown inactive.
        assertTrue(has(lines, "Button \"Upload\" inactive"), lines.toString());
        assertTrue(has(lines, "text: \"Upload Build\""), lines.toString());
    }
}
