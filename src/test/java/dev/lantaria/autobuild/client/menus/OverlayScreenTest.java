/*
 * Drives the overlay screen the way a player would. ":screen" lists each widget's label and where
 * it is drawn, and clicks go to coordinates worked out from those positions. game() resets every
 * client static the overlay reads, writes the hut schematic and starts a game at the chosen GUI
 * size. pos() finds where a text is drawn, and hutRow() opens the test folder and returns a point
 * inside the hut's row. The tests cover tabs, closing with settings not yet applied, browsing the
 * library, the preview, materials, loading, the help tab, the external-open buttons and the wide
 * and narrow layouts.
 */
package dev.lantaria.autobuild.client.menus;

import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.client.AutoBuildClientSettings;
import dev.lantaria.autobuild.client.export.SelectionManager;
import dev.lantaria.autobuild.client.menus.panels.library.AutoBuildLibrarySessionState;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The overlay screen (G1-G5, G12, G13) driven through its widgets, as a player clicks them. */
public class OverlayScreenTest {
    /**
     * The library subfolder that holds only the hut file.
     */
    private static final String DIR = "OverlayScreenTest";
    /** The test schematic as /autobuild load takes it. */
    public static final String HUT_PATH = DIR + "/OverlayScreenTest_hut";
    /**
     * The file name as list rows and load messages print it.
     */
    private static final String HUT = "OverlayScreenTest_hut.schem";
    /**
     * Matches a whole ":screen" text line and captures the quoted text and its signed x and y.
     */
    private static final Pattern TEXT = Pattern.compile("text: \"(.*)\" at (-?\\d+),(-?\\d+)");

    /**
     * A game with the given GUI size and the overlay's saved tab. The client statics live as long as the
     * process, so they are put back to their defaults (settings, library session, selection); the test's schematic (3x2x3: stone x3, oak planks x2,
     * glass x1) sits in its own library folder. A width of 0 keeps the host's default GUI size.
     */
    public static TestGame game(int w, int h, String savedTab) throws Exception {
        new File(AutoBuildPaths.SCHEMATIC_DIR, DIR).mkdirs();
        // Size 3x2x3. Three stone along x at z 0, two oak planks at z 1 and one glass above the
        // first stone give the x3, x2 and x1 counts that the materials tests expect.
        TestGame.writeSchem(HUT_PATH, 3, 3, 2, 3, TestGame.cells(
                "0,0,0", "minecraft:stone", "1,0,0", "minecraft:stone", "2,0,0", "minecraft:stone",
                "0,0,1", "minecraft:oak_planks", "1,0,1", "minecraft:oak_planks", "0,1,0", "minecraft:glass"));
        // Set before the game starts, so the first time the overlay opens it uses this tab.
        AutoBuildClientSettings.overlayLastMode = savedTab;
        AutoBuildClientSettings.perLayer = false;
        AutoBuildClientSettings.instant = false;
        AutoBuildClientSettings.pastePerTick = 80;
        AutoBuildClientSettings.showPreview = true;
        AutoBuildClientSettings.previewAfterPause = true;
        AutoBuildClientSettings.previewAfterStop = true;
        // Starts true, so the one click on Place Sounds in g1 turns it off.
        AutoBuildClientSettings.playPlacementSounds = true;
        AutoBuildClientSettings.requireClearArea = false;
        AutoBuildClientSettings.pullFromNearbyChests = false;
        AutoBuildClientSettings.chestPullRadius = 8;
        // Clears the library session (selection, preview path, open folders, scroll and preview
        // filters) so nothing carries over from another test.
        AutoBuildLibrarySessionState.selectedPath = null;
        AutoBuildLibrarySessionState.previewPath = null;
        AutoBuildLibrarySessionState.expandedFolders.clear();
        AutoBuildLibrarySessionState.libraryScrollOffset = 0;
        AutoBuildLibrarySessionState.clearPreviewFiltersForNewSchematic();
        SelectionManager.clear();
        // With a width of 0 the height is ignored too.
        return w == 0 ? new TestGame() : new TestGame(w, h);
    }

    /** Where a text is drawn on the screen (":screen" lines), also when cut to "...", or null. */
    public static int[] pos(List<String> screen, String text) {
        for (String l : screen) {
            Matcher m = TEXT.matcher(l);
            // Lines that are not text lines give an empty string and are skipped.
            String t = m.matches() ? m.group(1).strip() : "";
            // A match is either exact or a text cut to "..." whose remaining prefix starts the
            // wanted text; for example "Oak Pl..." matches "Oak Planks". The length check stops a
            // bare "..." from matching every text. The first match in screen order wins.
            if (!t.isEmpty() && (t.equals(text) || t.endsWith("...") && t.length() > 3 && text.startsWith(t.substring(0, t.length() - 3)))) return new int[] {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
        }
        return null;
    }

    /** Opens the test folder in the Builds list if it is closed; returns "x y" inside the row of its schematic. */
    static String hutRow(TestGame g) {
        List<String> s = g.run(":screen");
        // ▾ marks an open folder and ▸ a closed one; a closed folder is opened by clicking 10 px
        // right and 4 px down from its label.
        int[] folder = pos(s, "▾ " + DIR);
        if (folder == null) {
            folder = pos(s, "▸ " + DIR);
            assertNotNull(folder, "no folder row for " + DIR + " in " + s);
            g.run(":clickat " + (folder[0] + 10) + " " + (folder[1] + 4));
        }
        // The hut is the folder's only file, so its row is the next one down: 12 px below the
        // folder label, 4 px into the row and 20 px to the right.
        return (folder[0] + 20) + " " + (folder[1] + 12 + 4);
    }

    private static boolean screenOpen() {
        return Minecraft.getInstance().screen instanceof AutoBuildOverlayScreen;
    }

    private static int[] blueprintPixels() {
        DynamicTexture t = (DynamicTexture) Minecraft.getInstance().getTextureManager()
                .getTexture(Identifier.fromNamespaceAndPath("autobuild", "dynamic/blueprint_preview"));
        assertNotNull(t, "no blueprint texture registered");
        NativeImage img = t.getPixels();
        int[] px = new int[img.getWidth() * img.getHeight()];
        // Flattened row by row, so Arrays.equals compares the whole picture.
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) px[y * img.getWidth() + x] = img.getPixel(x, y);
        return px;
    }

    @Test
    void g1OpenSwitchTabsAndCloseSendingUnappliedSettings() throws Exception {
        TestGame g = game(640, 360, "LIBRARY");
        // The mainmenu key reopens the saved Builds tab; the active tab's button is the one shown
        // inactive.
        List<String> s = g.run(":key mainmenu", ":wait 1", ":screen");
        assertTrue(screenOpen());
        assertTrue(TestGame.has(s, "\"Builds\" inactive") && TestGame.has(s, "text: \"Choose a Build\""), String.join("\n", s));

        s = g.run(":click Help", ":screen");
        assertTrue(TestGame.has(s, "\"Help\" inactive") && TestGame.has(s, "text: \"Commands & keybind help\""), String.join("\n", s));

        // A toggle left unapplied in Settings goes to the server when the Close button closes the overlay.
        List<String> out = g.run(":click Settings", ":click Place Sounds", ":click Close", ":wait 2");
        assertFalse(screenOpen());
        assertTrue(TestGame.has(out, "[action bar] [AutoBuild] Settings updated."), String.join("\n", out));
        assertFalse(BuildStateManager.get(g.player()).playPlacementSounds);

        // /autobuild opens it on Help; Escape closes it, and with nothing changed nothing is sent.
        s = g.run("/autobuild", ":wait 1", ":screen");
        assertTrue(screenOpen() && TestGame.has(s, "\"Help\" inactive"), String.join("\n", s));
        // Nothing has changed since the Close sent the settings, so closing with Escape sends
        // nothing.
        out = g.run(":press escape", ":wait 2");
        assertFalse(screenOpen());
        assertFalse(TestGame.has(out, "Settings updated"), String.join("\n", out));
    }

    @Test
    void g2BrowseSelectAndKeepTheSelectionAcrossReopening() throws Exception {
        TestGame g = game(640, 360, "LIBRARY");
        g.run(":key mainmenu", ":wait 1");
        // game() cleared the expanded folders, so the folder starts closed.
        assertNull(pos(g.run(":screen"), HUT), "the closed folder shows no files");
        String row = hutRow(g);
        List<String> s = g.run(":screen");
        assertNotNull(pos(s, HUT), "the opened folder lists its file: " + String.join("\n", s));

        g.run(":clickat " + row);
        assertTrue(AutoBuildLibrarySessionState.selectedPath.endsWith(Path.of(DIR, HUT)));

        // The open folder and the selection live in the session statics, so they survive closing
        // and reopening the overlay.
        s = g.run(":click Close", ":key mainmenu", ":wait 1", ":screen");
        assertTrue(screenOpen());
        assertNotNull(pos(s, "▾ " + DIR), "the folder stays open");
        assertNotNull(pos(s, "Selected"), "the row is still marked selected: " + String.join("\n", s));
        assertNotNull(pos(s, HUT), "the preview shows the selected file");
    }

    @Test
    void g3PreviewDrawsSizeLinesAndABlueprintThatTurnsOnClick() throws Exception {
        TestGame g = game(800, 450, "LIBRARY");
        g.run(":key mainmenu", ":wait 1");
        g.run(":clickat " + hutRow(g));
        List<String> s = g.run(":screen");
        assertNotNull(pos(s, "3 x 2 x 3"), String.join("\n", s));
        assertNotNull(pos(s, "Dimensions:"));
        assertNotNull(pos(s, "Sponge Schematic"));

        int[] before = blueprintPixels();
        // Counts the pixels that are neither of the two colours named in the comment.
        long drawn = Arrays.stream(before).filter(p -> p != -267379669 && p != -15259075).count(); // not background or grid
        assertTrue(drawn > 100, "blueprint pixels drawn: " + drawn);

        // At 800x450 the picture spans about x 270-530, y 90-308.
        g.run(":clickat 400 200", ":screen");
        assertEquals(90f, AutoBuildLibrarySessionState.previewYaw);
        assertFalse(Arrays.equals(before, blueprintPixels()), "the picture did not turn");
        g.run(":clickat 400 200 right", ":clickat 400 200 right");
        assertEquals(270f, AutoBuildLibrarySessionState.previewYaw);
    }

    @Test
    void g4RequiredMaterialsListsItemRowsWithCounts() throws Exception {
        TestGame g = game(800, 450, "LIBRARY");
        g.run(":key mainmenu", ":wait 1");
        assertNotNull(pos(g.run(":screen"), "Select a schematic first"));
        g.run(":clickat " + hutRow(g));
        List<String> s = g.run(":screen");
        int[] glass = pos(s, "Glass"), planks = pos(s, "Oak Planks"), stone = pos(s, "Stone");
        assertNotNull(glass, String.join("\n", s));
        // Each count is drawn on the same row as its item name.
        assertEquals(glass[1], pos(s, "x1")[1]);
        assertEquals(planks[1], pos(s, "x2")[1]);
        assertEquals(stone[1], pos(s, "x3")[1]);
        // Sorted by name: Glass, then Oak Planks, then Stone.
        assertTrue(glass[1] < planks[1] && planks[1] < stone[1], "rows sorted by name");

        s = g.run(":clickat " + stone[0] + " " + (stone[1] + 4), ":screen");
        assertTrue(TestGame.has(s, "tooltip: Stone / Required: 3"), String.join("\n", s));
    }

    @Test
    void materialsListScrollsToEveryRowAndFillsInTheCompactLayout() throws Exception {
        TestGame g = game(640, 360, "LIBRARY");
        g.run(":key mainmenu", ":wait 1");
        g.run(":clickat " + hutRow(g));
        int[] header = pos(g.run(":screen"), "Required Materials");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Scrolls one step at a point 30 px below the header, three times, collecting the
            // names seen on any screen: at 640x360 not every row need be visible at once.
            List<String> s = g.run(":screen", ":scroll " + (header[0] + 10) + " " + (header[1] + 30) + " -1");
            for (String item : List.of("Glass", "Oak Planks", "Stone")) if (pos(s, item) != null) seen.add(item);
        }
        assertEquals(Set.of("Glass", "Oak Planks", "Stone"), seen);

        // At 500x400 the compact layout shows the rows straight away and no longer shows the
        // placeholder.
        g = game(500, 400, "LIBRARY");
        g.run(":key mainmenu", ":wait 1");
        g.run(":clickat " + hutRow(g));
        List<String> s = g.run(":screen");
        assertTrue(pos(s, "Glass") != null && pos(s, "Select a schematic first") == null, String.join("\n", s));
    }

    @Test
    void g5DoubleClickAndLoadSelectedLoadTheFileOnTheServer() throws Exception {
        TestGame g = game(640, 360, "LIBRARY");
        g.run(":key mainmenu", ":wait 1");
        String row = hutRow(g);
        // Two clicks on the same row count as a double click, which uploads the file and loads it.
        List<String> out = g.run(":clickat " + row, ":clickat " + row, ":wait 2");
        assertTrue(TestGame.has(out, "[client] [AutoBuild] Uploading local schematic: " + HUT), String.join("\n", out));
        assertTrue(TestGame.has(out, "[chat] [AutoBuild] Loaded " + HUT + " (3x2x3)"), String.join("\n", out));

        // After the unload, the still-selected file is loaded again through the button.
        g.run("/autobuild unload", ":wait 1");
        assertNull(BuildStateManager.get(g.player()).schem);
        out = g.run(":click Load Selected", ":wait 2");
        assertTrue(TestGame.has(out, "[chat] [AutoBuild] Loaded " + HUT + " (3x2x3)"), String.join("\n", out));
        PlayerBuildState st = BuildStateManager.get(g.player());
        assertNotNull(st.schem);
        assertEquals(3, st.schem.sizeX());
    }

    @Test
    void g12HelpTabShowsTheCommandReferenceWithTooltips() throws Exception {
        TestGame g = game(640, 360, "LIBRARY");
        // /autobuild help opens the Help tab, and no tooltip shows before a row is clicked.
        List<String> s = g.run("/autobuild help", ":wait 1", ":screen");
        assertTrue(TestGame.has(s, "\"Help\" inactive"), String.join("\n", s));
        assertNotNull(pos(s, "/autobuild menu"));
        assertFalse(TestGame.has(s, "tooltip:"));
        int[] undo = pos(s, "/autobuild undo <1-50|all>");
        assertNotNull(undo, String.join("\n", s));

        // Clicking the undo row shows exactly one tooltip, holding its title and its description.
        s = g.run(":clickat " + (undo[0] + 10) + " " + (undo[1] + 4), ":screen");
        List<String> tips = s.stream().filter(l -> l.startsWith("tooltip:")).toList();
        assertEquals(1, tips.size(), String.join("\n", s));
        assertTrue(tips.get(0).contains("Undo") && tips.get(0).contains("Undo 1 to 50 steps, or undo all placed blocks."), tips.get(0));
    }

    @Test
    void g13OpenFolderDiscordAndYouTubeAskTheHostToOpenThem() throws Exception {
        TestGame g = game(640, 360, "LIBRARY");
        g.run(":key mainmenu", ":wait 1");
        // Each button produces an "[open]" line, and the overlay stays open afterwards.
        List<String> out = g.run(":click Open Folder", ":click Discord", ":click YouTube");
        assertTrue(out.contains("[open] " + AutoBuildPaths.SCHEMATIC_DIR.getAbsolutePath()), String.join("\n", out));
        assertTrue(out.contains("[open] https://invite.example/community"), String.join("\n", out));
        assertTrue(out.contains("[open] https://videos.example/@channel"), String.join("\n", out));
        assertTrue(screenOpen());
    }

    // ---- the rules these rest on ----

    @Test
    void eachWayInOpensItsTabAndReopeningRestoresTheLastOne() throws Exception {
        TestGame g = game(640, 360, "BLOCK_FILTER");
        assertTrue(TestGame.has(g.run(":key mainmenu", ":wait 1", ":screen"), "\"Block Filters\" inactive"));
        // Clicking Create stores EXPORT as the last mode, and the next open restores it.
        g.run(":click Create", ":press escape");
        assertEquals("EXPORT", AutoBuildClientSettings.overlayLastMode);
        assertTrue(TestGame.has(g.run(":key mainmenu", ":wait 1", ":screen"), "\"Create\" inactive"));
        g.run(":press escape");

        // An unknown saved mode falls back to the Builds tab.
        AutoBuildClientSettings.overlayLastMode = "NO_SUCH_TAB";
        assertTrue(TestGame.has(g.run(":key mainmenu", ":wait 1", ":screen"), "\"Builds\" inactive"));
        g.run(":press escape");
        // /autobuild export opens Create, and /autobuild menu opens Settings.
        assertTrue(TestGame.has(g.run("/autobuild export", ":wait 1", ":screen"), "\"Create\" inactive"));
        g.run(":press escape");
        assertTrue(TestGame.has(g.run("/autobuild menu", ":wait 1", ":screen"), "\"Settings\" inactive"));
    }

    @Test
    void serverPayloadsReuseTheOpenOverlay() throws Exception {
        TestGame g = game(640, 360, "LIBRARY");
        g.run(":key mainmenu", ":wait 1");
        // The same screen object is expected after each server-driven open.
        Object open = Minecraft.getInstance().screen;
        assertTrue(TestGame.has(g.run("/autobuild export", ":wait 1", ":screen"), "\"Create\" inactive"));
        assertSame(open, Minecraft.getInstance().screen);
        assertTrue(TestGame.has(g.run("/autobuild", ":wait 1", ":screen"), "\"Help\" inactive"));
        assertSame(open, Minecraft.getInstance().screen);
        // The settings the server sends reach the open overlay: Apply has nothing left to send.
        g.run("/autobuild speed 40", "/autobuild menu", ":wait 1");
        assertSame(open, Minecraft.getInstance().screen);
        assertFalse(TestGame.has(g.run(":click Close", ":wait 2"), "Settings updated"));
        assertEquals(40, BuildStateManager.get(g.player()).pastePerTick);
    }

    @Test
    void wideLayoutHasPreviewAndSiteUploadNarrowLayoutNeither() throws Exception {
        TestGame wide = game(800, 450, "LIBRARY");
        List<String> s = wide.run(":key mainmenu", ":wait 1", ":screen");
        assertNotNull(pos(s, "Schematic Preview"));
        // The site upload button stays inactive until a file is selected.
        assertTrue(TestGame.has(s, "\"Upload to AutoBuild Site\" inactive"), "inactive with nothing selected");
        assertFalse(TestGame.has(s, "\"Start Build\""), "no build controls in the Builds tab");
        wide.run(":clickat " + hutRow(wide));
        s = wide.run(":screen");
        assertTrue(TestGame.has(s, "\"Upload to AutoBuild Site\" at"), String.join("\n", s));
        wide.run(":press escape");

        TestGame narrow = game(500, 360, "LIBRARY");
        s = narrow.run(":key mainmenu", ":wait 1", ":screen");
        assertNull(pos(s, "Schematic Preview"));
        assertFalse(TestGame.has(s, "Upload to AutoBuild Site"));
        // The list and loading still work in the narrow layout.
        narrow.run(":clickat " + hutRow(narrow));
        List<String> out = narrow.run(":click Load Selected", ":wait 2");
        assertTrue(TestGame.has(out, "[chat] [AutoBuild] Loaded " + HUT + " (3x2x3)"), String.join("\n", out));
        // In the narrow layout, the build controls show in the other tabs.
        assertTrue(TestGame.has(narrow.run(":click Help", ":screen"), "\"Start Build\""), "build controls in the other tabs");
    }

    @Test
    void materialsFollowTheBlockFiltersAndReplacements() throws Exception {
        TestGame g = game(800, 450, "LIBRARY");
        // Loads the hut on the server and gives bricks before opening the overlay.
        g.run("/autobuild load " + HUT_PATH, "/give minecraft:bricks", ":wait 1", ":key mainmenu", ":wait 1");
        g.run(":clickat " + hutRow(g), ":click Block Filters");
        List<String> s = g.run(":screen");
        int[] glass = pos(s, "Glass");
        // A left click on the Glass row, then a right click on the Stone row.
        g.run(":clickat " + (glass[0] + 10) + " " + (glass[1] + 4), ":wait 2");
        int[] stone = pos(g.run(":screen"), "Stone");
        g.run(":clickat " + (stone[0] + 10) + " " + (stone[1] + 4) + " right", ":wait 2");

        s = g.run(":click Builds", ":screen");
        assertNull(pos(s, "Glass"), "a skipped block needs no material: " + String.join("\n", s));
        assertNull(pos(s, "Stone"));
        int[] bricks = pos(s, "Bricks");
        assertNotNull(bricks, String.join("\n", s));
        // Bricks take Stone's count of 3, and Glass drops out of the list.
        assertEquals(bricks[1], pos(s, "x3")[1]);
    }
}
