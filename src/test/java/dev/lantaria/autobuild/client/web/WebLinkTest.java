/*
 * Runs a game client against a local website started for each test, and checks linking by code or
 * password, logout, the saved link file, manual and background sync of copied builds, the Account
 * tab, and the refusal and error messages. Each test builds its game through game(), which resets
 * static overlay and library state and points the static web link at the site, and stopSite logs
 * out again afterwards. The HTTP work finishes on other threads, so every check on an asynchronous
 * result goes through await. await keeps ticking and collecting chat and screen text until the
 * wanted fragments show up or ten seconds pass.
 */
package dev.lantaria.autobuild.client.web;

import static org.junit.jupiter.api.Assertions.*;

import dev.lantaria.autobuild.TestGame;
import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.client.AutoBuildClientSettings;
import dev.lantaria.autobuild.client.export.SelectionManager;
import dev.lantaria.autobuild.client.menus.panels.library.AutoBuildLibrarySessionState;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.site.Website;

/** The web link (C10), the website sync (C11) and the Account tab (G11), against the stand-in website. */
class WebLinkTest {
    /**
     * Matches one ':screen' text line and captures the text and its signed x and y; group 1 is
     * greedy, so a text that holds quotes is captured up to the last '" at '.
     */
    private static final Pattern TEXT = Pattern.compile("text: \"(.*)\" at (-?\\d+),(-?\\d+)");
    /**
     * The name under which the queued shed schematic arrives in the web copy folder; downloads,
     * loads and the copied-build name are all checked against it.
     */
    private static final String SHED = "WebLinkTest_shed.schem";

    private Website site;
    /**
     * JUnit makes a new instance per test, so this is null until the test builds a game; if a test
     * fails before that, stopSite skips the logout.
     */
    private TestGame g;

    @BeforeEach
    void startSite() throws Exception {
        // A new site per test gives every test an unused CODE-1; linkLoginAndServerRefusals relies
        // on that code being spent after one use.
        site = website("WebLinkTest-site");
    }

    @AfterEach
    void stopSite() {
        // The link is static: leave it unlinked so no later game polls a stopped site.
        if (g != null) g.run("/autobuildweb logout");
        site.stop();
    }

    /** A site with alice (Alice, password secret) and her one-time link code CODE-1. */
    static Website website(String dataDir) throws Exception {
        return Website.start(0, Path.of(dataDir)).log(l -> { }).account("alice", "secret", "Alice").code("CODE-1", "alice");
    }

    /** A game opening the overlay on the given tab, pointed at the site and unlinked. */
    static TestGame game(Website site, String tab) {
        // This client state is static and outlives a game, so it is reset before the TestGame is
        // built; otherwise an earlier test's tab, selected path, open folders, scroll or selection
        // would change what the overlay shows.
        AutoBuildClientSettings.overlayLastMode = tab;
        AutoBuildLibrarySessionState.selectedPath = null;
        AutoBuildLibrarySessionState.expandedFolders.clear();
        AutoBuildLibrarySessionState.libraryScrollOffset = 0;
        SelectionManager.clear();
        TestGame g = new TestGame();
        // The logout right after setting the server clears any token saved by an earlier test, so
        // every game starts unlinked no matter what the link file holds.
        g.run("/autobuildweb server " + site.url(), "/autobuildweb logout");
        return g;
    }

    /**
     * Runs the line, then ticks (with a short sleep, for the HTTP threads) until the printed lines
     * and the open screen's texts hold every fragment; fails after 10 s. Returns what was seen.
     */
    static String await(TestGame g, String line, String... fragments) throws InterruptedException {
        // The command's own output counts too, so a fragment printed synchronously ends the wait
        // on the first pass.
        StringBuilder out = new StringBuilder(String.join("\n", g.run(line)));
        String screen = "";
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Printed lines accumulate across ticks, but the screen part is only the latest
            // snapshot, so a text that has left the screen no longer counts.
            String seen = out + "\n" + screen;
            if (Arrays.stream(fragments).allMatch(seen::contains)) return seen;
            // The deadline is checked only after a match attempt, so a match found on the last
            // pass still passes; the failure message carries everything seen.
            if (System.currentTimeMillis() > end) fail("no " + Arrays.toString(fragments) + " after " + line + " in\n" + seen);
            Thread.sleep(20);
            out.append('\n').append(String.join("\n", g.run(":wait 1")));
            // The snapshot is refreshed only while a screen is open; once it closes, the last one
            // is kept.
            if (Minecraft.getInstance().screen != null) screen = screenText(g);
        }
    }

    /** The texts drawn on the open screen, joined with spaces (so wrapped lines read as one). */
    static String screenText(TestGame g) {
        // Lines that are not drawn texts, such as field values, fail the pattern and are dropped.
        return g.run(":screen").stream().map(TEXT::matcher).filter(Matcher::matches).map(m -> m.group(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * Reads the link file the client writes under autobuild/ in the working directory, so tests
     * can check what would be restored in a later game.
     */
    static Properties saved() throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of("autobuild", "web-link.properties"))) {
            p.load(r);
        }
        return p;
    }

    /**
     * Deleting the earlier download first means the byte comparison and the "Downloaded" line can
     * only come from this run.
     */
    static File shed() throws Exception {
        new File(AutoBuildPaths.WEB_COPY_DIR, SHED).delete();
        // Two blocks, stone at 0,0,0 and oak planks at 1,0,0, so the build loads as 2x1x1.
        return TestGame.writeSchem("WebLinkTest_shed", 3, 2, 1, 1, TestGame.cells("0,0,0", "minecraft:stone", "1,0,0", "minecraft:oak_planks"));
    }

    @Test
    void c10LinkByCodeStatusLogoutAndLogin() throws Exception {
        g = game(site, "COMMANDS");
        // The trailing slash is dropped: both the reply and the stored URL equal site.url()
        // without it.
        assertEquals(List.of("[client] [AutoBuild] AutoBuild web server set to " + site.url()), g.run("/autobuildweb server " + site.url() + "/"));
        String seen = await(g, "/autobuildweb link CODE-1", "[client] [AutoBuild] Linked as Alice.");
        assertTrue(seen.startsWith("[client] [AutoBuild] Linking AutoBuild web..."), seen);
        Properties p = saved();
        assertEquals(site.url(), p.getProperty("serverUrl"));
        // The saved token is 48 lowercase hex digits.
        assertTrue(p.getProperty("token").matches("[0-9a-f]{48}"), p.toString());
        assertEquals("Alice", p.getProperty("linkedName"));
        assertEquals(List.of("[client] [AutoBuild] AutoBuild web is linked as Alice. Server: " + site.url()), g.run("/autobuildweb status"));

        assertEquals(List.of("[client] [AutoBuild] Logged out from AutoBuild web."), g.run("/autobuildweb logout"));
        // Logout keeps the file and the server URL but empties the token.
        assertEquals("", saved().getProperty("token"));
        assertEquals(List.of("[client] [AutoBuild] AutoBuild web is not linked."), g.run("/autobuildweb status"));

        seen = await(g, "/autobuildweb login alice secret", "[client] [AutoBuild] Linked as Alice.");
        assertTrue(seen.startsWith("[client] [AutoBuild] Logging in to AutoBuild web..."), seen);
        assertTrue(AutoBuildWebLink.isLinked());
        assertTrue(saved().getProperty("token").matches("[0-9a-f]{48}"));
    }

    @Test
    void c11PollDownloadsTheCopiedBuildAndTheServerLoadsIt() throws Exception {
        g = game(site, "COMMANDS");
        File shed = shed();
        await(g, "/autobuildweb link CODE-1", "Linked as Alice.");
        String seen = await(g, "/autobuildweb poll", "[client] [AutoBuild] Web sync checked.");
        assertTrue(seen.startsWith("[client] [AutoBuild] Checking for copied schematics..."), seen);
        // With nothing queued, a poll only reports the check and downloads nothing.
        assertFalse(seen.contains("Downloaded"), seen);

        site.queue("alice", shed.toPath());
        // One poll both downloads the queued file and has the server load it, which prints the
        // 2x1x1 size in chat.
        seen = await(g, "/autobuildweb poll", "Web sync checked.", "[client] [AutoBuild] Downloaded " + SHED,
                "[chat] [AutoBuild] Loaded " + SHED + " (2x1x1)", "Website build loaded. Start: /autobuild start");
        // The downloaded copy must match the queued file byte for byte.
        assertArrayEquals(Files.readAllBytes(shed.toPath()), Files.readAllBytes(new File(AutoBuildPaths.WEB_COPY_DIR, SHED).toPath()));
        assertEquals(2, BuildStateManager.get(g.player()).schem.blocks().size());
        assertEquals(SHED, AutoBuildWebLink.getCopiedBuildName());
        assertEquals("Loaded into AutoBuild preview.", AutoBuildWebLink.getCopiedBuildStatus());
    }

    @Test
    void c11SyncFetchesCopiedBuildsWithoutACommandAtMostEveryFiveSeconds() throws Exception {
        g = game(site, "COMMANDS");
        File shed = shed();
        site.queue("alice", shed.toPath());
        // Linking alone starts a sync, so the build queued beforehand arrives without a poll
        // command.
        await(g, "/autobuildweb link CODE-1", "Linked as Alice.", "Downloaded " + SHED, "[chat] [AutoBuild] Loaded " + SHED);

        // The next sync is 5 s after this one started: a build copied now is not fetched within a second.
        site.queue("alice", shed.toPath());
        // One second of ticking is far shorter than the five-second interval, so a second download
        // in that window would mean the sync ran early.
        long end = System.currentTimeMillis() + 1000;
        StringBuilder out = new StringBuilder();
        while (System.currentTimeMillis() < end) {
            out.append(String.join("\n", g.run(":wait 1")));
            Thread.sleep(20);
        }
        assertFalse(out.toString().contains("Downloaded"), out.toString());
    }

    @Test
    void g11AccountTabLinksSyncsOpensTheProfileAndUnlinks() throws Exception {
        g = game(site, "ACCOUNT");
        File shed = shed();
        // Clicking the placeholder text focuses the code field so the typed code goes into it.
        g.run(":key mainmenu", ":wait 1", ":click AB-XXXX-XXXX", ":type CODE-1");
        // Linking switches the panel to its connected view, whose status and Sync Builds button
        // are awaited here.
        String seen = await(g, ":click Link account", "Linked as Alice.", "● Connected", "Sync Builds");
        assertTrue(seen.contains("No website build loaded."), seen);
        assertTrue(AutoBuildWebLink.isLinked());

        site.queue("alice", shed.toPath());
        await(g, ":click Sync Builds", "Web sync checked.", SHED, "[chat] [AutoBuild] Loaded " + SHED);
        assertEquals("Loaded into AutoBuild preview.", AutoBuildWebLink.getCopiedBuildStatus());
        // Open Profile prints an [open] line with the site URL instead of starting a browser.
        assertTrue(TestGame.has(g.run(":click Open Profile"), "[open] " + site.url()));

        // Unlinking puts the panel back to its connect view.
        await(g, ":click Unlink account", "Connect AutoBuild", "Not linked", "Link account");
        assertFalse(AutoBuildWebLink.isLinked());
        assertEquals("", saved().getProperty("token"));
    }

    // ---- refusals and error paths ----

    @Test
    void aMalformedServerUrlFailsTheSyncAndTheNextSyncStillRuns() throws Exception {
        g = game(site, "COMMANDS");
        File shed = shed();
        await(g, "/autobuildweb link CODE-1", "Linked as Alice.");
        // Without its scheme the URL fails to parse, so both the manual poll and the next
        // background sync report the URI parse error.
        AutoBuildWebLink.setServerUrl(site.url().substring("http://".length()));
        await(g, "/autobuildweb poll", "[client] [AutoBuild] Poll failed: Illegal character in scheme name");
        await(g, ":wait 1", "[AutoBuild] Web sync failed: Illegal character in scheme name");

        AutoBuildWebLink.setServerUrl(site.url());
        site.queue("alice", shed.toPath());
        // Restoring the URL lets the background sync recover on its own, without relinking or a
        // poll.
        await(g, ":wait 1", "[client] [AutoBuild] Downloaded " + SHED);
    }

    @Test
    void linkLoginAndServerRefusals() throws Exception {
        g = game(site, "ACCOUNT");
        // A URL without a scheme is refused, and the earlier server stays set.
        assertEquals(List.of("[client] [AutoBuild] Use a full URL, for example https://builds.example"), g.run("/autobuildweb server 127.0.0.1:1"));
        assertEquals(site.url(), AutoBuildWebLink.getServerUrl());
        // Polling while unlinked is refused at once, before any request.
        assertEquals(List.of("[client] [AutoBuild] Link first with /autobuildweb link <code>"), g.run("/autobuildweb poll"));
        await(g, "/autobuildweb link NOPE", "[client] [AutoBuild] Link failed: Unknown or used link code.");
        await(g, "/autobuildweb login alice wrong", "[client] [AutoBuild] Login failed: Wrong username or password.");
        assertFalse(AutoBuildWebLink.isLinked());

        // A code works once; a failed login keeps the existing link.
        await(g, "/autobuildweb link CODE-1", "Linked as Alice.");
        // A failed login while linked keeps the saved link, as the next line checks through
        // linkedName.
        await(g, "/autobuildweb login alice wrong", "Login failed: Wrong username or password.");
        assertEquals("Alice", saved().getProperty("linkedName"));
        g.run("/autobuildweb logout");
        await(g, "/autobuildweb link CODE-1", "Link failed: Unknown or used link code.");

        // The Account tab: an empty code is refused before any request, a refused code stays in the box.
        g.run(":key mainmenu", ":wait 1", ":click Link account");
        // Clicking Link account with an empty field only shows this prompt.
        assertTrue(screenText(g).contains("Enter your website link code."));
        assertTrue(TestGame.has(g.run(":click Get Link Code"), "[open] " + site.url()));
        g.run(":click AB-XXXX-XXXX", ":type CODE-1");
        // The status line is cut to the panel width, so only its start is matched.
        await(g, ":click Link account", "Failed: Unknown or used li"); // the status line is cut to the panel
        // After a refused code the field still holds what was typed.
        assertTrue(TestGame.has(g.run(":screen"), "value=\"CODE-1\""));
        assertFalse(AutoBuildWebLink.isLinked());
    }
}
