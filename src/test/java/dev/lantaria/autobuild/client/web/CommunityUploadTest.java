/*
 * Tests the Upload tab's community uploads against a local Website that records what it receives.
 * Each test starts a fresh site, links the account with a command, fills the form, then checks
 * both the status text and the site's upload list. One path uploads a schematic chosen in the
 * Builds tab; another sends the current selection, which goes through a payload. The refusal test
 * walks through the checks in order: no link, too short a name, an unknown token and modded
 * blocks. After each test the account is logged out and the site stopped, so neither carries over
 * to the next test.
 */
package dev.lantaria.autobuild.client.web;

import static dev.lantaria.autobuild.client.web.WebLinkTest.await;
import static dev.lantaria.autobuild.client.web.WebLinkTest.game;
import static dev.lantaria.autobuild.client.web.WebLinkTest.screenText;
import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.client.export.SelectionManager;
import dev.lantaria.autobuild.schematic.Schematic;
import dev.lantaria.autobuild.schematic.SchematicLoader;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.site.Website;

/** Community uploads from the Upload tab (G10) to the stand-in website. */
class CommunityUploadTest {
    /**
     * Captures the drawn text and its x and y from a ":screen" text line.
     */
    private static final Pattern TEXT = Pattern.compile("text: \"(.*)\" at (\\d+),(\\d+)");
    private static final String SUBMITTED = "Build submitted successfully. Status: Pending Review.";

    private Website site;
    private TestGame g;

    @BeforeEach
    void startSite() throws Exception {
        site = WebLinkTest.website("CommunityUploadTest-site");
    }

    @AfterEach
    void stopSite() {
        // Logging out keeps one test's link from carrying into the next; g stays null if the test
        // never created a game.
        if (g != null) g.run("/autobuildweb logout");
        site.stop();
    }

    /** Writes name/name.schem (a folder of its own) and selects it in the Builds tab (the overlay is open on another tab). */
    private static File selectInLibrary(TestGame g, String name, String... cells) throws Exception {
        new File(AutoBuildPaths.SCHEMATIC_DIR, name).mkdirs();
        // Cells come as position/block pairs, so their count is halved.
        File f = TestGame.writeSchem(name + "/" + name, 3, cells.length / 2, 1, 1, TestGame.cells(cells));
        g.run(":click Builds");
        int[] folder = textAt(g.run(":screen"), "▸ " + name);
        // The first click opens the folder row; the second, 12 pixels lower and further in, picks
        // the file listed inside it.
        g.run(":clickat " + (folder[0] + 10) + " " + (folder[1] + 4), ":clickat " + (folder[0] + 20) + " " + (folder[1] + 16));
        return f;
    }

    /** Where a text is drawn (also when cut to "..."). */
    private static int[] textAt(List<String> screen, String text) {
        for (String l : screen) {
            Matcher m = TEXT.matcher(l);
            if (!m.matches()) continue;
            String t = m.group(1);
            // A cut label such as "CommunityUp..." matches any text that starts with
            // "CommunityUp".
            if (t.equals(text) || t.endsWith("...") && text.startsWith(t.substring(0, t.length() - 3)))
                return new int[] {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
        }
        // fail always throws; the return only satisfies the method's int[] type.
        return fail("no \"" + text + "\" in\n" + String.join("\n", screen));
    }

    @Test
    void g10UploadTheSelectedFileWithDetailsAndScreenshot() throws Exception {
        g = game(site, "UPLOAD");
        Path shot = FabricLoader.getInstance().getGameDir().resolve("screenshots/CommunityUploadTest_shot.png");
        Files.createDirectories(shot.getParent());
        // A blank 4x3 PNG is enough for the byte-for-byte comparison later.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", shot.toFile());
        // The picker answers the newest image in the folder.
        shot.toFile().setLastModified(System.currentTimeMillis() + 60_000);
        try {
            await(g, "/autobuildweb link CODE-1", "Linked as Alice.");
            g.run(":key mainmenu", ":wait 1");
            File tower = selectInLibrary(g, "CommunityUploadTest_tower", "0,0,0", "minecraft:stone", "0,1,0", "minecraft:stone");
            List<String> s = g.run(":click Upload", ":screen");
            // The build name is filled in from the file name, with the underscore turned into a
            // space.
            assertTrue(TestGame.has(s, "value=\"CommunityUploadTest tower\" hint=\"Build name\""), String.join("\n", s));
            assertTrue(screenText(g).contains("Selected CommunityUploadTest_tower.schem. Enter the details and upload."));

            // Typing "tow" in the category search selects Towers.
            g.run(":click Short description", ":type A small stone tower", ":click Search category", ":type tow");
            assertTrue(TestGame.has(g.run(":screen"), "\"Category: Towers\""));
            await(g, ":click Select Screenshot", "Selected screenshot: CommunityUploadTest_shot.png");
            await(g, ":click Upload to AutoBuild", SUBMITTED);

            assertEquals(1, site.uploads().size());
            Website.Upload u = site.uploads().get(0);
            // The account is recorded in lower case and the upload waits with the status "pending
            // review".
            assertEquals(List.of("CommunityUploadTest tower", "A small stone tower", "Towers", "alice", "CommunityUploadTest_tower.schem", "pending review"),
                    List.of(u.name(), u.description(), u.category(), u.account(), u.fileName(), u.status()));
            // The uploaded schematic must equal the library file byte for byte.
            assertArrayEquals(Files.readAllBytes(tower.toPath()), Files.readAllBytes(u.file()));
            assertEquals("CommunityUploadTest_shot.png", u.screenshotName());
            assertArrayEquals(Files.readAllBytes(shot), Files.readAllBytes(u.screenshot()));
            // The form is cleared for the next build.
            s = g.run(":screen");
            // After success the name, category and screenshot button go back to their empty
            // defaults.
            assertTrue(TestGame.has(s, "value=\"\" hint=\"Build name\"") && TestGame.has(s, "\"Category: Other\"")
                    && TestGame.has(s, "\"Select Screenshot (optional)\""), String.join("\n", s));
        } finally {
            Files.deleteIfExists(shot);
        }
    }

    @Test
    void g10UploadTheSelection() throws Exception {
        g = game(site, "UPLOAD");
        await(g, "/autobuildweb link CODE-1", "Linked as Alice.");
        g.run("/setblock 2 0 2 minecraft:stone", "/setblock 3 0 2 minecraft:oak_planks");
        // The corners are set directly, with no clicks, so this upload takes the selection path
        // rather than a library file.
        SelectionManager.setPos1(new BlockPos(2, 0, 2));
        SelectionManager.setPos2(new BlockPos(3, 0, 2));
        g.run(":key mainmenu", ":wait 1", ":click Build name", ":type Stone and plank", ":click Short description", ":type Two blocks");
        String seen = await(g, ":click Upload to AutoBuild", SUBMITTED);
        // The selection is sent to the server as a payload, and the server writes the schematic
        // for the upload.
        assertTrue(seen.contains("[payload] autobuild:prepared_selection_upload"), seen);

        Website.Upload u = site.uploads().get(0);
        // The server names the file "selection-" followed by 8 hex digits.
        assertTrue(u.fileName().matches("selection-[0-9a-f]{8}\\.schem"), u.fileName());
        assertEquals(List.of("Stone and plank", "Two blocks", "Other"), List.of(u.name(), u.description(), u.category()));
        assertNull(u.screenshot());
        Schematic schem = SchematicLoader.loadFromFile(u.file().toFile());
        // The corners (2,0,2) and (3,0,2) give a 2x1x1 box holding stone, then planks.
        assertEquals(List.of(2, 1, 1), List.of(schem.sizeX(), schem.sizeY(), schem.sizeZ()));
        assertEquals(List.of("minecraft:stone", "minecraft:oak_planks"),
                schem.blocks().stream().map(b -> BlockStateParser.serialize(b.state())).toList());
    }

    // ---- refusals ----

    @Test
    void uploadRefusals() throws Exception {
        g = game(site, "UPLOAD");
        // A second site that never issued the token used by the link.
        Website other = WebLinkTest.website("CommunityUploadTest-other");
        try {
            g.run("/setblock 2 0 2 minecraft:stone");
            SelectionManager.setPos1(new BlockPos(2, 0, 2));
            SelectionManager.setPos2(new BlockPos(2, 0, 2));
            g.run(":key mainmenu", ":wait 1", ":click Build name", ":type ab", ":click Short description", ":type Refused", ":click Upload to AutoBuild");
            // The link check comes before the name check, so "ab" is not judged yet.
            assertTrue(screenText(g).contains("Failed: Link your AutoBuild account first."));

            await(g, "/autobuildweb link CODE-1", "Linked as Alice.");
            g.run(":click Upload to AutoBuild");
            // "ab" has 2 characters, one fewer than the minimum of 3.
            assertTrue(screenText(g).contains("Failed: Enter a build name (at least 3 characters)."));

            // The site refuses a token it did not issue; the details stay for another try.
            g.run("/autobuildweb server " + other.url(), ":click Build name", ":type c");
            await(g, ":click Upload to AutoBuild", "Failed: Not linked: unknown token.");
            // A failed upload keeps the form's contents.
            assertTrue(TestGame.has(g.run(":screen"), "value=\"abc\" hint=\"Build name\""));

            // Modded blocks are refused before anything is sent.
            g.run("/autobuildweb server " + site.url());
            selectInLibrary(g, "CommunityUploadTest_gear", "0,0,0", "minecraft:stone", "1,0,0", "examplemod:copper_gear");
            g.run(":click Upload");
            // The modded-block check runs on the client, so neither site records an upload.
            await(g, ":click Upload to AutoBuild", "Failed: Modded blocks detected; public uploads are vanilla-only.",
                    "Modded blocks detected: ex");
            assertEquals(List.of(), site.uploads());
            assertEquals(List.of(), other.uploads());
        } finally {
            other.stop();
        }
    }
}
